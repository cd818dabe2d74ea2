/*
 * JPA entity for a tenant's cloud account, holding labels, tags and credential settings for AWS,
 * Azure and GCP side by side. Each provider's authentication mode is stored through its own
 * converter, and the remaining fields are plain columns read and written through accessors.
 * getCacheKeyOfAzureFields joins the Azure identity fields into one string key. The two tag
 * methods combine the tenant's tags with this account's JSON tag text through CloudTagList.
 */
package com.daltetra.fm.model.db;

import com.daltetra.fm.model.dbconverters.CloudAccountAWSAuthenticationModeConverter;
import com.daltetra.fm.model.dbconverters.CloudAccountAzureAuthenticationModeConverter;
import com.daltetra.fm.model.dbconverters.CloudAccountGCPAuthenticationModeConverter;
import com.daltetra.fm.model.published.CloudTagList;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import java.util.StringJoiner;

import org.apache.commons.lang.StringUtils;

@Entity(name = "cloudaccount")
public class CloudAccount {

    /**
     * Each of the three mode enums is persisted through its matching converter class, not through
     * JPA's default enum mapping.
     */
    public enum AWSAuthenticationMode {
        DEFAULT_INSTANCE_CREDENTIALS,
        IAM_ROLE,
        KEYPAIR
    }

    public enum AzureAuthenticationMode {
        DEFAULT_INSTANCE_CREDENTIALS,
        MANAGED_IDENTITY,
        OAUTH2_AUTHENTICATION_METHOD_CLIENT_SECRET,
        OAUTH2_AUTHENTICATION_METHOD_CERTIFICATE
    }

    public enum GCPAuthenticationMode {
        DEFAULT_INSTANCE_CREDENTIALS,
        JSON_KEY
    }

    /**
     * Required and lazily fetched. Both tag methods dereference tenant, so they need it to be set
     * and loadable.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private Tenant tenant;

    // base fields
    @Id
    private String id;
    private String label;
    @Column(columnDefinition = "text")
    private String description;
    /**
     * Raw tag text for this account. getCloudApplicableTags reads it back through
     * CloudTagList.fromJSON.
     */
    @Column(columnDefinition = "text")
    private String cloudTags;

    // aws authentication
    @Convert(converter = CloudAccountAWSAuthenticationModeConverter.class)
    private AWSAuthenticationMode awsAuthenticationMode;
    /**
     * The external id, secret access key, Azure secret, certificate password and GCP service
     * account key are stored as text columns, so they have no varchar length cap.
     */
    @Column(columnDefinition = "text")
    private String awsIAMRoleExternalId;
    private String awsIAMRoleARN;
    private String awsAccessKeyId;
    @Column(columnDefinition = "text")
    private String awsSecretAccessKey;

    // azure authentication
    @Convert(converter = CloudAccountAzureAuthenticationModeConverter.class)
    private AzureAuthenticationMode azureAuthenticationMode;
    /**
     * False for new accounts. No accessor in this class reads or changes other fields based on it.
     */
    private boolean isEncrypted = false;
    private String azureEnvironment;
    private String azureSubscription;
    private String azureTenantId;
    private String azureManagedIdentityId;
    private String azureClientId;
    @Column(columnDefinition = "text")
    private String azureSecret;
    private String azureCertificatePath;
    @Column(columnDefinition = "text")
    private String azureCertificatePassword;
    /**
     * Stored and returned as-is. Like the certificate fields, it is not part of the key built by
     * getCacheKeyOfAzureFields.
     */
    private String azureImageResourceGroup;

    // gcp authentication
    @Convert(converter = CloudAccountGCPAuthenticationModeConverter.class)
    private GCPAuthenticationMode gcpAuthenticationMode;
    private String gcpProjectId;
    @Column(columnDefinition = "text")
    private String gcpServiceAccountKey;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    public boolean isEncrypted() {
        return isEncrypted;
    }

