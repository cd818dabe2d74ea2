/*
 * Represents a user as plain display name, email and password fields and exposes it through the
 * DkuUser interface, with the email used as both login and email. Groups, profile, enabled state
 * and welcome-email state are fixed answers. Every setter other than setDisplayName, the group
 * methods and upsertSecrets do nothing, so changes go through the public fields.
 */
package com.daltetra.fm.model.published;

import com.daltetra.dip.dao.DkuUser;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.auth.UserSourceType;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class FMUserDTO implements DkuUser {


    public String displayName;
    public String emailAddress;
    public String password;
    /**
     * Defaults to LOCAL, and getUserSourceType writes LOCAL back if the public field was set to
     * null.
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
    /**
     * Ignores its argument, so the login and email stay whatever emailAddress holds.
     */
    public void setEmail(String email) {
    }
    public String getUserProfile() {
        return "";
    }
    public void setUserProfile(String profile) {
    }
    @Override
    public UserSourceType getUserSourceType() {
        // Writes the default into the field on a null read, so later direct reads of sourceType
        // also see LOCAL.
        if(sourceType == null) {
            sourceType = UserSourceType.LOCAL;
        }
        return sourceType;
    }
    public List<String> getGroups(){
        return Collections.emptyList();
    }

    public void addGroupMembership(String group) {
        // no op
    }

    public void removeGroupMembership(String group) {
        // no op
    }
    public boolean isEnabled() {
        return true;
    }
    public void setEnabled(boolean enabled) {}

    public boolean isWelcomeEmailSent() {
        return false;
    }

    public void upsertSecrets(AuthCtx authCtx, PasswordEncryptionService symetricCryptoService, Map<String, String> secretsMap) {
    }
}
