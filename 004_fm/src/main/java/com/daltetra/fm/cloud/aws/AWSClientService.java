/*
 * Builds AWS SDK v1 clients (EC2, IAM, Route 53, KMS, STS) for the region in the FM settings.
 * Clients act either for FM's own account or for a tenant's account. Each customer getter switches
 * on the tenant's authentication mode. SAME_AS_FM builds with the builder's default credentials.
 * Every other mode goes through getCustomerCredentialsProvider, which asks STS for temporary
 * credentials and wraps them in a static provider. Nothing is cached: settings are read on every
 * call, each call returns a new client, and customer modes cost an extra STS round trip each time.
 */
package com.daltetra.fm.cloud.aws;

import com.daltetra.dss.shadelib.com.amazonaws.auth.AWSCredentialsProvider;
import com.daltetra.dss.shadelib.com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.daltetra.dss.shadelib.com.amazonaws.auth.BasicAWSCredentials;
import com.daltetra.dss.shadelib.com.amazonaws.auth.BasicSessionCredentials;
import com.daltetra.dss.shadelib.com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.daltetra.dss.shadelib.com.amazonaws.client.builder.AwsClientBuilder;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.AmazonEC2;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.daltetra.dss.shadelib.com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.daltetra.dss.shadelib.com.amazonaws.services.identitymanagement.AmazonIdentityManagementClientBuilder;
import com.daltetra.dss.shadelib.com.amazonaws.services.kms.AWSKMS;
import com.daltetra.dss.shadelib.com.amazonaws.services.kms.AWSKMSClientBuilder;
import com.daltetra.dss.shadelib.com.amazonaws.services.route53.AmazonRoute53;
import com.daltetra.dss.shadelib.com.amazonaws.services.route53.AmazonRoute53ClientBuilder;
import com.daltetra.dss.shadelib.com.amazonaws.services.securitytoken.AWSSecurityTokenService;
import com.daltetra.dss.shadelib.com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClientBuilder;
import com.daltetra.dss.shadelib.com.amazonaws.services.securitytoken.model.AssumeRoleRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.securitytoken.model.AssumeRoleResult;
import com.daltetra.dss.shadelib.com.amazonaws.services.securitytoken.model.Credentials;
import com.daltetra.dss.shadelib.com.amazonaws.services.securitytoken.model.GetCallerIdentityRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.securitytoken.model.GetSessionTokenRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.securitytoken.model.GetSessionTokenResult;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;

public class AWSClientService {

	public AwsClientBuilder.EndpointConfiguration getSTSEndpointConfiguration() {
		FMSettings settings = FMApp.getFMSettingsUnsafe();
		return new AwsClientBuilder.EndpointConfiguration(
				settings.awsSettings.stsServiceEndpoint == null ?
						"https://sts." + settings.awsSettings.regionId + ".amazonaws.com" :
						settings.awsSettings.stsServiceEndpoint, settings.awsSettings.regionId);
	}

	/**
	 * SAME_AS_FM builds with the SDK default credential chain. Every other mode fetches temporary
	 * credentials right now. Because those credentials are not refreshed, the client fails once
	 * they expire, which for KEYPAIR is after 3600 seconds. A tenant with a null mode makes the
	 * switch throw NullPointerException.
	 */
	public AmazonEC2 getCustomerEC2Client(Tenant tenant) {
		FMSettings settings = FMApp.getFMSettingsUnsafe();
		AmazonEC2ClientBuilder builder = AmazonEC2ClientBuilder.standard().withRegion(settings.awsSettings.regionId);
		switch(tenant.getAwsAuthenticationMode()) {
		case SAME_AS_FM:
			return builder.build();
		default:
			return builder.withCredentials(getCustomerCredentialsProvider(tenant)).build();
		}
	}

	/**
	 * Same mode switch as the EC2 getter, so the same credential lifetime applies to this IAM
	 * client.
	 */
	public AmazonIdentityManagement getCustomerIAMClient(Tenant tenant) {
		FMSettings settings = FMApp.getFMSettingsUnsafe();
		AmazonIdentityManagementClientBuilder builder = AmazonIdentityManagementClientBuilder.standard()
				.withRegion(settings.awsSettings.regionId);
		switch (tenant.getAwsAuthenticationMode()) {
			case SAME_AS_FM:
				return builder.build();
			default:
				return builder.withCredentials(getCustomerCredentialsProvider(tenant)).build();
		}
	}

	/**
	 * Same mode switch as the EC2 getter, applied to Route 53 in the tenant's account.
	 */
	public AmazonRoute53 getCustomerRoute53Client(Tenant tenant) {
		FMSettings settings = FMApp.getFMSettingsUnsafe();
		AmazonRoute53ClientBuilder builder = AmazonRoute53ClientBuilder.standard().withRegion(settings.awsSettings.regionId);
		switch(tenant.getAwsAuthenticationMode()) {
		case SAME_AS_FM:
			return builder.build();
		default:
			return builder.withCredentials(getCustomerCredentialsProvider(tenant)).build();
		}
	}

	/**
	 * KMS client in the tenant's account, used by the ...UsingTenantMasterKey methods of the
	 * crypto service.
	 */
	public AWSKMS getCustomerKMSClient(Tenant tenant) {
		FMSettings settings = FMApp.getFMSettingsUnsafe();
		AWSKMSClientBuilder builder = AWSKMSClientBuilder.standard().withRegion(settings.awsSettings.regionId);
		switch(tenant.getAwsAuthenticationMode()) {
		case SAME_AS_FM:
			return builder.build();
		default:
			return builder.withCredentials(getCustomerCredentialsProvider(tenant)).build();
		}
	}

