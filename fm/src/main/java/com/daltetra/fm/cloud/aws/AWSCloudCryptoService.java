/*
 * Encrypts and decrypts tenant secrets with AWS KMS, storing ciphertext as Base64 text under the
 * tenant's CMK id. There are two method pairs. encrypt and decrypt use an SDK v2 KMS client whose
 * credentials come from the tenant's virtual cloud account via AWSUtils. The
 * ...UsingTenantMasterKey pair uses the SDK v1 customer client, built from the tenant's own
 * authentication mode. decrypt passes through unchanged any value it cannot treat as ciphertext.
 * checkEncryption performs a full encrypt-then-decrypt round trip.
 */
package com.daltetra.fm.cloud.aws;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.SdkBytes;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.kms.model.DecryptResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.kms.model.EncryptResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.kms.model.InvalidCiphertextException;
import com.daltetra.dss.shadelib.com.amazonaws.services.kms.model.DecryptRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.kms.model.DecryptResult;
import com.daltetra.dss.shadelib.com.amazonaws.services.kms.model.EncryptRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.kms.model.EncryptResult;
import com.daltetra.dss.shadelib.com.amazonaws.services.kms.model.NotFoundException;
import com.daltetra.fm.cloud.CloudCryptoServiceInterface;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Secrets are encrypted with the AWS Master Key specific to the Tenant
 * We use the KMS AWS service, passing the Key ID of the CMK for this tenant.
 */
public class AWSCloudCryptoService implements CloudCryptoServiceInterface {

	@Autowired
	private AWSClientService clientService;

	@Autowired private DatabaseAccessService dbService;

	@Override
	public boolean isAbleToEncryptUsingTenantMasterKey() {
		// Works on the tenant whose id is "main", without a KMS call.
		Tenant fmTenant = dbService.getSingleResult(Tenant.class, "SELECT tn from tenant tn where tn.id=?1", "main");
		return isAbleToEncrypt(fmTenant);
	}

	@Override
	public void checkEncryptionUsingTenantMasterKey() {
		// Same "main" tenant lookup, followed by a live KMS round trip through checkEncryption.
		Tenant fmTenant = dbService.getSingleResult(Tenant.class, "SELECT tn from tenant tn where tn.id=?1", "main");
		checkEncryption(fmTenant);
	}

	@Override
	public boolean isAbleToEncrypt(Tenant tenant) {
		// Only checks that a CMK id is present, meaning not null, empty or whitespace. An id that
		// KMS does not know still yields true here.
		return StringUtils.isNotBlank(tenant.getAwsCMKId());
	}

	@Override
	public void checkEncryption(Tenant tenant) {
		// The sample holds double quotes and non-ASCII characters, so the equality check also
		// catches UTF-8 conversion mismatches, not just key failures.
		final String test = "\"This is a test\" @\u00e7\u00a3\u00b0\u00e9\u00e0\u00a7";
		String encryptTest = encrypt(tenant, test);
		String decryptTest = decrypt(tenant, encryptTest);
		if (!test.equals(decryptTest)) {
			throw new IllegalStateException("Your key does not encrypt/decrypt correctly");
		}
	}

	@Override
	public String encrypt(Tenant tenant, String cleartext) {
		if (StringUtils.isBlank(tenant.getAwsCMKId())) {
			throw new IllegalArgumentException("Can't encrypt, master key in cloud setup is not configured");
		}

		try {
			EncryptResponse ers = clientService.getKMSClient(
			        AWSUtils.buildAWSAuthenticationInfo(tenant.getVirtualCloudAccount(FMApp.getFMSettingsUnsafe()), this))
					.encrypt(com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.kms.model.EncryptRequest.builder()
							.keyId(tenant.getAwsCMKId())
							.plaintext(SdkBytes.fromByteArray(cleartext.getBytes(StandardCharsets.UTF_8)))
							.build());
			return Base64.encodeBase64String(ers.ciphertextBlob().asByteArray());
		} catch (com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.kms.model.NotFoundException e) {
			throw new IllegalArgumentException("Can't encrypt, the 'AWS CMK Id'='" + tenant.getAwsCMKId() + "' in cloud setup is not a valid Key ID", e);
		}
	}

