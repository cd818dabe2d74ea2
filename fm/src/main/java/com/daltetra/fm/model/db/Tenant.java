/*
 * Persists one tenant as a JPA entity with its label, audit data, license settings, cloud tags and
 * per-cloud credentials and encryption key references. getVirtualCloudAccount builds a new
 * CloudAccount from these fields plus the current settings, picking an authentication mode for the
 * configured cloud. setAuthenticationFromVirtualCloudAccount writes the credential fields back
 * from such an account. copyEncryption moves key references between tenants, and
 * getCacheKeyOfAzureFields joins the id and Azure fields into one string.
 */
package com.daltetra.fm.model.db;

import com.daltetra.fm.cloud.azure.AzureInstanceMetadataReader;
import com.daltetra.fm.model.dbconverters.TenantLicenseModeConverter;
import com.daltetra.fm.model.published.CloudTagList;
import com.daltetra.fm.model.settings.FMSettings;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.util.StringJoiner;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.jspecify.annotations.NonNull;

/**
 * Fields without a mapping annotation are still stored as columns under JPA default rules; only
 * the text columns and the converted license mode are customised.
 */
@Entity(name = "tenant")
public class Tenant {
    /**
     * There is no generator annotation, so the id must be assigned through setId before the entity
     * is persisted.
     */
    @Id
    private String id;

    private String label;
    @Column(columnDefinition = "text")
    private String description;

    // Audit*************************
    public String createdBy;
    public long creationDate;

    // Gouvernance *****************************
    @Column(columnDefinition = "text")
    private String cloudTags;
    /**
     * Stored through TenantLicenseModeConverter rather than JPA's default enum mapping, so the
     * column format is decided by that converter.
     */
    @Convert(converter = TenantLicenseModeConverter.class)
    private LicenseMode licenseMode;
    private String licenseToken;
    @Column(columnDefinition = "text")
    private String license;


    //*******************************************************************************************
    @SuppressWarnings("unused")
    public static enum LicenseMode {
        NONE,
        AUTO_UPDATE,
        STATIC
    }

    //*******************************************************************************************
    @Column
    private Boolean isEncrypted = false;

    /** AWS: create IAM Role for Fleet Manager that will be allowed to manage this AWS account (AssumeRole) */
    private String awsIAMRoleExternalId;
    private String awsIAMRoleARN;

    /** AWS: authentication using AWS key pair */
    private String awsAccessKeyId;
    private String awsSecretAccessKey;

    /** AWS: specific for encryption template */
    private String awsCMKId;

    /** AWS: Route53 Managed Zone ID */
    private String awsRoute53ManagedZoneId;


    /** GCP: Cloud DNS Managed Zone Name **/
    private String gcpCloudDnsManagedZoneId;


    /** AZURE: Account information */
    private String azureSubscription;
    private String azureTenantId;
    private String azureEnvironment;
    /** AZURE: specific for encryption template */
    private String azureKeyVaultId;
    private String azureKeyName;
    private String azureKeyVersion;

    /** GCP: account information */
    private String gcpProjectId;

    /** GCP: specific for encryption template */
    private String gcpLocationId;
    private String gcpKeyRing;
    private String gcpCryptoKey;
    private String gcpCryptoKeyVersion;

    /** GCP: service account key */
    @Column(columnDefinition = "text")
    private String gcpServiceAccountKey;

    //*******************************************************************************************
    public String getId() {
        return id;
    }

