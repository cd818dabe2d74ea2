/*
 * Pairs a user's attributes with a provisioning status and a profile, as a UI-visible model
 * object.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

@UIModel
public class ExternalUser {
    public ExternalUser() {}
    public ExternalUser(UserAttributes userAttributes, Status status, String profile) {
        this.userAttributes = userAttributes;
        this.status = status;
        this.profile = profile;
    }

    /**
     * Reads the login from the attributes, so it throws NullPointerException when userAttributes
     * is null.
     */
    public String getLogin() {
        return userAttributes.login;
    }

    public enum Status {
        NOT_PROVISIONED, // External user has not been provisioned from DSS
        UNSYNCED, // Provisioned user is not synchronized
        SYNCED, // Provisioned user is synchronized
        SOURCE_CONFLICT
    }

    public Status status;
    public UserAttributes userAttributes;
    public String profile;

    @Override
    public String toString() {
        return "ExternalUser{" +
            "status=" + status +
            ", userAttributes=" + userAttributes +
            ", profile='" + profile + '\'' +
            '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExternalUser that = (ExternalUser) o;
        // Calls equals on this object's userAttributes and profile, so either being null on this
        // side throws NullPointerException.
        return status == that.status && userAttributes.equals(that.userAttributes) && profile.equals(that.profile);
    }

    @Override
    public int hashCode() {
        // Leaves profile out of the hash but still matches equals, since equal objects share
        // status and attributes.
        return Objects.hash(status, userAttributes);
    }
}
