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
}
