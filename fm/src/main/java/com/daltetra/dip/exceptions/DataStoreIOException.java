/*
 * IOException for data store failures with an optional message code; the message is used as given,
 * without any context prefix.
 */
package com.daltetra.dip.exceptions;

import com.daltetra.dip.coremodel.InfoMessage;

import java.io.IOException;

public class DataStoreIOException extends IOException implements ICodedException {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Stays null until withCode is called, since neither constructor sets it.
	 */
	private InfoMessage.MessageCode code;

	public DataStoreIOException(String string) {
		super(string);
	}
	
	public DataStoreIOException(String string, Throwable cause) {
		super(string, cause);
	}
	
	public InfoMessage.MessageCode getCode() {
		return code;
	}
	
	public DataStoreIOException withCode(InfoMessage.MessageCode code) {
		this.code = code;
		return this;
	}
}
