/*
 * Runs an external process built from a ProcessBuilder in a given working directory. A background
 * thread waits for the process, stores its exit code and then deletes any temporary directory
 * junction. On Windows, a working path longer than 250 characters is replaced by a short junction
 * under DIP_HOME. start must run before the kill and stream methods, since they act on the process
 * it creates. Running state is read from the waiting thread's liveness.
 */
package com.daltetra.dip.security.process;

import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.InheritableNDC;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;

import org.apache.log4j.Logger;

public abstract class AbstractIsolableProcess implements IsolableProcess {
	
	private final ProcessBuilder def;
	private final File runDir;
	
	private final Thread waitingThread; // waits for process to terminate, then cleans up the junction if any
	private Process p;
	private File linkedDirToCleanUp;
	
	/**
	 * pid stays 0 until start reads it, and returnCode stays -1 until the waiting thread stores
	 * the exit code.
	 */
	private int pid = 0;
	private int returnCode = -1;
	
	public AbstractIsolableProcess(ProcessBuilder def, File runDir) {
		this.def = def;
		this.runDir = runDir;
		this.waitingThread = new Thread() {
			@Override
			public void run() {
				try {
					Thread.currentThread().setName("RegularExec-" + Thread.currentThread().getId());
					InheritableNDC.inheritNDC();
					// p is assigned in start before this thread is started, so it is set by the
					// time the thread waits on it.
					returnCode = p.waitFor();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					logger.error("Unexpected interruption!!!!", e);
				} finally {
					// Runs even after an interruption; the field is cleared only when deletion
					// succeeds.
					if (linkedDirToCleanUp != null) {
						logger.info("Deleting junction: " + linkedDirToCleanUp.getAbsolutePath());
						if (linkedDirToCleanUp.delete()) {
							linkedDirToCleanUp = null;
						} else {
							logger.error("Failed to delete junction: " + linkedDirToCleanUp.getAbsolutePath());
						}
					}
				}
			}
		};
	}

	@Override
	public void start() throws IOException {
		// On Windows, a working dir path longer than 250 characters is replaced by a short junction
		if (DKUtils.isOsWindows() && runDir != null && runDir.getAbsolutePath().length() > 250) {
			File shortPath = new File(System.getenv("DIP_HOME") + "/tmp/shortpath/");
			if (!shortPath.exists()) {
				shortPath.mkdirs();
			}
			boolean shouldCreateJunction = false;
			// generate a 12 letter string
			File linkedDir = new File(shortPath, SecretKeyGenerator.generate(12));
			if (linkedDir.exists()) {
				Path realPath = linkedDir.toPath().toRealPath();
				if (realPath.compareTo(runDir.toPath()) != 0) {
					linkedDir.delete(); // assuming a file will not be able to hold on the name
					shouldCreateJunction = true;
				}
			} else {
				shouldCreateJunction = true;
			}
			if (shouldCreateJunction) { // link the deep folder to a shorter junction
				DKUtils.SmartLogTailBuilder logBuilder = new DKUtils.SmartLogTailBuilder();
				try {
					logger.info("Creating junction: " + linkedDir.getAbsolutePath());
					// cmd.exe runs mklink /J to point the short path at runDir; if that fails, the
					// captured command output goes into the thrown IOException.
					DKUtils.execAndLogThrows(new String[] {"cmd.exe", "/c", "mklink /J \"" + linkedDir.getAbsolutePath() + "\" \"" + runDir.getAbsolutePath() + "\""}, null, logBuilder);
					// mark as "to be cleaned up" only when successful
					linkedDirToCleanUp = linkedDir;
				} catch (InterruptedException | IOException e) {
					throw new IOException("An error occurred when trying to create a symbolic link: " + String.join("\n", logBuilder.get().lines));
				}
			}
			// finally, use junction as directory
			def.directory(linkedDir);
		} else {
			def.directory(runDir);
		}
		logger.info("Starting process (regular)");
		p = def.start();
		// The pid is read from the started process and handed to preStartHook; if the hook throws,
		// start exits before the waiting thread is started.
		pid = DKUtils.getPid(p);
		logger.info("Process started with pid=" + pid);
		preStartHook(pid);
		waitingThread.start(); // do that only once process has started
		
	}
	
	/**
	 * Called by start with the new process's pid, after the process has already started.
	 */
	public abstract void preStartHook(int processId) throws IOException;
	
	@Override
	public int getWorkingPid() {
		return pid;
	}
	
	@Override
	public int getPidIfAvailable() {
		return pid;
	}

	@Override
	public void niceKill() throws IOException {
		DKUtils.niceKill(p);
	}

	@Override
	public void evilKill() throws IOException {
		DKUtils.evilKill(p);
	}	
	
	@Override
	public void evilKillTree() throws IOException {
		DKUtils.killProcessTree(p);
	}

	@Override
	public void niceThenEvilKill() throws IOException {
		// Does nothing unless the waiting thread is alive. Otherwise it sends a gentle kill, waits
		// up to 15 s, then a forced kill with up to 5 s more. An interruption restores the flag
		// and the sequence continues.
		if (isRunning()) {
			logger.info("Process is still running, sending SIGINT...");
			niceKill();
			try {
				waitFor(15000); // to have some time before SIGKILL			
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				logger.error("Unexpected interruption", e);
			}
			if (isRunning()) {
				logger.info("Process is still running after 15000ms, sending SIGKILL...");
				evilKill();
				try {
					waitFor(5000); // to have some time before leaving...			
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					logger.error("Unexpected interruption", e);
				}
				if (isRunning()) {
					logger.info("Process is still alive after SIGINT and SIGKILL. Too strong for us...");
				} else {
					logger.info("Process has been abruptly killed. Cleanup may be incomplete.");
				}
			} else {
				logger.info("Process has been nicely interrupted!");
			}
		}
	}
	
	/**
	 * Counts junction cleanup in the waiting thread's finally block as still running; before
	 * start, the thread is not alive, so this is false.
	 */
	private boolean isRunning() {
		return waitingThread.isAlive();
	}

	
	/**
	 * Returns -1 if the timeout elapses before the exit code is stored; a timeout of 0 waits
	 * without limit, as with Thread.join.
	 */
	public int waitFor(long timeout) throws InterruptedException {
		waitingThread.join(timeout);
		return returnCode;
	}
	
	@Override
	public int waitFor() throws InterruptedException {
		waitingThread.join();
		return returnCode;
	}
	
	@Override
	public OutputStream getOutputStream() {
		return p.getOutputStream();	
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return p.getInputStream();	
	}

	@Override
	public InputStream getErrorStream() throws IOException {
		return p.getErrorStream();	
	}
	
	private static Logger logger = Logger.getLogger("dku.security.process");
}
