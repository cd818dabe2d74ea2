package com.daltetra.fm.cloud;

import com.daltetra.fm.model.db.Tenant;

/**
 * Encrypts and decrypts values with the master key of a tenant
 */
public interface CloudCryptoServiceInterface {
    /**
     * decryptUsingTenantMasterKey is expected to reverse this for the same tenant.
     */
    public String encryptUsingTenantMasterKey(Tenant tenant, String cleartext);
    public String decryptUsingTenantMasterKey(Tenant tenant, String ciphertext);

    /**
     * Same questions as below, asked for the FM's own tenant.
     */
    public boolean isAbleToEncryptUsingTenantMasterKey();
    public void checkEncryptionUsingTenantMasterKey();

    /**
     * Whether the tenant's master key is configured.
     */
    public boolean isAbleToEncrypt(Tenant tenant);
    /**
     * Throws if a round trip through the tenant's master key does not give the text back.
     */
    public void checkEncryption(Tenant tenant);
    public String encrypt(Tenant tenant, String cleartext);
    public String decrypt(Tenant tenant, String possiblyEncryptedText);
}
