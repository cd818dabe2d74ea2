/*
 * Holds the LDAP connection, search, group-mapping and provisioning settings and exposes them
 * through the user-supplier and authenticator settings interfaces. Most getters return a field
 * unchanged; the authorized-group and order getters derive their values. The defaults suit a
 * POSIX-style directory that uses posixAccount and posixGroup entries, uid logins and memberUid
 * group lists.
 */
package com.daltetra.dip.security.ldap;

import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.auth.GroupProfile;
import com.daltetra.dip.security.auth.UserCredentialsAuthenticatorSettings;
import com.daltetra.dip.security.auth.UserRemappingRule;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.security.auth.UserSupplierSettings;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

@UIModel
public class LdapSettings implements UserSupplierSettings, UserCredentialsAuthenticatorSettings {
    public String url;
    public boolean useTls;
    public String bindDN;
    /**
     * encryptFields and decryptFields overwrite this field in place, so whether it holds
     * ciphertext depends on which of them ran last.
     */
    public String bindPassword;
    public String userFilter = "(&(objectClass=posixAccount)(uid={USERNAME}))";
    public String displayNameAttribute = "cn";
    public String emailAttribute = "mail";
    public boolean enableGroups = true;
    public String groupFilter = "(&(objectClass=posixGroup)(memberUid={USERNAME}))";
    public String groupNameAttribute = "cn";
    public List<String> authorizedGroups = new ArrayList<>();
    public boolean enabled;
    /**
     * May be null; getOrder then falls back to the source type's default.
     */
    @UINullable public Integer order;
    public boolean autoImportUsers = true;
    public boolean autoSyncUsersAtLoginTime = false;
    public boolean allowOnDemandUsersSync = true;
    public String defaultUserProfile = "READER";
    public List<GroupProfile> groupProfiles = new ArrayList<>();
    public boolean authenticationEnabled = true;
    public boolean allowOnDemandUsersProvisioning = false;

    public String allGroupsFilter = "(objectClass=posixGroup)";
    public String allUsersFilter = "(objectClass=posixAccount)";
    public String usernameAttribute = "uid";
    public String groupMembershipAttribute = "memberUid";
    /**
     * UID matches the default memberUid lists, which hold bare uids; DN suits groups that list
     * full member DNs.
     */
    public LdapGroupMembershipUserAttribute groupMembershipUserAttribute = LdapGroupMembershipUserAttribute.UID;
    public List<UserRemappingRule> remappingRules = new ArrayList<>();

    public void encryptFields(PasswordEncryptionService cryptoService) {
        bindPassword = cryptoService.encryptIfNotEncryptedOrEmpty(bindPassword);
    }

    public void decryptFields(PasswordEncryptionService cryptoService) {
        bindPassword = cryptoService.decryptIfEncrypted(bindPassword);
    }

    @Override
    public UserSourceType getUserSourceType() {
        return UserSourceType.LDAP;
    }

    @Override
    public Set<String> getAuthorizedGroups() {
        // Trims entries and drops blank ones, so ["  admins ", "", "ops"] gives {"admins", "ops"};
        // when groups are disabled the list is ignored and the set is empty.
        return enableGroups ? authorizedGroups.stream().map(String::trim).filter(StringUtils::isNotBlank).collect(Collectors.toSet()) : Collections.emptySet();
    }

    @Override
    public List<UserRemappingRule> getUserRemappingRules() {
        return remappingRules;
    }

    @Override
    public boolean isOnDemandUsersProvisioningEnabled() {
        return allowOnDemandUsersProvisioning;
    }

    @Override
    public List<GroupProfile> getProfileMappings() {
        return groupProfiles;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean isUsersAutoProvisioningAtLoginTimeEnabled() {
        // Login-time provisioning is controlled by the autoImportUsers field.
        return autoImportUsers;
    }

    @Override
    public boolean isUsersAutoSyncAtLoginTimeEnabled() {
        return autoSyncUsersAtLoginTime;
    }

    @Override
    public boolean isOnDemandUsersSyncEnabled() {
        return allowOnDemandUsersSync;
    }

    @Override
    public String getDefaultUserProfile() {
        return defaultUserProfile;
    }

    @Override
    public Integer getOrder() {
        // An explicit order wins; otherwise the LDAP source type's default order is used.
        return order != null ? order : getUserSourceType().getDefaultOrder();
    }

    @Override
    public boolean isAuthenticationEnabled() {
        return authenticationEnabled;
    }
}
