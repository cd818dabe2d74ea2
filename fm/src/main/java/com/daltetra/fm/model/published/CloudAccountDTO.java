package com.daltetra.fm.model.published;

import com.daltetra.fm.model.db.CloudAccount;

/**
 * Describes a cloud account, with general fields, tags, and per-cloud settings for AWS, Azure and
 * GCP.
 */
public class CloudAccountDTO {
    public String id;
    public String label;
    /**
     * authenticationMode is a plain String, while the awsAuthenticationMode,
     * azureAuthenticationMode and gcpAuthenticationMode fields use enums from CloudAccount.
     */
    public String authenticationMode;
    public String description;

    /**
     * Not initialized, so it may be null.
     */
    public CloudTagList cloudTags;

    public CloudAccount.AWSAuthenticationMode awsAuthenticationMode;
    public String awsIAMRoleExternalId;
    public String awsIAMRoleARN;
    public String awsAccessKeyId;
    public String awsSecretAccessKey;

    public CloudAccount.AzureAuthenticationMode azureAuthenticationMode;
    public String azureSubscription;

    public String azureTenantId;
    public String azureManagedIdentityId;

    public String azureClientId;
    public String azureSecret;
    public String azureCertificatePath;
    public String azureCertificatePassword;

    public String azureEnvironment;
    public String azureFMAppClientId;

    public String azureImageResourceGroup;

    public CloudAccount.GCPAuthenticationMode gcpAuthenticationMode;
    public String gcpProjectId;
    public String gcpLocationId;
    public String gcpServiceAccountKey;
    /**
     * A primitive int, so it is 0 when never set.
     */
    public int nbNetworks;
}
