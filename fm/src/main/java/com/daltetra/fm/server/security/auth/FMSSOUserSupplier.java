/*
 * Answers user lookups for accounts created by SSO sign-in. It accepts only identities of source
 * type LOCAL_NO_AUTH and builds their attributes from the identity itself. Settings and the
 * default profile are read from the current FM settings on every call, and every sync or fetch
 * capability reports false, with empty results to match.
 */
package com.daltetra.fm.server.security.auth;

import com.daltetra.dip.security.auth.UserAttributes;
import com.daltetra.dip.security.auth.UserIdentity;
import com.daltetra.dip.security.auth.UserNotFoundException;
import com.daltetra.dip.security.auth.UserQueryFilter;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.security.auth.UserSupplier;
import com.daltetra.dip.security.auth.UserSupplierSettings;
import com.daltetra.fm.server.FMApp;

import java.util.Collections;
import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * Users known from SSO logins: their attributes are those the identity provider sent. It cannot
 * list users or groups.
 */
@Service
public class FMSSOUserSupplier implements UserSupplier {
    @Override
    public UserSupplierSettings getUserSupplierSettings() {
        return FMApp.getFMSettingsUnsafe().ssoSettings;
    }

    @Override
    public UserAttributes getUserAttributes(UserIdentity userIdentity) throws UserNotFoundException {
        // Any other source type is refused with UserNotFoundException naming the login, so users
        // from other sources are never answered here.
        if (userIdentity.sourceType != UserSourceType.LOCAL_NO_AUTH) {
            throw new UserNotFoundException("'" + userIdentity.login + "' does not come from SSO");
        }
        // The attributes come from the identity alone; no directory or provider is queried.
        return new UserAttributes(userIdentity);
    }

    @Override
    public String getDefaultProfile() {
        // Read on each call, so a saved change to the default profile applies at once.
        return FMApp.getFMSettingsUnsafe().ssoSettings.defaultUserProfile;
    }

    @Override
    public boolean canSyncOnDemand() {
        return false;
    }

    @Override
    public boolean canFetchUsers() {
        return false;
    }

    @Override
    public boolean canFetchGroups() {
        return false;
    }

    /**
     * Returns an empty set whatever the filter, consistent with canFetchUsers returning false.
     */
    @Override
    public Set<UserAttributes> fetchUsers(UserQueryFilter filter) {
        return Collections.emptySet();
    }

    @Override
    public Set<String> fetchGroups() {
        return Collections.emptySet();
    }
}
