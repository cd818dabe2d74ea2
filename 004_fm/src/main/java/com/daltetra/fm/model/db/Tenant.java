/*
 * Stores one tenant's persisted settings as a JPA entity, keyed by a String id that callers
 * assign. The settings cover licence data, cloud tag text, and credentials plus key and DNS-zone
 * references for three cloud providers. Most members are plain accessors. The two with logic read
 * only Azure fields: isAzureKeyVaultSetup checks that the vault id, key name and key version are
 * all non-blank, and getCacheKeyOfAzureFields joins the id and six Azure fields into one string.
 * Enum fields are stored by constant name, and the public createdBy and creationDate fields are
 * persisted like the private ones but have no accessors.
 */
package com.daltetra.fm.model.db;

import java.util.StringJoiner;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;

import org.apache.commons.lang.StringUtils;

@Entity(name = "tenant")
public class Tenant {

    /**
     * Persisted by constant name through licenseMode. Reordering the constants is harmless, but
     * after a rename, rows holding the old name no longer map to any constant.
     */
    public enum LicenseMode {
        NONE, AUTO_UPDATE, STATIC
    }
    
    /**
     * Stored by name in awsAuthenticationMode. No method of this class branches on it; it sits
     * beside the role and key-pair fields without enforcing which of them are filled.
     */
    public enum AWSAuthenticationMode {
        SAME_AS_FM, IAM_ROLE, KEYPAIR
    }

    /**
     * No generator is declared, so setId must be called before the entity is persisted; the
     * provider needs the identifier already assigned.
     */
    @Id
    private String id;

    /**
     * Public and without accessors, yet still mapped to a column because it is neither static nor
     * transient; it can only be read or set directly.
     */
    public String createdBy;

    /**
     * A primitive long, so a new Tenant holds 0 here until a value is assigned.
     */
    public long creationDate;

    /**
     * The text column type means generated schemas do not cap this value at the default varchar
     * length; the same holds for license and gcpServiceAccountKey.
     */
    @Column(columnDefinition = "text")
    private String cloudTags;
    
    @Enumerated(EnumType.STRING)
    private LicenseMode licenseMode;

    /**
     * Kept separately from license; nothing in this class derives one from the other.
     */
    private String licenseToken;

    @Column(columnDefinition = "text")
    private String license;
    
    @Enumerated(EnumType.STRING)
    private AWSAuthenticationMode awsAuthenticationMode;
    private String awsIAMRoleExternalId;
    private String awsIAMRoleARN;
    private String awsAccessKeyId;
    private String awsSecretAccessKey;
    private String awsCMKId;
    private String awsRoute53ManagedZoneId;
    private String gcpCloudDnsManagedZoneId;

    private String azureSubscription;
    private String azureTenantId;
    private String azureEnvironment;
    private String azureKeyVaultId;
    private String azureKeyName;
    private String azureKeyVersion;

    private String gcpProjectId;
    private String gcpLocationId;
    private String gcpKeyRing;
    private String gcpCryptoKey;
    private String gcpCryptoKeyVersion;
    /**
     * Declared as text like cloudTags, so a whole key document fits in one column rather than
     * being cut to a varchar limit.
     */
    @Column(columnDefinition = "text")
    private String gcpServiceAccountKey;

    public String getId() {
        return id;
    }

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
    
    public AWSAuthenticationMode getAwsAuthenticationMode() {
        return awsAuthenticationMode;
    }

    public void setAwsAuthenticationMode(AWSAuthenticationMode awsAuthenticationMode) {
        this.awsAuthenticationMode = awsAuthenticationMode;
    }

    public String getAwsIAMRoleExternalId() {
        return awsIAMRoleExternalId;
    }

    public void setAwsIAMRoleExternalId(String awsIAMRoleExternalId) {
        this.awsIAMRoleExternalId = awsIAMRoleExternalId;
    }

    public String getAwsIAMRoleARN() {
        return awsIAMRoleARN;
    }

    public void setAwsIAMRoleARN(String awsIAMRoleARN) {
        this.awsIAMRoleARN = awsIAMRoleARN;
    }

    public String getAwsAccessKeyId() {
        return awsAccessKeyId;
    }

    public void setAwsAccessKeyId(String awsAccessKeyId) {
        this.awsAccessKeyId = awsAccessKeyId;
    }

    public String getAwsSecretAccessKey() {
        return awsSecretAccessKey;
    }

    public void setAwsSecretAccessKey(String awsSecretAccessKey) {
        this.awsSecretAccessKey = awsSecretAccessKey;
    }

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

    public String getAzureSubscription() {
        return azureSubscription;
    }

    public void setAzureSubscription(String azureSubscription) {
        this.azureSubscription = azureSubscription;
    }

    public String getAzureTenantId() {
        return azureTenantId;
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

    public String getAzureKeyVaultId() {
        return azureKeyVaultId;
    }

    /**
     * Returns true only when all three of vault id, key name and key version are non-null and
     * contain a non-whitespace character. For example, id and name set with a version of "  "
     * gives false. Subscription, Azure tenant id and environment are not checked.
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

    public String getGcpProjectId() {
        return gcpProjectId;
    }

    public void setGcpProjectId(String gcpProjectId) {
        this.gcpProjectId = gcpProjectId;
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

    public String getGcpServiceAccountKey() {
        return gcpServiceAccountKey;
    }

    public void setGcpServiceAccountKey(String gcpServiceAccountKey) {
        this.gcpServiceAccountKey = gcpServiceAccountKey;
    }

    public String getCloudTags() {
        return cloudTags;
    }

    public void setCloudTags(String cloudTags) {
        this.cloudTags = cloudTags;
    }

    /**
     * Joins id and the six Azure fields in this fixed order with "___". StringJoiner appends a
     * null field as the text null, so id "t1", subscription "s1" and the rest null give
     * "t1___s1___null___null___null___null___null". Changing any of these seven fields yields a
     * different key, while changes to AWS or GCP fields leave it the same.
     */
    public String getCacheKeyOfAzureFields() {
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
}
