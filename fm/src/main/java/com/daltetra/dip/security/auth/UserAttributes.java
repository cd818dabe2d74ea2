package com.daltetra.dip.security.auth;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

@UIModel
public class UserAttributes {

    public String login;

    /**
     * Nullable attribute indicating a human-readable name for this user
     */
    public String displayName;

    /**
     * Nullable attribute indicating an Email address for this user
     */
    public String email;

    /**
     * Set of group names coming externally from the source
     */
    public Set<String> sourceGroupNames = new HashSet<>();

    /**
     * Set of group names that are internal to DSS
     */
    public Set<String> dkuGroupNames = new HashSet<>();

    public UserAttributes() {
    }

    /**
     * sourceGroupNames becomes the same set object as the identity's groupNames, not a copy, and
     * dkuGroupNames starts empty.
     */
    public UserAttributes(UserIdentity userIdentity) {
        this.login = userIdentity.login;
        this.displayName = userIdentity.displayName;
        this.email = userIdentity.email;
        this.sourceGroupNames = userIdentity.groupNames;
    }

    @Override
    public String toString() {
        return "UserAttributes{" +
            "displayName='" + displayName + '\'' +
            ", email='" + email + '\'' +
            ", sourceGroups=" + sourceGroupNames +
            ", dkuGroups=" + dkuGroupNames +
            '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserAttributes that = (UserAttributes) o;
        // Both group sets must be non-null, because equals is called on them directly.
        return Objects.equals(login, that.login) && Objects.equals(displayName, that.displayName) &&
                Objects.equals(email, that.email) && sourceGroupNames.equals(that.sourceGroupNames) &&
                dkuGroupNames.equals(that.dkuGroupNames);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, which keeps equal objects at equal
        // hashes.
        return Objects.hash(login, displayName, email, sourceGroupNames, dkuGroupNames);
    }
}
