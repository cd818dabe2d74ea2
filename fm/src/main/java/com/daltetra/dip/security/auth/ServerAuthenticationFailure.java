/*
 * A checked exception with a message and an optional cause.
 */
package com.daltetra.dip.security.auth;

/**
 * The user source could not be asked (I/O, directory or identity-provider failure), as opposed to
 * a refused login.
 */
public class ServerAuthenticationFailure extends Exception {
    private static final long serialVersionUID = 1L;

    public ServerAuthenticationFailure(String message) {
        super(message);
    }

    /**
     * Keeps the underlying error as the cause, so logs show what failed inside the user source.
     */
    public ServerAuthenticationFailure(String message, Throwable cause) {
        super(message, cause);
    }
}
