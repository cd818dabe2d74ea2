/*
 * Carries a tenant's cloud credentials and licence data as plain public fields: an AWS
 * authentication mode with IAM role or access-key values and a key id, Azure and GCP account and
 * key identifiers, and a licence mode with licence text and token.
 */
package com.daltetra.fm.model.published;

import com.daltetra.fm.model.db.Tenant;

public class CloudCredentialsDTO {
    public Tenant.AWSAuthenticationMode awsAuthenticationMode;
	public String awsIAMRoleExternalId;
	public String awsIAMRoleARN;
    public String awsAccessKeyId;
	public String awsSecretAccessKey;
	public String awsCMKId;
	public String azureSubscription;
	public String azureTenantId;
	public String azureEnvironment;
	public String azureFMAppClientId;
	public String azureKeyVaultId;
	public String azureKeyName;
	public String azureKeyVersion;
	public String gcpProjectId;
	public String gcpLocationId;
	public String gcpKeyRing;
	public String gcpCryptoKey;
	public String gcpCryptoKeyVersion;
	public String gcpServiceAccountKey;
	public Tenant.LicenseMode licenseMode;
	public String license;
	public String licenseToken;

}
