/*
 * Reads and writes a tenant's cloud credentials, key-management settings, license fields and cloud
 * tags. The configured cloud in the application settings (AWS, Azure or GCP) decides which
 * provider's fields are copied. Reads load the tenant through the thread's entity manager and fill
 * a DTO. Writes open a read-write transaction, check tenant-admin permission inside it, and
 * persist before committing. When a credentials update changes the tenant's key settings, the
 * tenant's cloud accounts, instance settings templates and logical instances are each passed to
 * their own service for re-encryption before the tenant's fields are overwritten.
 */
package com.daltetra.fm.server.core;

import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.fm.cloud.CloudCryptoService;
import com.daltetra.fm.model.FMServerCodes;
import com.daltetra.fm.model.db.CloudAccount;
import com.daltetra.fm.model.db.InstanceSettingsTemplate;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.published.CloudCredentialsDTO;
import com.daltetra.fm.model.published.CloudTagList;
import com.daltetra.fm.model.settings.Cloud;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.accounts.CloudAccountsService;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.db.DatabaseAccessService.ReadWriteTransaction;
import com.daltetra.fm.server.instances.InstanceSettingsTemplateCRUDService;
import com.daltetra.fm.server.instances.InstancesCRUDService;
import com.daltetra.fm.server.security.FMPermissionsService;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Collaborators are injected by Spring field injection.
 */
public class TenantCredentialsService {
    @Autowired
    private DatabaseAccessService dbService;

    @Autowired
    private FMPermissionsService permissionsService;

    @Autowired
    private CloudCryptoService cloudCryptoService;

    @Autowired
    private CloudAccountsService accountService;

    @Autowired
    private InstanceSettingsTemplateCRUDService istService;

    @Autowired
    private InstancesCRUDService instancesService;

    /**
     * Only the branch for the configured cloud fills the DTO, so fields for the other providers
     * keep the DTO's defaults. The AWS secret access key is never copied into the DTO.
     */
    public CloudCredentialsDTO getCloudCredentialsDTO(String tenantId) throws Exception {
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
        // This check only runs when JVM assertions are enabled; without them, a missing tenant
        // reaches the next dereference of tenant.
        assert (tenant != null);

        CloudCredentialsDTO cloudCredentialsDTO = new CloudCredentialsDTO();
        cloudCredentialsDTO.accountId = tenant.getId();
        cloudCredentialsDTO.accountLabel = tenant.getLabel();

        // The virtual cloud account is built from the tenant for the configured cloud, read once
        // here and shared by whichever branch runs.
        CloudAccount virtualCloudAccount = tenant.getVirtualCloudAccount(FMApp.getFMSettingsUnsafe());
        if (FMApp.getFMSettingsUnsafe().cloud == Cloud.AWS) {
            cloudCredentialsDTO.awsAuthenticationMode = virtualCloudAccount.getAwsAuthenticationMode();
            cloudCredentialsDTO.awsIAMRoleExternalId = virtualCloudAccount.getAwsIAMRoleExternalId();
            cloudCredentialsDTO.awsIAMRoleARN = virtualCloudAccount.getAwsIAMRoleARN();
            cloudCredentialsDTO.awsAccessKeyId = virtualCloudAccount.getAwsAccessKeyId();
            cloudCredentialsDTO.awsCMKId = tenant.getAwsCMKId();
            // The authentication mode is sent as the enum constant's name() string rather than the
            // enum value.
            cloudCredentialsDTO.accountAuthenticationMode = virtualCloudAccount.getAwsAuthenticationMode().name();
        }
        if (FMApp.getFMSettingsUnsafe().cloud == Cloud.AZURE) {
            cloudCredentialsDTO.azureEnvironment = virtualCloudAccount.getAzureEnvironment();
            cloudCredentialsDTO.azureSubscription = virtualCloudAccount.getAzureSubscription();
            cloudCredentialsDTO.azureTenantId = virtualCloudAccount.getAzureTenantId();
            cloudCredentialsDTO.azureFMAppClientId = FMApp.getFMSettingsUnsafe().azureSettings.clientId;
            cloudCredentialsDTO.azureKeyVaultId = tenant.getAzureKeyVaultId();
            cloudCredentialsDTO.azureKeyName = tenant.getAzureKeyName();
            cloudCredentialsDTO.azureKeyVersion = tenant.getAzureKeyVersion();
            cloudCredentialsDTO.accountAuthenticationMode = virtualCloudAccount.getAzureAuthenticationMode().name();
        }
        if (FMApp.getFMSettingsUnsafe().cloud == Cloud.GCP) {
            cloudCredentialsDTO.gcpServiceAccountKey = virtualCloudAccount.getGcpServiceAccountKeyOrKeyPath();
            cloudCredentialsDTO.gcpProjectId = virtualCloudAccount.getGcpProjectId();
            cloudCredentialsDTO.gcpLocationId = tenant.getGcpLocationId();
            cloudCredentialsDTO.gcpKeyRing = tenant.getGcpKeyRing();
            cloudCredentialsDTO.gcpCryptoKey = tenant.getGcpCryptoKey();
            cloudCredentialsDTO.gcpCryptoKeyVersion = tenant.getGcpCryptoKeyVersion();
            cloudCredentialsDTO.accountAuthenticationMode = virtualCloudAccount.getGcpAuthenticationMode().name();
        }
        cloudCredentialsDTO.licenseMode = tenant.getLicenseMode();
        cloudCredentialsDTO.license = tenant.getLicense();
        cloudCredentialsDTO.licenseToken = tenant.getLicenseToken();

        // This flag comes from the crypto service's own check against the tenant master key, not
        // from the key fields copied above.
        cloudCredentialsDTO.encryptionEnabled = cloudCryptoService.isAbleToEncryptUsingTenantMasterKey();

        return cloudCredentialsDTO;
    }

