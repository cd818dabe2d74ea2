/*
 * Settings for a user source backed by custom classes, one named for authenticating credentials
 * and one for supplying users. Each capability is on only when both its flag is true and the
 * matching class name is non-blank. The source reports type CUSTOM, defaults its order from that
 * type, and has no user remapping rules.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

@UIModel
public class CustomAuthSettings implements UserSupplierSettings, UserCredentialsAuthenticatorSettings {

    public String customUserAuthenticatorClassName;
    public String customUserSupplierClassName;

    public boolean enabled = false;
    @UINullable
    public Integer order;
    public boolean autoProvisionUsersAtLoginTime = true;
    public boolean autoSyncUsersAtLoginTime = true;
    public boolean allowOnDemandUsersSync = true;
    public String defaultUserProfile = "READER";
    public boolean authenticationEnabled = true;

    public List<GroupProfile> groupProfiles = new ArrayList<>();
    public List<String> authorizedGroups = new ArrayList<>();
    public boolean allowOnDemandUsersProvisioning = true;

    @Override
    public boolean isAuthenticationEnabled() {
        // Needs a non-blank authenticator class name; the flag alone, true by default, does not
        // turn authentication on.
        return authenticationEnabled && StringUtils.isNotBlank(customUserAuthenticatorClassName);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean isUsersAutoProvisioningAtLoginTimeEnabled() {
        // This and the other user-supply checks need a non-blank supplier class name, so with no
        // supplier every provisioning and sync option reads false.
        return autoProvisionUsersAtLoginTime && StringUtils.isNotBlank(customUserSupplierClassName);
    }

    @Override
    public boolean isUsersAutoSyncAtLoginTimeEnabled() {
        return autoSyncUsersAtLoginTime && StringUtils.isNotBlank(customUserSupplierClassName);
    }

    @Override
    public boolean isOnDemandUsersSyncEnabled() {
        return allowOnDemandUsersSync && StringUtils.isNotBlank(customUserSupplierClassName);
    }

    @Override
    public String getDefaultUserProfile() {
        return defaultUserProfile;
    }

    @Override
    public Integer getOrder() {
        // A null order falls back to the CUSTOM type's default order.
        return order != null ? order : getUserSourceType().getDefaultOrder();
    }

    @Override
    public UserSourceType getUserSourceType() {
        return UserSourceType.CUSTOM;
    }

    @Override
    public Set<String> getAuthorizedGroups() {
        // Names are trimmed, blank entries dropped and duplicates merged, e.g. [" a", "a", " "]
        // gives {"a"}; a new set is built on every call.
        return authorizedGroups.stream().map(String::trim).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
    }

    @Override
    public List<UserRemappingRule> getUserRemappingRules() {
        // Always an empty, immutable list for this source.
        return Collections.emptyList();
    }

    @Override
    public boolean isOnDemandUsersProvisioningEnabled() {
        return allowOnDemandUsersProvisioning && StringUtils.isNotBlank(customUserSupplierClassName);
    }

    @Override
    public List<GroupProfile> getProfileMappings() {
        // Returns the live list, so changes made by the caller change these settings.
        return groupProfiles;
    }
}
