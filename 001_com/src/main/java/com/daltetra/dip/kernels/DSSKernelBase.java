/*
 * Runs an external kernel process and tracks its lifecycle until it exits or is killed. The
 * constructor registers a JVM shutdown hook that marks the kernel killed, kills any running
 * process and runs the queued onShutdown callbacks. A KernelMonitorThread, once stored in
 * monitorThread and started, pumps the process streams through the output consumer and waits for
 * the exit. Under the kernel's lock it then records the return code and clears process together,
 * unregisters the hook, and interrupts or closes whatever was registered for failure. The kill
 * methods, the waits and maybeRethrowAsProcessDied read this shared state.
 * maybeRethrowAsProcessDied turns an end-of-stream error into a ProcessDiedException when the
 * process exited with a non-zero code.
 */
package com.daltetra.dip.kernels;

import com.daltetra.dip.exceptions.ProcessDiedException;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ProcessResourceUsageMonitor;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import java.io.Closeable;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DSSKernelBase implements IDSSKernelBase {
    protected String id;
    protected volatile int port; 
    protected IsolableProcess process = null;
    /**
     * Stays null until the monitor thread records the exit code; isFinished and getReturnCode
     * depend on this.
     */
    protected Integer savedReturnCode;
    /**
     * Set by the monitor thread only when the exit code is non-zero.
     */
    protected Exception processExitException;
    protected KernelMonitorThread monitorThread;
    protected final DKUtils.ExecOutputConsumer outputConsumer;
    protected final DKUtils.SmartLogTailBuilder smartLogTailBuilder;

    private Thread shutdownHook;
    /**
     * Callbacks run either from the shutdown hook or from tryUnregisterHook; both paths hold the
     * list's lock and clear it afterwards, so a callback is not run again by the other path.
     */
    protected final LinkedList<Runnable> onShutdown = new LinkedList<Runnable>();
    protected boolean manuallyAborted;
    /**
     * Volatile because the shutdown hook and the kill methods write it from other threads.
     */
    protected volatile boolean killed;

    public DSSKernelBase(String id, DKUtils.SmartLogTailBuilder smartLogTailBuilder) {
        setId(id);

        this.smartLogTailBuilder = smartLogTailBuilder;
        // Consumer threads are named after the kernel; for example id "abc" gives the base name
        // "KNL-abc".
        outputConsumer = new DKUtils.ExecOutputConsumer().withThreadsBaseName("KNL-" + id);
        
        // Kills the process first and runs the callbacks afterwards; a failing callback is logged
        // and does not stop the ones after it.
        shutdownHook =  new Thread(new Runnable(){
            @Override
            public void run() {
                killed = true;
                if (process != null) {
                    try {
                        process.evilKill();
                    } catch (IOException e) {
                        logger.error("Could not stop kernel " + DSSKernelBase.this.id, e);
                    }
                }
                synchronized(onShutdown) {
                    for (Runnable runnable : onShutdown) {
                        try {
                            runnable.run();
                        } catch(Exception e) {
                            logger.warn("A shutdown runnable failed and threw an exception", e);
                        }
                    }
                    onShutdown.clear();
                }
            }
        });
        // Registered at construction, so the process dies with the JVM unless tryUnregisterHook
        // removes the hook first.
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    public DSSKernelBase(String id) {
        this(id, new DKUtils.SmartLogTailBuilder());
    }
    
    /**
     * Synchronized on the kernel so that the monitor thread and the kill methods remove the hook
     * only once; nulling the field makes later calls skip the removal.
     */
    protected synchronized void tryUnregisterHook() {
        if (shutdownHook != null) {
            try {
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
            } catch(Throwable t) {
                logger.warn("Failed to remove shutdownHook", t);
            }
            shutdownHook = null;
        }
        synchronized(onShutdown) {            
            for (Runnable runnable : onShutdown) {
                try {
                    runnable.run();
                } catch (Exception e) {
                    logger.warn("A shutdown runnable threw an exception while trying to unregister hook", e);
                }
            }
            onShutdown.clear();
        }
    }

    protected class KernelMonitorThread extends Thread {
        protected Thread toInterrupt; // Interrupt this thread on failure
        protected Closeable toClose;
        protected boolean reportComputeResourceUsage;
        protected String commandName; // for compute resource usage monitoring

        public KernelMonitorThread() {}
                
        /**
         * Subclass hook, called after output consumption and resource reporting finish and before
         * the exit code is checked.
         */
        protected void onAfterProcessComplete() {}

        public void enableComputeResourceUsageReporting(String commandName) {
            this.reportComputeResourceUsage = true;
            this.commandName = commandName;
        }

        public synchronized void setInterruptOnFailure(Thread toInterrupt) {
            this.toInterrupt = toInterrupt;
        }

        public synchronized void setCloseOnFailure(Closeable toClose) {
            this.toClose = toClose;
        }

        @Override
        public void run() {
            Thread.currentThread().setName("KNL-" + id + "-monitor-" + Thread.currentThread().getId());
            
            try {
                ComputeResourceUsage cru = null;
                ProcessResourceUsageMonitor resourceMonitorThread = null;
                // Resource usage is tracked only if enableComputeResourceUsageReporting was called
                // before the thread started.
                if (reportComputeResourceUsage) {
                    cru = ComputeResourceUsage.forLocalProcess().reportStartNoFail();
                    resourceMonitorThread = new ProcessResourceUsageMonitor(cru, commandName, process);
                    resourceMonitorThread.start();
                }

                // Streams are consumed before waitFor, because a process whose output pipes fill
                // up can block and never exit.
                outputConsumer.start(process.getInputStream(), process.getErrorStream(), process.getOutputStream());
                int exitCode = process.waitFor();
                logger.info("Process done with code " + exitCode);

                synchronized (DSSKernelBase.this) { // Update the saved return code and the process state together
                    savedReturnCode = exitCode;
                    process = null;
                }

                // The process has exited, so the JVM hook is no longer needed and the queued
                // callbacks run now.
                tryUnregisterHook();

                outputConsumer.finish();
                
                if (reportComputeResourceUsage) {
                    resourceMonitorThread.finish(true);
                    cru.reportCompleteNoFail();
                }
                onAfterProcessComplete();

                // For example, exit code 1 yields "Kernel process return code is 1".
                if (exitCode != 0) {
                    processExitException = new IOException("Kernel process return code is " + exitCode);
                }
            } catch (IOException | InterruptedException e) {
                logger.error("Failure while running process", e);
            } finally { // finally instead of catch for errors that aren't IOException (example: OutOfMemory)
                    // Synchronized with the setters so that a target registered concurrently is
                    // either seen here or not registered yet.
                    synchronized(this) {
                        if (toInterrupt != null) {
                            logger.info("KernelMonitorThread done: Interrupting : " + toInterrupt);
                            toInterrupt.interrupt();
                        }
                        if (toClose != null) {
                            logger.error("KernelMonitorThread done:  Closing: " + toClose);
                            IOUtils.closeQuietly(toClose);
                        }
                    }
            }
        }
    }

    @Override
    public void killNoWaitNoException(boolean isManualAbort) {
        this.killed = true;
        // Copied to a local because the monitor thread can set the field to null at any moment.
        IsolableProcess process = this.process;
        if (process != null) {
            logger.warn("Killing kernel " + getId());
            try {
                process.evilKill();
            } catch (IOException e) {
                logger.warn("failed to kill kernel", e);
            } finally {
                tryUnregisterHook();
            }
            // manuallyAborted is set only if a process was still running.
            if (isManualAbort) {
                manuallyAborted = true;
            }
        }
    }
    /**
     * Same as killNoWaitNoException but kills the process tree, and it leaves killed unchanged.
     */
    public void killTreeNoWaitNoException(boolean isManualAbort) {
        IsolableProcess process = this.process;
        if (process != null) {
            logger.warn("Killing kernel " + getId());
            try {
                process.evilKillTree();
            } catch (IOException e) {
                logger.warn("failed to kill kernel", e);
            } finally {
                tryUnregisterHook();
            }
            if (isManualAbort) {
                manuallyAborted = true;
            }
        }
    }

    @Override
    public void killWithoutMercy() throws IOException, InterruptedException {
        this.killed = true;
        IsolableProcess process = this.process;
        if (process != null) {
            logger.warn("Killing kernel " + getId());
            try {
                process.evilKill();
            } finally {
                tryUnregisterHook();
            }

            // Joining lets the monitor thread record the exit code and run its failure actions
            // before this method returns.
            if (monitorThread != null) {
                monitorThread.join();
                monitorThread = null;
            }
        }
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isFinished() {
        return savedReturnCode != null;
    }

    /**
     * Unboxes savedReturnCode, so it throws NullPointerException until isFinished returns true.
     */
    public int getReturnCode() {
        return savedReturnCode;
    }

    @Override
    public void waitForShutdownNoException(long timeout) {
        KernelMonitorThread t = this.monitorThread;
        if (t != null && t.isAlive()) {
            try {
                t.join(timeout);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                logger.info("Interrupted while waiting for logs");
            }
        }
    }

    public void waitForShutdown() throws InterruptedException {
        KernelMonitorThread t = this.monitorThread;
        if (t != null && t.isAlive()) {
            t.join();
        }
    }

    @Override
    public SmartLogTail getLogTail() {
        logger.info("Getting kernel tail");
        return smartLogTailBuilder.get();
    }

    /**
     * Both stdout and stderr are logged at INFO and fed to smartLogTailBuilder, which is what
     * getLogTail returns.
     */
    protected void startStandardTailers() throws IOException {
        outputConsumer.withOutputConsumer(new DKUtils.LoggingLineSubscription(Level.INFO));
        outputConsumer.withOutputConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder));

        outputConsumer.withErrorConsumer(new DKUtils.LoggingLineSubscription(Level.INFO));
        outputConsumer.withErrorConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder));
    }

    /**
     * In this variant the output goes to the given files instead of the tail builder, so
     * getLogTail shows none of these lines.
     */
    protected void startStandardTailers(FileOutputStream outputLog, FileOutputStream errorLog) throws IOException {
        outputConsumer.withOutputConsumer(new DKUtils.LoggingLineSubscription(Level.INFO));
        outputConsumer.withOutputConsumer(new DKUtils.OutputStreamSubscription(outputLog, true));

        outputConsumer.withErrorConsumer(new DKUtils.LoggingLineSubscription(Level.INFO));
        outputConsumer.withErrorConsumer(new DKUtils.OutputStreamSubscription(errorLog, true));
    }

    @Override
    public IOException maybeRethrowAsProcessDied(IOException e) {
        IsolableProcess process = this.process;
        if (process == null) {
            logger.info("Process was cleaned up by monitoring thread");
            logger.info("Trying to enrich exception: " + e + " from kernel " + this + " retcode=" + savedReturnCode);
        } else {
            logger.info("Trying to enrich exception: " + e + " from kernel " + this + " process=" + process + " pid=" + process.getWorkingPid() + " retcode=" + savedReturnCode);
        }

        // Matches an EOFException either thrown directly or wrapped as the cause.
        if (e instanceof EOFException || (e.getCause() != null && e.getCause() instanceof EOFException)) {
            Integer returnCode = null;
            // Polls up to 10 times at 100 ms, about one second in total, for the monitor thread to
            // record the exit code.
            for(int i = 0; i < 10; ++i) {
                DKUtils.unsafeSleep(100);
                returnCode = savedReturnCode;
                if (returnCode != null)
                    break;
            }
            
            // Exit code 137 gets a message pointing at a kill, possibly for lack of memory; any
            // other non-zero code gets the plain message.
            if (returnCode != null && returnCode == 137) {
                return new ProcessDiedException("Process died (exit code: " + returnCode + ", killed - maybe out of memory ?)", getLogTail(), null);
            } else if (returnCode != null && returnCode != 0) {
                return new ProcessDiedException("Process died (exit code: " + returnCode + ")", getLogTail(), null);
            } else {
                // An exit code of 0, or no code recorded within the second, returns the original
                // exception.
                return e;
            }
        } else {
            return e;
        }
    }

    /**
     * Instance field initializers run before the constructor body, so the logger already exists
     * when the shutdown hook is created.
     */
    private Logger logger = Logger.getLogger("dku.kernels");
}
