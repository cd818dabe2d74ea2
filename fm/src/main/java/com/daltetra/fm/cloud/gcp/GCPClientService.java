/*
 * Builds Google Compute, Cloud DNS, KMS and IAM API clients, either from a tenant or from a cloud
 * account. The tenant methods get a credential from GoogleCredentialBuilder (build_v2, or build_v1
 * for KMS), scope it, and wrap it for the default transport and JSON factory. The cloud-account
 * methods use the legacy shaded library and share one helper that decrypts the account's stored
 * key before building the credential. Each public method creates a fresh credential and client on
 * every call and keeps no state. Each public method turns any failure into
 * IllegalArgumentException.
 */
package com.daltetra.fm.cloud.gcp;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dss.shadelib.com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.daltetra.dss.shadelib.com.google.api.client.http.HttpTransport;
import com.daltetra.dss.shadelib.com.google.api.client.json.JsonFactory;
import com.daltetra.dss.shadelib.com.google.api.services.compute.Compute;
import com.daltetra.dss.shadelib.com.google.api.services.dns.Dns;
import com.daltetra.dss.shadelib.com.google.auth.oauth2.GoogleCredentials;
import com.daltetra.fm.cloud.CloudCryptoService;
import com.daltetra.fm.model.db.CloudAccount;
import com.daltetra.fm.model.db.Tenant;
import com.google.common.collect.Lists;

/** Creates GCP API clients for a tenant. */
public class GCPClientService {
	
	/**
	 * The broad cloud-platform scope, given to both Compute clients and to the IAM client.
	 */
	public static final String CLOUD_SCOPE = "https://www.googleapis.com/auth/cloud-platform";
	/**
	 * Given only to the KMS client.
	 */
	public static final String KMS_SCOPE = "https://www.googleapis.com/auth/cloudkms";
	/**
	 * Given only to the two DNS clients.
	 */
	public static final String CLOUDDNS_SCOPE = "https://www.googleapis.com/auth/ndev.clouddns.readwrite";

	/**
	 * Both the credential and client builds sit inside the try, so any failure in either surfaces
	 * as IllegalArgumentException with the cause attached.
	 */
	public Compute getAPIClient(Tenant tenant) {
		try {
			GoogleCredentials credential = new GoogleCredentialBuilder().build_v2(tenant);
			JsonFactory jsonFactory = com.daltetra.dss.shadelib.com.google.api.client.googleapis.util.Utils.getDefaultJsonFactory();
			HttpTransport transport = com.daltetra.dss.shadelib.com.google.api.client.googleapis.util.Utils.getDefaultTransport();

			// The credential is scoped only to cloud-platform for this Compute client.
			return new Compute.Builder(transport, jsonFactory, new com.daltetra.dss.shadelib.com.google.auth.http.HttpCredentialsAdapter(credential.createScoped(new String[]{CLOUD_SCOPE}))).build();
		} catch (Exception e) {
			// Every method uses this same message, so only the attached cause shows which client
			// or credential step failed.
			throw new IllegalArgumentException("Unable to instantiate api client", e);
		}
	}

	/**
	 * Builds the credential, factory and transport the same way as getAPIClient(Tenant); only the
	 * client type and scope differ.
	 */
	public Dns getCloudDNSClient(Tenant tenant) {
		try {
			GoogleCredentials credential = new GoogleCredentialBuilder().build_v2(tenant);
			JsonFactory jsonFactory = com.daltetra.dss.shadelib.com.google.api.client.googleapis.util.Utils.getDefaultJsonFactory();
			HttpTransport transport = com.daltetra.dss.shadelib.com.google.api.client.googleapis.util.Utils.getDefaultTransport();

			// This DNS client gets only the Cloud DNS read-write scope, not cloud-platform.
			return new Dns.Builder(transport, jsonFactory, new com.daltetra.dss.shadelib.com.google.auth.http.HttpCredentialsAdapter(credential.createScoped(new String[]{CLOUDDNS_SCOPE}))).build();
		} catch (Exception e) {
			throw new IllegalArgumentException("Unable to instantiate api client", e);
		}
	}
	/**
	 * KMS builds the older GoogleCredential through build_v1, while Compute and DNS use
	 * GoogleCredentials from build_v2, so the two credential paths must stay in step.
	 */
	public KMSClient getKMSClient(Tenant tenant) {
		try {
			// The v1 GoogleCredential.createScoped takes a collection of scopes, hence the list
			// rather than the array used by the v2 credentials above.
			GoogleCredential credential = new GoogleCredentialBuilder().build_v1(tenant);
			return new KMSClient(credential.createScoped(Lists.newArrayList(KMS_SCOPE)), new ProxySettings(), "");
		} catch (Exception e) {
			throw new IllegalArgumentException("Unable to instantiate api client", e);
		}
	}