    public void setEncrypted(boolean encrypted) {
        isEncrypted = encrypted;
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

    public AzureAuthenticationMode getAzureAuthenticationMode() {
        return azureAuthenticationMode;
    }

    public void setAzureAuthenticationMode(AzureAuthenticationMode azureAuthenticationMode) {
        this.azureAuthenticationMode = azureAuthenticationMode;
    }

    public String getAzureSubscription() {
        return azureSubscription;
    }

    public void setAzureSubscription(String azureSubscription) {
        this.azureSubscription = azureSubscription;
    }

    public String getAzureManagedIdentityId() {
        return azureManagedIdentityId;
    }

    public void setAzureManagedIdentityId(String azureManagedIdentityId) {
        this.azureManagedIdentityId = azureManagedIdentityId;
    }

    public String getAzureClientId() {
        return azureClientId;
    }

    public void setAzureClientId(String azureClientId) {
        this.azureClientId = azureClientId;
    }

    public String getAzureSecret() {
        return azureSecret;
    }

    public void setAzureSecret(String azureSecret) {
        this.azureSecret = azureSecret;
    }

    public String getAzureCertificatePath() {
        return azureCertificatePath;
    }

    public void setAzureCertificatePath(String azureCertificatePath) {
        this.azureCertificatePath = azureCertificatePath;
    }

    public String getAzureCertificatePassword() {
        return azureCertificatePassword;
    }

    public void setAzureCertificatePassword(String azureCertificatePassword) {
        this.azureCertificatePassword = azureCertificatePassword;
    }

    public String getAzureEnvironment() {
        return azureEnvironment;
    }

    public void setAzureEnvironment(String azureEnvironment) {
        this.azureEnvironment = azureEnvironment;
    }

    /**
     * The getter for azureTenantId and its setter are separated by the image resource group
     * accessors. They still read and write the same field.
     */
    public String getAzureTenantId() {
        return azureTenantId;
    }
    public String getAzureImageResourceGroup() {
        return azureImageResourceGroup;
    }

    public void setAzureImageResourceGroup(String azureImageResourceGroup) {
        this.azureImageResourceGroup = azureImageResourceGroup;
    }

    public void setAzureTenantId(String azureTenantId) {
        this.azureTenantId = azureTenantId;
    }

    public GCPAuthenticationMode getGcpAuthenticationMode() {
        return gcpAuthenticationMode;
    }

    public void setGcpAuthenticationMode(GCPAuthenticationMode gcpAuthenticationMode) {
        this.gcpAuthenticationMode = gcpAuthenticationMode;
    }

    public String getGcpProjectId() {
        return gcpProjectId;
    }

    public void setGcpProjectId(String gcpProjectId) {
        this.gcpProjectId = gcpProjectId;
    }

    /**
     * Returns the field written by setGcpServiceAccountKey, unchanged, despite the different
     * method name.
     */
    public String getGcpServiceAccountKeyOrKeyPath() {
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
     * Joins the five fields with "___". StringJoiner.add writes a null as the text "null", so an
     * unset field still takes a slot. The managed identity id and the secret are appended only
     * when StringUtils.isNotEmpty is true, which excludes both null and "". Example: id=a,
     * client=c, subscription=s, tenant=t, environment=e, no managed identity and secret=x gives
     * "a___c___s___t___e___x". The certificate path and password never change the key.
     */
    public String getCacheKeyOfAzureFields() {
        StringJoiner key = new StringJoiner("___")
                .add(id)
                .add(azureClientId)
                .add(azureSubscription)
                .add(azureTenantId)
                .add(azureEnvironment);
        if (StringUtils.isNotEmpty(azureManagedIdentityId))
            key.add(azureManagedIdentityId);
        if (StringUtils.isNotEmpty(azureSecret))
            key.add(azureSecret);
        return key.toString();
    }

    /**
     * Only the tenant's own tag JSON, parsed without this account's tags or the account id.
     */
    public CloudTagList getInheritedCloudTags() {
        return CloudTagList.fromJSON(tenant.getCloudTags());
    }

    /**
     * Built in three layers: the tenant's applicable tags, then this account's parsed tags, then
     * the fixed pair "fm:cloudAccountId" with this account's id. How duplicate keys between layers
     * resolve is decided by CloudTagList.with.
     */
    public CloudTagList getCloudApplicableTags() {
        return tenant.getCloudApplicableTags().with(CloudTagList.fromJSON(getCloudTags()))
                .with("fm:cloudAccountId", getId());
    }
}
