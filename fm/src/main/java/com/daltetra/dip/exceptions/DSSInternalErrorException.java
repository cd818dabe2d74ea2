/*
 * A runtime exception that keeps the original error as its cause, next to a message for the user.
 */
package com.daltetra.dip.exceptions;

/** Wraps programming errors (NPE, assertion...) reported to users as internal errors. */
public class DSSInternalErrorException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DSSInternalErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