	/**
	 * Clients of the GCP library the cloud services use (legacy shade), with the credentials of a cloud account.
	 */
	public com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.compute.Compute getAPIClient(CloudAccount cloudAccount) {
		// Legacy Compute client with the same cloud-platform scope as the tenant variant.
		try {
			return new com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.compute.Compute.Builder(
					com.daltetra.fm.legacy.shadelibgcp.com.google.api.client.googleapis.util.Utils.getDefaultTransport(),
					com.daltetra.fm.legacy.shadelibgcp.com.google.api.client.googleapis.util.Utils.getDefaultJsonFactory(),
					getLegacyCredentialsAdapter(cloudAccount, CLOUD_SCOPE)).build();
		} catch (Exception e) {
			throw new IllegalArgumentException("Unable to instantiate api client", e);
		}
	}

	/**
	 * Like the tenant DNS client, this one is scoped only to Cloud DNS read-write.
	 */
	public com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.dns.Dns getCloudDNSClient(CloudAccount cloudAccount) {
		try {
			return new com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.dns.Dns.Builder(
					com.daltetra.fm.legacy.shadelibgcp.com.google.api.client.googleapis.util.Utils.getDefaultTransport(),
					com.daltetra.fm.legacy.shadelibgcp.com.google.api.client.googleapis.util.Utils.getDefaultJsonFactory(),
					getLegacyCredentialsAdapter(cloudAccount, CLOUDDNS_SCOPE)).build();
		} catch (Exception e) {
			throw new IllegalArgumentException("Unable to instantiate api client", e);
		}
	}

	/**
	 * Only a cloud-account variant exists for IAM, and it uses the cloud-platform scope.
	 */
	public com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.iam.v1.Iam getCloudIAMClient(CloudAccount cloudAccount) {
		try {
			return new com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.iam.v1.Iam.Builder(
					com.daltetra.fm.legacy.shadelibgcp.com.google.api.client.googleapis.util.Utils.getDefaultTransport(),
					com.daltetra.fm.legacy.shadelibgcp.com.google.api.client.googleapis.util.Utils.getDefaultJsonFactory(),
					getLegacyCredentialsAdapter(cloudAccount, CLOUD_SCOPE)).build();
		} catch (Exception e) {
			throw new IllegalArgumentException("Unable to instantiate api client", e);
		}
	}

	/**
	 * The key of an encrypted account is decrypted first.
	 */
	private com.daltetra.fm.legacy.shadelibgcp.com.google.auth.http.HttpCredentialsAdapter getLegacyCredentialsAdapter(CloudAccount cloudAccount, String scope) {
		// The stored value is passed to GoogleCredentialBuilder.build as it stands, once any
		// decryption is done.
		String keyOrPath = cloudAccount.getGcpServiceAccountKeyOrKeyPath();
		// Null or empty values skip decryption and go to the builder unchanged, as does every
		// value of an unencrypted account.
		if (cloudAccount.isEncrypted() && keyOrPath != null && !keyOrPath.isEmpty()) {
			// The crypto service is fetched from the Spring context on each call because this
			// class has no injected fields, so this path needs a running Spring context.
			keyOrPath = SpringUtils.getBean(CloudCryptoService.class).decrypt(cloudAccount.getTenant(), keyOrPath);
		}
		// Each call scopes the credential to exactly the one scope the caller passed.
		return new com.daltetra.fm.legacy.shadelibgcp.com.google.auth.http.HttpCredentialsAdapter(
				new GoogleCredentialBuilder().build(keyOrPath).createScoped(scope));
	}
}
