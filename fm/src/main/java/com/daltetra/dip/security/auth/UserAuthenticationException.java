/*
 * A checked exception carrying only a message, used when a login is refused.
 */
package com.daltetra.dip.security.auth;

/**
 * The credentials were refused.
 */
public class UserAuthenticationException extends Exception {
    private static final long serialVersionUID = 1L;

    public UserAuthenticationException(String message) {
        super(message);
    }
}
