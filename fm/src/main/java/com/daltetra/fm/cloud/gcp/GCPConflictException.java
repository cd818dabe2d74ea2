/*
 * Distinct GCPException subtype for conflicts, built from a code and a message.
 */
package com.daltetra.fm.cloud.gcp;

public class GCPConflictException extends GCPException {
	private static final long serialVersionUID = 67792164301L;

	public GCPConflictException(int code, String message) {
		super(code, message);
	}

}
