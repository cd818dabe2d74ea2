/*
 * Two sync policies, each chosen by an enum and each defaulting to disabling the user.
 */
package com.daltetra.dip.security.auth;

/**
 * What a login-time sync does with a user who is gone from its source or no longer in its
 * authorized groups. The login itself is refused either way.
 */
public class AuthSyncSettings {
    public enum MissingUserAction {
        WARN, DISABLE_USER
    }

    public enum NotInAuthorizedGroupsAction {
        WARN, DISABLE_USER
    }

    /**
     * These defaults apply when nothing else is set, so without configuration a failed login-time
     * sync disables the user.
     */
    public MissingUserAction missingUserAction = MissingUserAction.DISABLE_USER;
    public NotInAuthorizedGroupsAction notInAuthorizedGroupsAction = NotInAuthorizedGroupsAction.DISABLE_USER;
}