    /**
     * Errors from the encryption test are collected in the returned messages rather than thrown,
     * so a failed test still lets the new credentials be saved.
     */
    public InfoMessages updateCloudCredentials(AuthCtx authCtx, String tenantId, CloudCredentialsDTO credentials) throws Exception {
        InfoMessages result = new InfoMessages();

        // This copy is loaded outside the write transaction and is used only as the comparison
        // baseline and as the source of the current authentication.
        Tenant current = dbService.getSingleResult(Tenant.class, "SELECT tn from tenant tn where tn.id=?1", tenantId);

        // A scratch Tenant that is never persisted. It starts from the current authentication and
        // then takes the new credentials, so it carries the new key settings to test and
        // re-encrypt with.
        Tenant updated = new Tenant();
        updated.setAuthenticationFromVirtualCloudAccount(current.getVirtualCloudAccount(FMApp.getFMSettingsUnsafe()));
        // Computed against the stored values before anything is copied onto an entity.
        boolean encryptionChanged = encryptionChanged(current, credentials);
        toTenant(updated, credentials);

        // The key check runs only when the scratch tenant can encrypt at all. An exception's
        // message becomes an ERR_ENCRYPTION entry and execution continues.
        if (cloudCryptoService.isAbleToEncrypt(updated)) {
            try {
                cloudCryptoService.checkEncryption(updated);
            } catch (Exception exc) {
                result.withError(FMServerCodes.ERR_ENCRYPTION, exc.getMessage());
            }
        }

        try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
            // The permission check sits inside the transaction, so if it throws, nothing below
            // runs and commit is never reached.
            permissionsService.checkTenantAdmin(authCtx, tenantId);
            Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
            assert (tenant != null);

            // Re-encryption receives the entity that still holds the old key fields, plus the
            // scratch tenant with the new ones. It must run before toTenant below overwrites the
            // entity's key fields.
            if (encryptionChanged) {
                updateAccountSecrets(rwt, tenant, updated);
                updateInstanceSettingsTemplates(rwt, tenant, updated);
                updateInstances(rwt, tenant, updated);
            }

            // The new credentials are applied to the managed tenant only after dependent records
            // have been re-encrypted.
            toTenant(tenant, credentials);
            rwt.getThreadEM().persist(tenant);

            rwt.commit();
        }

