/*
 * Checked exception thrown when a looked-up user does not exist in a source.
 */
package com.daltetra.dip.security.auth;

public class UserNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public UserNotFoundException(String message) {
        super(message);
    }
}
