package com.daltetra.dip.security.auth;

import java.util.HashSet;
import java.util.Set;

/**
 * Attributes as reported by a user source; UserAttributes(UserIdentity) copies them and shares
 * groupNames.
 */
public class UserIdentity {
    public String login;
    public UserSourceType sourceType;

    /**
     * Nullable attribute indicating a human-readable name for this user
     */
    public String displayName;

    /**
     * Nullable attribute indicating an Email address for this user
     */
    public String email;

    /**
     * Set of group names coming externally
     */
    public Set<String> groupNames = new HashSet<>();

    public UserIdentity(UserSourceType sourceType, String login) {
        this.sourceType = sourceType;
        this.login = login;
    }

    /**
     * Leaves login and sourceType null until they are assigned.
     */
    public UserIdentity() {
    }

    @Override
    public String toString() {
        return "UserIdentity{" +
            "sourceType=" + sourceType +
            ", login='" + login + '\'' +
            ", displayName='" + displayName + '\'' +
            ", email='" + email + '\'' +
            ", groupNames=" + groupNames +
            '}';
    }
}
