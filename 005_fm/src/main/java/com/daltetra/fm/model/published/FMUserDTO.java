/*
 * Adapts a plain user record to the DkuUser interface, using the email address as both login and
 * email. Many interface members are fixed: there are no groups, the profile is empty, the user is
 * always enabled, and no welcome email is reported. The setters for email, profile, enabled and
 * group membership leave the object unchanged.
 */
package com.daltetra.fm.model.published;

import com.daltetra.dip.dao.DkuUser;
import com.daltetra.dip.security.auth.UserSourceType;

import java.util.Collections;
import java.util.List;

public class FMUserDTO implements DkuUser {
    public String displayName;
    public String emailAddress;
    public String password;
    /**
     * Defaults to LOCAL, but a deserializer can still set it to null, which is why the getter
     * checks for that.
     */
    public UserSourceType sourceType = UserSourceType.LOCAL;

    @Override
    public String getLogin() {
        return emailAddress;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getEmail() {
        return emailAddress;
    }

    public void setEmail(String email) {
    }

    public String getUserProfile() {
        return "";
    }

    public void setUserProfile(String profile) {
    }

    @Override
    public UserSourceType getUserSourceType() {
        // A null source type is replaced with LOCAL and stored, so this getter also changes the
        // field.
        if (sourceType == null) sourceType = UserSourceType.LOCAL;
        return sourceType;
    }

    public List<String> getGroups() {
        return Collections.emptyList();
    }

    public void addGroupMembership(String group) {
    }

    public void removeGroupMembership(String group) {
    }

    public boolean isEnabled() {
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    public boolean isWelcomeEmailSent() {
        return false;
    }
}
