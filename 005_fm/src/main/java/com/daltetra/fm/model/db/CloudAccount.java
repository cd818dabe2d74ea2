/*
 * JPA entity holding one tenant's cloud account: a caller-assigned id, label and description,
 * JSON-encoded tags, and the authentication mode plus credential fields for AWS, Azure and GCP
 * side by side in one row. Apart from plain accessors, getCacheKeyOfAzureFields joins the Azure
 * connection fields into one string key, and the two tag methods combine tags from the owning
 * tenant with this account's own. The tag methods read the tenant, so it must be set, and
 * reachable for a lazy load, before they are called.
 */
package com.daltetra.fm.model.db;

import com.daltetra.fm.model.published.CloudTagList;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import java.util.StringJoiner;

import org.apache.commons.lang.StringUtils;

@Entity(name="cloudaccount")
public class CloudAccount {
    
    /**
     * Mandatory owner (optional=false) loaded lazily, so getInheritedCloudTags and
     * getCloudApplicableTags may trigger a load when they run; a null tenant makes them throw
     * NullPointerException.
     */
    @ManyToOne(fetch=FetchType.LAZY, optional=false)
    private Tenant tenant;    
    
    /**
     * No generator is declared, so setId must be called before the entity is persisted.
     */
    @Id
    private String id;
    
    private String label;
    
    @Column(columnDefinition = "text")
    private String description;

    /**
     * JSON text; getCloudApplicableTags parses it with CloudTagList.fromJSON, so it must hold what
     * that parser accepts.
     */
    @Column(columnDefinition = "text")
    private String cloudTags;

    /**
     * Stored by constant name (EnumType.STRING), as are the Azure and GCP modes below: renaming a
     * constant leaves rows holding the old name unreadable, while adding or reordering constants
     * does not affect stored rows.
     */
    @Enumerated(EnumType.STRING)
    private AWSAuthenticationMode awsAuthenticationMode;
    
    @Column(columnDefinition = "text")
    private String awsIAMRoleExternalId;
    private String awsIAMRoleARN;

    private String awsAccessKeyId;

    @Column(columnDefinition = "text")
    private String awsSecretAccessKey;    

    @Enumerated(EnumType.STRING)
    private AzureAuthenticationMode azureAuthenticationMode;
    
    private boolean isEncrypted = false;
    private String azureEnvironment;
    private String azureSubscription;
    private String azureTenantId;
    private String azureManagedIdentityId;

    private String azureClientId;
    // Only in OAuth2 Client Secret
    @Column(columnDefinition = "text")
    private String azureSecret;
    // Only in OAuth2 Certificate
    private String azureCertificatePath;
    @Column(columnDefinition = "text")
    private String azureCertificatePassword;
    private String azureImageResourceGroup;

    @Enumerated(EnumType.STRING)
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

    public void setEncrypted(boolean isEncrypted) {
        this.isEncrypted = isEncrypted;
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
     * Returns gcpServiceAccountKey unchanged. Its name does not pair with setGcpServiceAccountKey,
     * so bean introspection sees a read-only and a write-only property instead of one.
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
     * Joins the account id and the Azure client id, subscription, tenant id and environment with
     * "___", then appends the managed identity id and the secret only when they are non-empty.
     * StringJoiner writes a null field as the text "null". Example: id a1, client c, subscription
     * s, tenant t, environment e, no managed identity, secret x gives a1___c___s___t___e___x. The
     * authentication mode and the certificate fields are not part of the key, so changing only
     * those keeps the same key.
     */
    public String getCacheKeyOfAzureFields() {
        StringJoiner key = new StringJoiner("___")
                .add(id)
                .add(azureClientId)
                .add(azureSubscription)
                .add(azureTenantId)
                .add(azureEnvironment);
        if (StringUtils.isNotEmpty(azureManagedIdentityId)) {
            key.add(azureManagedIdentityId);
        }
        if (StringUtils.isNotEmpty(azureSecret)) {
            key.add(azureSecret);
        }
        return key.toString();
    }

    /**
     * Only the tenant's own stored tags, parsed from its JSON; this account's cloudTags are not
     * included.
     */
    public CloudTagList getInheritedCloudTags() {
        return CloudTagList.fromJSON(tenant.getCloudTags());
    }

    /**
     * Starts from the tenant's applicable tags, adds this account's parsed tags, then adds
     * fm:cloudAccountId set to the id, in that order.
     */
    public CloudTagList getCloudApplicableTags() {
        return tenant.getCloudApplicableTags()
            .with(CloudTagList.fromJSON(getCloudTags()))
            .with("fm:cloudAccountId", getId());
    }

    public enum AWSAuthenticationMode {
        DEFAULT_INSTANCE_CREDENTIALS,
        IAM_ROLE,
        KEYPAIR
    }
    
    public enum AzureAuthenticationMode {
        DEFAULT_INSTANCE_CREDENTIALS, MANAGED_IDENTITY, OAUTH2_AUTHENTICATION_METHOD_CLIENT_SECRET, OAUTH2_AUTHENTICATION_METHOD_CERTIFICATE
    }
    
    public enum GCPAuthenticationMode {
        DEFAULT_INSTANCE_CREDENTIALS,
        JSON_KEY
    }
}
