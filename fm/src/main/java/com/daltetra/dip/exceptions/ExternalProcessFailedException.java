/*
 * Checked exception for a failed external process, optionally carrying a SmartLogTail attached
 * after construction.
 */
package com.daltetra.dip.exceptions;

import com.daltetra.dip.utils.SmartLogTail;

public class ExternalProcessFailedException extends Exception implements ExceptionWithLogTail {
	private static final long serialVersionUID = 1L;
	
	private SmartLogTail logTail;
	
	public ExternalProcessFailedException(String msg) {
		super(msg);
	}
	
	public ExternalProcessFailedException(String msg, Throwable e) {
		super(msg, e);
	}
	
	/**
	 * Returns this so it can be chained in a throw; without the call getLogTail returns null.
	 */
	public ExternalProcessFailedException withLogTail(SmartLogTail logTail) {
		this.logTail = logTail;
		return this;
	}

	public SmartLogTail getLogTail() {
		return logTail;
	}
}