	/**
	 * Route 53 client for FM's own account. No credentials are set, so the builder falls back to
	 * the SDK default chain.
	 */
	public AmazonRoute53 getFMRoute53Client() {
		FMSettings settings = FMApp.getFMSettingsUnsafe();
		return AmazonRoute53ClientBuilder.standard()
				.withRegion(settings.awsSettings.regionId).build();
	}

	/**
	 * Names the default provider chain explicitly, which is the same chain an EC2 builder uses
	 * when none is given.
	 */
	public AmazonEC2 getFMEC2Client() {
		FMSettings settings = FMApp.getFMSettingsUnsafe();
		return AmazonEC2ClientBuilder.standard().withCredentials(DefaultAWSCredentialsProviderChain.getInstance())
				.withRegion(settings.awsSettings.regionId)
				.build();
	}

	/**
	 * Asks STS GetCallerIdentity which account the active credentials belong to, and both branches
	 * use the endpoint from getSTSEndpointConfiguration. For customer modes, temporary credentials
	 * are fetched first. Those modes therefore make two STS calls, and the result is the account
	 * reached by the tenant's role or keys.
	 */
	public String getTenantAccountId(Tenant tenant) {
		FMApp.getFMSettingsUnsafe();
		switch(tenant.getAwsAuthenticationMode()) {
		case SAME_AS_FM:
			AWSSecurityTokenService stsClient = AWSSecurityTokenServiceClientBuilder.standard()
					.withEndpointConfiguration(getSTSEndpointConfiguration()).build();
			return stsClient.getCallerIdentity(new GetCallerIdentityRequest()).getAccount();
		default:
			Credentials creds = getCustomerTemporaryCredentials(tenant);
			BasicSessionCredentials basicSessionCredentials = new BasicSessionCredentials(creds.getAccessKeyId(), creds.getSecretAccessKey(), creds.getSessionToken());
			// This reuses the stsClient variable declared in the SAME_AS_FM case, because all
			// cases of a switch block share one scope.
			stsClient = AWSSecurityTokenServiceClientBuilder
					.standard()
					.withCredentials(new AWSStaticCredentialsProvider(basicSessionCredentials))
					.withEndpointConfiguration(getSTSEndpointConfiguration())
					.build();
			return stsClient.getCallerIdentity(new GetCallerIdentityRequest()).getAccount();
		}
	}

	/**
	 * Wraps the access key, secret and session token in a static provider. The credentials are
	 * fixed at this moment and never renewed by the provider.
	 */
	private AWSCredentialsProvider getCustomerCredentialsProvider(Tenant tenant) {
		Credentials creds = getCustomerTemporaryCredentials(tenant);
		BasicSessionCredentials basicSessionCredentials = new BasicSessionCredentials(creds.getAccessKeyId(), creds.getSecretAccessKey(), creds.getSessionToken());
		return new AWSStaticCredentialsProvider(basicSessionCredentials);
	}

	private Credentials getCustomerTemporaryCredentials(Tenant tenant) {
		FMSettings settings = FMApp.getFMSettingsUnsafe();
		AwsClientBuilder.EndpointConfiguration stsEndpointConfiguration = new AwsClientBuilder.EndpointConfiguration(settings.awsSettings.stsServiceEndpoint, settings.awsSettings.regionId);
		switch(tenant.getAwsAuthenticationMode()) {
		case SAME_AS_FM:
			assert(false);
		// IAM_ROLE: an STS client on FM's default credentials assumes the tenant's role, passing
		// the tenant's external id and a fixed session name.
		case IAM_ROLE:
			AWSSecurityTokenService stsClient = AWSSecurityTokenServiceClientBuilder.standard()
					.withEndpointConfiguration(getSTSEndpointConfiguration()).build();
			final AssumeRoleRequest roleRequest = new AssumeRoleRequest()
					.withRoleArn(tenant.getAwsIAMRoleARN())
					.withExternalId(tenant.getAwsIAMRoleExternalId())
					.withRoleSessionName("fm-access");
			final AssumeRoleResult roleResult = stsClient.assumeRole(roleRequest);
			return roleResult.getCredentials();
		// KEYPAIR: the tenant's long-lived access key and secret sign a GetSessionToken call,
		// which trades them for session credentials.
		case KEYPAIR:
			AWSSecurityTokenService stsKeypairClient = AWSSecurityTokenServiceClientBuilder
					.standard()
					.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(tenant.getAwsAccessKeyId(), tenant.getAwsSecretAccessKey())))
					.withEndpointConfiguration(getSTSEndpointConfiguration())
					.build();
			GetSessionTokenRequest getSessionTokenRequest = new GetSessionTokenRequest();
			// 3600 seconds, so these session credentials last one hour.
			getSessionTokenRequest.setDurationSeconds(3600);
			GetSessionTokenResult sessionTokenResult = stsKeypairClient.getSessionToken(getSessionTokenRequest);
			return sessionTokenResult.getCredentials();
		}
		// Reached only by a mode with no case in the switch above.
		throw new Error("unreachable");
	}
}
