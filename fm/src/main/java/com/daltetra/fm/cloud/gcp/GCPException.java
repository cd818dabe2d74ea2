/*
 * Carries a Compute API failure as an IOException with an optional numeric code and an optional
 * parsed GoogleCloudError. Constructors given no code leave it at 0. Only the constructor taking a
 * GoogleCloudError sets the error, which containsRateLimitError inspects.
 */
package com.daltetra.fm.cloud.gcp;

import java.io.IOException;

public class GCPException extends IOException {
	private static final long serialVersionUID = 90798094194L;
	
	private final int code;
	private final GoogleCloudUtils.GoogleCloudError error;
	public static final String RATE_LIMIT_EXCEPTION_MESSAGE = "rateLimitExceeded";

	public GCPException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
		this.error = null;
	}

	public GCPException(int code, String message, GoogleCloudUtils.GoogleCloudError error) {
		super(message);
		this.code = code;
		this.error = error;
	}

	public GCPException(int code, String message) {
		super(message);
		this.code = code;
		this.error = null;
	}

	public GCPException(String message, Throwable cause) {
		super(message, cause);
		this.code = 0;
		this.error = null;
	}

	public GCPException(String message) {
		super(message);
		this.code = 0;
		this.error = null;
	}

	public int getCode() {
		return this.code;
	}

	public GoogleCloudUtils.GoogleCloudError getError() {
		return this.error;
	}

	/**
	 * True when any sub-error reason contains 'rateLimitExceeded'; false when no GoogleCloudError
	 * was attached.
	 */
	public boolean containsRateLimitError()
	{
		if (getError() != null)
		{
			for (GoogleCloudUtils.GoogleCloudSubError googleCloudSubError: getError().errors)
			{
				if (googleCloudSubError.reason.contains(RATE_LIMIT_EXCEPTION_MESSAGE))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns a GCPException as it is; any other exception is wrapped with its message as cause,
	 * with code 0 and no error.
	 */
	public static GCPException toKMSException(Exception e) {
		if (e instanceof GCPException) {
			return (GCPException)e;
		} else {
			return new GCPException(e.getMessage(), e);
		}
	}
}
