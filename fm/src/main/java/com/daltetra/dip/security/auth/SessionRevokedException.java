/*
 * An unchecked exception whose nested enum lists the ways a session can end.
 */
package com.daltetra.dip.security.auth;

/**
 * A session that no longer exists, and why it was ended.
 */
public class SessionRevokedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public enum Reason {
        LOGGED_OUT, SESSION_EXPIRED, SESSION_REPLACED, USER_DELETED, USER_DISABLED
    }
}