	@Override
	public String decrypt(Tenant tenant, String ciphertext) {
		if (StringUtils.isBlank(tenant.getAwsCMKId())) {
			throw new IllegalArgumentException("Can't decrypt, master key in cloud setup is not configured");
		}
		com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.kms.model.DecryptRequest.Builder drq =
				com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.kms.model.DecryptRequest.builder();

		// If reading the value as Base64 throws, it is returned as is and treated as text stored
		// before encryption.
		try {
			drq.ciphertextBlob(SdkBytes.fromByteArray(Base64.decodeBase64(ciphertext)));
		} catch (Exception e) {
			logger.info("Could not deserialize value as cipher. Value may not be encrypted yet.");
			return ciphertext;
		}

		// The request carries no key id, because KMS identifies the key from the ciphertext blob.
		// A NotFoundException here therefore concerns the key that encrypted the value, which may
		// differ from the configured one.
		try {
			DecryptResponse drs = clientService.getKMSClient(
			        AWSUtils.buildAWSAuthenticationInfo(tenant.getVirtualCloudAccount(FMApp.getFMSettingsUnsafe()), this))
					.decrypt(drq.build());
			return new String(drs.plaintext().asByteArray(), StandardCharsets.UTF_8);
		} catch (com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.kms.model.NotFoundException e) {
			throw new IllegalArgumentException("Can't decrypt, AWS couldn't find the key that encrypted the secrets.", e);
		} catch (InvalidCiphertextException e) {
			logger.info("Invalid cipher text. Value may not be encrypted yet.");
			return ciphertext;
		}
	}
	
	/**
	 * SDK v1 counterpart of encrypt, using the same UTF-8 and Base64 format. It authenticates with
	 * the tenant's own AWS mode through getCustomerKMSClient rather than the virtual cloud
	 * account.
	 */
	@Override
	public String encryptUsingTenantMasterKey(Tenant tenant, String cleartext) {
		
		// Get the CMK ID for this Tenant
		if (StringUtils.isBlank(tenant.getAwsCMKId())) {
			throw new IllegalArgumentException("Can't encrypt, master key in cloud setup is not configured");
		}
		if (tenant.getAwsCMKId() == null) {
			throw new IllegalArgumentException("Can't encrypt, CMK id is not configured");
		}
		
		// Call the KMS service
		final EncryptRequest erq = new EncryptRequest();
		erq.withKeyId(tenant.getAwsCMKId()).
			withPlaintext(ByteBuffer.wrap(cleartext.getBytes(StandardCharsets.UTF_8)));
		try {
			final EncryptResult ers = clientService.getCustomerKMSClient(tenant).encrypt(erq);
			return Base64.encodeBase64String(ers.getCiphertextBlob().array());
		} catch (NotFoundException e) {
			throw new IllegalArgumentException("Can't encrypt, the 'AWS CMK Id'='" + tenant.getAwsCMKId() + "' in cloud setup is not a valid Key ID", e);
		}
	}

	@Override
	public String decryptUsingTenantMasterKey(Tenant tenant, String ciphertext) {
		if (StringUtils.isBlank(tenant.getAwsCMKId())) {
			throw new IllegalArgumentException("Can't decrypt, master key in cloud setup is not configured");
		}
		
		// Call the KMS service
		final DecryptRequest drq = new DecryptRequest();
		// Unlike decrypt, there is no pass-through here. When the input is not KMS ciphertext, the
		// KMS exception propagates to the caller.
		drq.setCiphertextBlob(ByteBuffer.wrap(Base64.decodeBase64(ciphertext)));
		try {
			final DecryptResult drs = clientService.getCustomerKMSClient(tenant).decrypt(drq);
			return new String(drs.getPlaintext().array(), StandardCharsets.UTF_8);
		} catch (NotFoundException e) {
			throw new IllegalArgumentException("Can't decrypt, AWS couldn't find the key that encrypted the secrets.", e);
		}
	}
	
	private static DKULogger logger = DKULogger.getLogger("dku.fm.cloud.crypto");
}