        return result;
    }

    /**
     * Loads every cloud account belonging to the tenant. Only accounts whose re-encryption the
     * account service reports as a change (true) are persisted.
     */
    private void updateAccountSecrets(ReadWriteTransaction rwt, Tenant tenant, Tenant updated) {
        List<CloudAccount> accounts = dbService.getThreadEM().createQuery("SELECT account from cloudaccount account where account.tenant = ?1", CloudAccount.class)
                .setParameter(1, tenant)
                .getResultList();
        for (CloudAccount account : accounts) {
            if (accountService.updateEncryption(account, tenant, updated)) {
                rwt.getThreadEM().persist(account);
            }
        }
    }

    /**
     * Same pattern as the account update, applied to the tenant's instance settings templates.
     */
    private void updateInstanceSettingsTemplates(ReadWriteTransaction rwt, Tenant tenant, Tenant updated) {
        List<InstanceSettingsTemplate> templates = dbService.getThreadEM().createQuery("SELECT ist from instancesettingstemplate ist where ist.tenant = ?1", InstanceSettingsTemplate.class)
                .setParameter(1, tenant)
                .getResultList();
        for (InstanceSettingsTemplate template : templates) {
            if (istService.updateEncryption(template, tenant, updated)) {
                rwt.getThreadEM().persist(template);
            }
        }
    }

    /**
     * Same pattern applied to the tenant's logical instances; instances reported as unchanged are
     * not persisted.
     */
    private void updateInstances(ReadWriteTransaction rwt, Tenant tenant, Tenant updated) {
        List<LogicalInstance> instances = dbService.getThreadEM().createQuery("SELECT li from logicalinstance li where li.tenant = ?1", LogicalInstance.class)
                .setParameter(1, tenant)
                .getResultList();
        for (LogicalInstance instance : instances) {
            if (instancesService.updateEncryption(instance, tenant, updated)) {
                rwt.getThreadEM().persist(instance);
            }
        }
    }

    /**
     * Writes the DTO into a tenant for the configured cloud. Connection fields go onto the
     * tenant's virtual cloud account and are then written back to the tenant's authentication. Key
     * fields pass through defaultIfEmpty, so "" and null are both stored as null and "k1" stays
     * "k1". License fields are copied as given for every cloud.
     */
    private void toTenant(Tenant tenant, CloudCredentialsDTO credentials) {
        FMSettings settings = FMApp.getFMSettingsUnsafe();

        if (settings.cloud == Cloud.AWS) {
            CloudAccount cloudAccount = tenant.getVirtualCloudAccount(settings);
            cloudAccount.setAwsAuthenticationMode(credentials.awsAuthenticationMode);
            cloudAccount.setAwsIAMRoleExternalId(credentials.awsIAMRoleExternalId);
            cloudAccount.setAwsIAMRoleARN(credentials.awsIAMRoleARN);
            cloudAccount.setAwsAccessKeyId(credentials.awsAccessKeyId);
            cloudAccount.setAwsSecretAccessKey(credentials.awsSecretAccessKey);
            // Writes the edited account's authentication fields back onto the tenant.
            tenant.setAuthenticationFromVirtualCloudAccount(cloudAccount);
            tenant.setAwsCMKId(StringUtils.defaultIfEmpty(credentials.awsCMKId, null));
        }
        if (settings.cloud == Cloud.AZURE) {
            CloudAccount cloudAccount = tenant.getVirtualCloudAccount(settings);
            cloudAccount.setAzureEnvironment(credentials.azureEnvironment);
            cloudAccount.setAzureSubscription(credentials.azureSubscription);
            cloudAccount.setAzureTenantId(credentials.azureTenantId);
            cloudAccount.setAwsAccessKeyId(credentials.awsAccessKeyId);
            cloudAccount.setAwsSecretAccessKey(credentials.awsSecretAccessKey);
            tenant.setAuthenticationFromVirtualCloudAccount(cloudAccount);
            tenant.setAzureKeyVaultId(StringUtils.defaultIfEmpty(credentials.azureKeyVaultId, null));
            tenant.setAzureKeyName(StringUtils.defaultIfEmpty(credentials.azureKeyName, null));
            tenant.setAzureKeyVersion(StringUtils.defaultIfEmpty(credentials.azureKeyVersion, null));
        }
        // The GCP branch sets only the project id and service account key on the account. Every
        // GCP key field is normalised the same way as the AWS and Azure ones.
        if (settings.cloud == Cloud.GCP) {
            CloudAccount cloudAccount = tenant.getVirtualCloudAccount(settings);
            cloudAccount.setGcpProjectId(credentials.gcpProjectId);
            cloudAccount.setGcpServiceAccountKey(credentials.gcpServiceAccountKey);
            tenant.setAuthenticationFromVirtualCloudAccount(cloudAccount);
            tenant.setGcpLocationId(StringUtils.defaultIfEmpty(credentials.gcpLocationId, null));
            tenant.setGcpKeyRing(StringUtils.defaultIfEmpty(credentials.gcpKeyRing, null));
            tenant.setGcpCryptoKey(StringUtils.defaultIfEmpty(credentials.gcpCryptoKey, null));
            tenant.setGcpCryptoKeyVersion(StringUtils.defaultIfEmpty(credentials.gcpCryptoKeyVersion, null));
        }
        tenant.setLicenseMode(credentials.licenseMode);
        tenant.setLicense(credentials.license);
        tenant.setLicenseToken(credentials.licenseToken);
    }

    /**
     * Reports whether any key setting for the configured cloud differs from the stored one after
     * the same empty-to-null normalisation toTenant uses. For example, a stored null against an
     * incoming "" counts as equal (false), while a stored "a" against an incoming "b" counts as
     * changed (true). A cloud value matching no branch yields false.
     */
    private boolean encryptionChanged(Tenant tenant, CloudCredentialsDTO credentials) {
        FMSettings settings = FMApp.getFMSettingsUnsafe();

        boolean encryptionChanged = false;

        if (settings.cloud == Cloud.AWS) {
            encryptionChanged = !Objects.equals(tenant.getAwsCMKId(), StringUtils.defaultIfEmpty(credentials.awsCMKId, null));
        }
        if (settings.cloud == Cloud.AZURE) {
            // For Azure, a change in any one of vault id, key name or key version is enough.
            encryptionChanged = !Objects.equals(tenant.getAzureKeyVaultId(), StringUtils.defaultIfEmpty(credentials.azureKeyVaultId, null))
                            || !Objects.equals(tenant.getAzureKeyName(), StringUtils.defaultIfEmpty(credentials.azureKeyName, null))
                            || !Objects.equals(tenant.getAzureKeyVersion(), StringUtils.defaultIfEmpty(credentials.azureKeyVersion, null));
        }
        if (settings.cloud == Cloud.GCP) {
            // For GCP, a change in any one of location, key ring, crypto key or key version is
            // enough.
            encryptionChanged = !Objects.equals(tenant.getGcpLocationId(), StringUtils.defaultIfEmpty(credentials.gcpLocationId, null))
                    || !Objects.equals(tenant.getGcpKeyRing(), StringUtils.defaultIfEmpty(credentials.gcpKeyRing, null))
                    || !Objects.equals(tenant.getGcpCryptoKey(), StringUtils.defaultIfEmpty(credentials.gcpCryptoKey, null))
                    || !Objects.equals(tenant.getGcpCryptoKeyVersion(), StringUtils.defaultIfEmpty(credentials.gcpCryptoKeyVersion, null));
        }
        return encryptionChanged;
    }

    /**
     * Tags are stored on the tenant as a JSON string and parsed into a new list on every call.
     */
    public CloudTagList getCloudTags(String tenantId) throws Exception {
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
        assert (tenant != null);
        // The stored JSON is passed to fromJSON unchanged, including when the tenant has never had
        // tags saved.
        return CloudTagList.fromJSON(tenant.getCloudTags());
    }

    /**
     * Uses the same transaction pattern as the credentials update: permission check first, then
     * load, change, persist, commit.
     */
    public void updateCloudTags(AuthCtx authCtx, String tenantId, CloudTagList tags) throws Exception {
        try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
            permissionsService.checkTenantAdmin(authCtx, tenantId);
            Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
            assert (tenant != null);

            // The whole stored JSON is replaced, so tags missing from the given list are dropped
            // rather than kept.
            tenant.setCloudTags(CloudTagList.toJSON(tags));
            rwt.getThreadEM().persist(tenant);

            rwt.commit();
        }
    }
}
