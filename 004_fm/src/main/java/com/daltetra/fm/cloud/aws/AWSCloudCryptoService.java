package com.daltetra.fm.cloud.aws;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.amazonaws.services.kms.model.DecryptRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.kms.model.DecryptResult;
import com.daltetra.dss.shadelib.com.amazonaws.services.kms.model.EncryptRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.kms.model.EncryptResult;
import com.daltetra.dss.shadelib.com.amazonaws.services.kms.model.NotFoundException;
import com.daltetra.fm.cloud.CloudCryptoServiceInterface;
import com.daltetra.fm.model.db.Tenant;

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
	
	/**
	 * Returns the KMS ciphertext blob as Base64 so it can be stored as a string;
	 * decryptUsingTenantMasterKey reverses this.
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
		// UTF-8 here must match the UTF-8 decoding in decrypt, or non-ASCII secrets come back
		// altered.
		erq.withKeyId(tenant.getAwsCMKId()).
			withPlaintext(ByteBuffer.wrap(cleartext.getBytes(StandardCharsets.UTF_8)));
		try {
			final EncryptResult ers = clientService.getCustomerKMSClient(tenant).encrypt(erq);
			return Base64.encodeBase64String(ers.getCiphertextBlob().array());
		} catch (NotFoundException e) {
			// An unknown key id is reported as a configuration error that carries the configured
			// id.
			throw new IllegalArgumentException("Can't encrypt, the 'AWS CMK Id'='" + tenant.getAwsCMKId() + "' in cloud setup is not a valid Key ID", e);
		}
	}

	@Override
	public String decryptUsingTenantMasterKey(Tenant tenant, String ciphertext) {
		// The key id is not sent on decrypt, but a blank id still blocks decryption.
		if (StringUtils.isBlank(tenant.getAwsCMKId())) {
			throw new IllegalArgumentException("Can't decrypt, master key in cloud setup is not configured");
		}
		
		// Call the KMS service
		final DecryptRequest drq = new DecryptRequest();
		// KMS identifies the key from metadata inside the ciphertext blob, so only the blob is
		// sent.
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
