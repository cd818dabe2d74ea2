/*
 * Checked security exception whose message code is optional and attached after construction.
 */
package com.daltetra.dip.exceptions;

import com.daltetra.dip.coremodel.InfoMessage;

public class DKUSecurityException extends Exception implements ICodedException {
	private static final long serialVersionUID = 1L;
	
	private InfoMessage.MessageCode code;
	
	public DKUSecurityException(String msg) {
		super(msg);
	}
	
	public DKUSecurityException(String msg, Throwable e) {
		super(msg, e);
	}
	
	/**
	 * Returns this so the code can be set inline in a throw; without the call getCode returns
	 * null.
	 */
	public DKUSecurityException withCode(InfoMessage.MessageCode code) {
		this.code = code;
		return this;
	}

	public InfoMessage.MessageCode getCode() {
		return code;
	}
}