    public String getLabel() {
        // Only null falls back to the id; an empty label is returned as it is.
        if (this.label == null) {
            return this.id;
        }
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The account reuses the tenant id and points back at this tenant, and gets the shared fields
     * before the switch. Only the branch for currentSettings.cloud fills cloud fields, and there
     * is no default branch, so any other cloud value returns an account with just the shared
     * fields. A null currentSettings throws before the switch.
     */
    public @NonNull CloudAccount getVirtualCloudAccount(FMSettings currentSettings) {
        CloudAccount virtualCloudAccount = new CloudAccount();
        virtualCloudAccount.setId(id);
        virtualCloudAccount.setTenant(this);
        virtualCloudAccount.setLabel("Fleet Manager Account");
        virtualCloudAccount.setDescription("This account is the one used by Fleet Manager.");
        virtualCloudAccount.setEncrypted(isEncrypted());

        switch (currentSettings.cloud)
        {
            case AWS:
                // The external id wins over the key pair. For example, a blank external id with
                // secret "abc" gives KEYPAIR, and both blank gives instance credentials.
                if (StringUtils.isNotBlank(awsIAMRoleExternalId)) {
                    // Assume Role
                    virtualCloudAccount.setAwsAuthenticationMode(CloudAccount.AWSAuthenticationMode.IAM_ROLE);
                } else if (StringUtils.isNotBlank(awsSecretAccessKey)) {
                    virtualCloudAccount.setAwsAuthenticationMode(CloudAccount.AWSAuthenticationMode.KEYPAIR);
                } else {
                    virtualCloudAccount.setAwsAuthenticationMode(CloudAccount.AWSAuthenticationMode.DEFAULT_INSTANCE_CREDENTIALS);
                }
                // All four AWS credential fields are copied whatever mode was chosen, so the
                // account may carry values its mode does not use.
                virtualCloudAccount.setAwsIAMRoleExternalId(awsIAMRoleExternalId);
                virtualCloudAccount.setAwsIAMRoleARN(awsIAMRoleARN);

                virtualCloudAccount.setAwsAccessKeyId(awsAccessKeyId);
                virtualCloudAccount.setAwsSecretAccessKey(awsSecretAccessKey);

                break;
            case AZURE:

                virtualCloudAccount.setAzureSubscription(azureSubscription);
                virtualCloudAccount.setAzureTenantId(azureTenantId);

                // The settings' Azure credentials are used only when their tenant id equals this
                // tenant's azureTenantId. Among them, the first non-blank one in this order wins:
                // secret, then certificate path, then managed identity id.
                if (currentSettings.azureSettings.tenantId != null && currentSettings.azureSettings.tenantId.equals(azureTenantId)) {
                    if (StringUtils.isNotBlank(currentSettings.azureSettings.secret)) {
                        virtualCloudAccount.setAzureSecret(currentSettings.azureSettings.secret);
                        virtualCloudAccount.setAzureAuthenticationMode(CloudAccount.AzureAuthenticationMode.OAUTH2_AUTHENTICATION_METHOD_CLIENT_SECRET);
                    } else if (StringUtils.isNotBlank(currentSettings.azureSettings.certificatePath)) {
                        virtualCloudAccount.setAzureCertificatePath(currentSettings.azureSettings.certificatePath);
                        virtualCloudAccount.setAzureCertificatePassword(currentSettings.azureSettings.certificatePassword);
                        virtualCloudAccount.setAzureAuthenticationMode(CloudAccount.AzureAuthenticationMode.OAUTH2_AUTHENTICATION_METHOD_CERTIFICATE);
                    } else if (StringUtils.isNotBlank(currentSettings.azureSettings.managedIdentityId)) {
                        virtualCloudAccount.setAzureManagedIdentityId(currentSettings.azureSettings.managedIdentityId);
                        virtualCloudAccount.setAzureAuthenticationMode(CloudAccount.AzureAuthenticationMode.MANAGED_IDENTITY);
                    } else {
                        // In this fallback the environment comes from the settings, not from the
                        // tenant's azureEnvironment field.
                        virtualCloudAccount.setAzureEnvironment(currentSettings.azureSettings.environment);
                        virtualCloudAccount.setAzureAuthenticationMode(CloudAccount.AzureAuthenticationMode.DEFAULT_INSTANCE_CREDENTIALS);
                    }

                    // A configured cache resource group wins. Otherwise the resource group of the
                    // running instance is read from its metadata, and org.json's getJSONObject and
                    // getString throw JSONException if "compute" or "resourceGroupName" is
                    // missing.
                    if (StringUtils.isNotBlank(currentSettings.azureSettings.VHDCacheResourceGroup)) {
                        virtualCloudAccount.setAzureImageResourceGroup(currentSettings.azureSettings.VHDCacheResourceGroup);
                    } else {
                        JSONObject instanceMetadata = AzureInstanceMetadataReader.getInstanceMetadata();
                        virtualCloudAccount.setAzureImageResourceGroup(instanceMetadata.getJSONObject("compute").getString("resourceGroupName"));
                    }
                } else {
                    // For a tenant id that differs from the settings, the tenant's own environment
                    // is used with instance credentials, and the resource group always comes from
                    // instance metadata.
                    virtualCloudAccount.setAzureEnvironment(azureEnvironment);
                    virtualCloudAccount.setAzureAuthenticationMode(CloudAccount.AzureAuthenticationMode.DEFAULT_INSTANCE_CREDENTIALS);
                    JSONObject instanceMetadata = AzureInstanceMetadataReader.getInstanceMetadata();
                    virtualCloudAccount.setAzureImageResourceGroup(instanceMetadata.getJSONObject("compute").getString("resourceGroupName"));
                }

                // Runs for every Azure outcome, so the settings' managed identity id is set even
                // when another mode was chosen or the tenant ids differ.
                virtualCloudAccount.setAzureManagedIdentityId(currentSettings.azureSettings.managedIdentityId);
                break;
            case GCP:
                virtualCloudAccount.setGcpProjectId(gcpProjectId);
                virtualCloudAccount.setGcpServiceAccountKey(gcpServiceAccountKey);

                // A non-blank stored key selects JSON_KEY; otherwise the instance's default
                // credentials are used.
                if (StringUtils.isNotBlank(gcpServiceAccountKey)) {
                    virtualCloudAccount.setGcpAuthenticationMode(CloudAccount.GCPAuthenticationMode.JSON_KEY);
                } else {
                    virtualCloudAccount.setGcpAuthenticationMode(CloudAccount.GCPAuthenticationMode.DEFAULT_INSTANCE_CREDENTIALS);
                }

                // isEmpty rather than isBlank, so a whitespace-only project id such as " " is kept
                // and the settings' project id is not used.
                if (StringUtils.isEmpty(virtualCloudAccount.getGcpProjectId())) {
                    virtualCloudAccount.setGcpProjectId(currentSettings.gcpSettings.projectId);
                }

                break;
        }
        return virtualCloudAccount;
    }

    /**
     * Writes back only the encryption flag and the account fields that getVirtualCloudAccount
     * reads from the tenant. Azure secrets, certificates, managed identity, key references and DNS
     * zone ids are left unchanged. Because getVirtualCloudAccount may put the settings'
     * environment on the account, a round trip can replace the tenant's azureEnvironment with that
     * value.
     */
    public void setAuthenticationFromVirtualCloudAccount(CloudAccount virtualCloudAccount) {
        isEncrypted = virtualCloudAccount.isEncrypted();

        awsIAMRoleExternalId = virtualCloudAccount.getAwsIAMRoleExternalId();
        awsIAMRoleARN = virtualCloudAccount.getAwsIAMRoleARN();

        awsAccessKeyId = virtualCloudAccount.getAwsAccessKeyId();
        awsSecretAccessKey = virtualCloudAccount.getAwsSecretAccessKey();

        azureSubscription = virtualCloudAccount.getAzureSubscription();
        azureTenantId = virtualCloudAccount.getAzureTenantId();
        azureEnvironment = virtualCloudAccount.getAzureEnvironment();

        gcpProjectId = virtualCloudAccount.getGcpProjectId();
        // The tenant field receives whatever getGcpServiceAccountKeyOrKeyPath returns, which
        // getVirtualCloudAccount then treats as the key when choosing JSON_KEY.
        gcpServiceAccountKey = virtualCloudAccount.getGcpServiceAccountKeyOrKeyPath();
    }

    //*******************************************************************************************

    public LicenseMode getLicenseMode() {
        return licenseMode;
    }

    public void setLicenseMode(LicenseMode licenseMode) {
        this.licenseMode = licenseMode;
    }

    public String getLicenseToken() {
        return licenseToken;
    }

    public void setLicenseToken(String licenseToken) {
        this.licenseToken = licenseToken;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    //*******************************************************************************************

    public void setId(String id) {
        this.id = id;
    }

    public String getAwsCMKId() {
        return awsCMKId;
    }

    public void setAwsCMKId(String awsCMKId) {
        this.awsCMKId = awsCMKId;
    }

    public String getAwsRoute53ManagedZoneId() {
        return awsRoute53ManagedZoneId;
    }

    public void setAwsRoute53ManagedZoneId(String awsRoute53ManagedZoneId) {
        this.awsRoute53ManagedZoneId = awsRoute53ManagedZoneId;
    }

    public String getGcpCloudDnsManagedZoneId() {
        return gcpCloudDnsManagedZoneId;
    }

    public void setGcpCloudDnsManagedZoneId(String gcpCloudDnsManagedZoneId) {
        this.gcpCloudDnsManagedZoneId = gcpCloudDnsManagedZoneId;
    }

    public String getAzureKeyVaultId() {
        return azureKeyVaultId;
    }

    /**
     * All three parts are needed: a vault id with a blank key name or version gives false.
     */
    public boolean isAzureKeyVaultSetup() {
        return StringUtils.isNotBlank(azureKeyVaultId) && StringUtils.isNotBlank(azureKeyName) && StringUtils.isNotBlank(azureKeyVersion);
    }

    public void setAzureKeyVaultId(String azureKeyVaultId) {
        this.azureKeyVaultId = azureKeyVaultId;
    }

    public String getAzureKeyName() {
        return azureKeyName;
    }

    public void setAzureKeyName(String azureKeyName) {
        this.azureKeyName = azureKeyName;
    }

    public String getAzureKeyVersion() {
        return azureKeyVersion;
    }

    public void setAzureKeyVersion(String azureKeyVersion) {
        this.azureKeyVersion = azureKeyVersion;
    }

    public String getGcpLocationId() {
        return gcpLocationId;
    }

    public void setGcpLocationId(String gcpLocationId) {
        this.gcpLocationId = gcpLocationId;
    }

    public String getGcpKeyRing() {
        return gcpKeyRing;
    }

    public void setGcpKeyRing(String gcpKeyRing) {
        this.gcpKeyRing = gcpKeyRing;
    }

    public String getGcpCryptoKey() {
        return gcpCryptoKey;
    }

    public void setGcpCryptoKey(String gcpCryptoKey) {
        this.gcpCryptoKey = gcpCryptoKey;
    }

    public String getGcpCryptoKeyVersion() {
        return gcpCryptoKeyVersion;
    }

    public void setGcpCryptoKeyVersion(String gcpCryptoKeyVersion) {
        this.gcpCryptoKeyVersion = gcpCryptoKeyVersion;
    }

    public String getCloudTags() {
        return cloudTags;
    }

    /**
     * Each call parses the stored JSON again and adds the tag "fm:tenantId" with this tenant's id,
     * so callers get the tenant tag whatever the stored tags hold.
     */
    public CloudTagList getCloudApplicableTags() { return CloudTagList.fromJSON(getCloudTags()).with("fm:tenantId", getId()); }

    public void setCloudTags(String cloudTags) {
        this.cloudTags = cloudTags;
    }

    public Boolean isEncrypted() {
        // Declared as Boolean but never returns null, since a null field is read as false.
        return isEncrypted != null && isEncrypted;
    }

    public void setEncrypted(boolean encrypted) {
        // Takes a primitive, so this setter cannot put the field back to null.
        isEncrypted = encrypted;
    }

    public String getAzureSubscription() {
        return azureSubscription;
    }

    public String getAzureTenantId() {
        return azureTenantId;
    }

    public void setAzureSubscription(String azureSubscription) {
        this.azureSubscription = azureSubscription;
    }

    public void setAzureTenantId(String azureTenantId) {
        this.azureTenantId = azureTenantId;
    }

    public String getAzureEnvironment() {
        return azureEnvironment;
    }

    public void setAzureEnvironment(String azureEnvironment) {
        this.azureEnvironment = azureEnvironment;
    }

    public String getGcpProjectId() {
        return gcpProjectId;
    }

    public void setGcpProjectId(String gcpProjectId) {
        this.gcpProjectId = gcpProjectId;
    }

    public String getGcpServiceAccountKey() {
        return gcpServiceAccountKey;
    }

    public void setGcpServiceAccountKey(String gcpServiceAccountKey) {
        this.gcpServiceAccountKey = gcpServiceAccountKey;
    }

    /**
     * The key changes whenever the id or any Azure field changes, and non-Azure fields never
     * affect it. Null fields are written as the text "null".
     */
    public String getCacheKeyOfAzureFields() {
        // For example, id "t1", subscription "s" and all other Azure fields null give
        // "t1___s___null___null___null___null___null".
        return new StringJoiner("___")
                .add(id)
                .add(azureSubscription)
                .add(azureTenantId)
                .add(azureEnvironment)
                .add(azureKeyVaultId)
                .add(azureKeyName)
                .add(azureKeyVersion)
                .toString();
    }

    /**
     * Copies the encryption parameters from another tenant
     */
    public void copyEncryption(Tenant origin)
    {
        // Only the key references for the three clouds are copied. The isEncrypted flag,
        // credentials and DNS zone ids stay as they were, and a null origin throws
        // NullPointerException.
        awsCMKId = origin.awsCMKId;
        azureKeyVaultId = origin.azureKeyVaultId;
        azureKeyName = origin.azureKeyName;
        azureKeyVersion = origin.azureKeyVersion;
        gcpCryptoKey = origin.gcpCryptoKey;
        gcpKeyRing = origin.gcpKeyRing;
        gcpCryptoKeyVersion = origin.gcpCryptoKeyVersion;
        gcpLocationId = origin.gcpLocationId;
    }

}
