/*
 * Reads and updates one tenant's cloud credentials, its license data and its cloud tags, all held
 * on the Tenant entity. Reads use the thread's entity manager without opening a transaction of
 * their own. Each update opens a read-write transaction, checks that the caller administers that
 * tenant, changes the entity, then persists and commits it. Credential updates must pass
 * cloudCredentialsTestService before any transaction opens.
 */
package com.daltetra.fm.server.core;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.fm.cloud.CloudCredentialsTestService;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.published.CloudCredentialsDTO;
import com.daltetra.fm.model.published.CloudTagList;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.security.FMPermissionsService;

import org.springframework.beans.factory.annotation.Autowired;

public class TenantCredentialsService {
    @Autowired
    private DatabaseAccessService dbService;
    @Autowired
    private FMPermissionsService permissionsService;
    @Autowired
    private CloudCredentialsTestService cloudCredentialsTestService;

    /**
     * Builds the DTO from the stored tenant. The AWS, Azure and GCP fields are copied only when
     * the matching provider section exists in the application settings, so the fields of a
     * provider that is not configured stay null. The license fields are always copied.
     */
    public CloudCredentialsDTO getCloudCredentialsDTO(AuthCtx authCtx, String tenantId) throws Exception {
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
        // The assert only fires when assertions are enabled. Without them, a missing tenant fails
        // with a NullPointerException on the first getter call.
        assert tenant != null;
        CloudCredentialsDTO cloudCredentialsDTO = new CloudCredentialsDTO();
        if (FMApp.getFMSettingsUnsafe().awsSettings != null) {
            cloudCredentialsDTO.awsAuthenticationMode = tenant.getAwsAuthenticationMode();
            cloudCredentialsDTO.awsIAMRoleExternalId = tenant.getAwsIAMRoleExternalId();
            cloudCredentialsDTO.awsIAMRoleARN = tenant.getAwsIAMRoleARN();
            // The AWS secret access key is stored by updateCloudCredentials but is never copied
            // into this DTO.
            cloudCredentialsDTO.awsAccessKeyId = tenant.getAwsAccessKeyId();
            cloudCredentialsDTO.awsCMKId = tenant.getAwsCMKId();
        }
        if (FMApp.getFMSettingsUnsafe().azureSettings != null) {
            cloudCredentialsDTO.azureEnvironment = tenant.getAzureEnvironment();
            cloudCredentialsDTO.azureSubscription = tenant.getAzureSubscription();
            cloudCredentialsDTO.azureTenantId = tenant.getAzureTenantId();
            // The client id comes from the application-wide Azure settings, not from the tenant.
            cloudCredentialsDTO.azureFMAppClientId = FMApp.getFMSettingsUnsafe().azureSettings.clientId;
            cloudCredentialsDTO.azureKeyVaultId = tenant.getAzureKeyVaultId();
            cloudCredentialsDTO.azureKeyName = tenant.getAzureKeyName();
            cloudCredentialsDTO.azureKeyVersion = tenant.getAzureKeyVersion();
        }
        if (FMApp.getFMSettingsUnsafe().gcpSettings != null) {
            cloudCredentialsDTO.gcpProjectId = tenant.getGcpProjectId();
            cloudCredentialsDTO.gcpLocationId = tenant.getGcpLocationId();
            cloudCredentialsDTO.gcpKeyRing = tenant.getGcpKeyRing();
            cloudCredentialsDTO.gcpCryptoKey = tenant.getGcpCryptoKey();
            cloudCredentialsDTO.gcpCryptoKeyVersion = tenant.getGcpCryptoKeyVersion();
            cloudCredentialsDTO.gcpServiceAccountKey = tenant.getGcpServiceAccountKey();
        }
        cloudCredentialsDTO.licenseMode = tenant.getLicenseMode();
        cloudCredentialsDTO.license = tenant.getLicense();
        cloudCredentialsDTO.licenseToken = tenant.getLicenseToken();
        return cloudCredentialsDTO;
    }

    public void updateCloudCredentials(AuthCtx authCtx, String tenantId, CloudCredentialsDTO credentials) throws Exception {
        // The credential test runs before the transaction opens, so if it throws, nothing is
        // written.
        cloudCredentialsTestService.testCredentials(tenantId, credentials);
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            // The admin check runs inside the transaction, before the tenant is loaded.
            permissionsService.checkTenantAdmin(authCtx, tenantId);
            Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
            assert tenant != null;
            // Every provider's fields are overwritten from the DTO, whichever providers are
            // configured. Each field, null included, is passed straight to its setter.
            tenant.setAwsAuthenticationMode(credentials.awsAuthenticationMode);
            tenant.setAwsIAMRoleExternalId(credentials.awsIAMRoleExternalId);
            tenant.setAwsIAMRoleARN(credentials.awsIAMRoleARN);
            tenant.setAwsAccessKeyId(credentials.awsAccessKeyId);
            tenant.setAwsSecretAccessKey(credentials.awsSecretAccessKey);
            tenant.setAwsCMKId(credentials.awsCMKId);
            tenant.setAzureEnvironment(credentials.azureEnvironment);
            tenant.setAzureSubscription(credentials.azureSubscription);
            tenant.setAzureTenantId(credentials.azureTenantId);
            tenant.setAzureKeyVaultId(credentials.azureKeyVaultId);
            tenant.setAzureKeyName(credentials.azureKeyName);
            tenant.setAzureKeyVersion(credentials.azureKeyVersion);
            tenant.setGcpProjectId(credentials.gcpProjectId);
            tenant.setGcpLocationId(credentials.gcpLocationId);
            tenant.setGcpKeyRing(credentials.gcpKeyRing);
            tenant.setGcpCryptoKey(credentials.gcpCryptoKey);
            tenant.setGcpCryptoKeyVersion(credentials.gcpCryptoKeyVersion);
            tenant.setGcpServiceAccountKey(credentials.gcpServiceAccountKey);
            tenant.setLicenseMode(credentials.licenseMode);
            tenant.setLicense(credentials.license);
            tenant.setLicenseToken(credentials.licenseToken);
            // The tenant is persisted through the transaction's entity manager, and the changes
            // are saved only if commit is reached. Leaving the try block early skips the commit.
            rwt.getThreadEM().persist(tenant);
            rwt.commit();
        }
    }

    /**
     * The tags are stored on the tenant as a JSON string and parsed on every read. There is no
     * permission check here.
     */
    public CloudTagList getCloudTags(String tenantId) throws Exception {
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
        assert tenant != null;
        return CloudTagList.fromJSON(tenant.getCloudTags());
    }

    public void updateCloudTags(AuthCtx authCtx, String tenantId, CloudTagList tags) throws Exception {
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            permissionsService.checkTenantAdmin(authCtx, tenantId);
            Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
            assert tenant != null;
            // The whole tag list is serialized and replaces the stored JSON; the tags are not
            // merged with what was there.
            tenant.setCloudTags(CloudTagList.toJSON(tags));
            rwt.getThreadEM().persist(tenant);
            rwt.commit();
        }
    }
}
