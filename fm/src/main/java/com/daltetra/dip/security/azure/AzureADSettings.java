/*
 * Holds the configuration of the Azure AD user source and exposes it through the
 * UserSupplierSettings contract. That covers the login-time provisioning and sync flags, the
 * default profile, group-to-profile mappings, authorized groups and remapping rules. The client
 * secret and the certificate password are public fields that pass through a
 * PasswordEncryptionService: encryptFields rewrites them in place, and the Decrypted getters read
 * them back.
 */
package com.daltetra.dip.security.azure;

import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.auth.GroupProfile;
import com.daltetra.dip.security.auth.UserRemappingRule;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.security.auth.UserSupplierSettings;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

@UIModel
public class AzureADSettings implements UserSupplierSettings {
    /**
     * Selects which Azure AD user attribute serves as the login; the default set below is
     * USER_PRINCIPAL_NAME.
     */
    public enum LoginAttribute {
        EMAIL, USER_PRINCIPAL_NAME, DISPLAY_NAME
    }

    public enum CredentialMethod {
        OAUTH2_SECRET, OAUTH2_CERT
    }

    public boolean useGlobalProxy = true;
    public CredentialMethod credentialMethod = CredentialMethod.OAUTH2_SECRET;
    public String credentialsClientId;
    public String credentialsClientSecret;
    public String credentialsTenantId;
    public String credentialsCertificatePath;
    public String credentialsCertificatePassword;
    public String userQueryFilter = "mail eq '$login'";
    public String groupQueryFilter = "";
    public int groupsLimit = 5000;

    @JSON.FileTransient
    public boolean trustAllCerts = false;

    public boolean enabled = false;

    @UINullable
    public Integer order;

    public boolean autoProvisionUsersAtLoginTime = true;
    public boolean autoSyncUsersAtLoginTime = true;
    public boolean allowOnDemandUsersSync = true;
    public String defaultUserProfile = "READER";
    public List<GroupProfile> groupProfiles = new ArrayList<>();
    public List<String> authorizedGroups = new ArrayList<>();
    public boolean allowOnDemandUsersProvisioning = false;
    public LoginAttribute loginAttributeRef = LoginAttribute.USER_PRINCIPAL_NAME;
    public List<UserRemappingRule> remappingRules = new ArrayList<>();

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean isUsersAutoProvisioningAtLoginTimeEnabled() {
        return autoProvisionUsersAtLoginTime;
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
        // A null order defers to AZURE_AD's default order, so an explicit value only overrides it.
        return order != null ? order : getUserSourceType().getDefaultOrder();
    }

    @Override
    public UserSourceType getUserSourceType() {
        return UserSourceType.AZURE_AD;
    }


    /**
     * Decryption goes only into the return value, and the stored field keeps the form it had.
     */
    public String getCredentialsClientSecretDecrypted(PasswordEncryptionService passwordEncryptionService) {
        return passwordEncryptionService.decryptIfEncrypted(credentialsClientSecret);
    }

    public String getCredentialsCertificatePasswordDecrypted(PasswordEncryptionService passwordEncryptionService) {
        return passwordEncryptionService.decryptIfEncrypted(credentialsCertificatePassword);
    }

    /**
     * Overwrites both secret fields in place with whatever the service returns; the Decrypted
     * getters are the way to read them back.
     */
    public void encryptFields(PasswordEncryptionService passwordEncryptionService) {
        credentialsClientSecret = passwordEncryptionService.encryptIfNotEncryptedOrEmpty(credentialsClientSecret);
        credentialsCertificatePassword = passwordEncryptionService.encryptIfNotEncryptedOrEmpty(credentialsCertificatePassword);
    }

    @Override
    public List<GroupProfile> getProfileMappings() {
        // Returns the live list, so callers that modify it change these settings.
        return groupProfiles;
    }

    @Override
    public Set<String> getAuthorizedGroups() {
        // Entries are trimmed, blank ones are dropped and duplicates are merged, so [" admins ",
        // "", "admins"] yields {"admins"}. A new set is built on every call.
        return authorizedGroups.stream()
                .map(String::trim)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
    }

    @Override
    public List<UserRemappingRule> getUserRemappingRules() {
        return remappingRules;
    }

    @Override
    public boolean isOnDemandUsersProvisioningEnabled() {
        return allowOnDemandUsersProvisioning;
    }
}
