/*
 * Checked exception that pairs an InfoMessage message code with text prefixed by whatever
 * ErrorContext.format() returns when the exception is built.
 */
package com.daltetra.dip.exceptions;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.utils.ErrorContext;

public class CodedException extends Exception implements ICodedException {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Left null by both constructors; being public, callers attach any extra data directly.
	 */
	public Object payload;
	public InfoMessage.MessageCode code;
	
	public CodedException(InfoMessage.MessageCode code, String msg) {
		super(ErrorContext.format() + msg);
		this.code = code;
	}

	public CodedException(InfoMessage.MessageCode code, String msg, Throwable e) {
		super(ErrorContext.format() + msg, e);
		this.code = code;
	}
	
	public InfoMessage.MessageCode getCode() {
		return code;
	}
}
