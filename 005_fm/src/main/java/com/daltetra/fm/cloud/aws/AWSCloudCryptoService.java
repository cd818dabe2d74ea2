/*
 * Encrypts and decrypts tenant secrets with an AWS KMS key whose id is stored on the tenant,
 * through a KMS client from AWSClientService authenticated as the tenant's virtual cloud account.
 * Ciphertext is stored as Base64 of the KMS blob. Decrypt returns its input unchanged when the
 * input cannot be decoded or KMS rejects it as ciphertext, so values stored before encryption was
 * set up still read. The two TenantMasterKey methods load the tenant with id "main" and delegate
 * to the per-tenant variants. checkEncryption chains encrypt and decrypt to show that a key works
 * end to end.
 */
package com.daltetra.fm.cloud.aws;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.SdkBytes;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.kms.model.DecryptRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.kms.model.DecryptResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.kms.model.EncryptRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.kms.model.EncryptResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.kms.model.InvalidCiphertextException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.kms.model.NotFoundException;
import com.daltetra.fm.cloud.CloudCryptoServiceInterface;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class AWSCloudCryptoService implements CloudCryptoServiceInterface {

	@Autowired private DatabaseAccessService dbService;

	@Override
	public boolean isAbleToEncryptUsingTenantMasterKey() {
		Tenant fmTenant = dbService.getSingleResult(Tenant.class, "SELECT tn from tenant tn where tn.id=?1", "main");
		return isAbleToEncrypt(fmTenant);
	}

	@Override
	public void checkEncryptionUsingTenantMasterKey() {
		Tenant fmTenant = dbService.getSingleResult(Tenant.class, "SELECT tn from tenant tn where tn.id=?1", "main");
		checkEncryption(fmTenant);
	}

	@Override
	public boolean isAbleToEncrypt(Tenant tenant) {
		// Checks only that a key id is set, not that KMS accepts it; checkEncryption makes that
		// test.
		return StringUtils.isNotBlank(tenant.getAwsCMKId());
	}

	@Override
	public void checkEncryption(Tenant tenant) {
		// Quotes and non-ASCII characters make the round trip test the UTF-8 encoding as well as
		// the key.
		final String test = "\"This is a test\" @ç£°éà§";
		String encryptTest = encrypt(tenant, test);
		String decryptTest = decrypt(tenant, encryptTest);
		// A mismatch includes the case where KMS reported invalid ciphertext: decrypt then hands
		// back the Base64 text itself, which differs from the test string.
		if (!test.equals(decryptTest)) {
			throw new IllegalStateException("Your key does not encrypt/decrypt correctly");
		}
	}

	@Override
	public String encrypt(Tenant tenant, String cleartext) {
		if (StringUtils.isBlank(tenant.getAwsCMKId())) {
			throw new IllegalArgumentException("Can't encrypt, master key in cloud setup is not configured");
		}

		if (tenant.getAwsCMKId() == null) {
			throw new IllegalArgumentException("Can't encrypt, CMK id is not configured");
		}
		
		try {
			// The KMS client returned is cached per authentication, so repeated calls for one
			// tenant reuse it.
			AWSClientService clientService = SpringUtils.getBean(AWSClientService.class);
			EncryptResponse ers = clientService.getKMSClient(
			        AWSUtils.buildAWSAuthenticationInfo(tenant.getVirtualCloudAccount(FMApp.getFMSettingsUnsafe()), this))
					.encrypt(EncryptRequest.builder()
							.keyId(tenant.getAwsCMKId())
							.plaintext(SdkBytes.fromByteArray(cleartext.getBytes(StandardCharsets.UTF_8)))
							.build());
			// Base64 lets the binary ciphertext blob be stored as a string; decrypt reverses this
			// before calling KMS.
			return Base64.encodeBase64String(ers.ciphertextBlob().asByteArray());
		} catch (NotFoundException e) {
			// Only a missing key is translated here; other KMS errors propagate unchanged.
			throw new IllegalArgumentException("Can't encrypt, the 'AWS CMK Id'='" + tenant.getAwsCMKId() + "' in cloud setup is not a valid Key ID", e);
		}		
	}

	@Override
	public String decrypt(Tenant tenant, String ciphertext) {
		if (StringUtils.isBlank(tenant.getAwsCMKId())) {
			throw new IllegalArgumentException("Can't decrypt, master key in cloud setup is not configured");
		}
		DecryptRequest.Builder drq = DecryptRequest.builder();

		try {
			// Input that decodes without an exception but is not real ciphertext is caught later
			// by the InvalidCiphertextException branch.
			drq.ciphertextBlob(SdkBytes.fromByteArray(Base64.decodeBase64(ciphertext)));
		} catch (Exception e) {
			logger.info("Could not deserialize value as cipher. Value may not be encrypted yet.");
			return ciphertext;
		}

		try {
			AWSClientService clientService = SpringUtils.getBean(AWSClientService.class);
			DecryptResponse drs = clientService.getKMSClient(
			        AWSUtils.buildAWSAuthenticationInfo(tenant.getVirtualCloudAccount(FMApp.getFMSettingsUnsafe()), this))
					.decrypt(drq.build());
			return new String(drs.plaintext().asByteArray(), StandardCharsets.UTF_8);
		} catch (NotFoundException e) {
			throw new IllegalArgumentException("Can't decrypt, AWS couldn't find the key that encrypted the secrets.", e);
		} catch (InvalidCiphertextException e) {
			logger.info("Invalid cipher text. Value may not be encrypted yet.");
			// The stored value is returned as is and treated as plaintext not yet encrypted.
			return ciphertext;
		}
	}

	private static DKULogger logger = DKULogger.getLogger("dku.fm.crypto");

}
