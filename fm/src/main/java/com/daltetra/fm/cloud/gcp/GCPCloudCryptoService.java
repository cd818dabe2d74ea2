/*
 * Encrypts and decrypts strings with a tenant's Cloud KMS key. encrypt and decrypt delegate to the
 * tenant-master-key methods. Those methods check the key fields, resolve the project, get a fresh
 * KMSClient from GCPClientService and call encryptUTF8 or decryptUTF8. The methods that take no
 * tenant first load the tenant with id "main" and then apply the same tenant logic.
 * checkEncryption runs a real encrypt-then-decrypt round trip through KMS.
 */
package com.daltetra.fm.cloud.gcp;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.fm.cloud.CloudCryptoServiceInterface;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Every call needs a non-blank location, key ring and crypto key on the tenant; otherwise it
 * throws IllegalArgumentException before any KMS client is built.
 */
public class GCPCloudCryptoService implements CloudCryptoServiceInterface {

	/**
	 * Shared by all instances. Each encrypt and decrypt logs the crypto key name at info level.
	 */
	private static DKULogger logger = DKULogger.getLogger("dku.fm.cloud.crypto");

	/**
	 * Filled by Spring injection, so an instance created with new would hold null here and fail on
	 * its first encrypt or decrypt.
	 */
	@Autowired
	private GCPClientService clientService;

	/**
	 * Used only to look up the "main" tenant for the two methods that take no tenant.
	 */
	@Autowired
	private DatabaseAccessService dbService;

	@Override
	public boolean isAbleToEncryptUsingTenantMasterKey() {
		// The FM's own tenant is the row with id "main".
		Tenant fmTenant = dbService.getSingleResult(Tenant.class, "SELECT tn from tenant tn where tn.id=?1", "main");
		return isAbleToEncrypt(fmTenant);
	}

	@Override
	public void checkEncryptionUsingTenantMasterKey() {
		// Unlike isAbleToEncryptUsingTenantMasterKey, this makes real KMS calls and throws when
		// the key is missing or misconfigured.
		Tenant fmTenant = dbService.getSingleResult(Tenant.class, "SELECT tn from tenant tn where tn.id=?1", "main");
		checkEncryption(fmTenant);
	}

	/**
	 * The same condition the encryption methods require.
	 */
	@Override
	public boolean isAbleToEncrypt(Tenant tenant) {
		// isBlank counts null, empty and whitespace-only as missing, and all three fields must be
		// present.
		return !StringUtils.isBlank(tenant.getGcpLocationId()) && !StringUtils.isBlank(tenant.getGcpKeyRing())
				&& !StringUtils.isBlank(tenant.getGcpCryptoKey());
	}

	@Override
	public void checkEncryption(Tenant tenant) {
		// The escapes add non-ASCII characters next to quotes and @, so the round trip also fails
		// if UTF-8 text is not carried through intact.
		final String test = "\"This is a test\" @\u00e7\u00a3\u00b0\u00e9\u00e0\u00a7";
		// IllegalArgumentException from encrypt or decrypt propagates unchanged. Only a round trip
		// that succeeds but returns different text raises IllegalStateException.
		if (!test.equals(decrypt(tenant, encrypt(tenant, test)))) {
			throw new IllegalStateException("Your key does not encrypt/decrypt correctly");
		}
	}

	@Override
	public String encrypt(Tenant tenant, String cleartext) {
		return encryptUsingTenantMasterKey(tenant, cleartext);
	}

	@Override
	public String decrypt(Tenant tenant, String possiblyEncryptedText) {
		return decryptUsingTenantMasterKey(tenant, possiblyEncryptedText);
	}

	@Override
	public String encryptUsingTenantMasterKey(Tenant tenant, String cleartext) {
		// Same test as isAbleToEncrypt. Keep the two in step so that isAbleToEncrypt predicts
		// whether this call can succeed.
		if (!StringUtils.isBlank(tenant.getGcpLocationId()) && !StringUtils.isBlank(tenant.getGcpKeyRing())
				&& !StringUtils.isBlank(tenant.getGcpCryptoKey())) {
			logger.info("Encrypt using " + tenant.getGcpCryptoKey());
			// Settings are read only for the project fallback below.
			FMSettings settings = FMApp.getFMSettingsUnsafe();
			// A blank tenant project falls back to the project in the global GCP settings.
			String projectId = StringUtils.defaultIfBlank(tenant.getGcpProjectId(), settings.gcpSettings.projectId);
			// This sits outside the try, so a client-building failure reaches the caller as
			// GCPClientService's IllegalArgumentException, without the configuration tip.
			KMSClient client = clientService.getKMSClient(tenant);
			try {
				// Encryption passes the tenant's key version, but decryption does not.
				return client.encryptUTF8(projectId,
						tenant.getGcpLocationId(), tenant.getGcpKeyRing(), tenant.getGcpCryptoKey(),
						tenant.getGcpCryptoKeyVersion(), cleartext);
			} catch (IOException | GeneralSecurityException e) {
				// IO and security failures are rewrapped so callers only ever see
				// IllegalArgumentException from this service.
				throw new IllegalArgumentException(
						"Failed to encrypt. Tips: double check the master key configuration in the cloud setup section.",
						e);
			}
		} else {
			throw new IllegalArgumentException("Can't encrypt, master key in cloud setup is not configured");
		}
	}

	@Override
	public String decryptUsingTenantMasterKey(Tenant tenant, String ciphertext) {
		if (!StringUtils.isBlank(tenant.getGcpLocationId()) && !StringUtils.isBlank(tenant.getGcpKeyRing())
				&& !StringUtils.isBlank(tenant.getGcpCryptoKey())) {
			logger.info("Decrypt using " + tenant.getGcpCryptoKey());
			FMSettings settings = FMApp.getFMSettingsUnsafe();
			// A blank tenant project falls back to the global GCP settings project here too, so
			// encryption and decryption resolve the same project.
			String projectId = StringUtils.defaultIfBlank(tenant.getGcpProjectId(), settings.gcpSettings.projectId);
			KMSClient client = clientService.getKMSClient(tenant);
			try {
				// No key version is passed here, unlike in encryption.
				return client.decryptUTF8(projectId,
						tenant.getGcpLocationId(), tenant.getGcpKeyRing(), tenant.getGcpCryptoKey(), ciphertext);
			} catch (IOException | GeneralSecurityException e) {
				throw new IllegalArgumentException(
						"Failed to decrypt. Tips: double check the master key configuration in the cloud setup section.",
						e);
			}
		} else {
			// Raised before any settings read or KMS client build when the key fields are
			// incomplete.
			throw new IllegalArgumentException("Can't decrypt, master key in cloud setup is not configured");
		}
	}
}
