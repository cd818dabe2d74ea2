package com.daltetra.fm.model.published;

import com.daltetra.fm.model.db.CloudAccount;
import com.daltetra.fm.model.db.Tenant;

/**
 * Describes cloud credentials. It holds the linked account's id, label and authentication mode,
 * per-cloud key identifiers, license fields, and per-cloud credential values.
 */
public class CloudCredentialsDTO {
    public String id;
    public String label;
    public String description;

    public String accountId;
    public String accountLabel;
    /**
     * A plain String, while awsAuthenticationMode below uses the CloudAccount enum.
     */
    public String accountAuthenticationMode;

    public String awsCMKId;

    public String azureFMAppClientId;
    public String azureKeyVaultId;
    public String azureKeyName;
    public String azureKeyVersion;

    public String gcpLocationId;
    public String gcpKeyRing;
    public String gcpCryptoKey;
    public String gcpCryptoKeyVersion;

    /**
     * Uses the enum nested in Tenant.
     */
    public Tenant.LicenseMode licenseMode;
    public String license;
    public String licenseToken;

    /**
     * A primitive boolean, so it defaults to false.
     */
    public boolean encryptionEnabled;

    // Credentials values
    public CloudAccount.AWSAuthenticationMode awsAuthenticationMode;
    public String awsIAMRoleExternalId;
    public String awsIAMRoleARN;
    public String awsAccessKeyId;
    public String awsSecretAccessKey;

    public String azureSubscription;
    public String azureTenantId;
    public String azureEnvironment;

    public String gcpProjectId;
    public String gcpServiceAccountKey;
}
