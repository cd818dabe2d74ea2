/*
 * Contract for a login-and-password checker: its settings decide whether and when it is tried, and
 * authenticate either returns the accepted identity or throws one of the declared failures.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;

/**
 * Checks a login and password against a user source.
 */
public interface UserCredentialsAuthenticator {
    UserCredentialsAuthenticatorSettings getAuthenticatorSettings();

    /**
     * Returns the identity of the user whose credentials were accepted.
     */
    UserIdentity authenticate(String login, String password)
            throws ServerAuthenticationFailure, UserAuthenticationException, LimitsStatusComputer.LicenseLimitException, UserNotFoundException;
}
