/*
 * Read-only view of an authenticator's configuration: whether it is on, its position among
 * authenticators, its user source type and any group restriction on who may log in.
 */
package com.daltetra.dip.security.auth;

import java.util.Set;

public interface UserCredentialsAuthenticatorSettings {
    boolean isEnabled();

    /**
     * Authenticators are tried from the lowest order to the highest.
     */
    Integer getOrder();

    boolean isAuthenticationEnabled();

    UserSourceType getUserSourceType();

    /**
     * When not empty, only users in at least one of these source groups may log in.
     */
    Set<String> getAuthorizedGroups();
}
