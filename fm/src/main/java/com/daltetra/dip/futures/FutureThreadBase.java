/*
 * Base thread for one job. It builds the job id and captures the creating thread's audit context
 * when constructed. Its run method sets up per-thread progress and abort machinery, runs
 * preExecute and then execute, and stores any Exception or Error instead of letting it escape.
 * finishTime is always set in the finally block; the service relies on it for running time and for
 * evicting unclaimed results. Subclasses supply the payload, result, owner and work.
 */
package com.daltetra.dip.futures;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.SmartLogTail;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.NDC;

public abstract class FutureThreadBase<T> extends Thread {
	public String tenantId;
	public String jobId;
	public final long creationTime;
	public long finishTime = 0; // Set after thread completion
	protected FutureProgress progress;
	protected FutureAborter aborter;
	public Exception storedException;
	public Error storedError;
	public boolean aborted = false;
	private final AuditContextBase.AuditContextData mainAuditContextData;

	public FutureThreadBase(String tenantId, String jobIdPrefix) {
		this.mainAuditContextData = AuditContextBase.getContextData();
		this.tenantId = tenantId;
		// For example, prefix "build" gives "build_" followed by 8 generated characters, and a
		// null prefix gives the generated part alone.
		this.jobId = (jobIdPrefix == null ? "" : jobIdPrefix + "_") + SecretKeyGenerator.generate(8);
		this.creationTime = System.currentTimeMillis();
	}

	public void throwExceptionIfAny() throws Exception {
		if (storedException != null) {
			throw storedException;
		}
		if (storedError != null) {
			throw storedError;
		}
	}

	/**
	 * The aborter is called at most once. The aborted flag is set even when there is no aborter
	 * yet, for example before run has begun, and that flag makes the service stop rethrowing the
	 * job's failure.
	 */
	public void abort() {
    FuturePayload payload = getPayload();    
    String displayName = (payload != null) ? payload.displayName : "Unnamed future";
     
		logger.info("Trying to abort " + this + " (" + displayName + ")");
		if (!aborted && aborter != null) {
			aborter.abort();
		} else if (aborter == null) {
			logger.warn("No aborter available, not aborting " + this + " (" + displayName + ")");
		} else {
			logger.warn("Already aborted: " + this + " (" + displayName + ")");
		}
		aborted = true;
	}

	public synchronized boolean isAborted() {
		return aborted;
	}

	public abstract FuturePayload getPayload();

	public abstract double getDangerosity();

	public abstract T getResult();

	public FutureProgressStateSnapshot getProgressSnapshot() {
		return progress != null ? progress.getSnapshot() : null;
	}

	/**
	 * Override, if the thread can give their operation log to the client
	 */
	public SmartLogTail getLog() {
		return null;
	}
	
	public Integer getUsedFekPort() {
	    return null;
	}

	public abstract void execute() throws Exception;

	public abstract String getOwnerIdentifier();

	public abstract void preExecute();

	public void postRunCleanup() {}

  protected String getNameForThreadNameAndMetrics() {
    String clazzName = getClass().getSimpleName();
    try {
        // An anonymous class has an empty simple name. Its toString, such as "class a.b.Outer$1",
        // is cut after the last dot to give "Outer$1".
        if (StringUtils.isEmpty(clazzName)) { // then it is an anonymous class
        	// simplify the name of anonymous class
          clazzName = getClass().toString();
          int idxOfLastDot = clazzName.lastIndexOf(".");
        	if (idxOfLastDot > 0 && idxOfLastDot < clazzName.length() - 1) {
        	  clazzName = clazzName.substring(idxOfLastDot + 1);
        	}
        	else {
        	  clazzName = clazzName.replace("class ", "");
        	}
        }
    }
    catch (Exception e) {
        logger.warn("Failed computing better name for future", e);
    }
    return clazzName;
  }

	
	@Override
	public void run() {
	    String name = getNameForThreadNameAndMetrics();

		setName("FT-" + name + "-" + jobId + "-" + getId());

		try {
			try (DSSMetrics.MTimeCtx tctx = DSSMetrics.mtimeCtx("dku.futures.execute.overall", "dku.futures.execute.byClass." + name)) {
				DKULogger.startCurrentCall();
				logger.info("Starting future execution: " + name);
				// run executes on this new thread, so if the creating thread had a tracker, init
				// returns the inherited child tracker linked to it, and the job's progress appears
				// in the creator's snapshots.
				progress = FutureProgress.init();
				aborter = FutureAborter.init();
				preExecute();
				// The hook interrupts this thread when the job is aborted, and it is popped as
				// soon as execute returns or throws.
				try (FutureAborter.AutoCloseableAbortHook aborterHook = FutureAborter.pushAutoCloseableHook(new FutureThreadInterrupt(this))) {
				    // The audit context was captured on the creating thread and has to be applied
				    // again here.
				    if (mainAuditContextData != null)
				    	AuditContextBase.setContextData(mainAuditContextData);
				    execute();
				}
			}
		} catch (Exception e) {
			logger.warn("Future thread failed", e);
			storedException = e;
		} catch (Error e) {
			logger.warn("Future thread failed", e);
			storedError = e;
		} finally {
			// finishTime is set before the thread dies, so a caller that sees the thread dead
			// reads the finish time rather than 0.
			finishTime = System.currentTimeMillis();
			logger.info("Completed future execution: " + name);
			if (progress != null) {
				FutureProgress.deinit();
			}
			if (aborter != null) {
				FutureAborter.deinit();
			}
			DKULogger.endCurrentCall();
			NDC.remove();
			if (DKUApp.getProcessType() == MainLoggingConfigurator.ProcessType.BACKEND) {
				// NB: no need to run any cleanup on frontend
				postRunCleanup();
			}
		}
	}

	private class FutureThreadInterrupt implements Runnable {
		private final Thread thread;

		public FutureThreadInterrupt(Thread thread) {
			this.thread = thread;
		}

		@Override
		public void run() {
			logger.info("Executing default abort hook (interrupt) on " + thread);
			if (thread.isAlive()) {
				// Sets the enclosing thread's aborted flag before the interrupt.
				aborted = true;
				thread.interrupt();
				logger.info("Done interrupting the thread");
			} else {
				logger.warn("Thread not alive anymore, not aborting it");
			}
		}
	}

	private static DKULogger logger = DKULogger.getLogger("dku.futures");
}
