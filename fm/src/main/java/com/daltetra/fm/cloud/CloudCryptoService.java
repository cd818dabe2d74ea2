package com.daltetra.fm.cloud;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.StringUtils;
import com.daltetra.fm.cloud.aws.AWSCloudCryptoService;
import com.daltetra.fm.cloud.azure.AzureCloudCryptoService;
import com.daltetra.fm.cloud.gcp.GCPCloudCryptoService;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;

import jakarta.annotation.PostConstruct;

import org.jspecify.annotations.NonNull;

/**
 * Interface for the Cloud crypto service layer class
 */
public class CloudCryptoService implements CloudCryptoServiceInterface {

    private CloudCryptoServiceInterface adapter;

    /**
     * Runs once after construction, so the adapter cannot change while the bean lives.
     */
    @PostConstruct
    public void init() {
        final FMSettings settings = FMApp.getFMSettingsUnsafe();
        switch (settings.cloud) {
        case AWS:
            adapter = new AWSCloudCryptoService();
            break;
        case AZURE:
            adapter = new AzureCloudCryptoService();
            break;
        case GCP:
            adapter = new GCPCloudCryptoService();
            break;
        };
        // The adapter was built with new, so it gets its dependencies only from this call.
        SpringUtils.getInstance().autowire(adapter);
    }

    @Override
    public String encryptUsingTenantMasterKey(Tenant tenant, String cleartext) {
        return adapter.encryptUsingTenantMasterKey(tenant, cleartext);
    }

    @Override
    public String decryptUsingTenantMasterKey(Tenant tenant, String ciphertext) {
        return adapter.decryptUsingTenantMasterKey(tenant, ciphertext);
    }

    /**
     * Returns true if the platform instance can encrypt using the tenant's master key, false otherwise
     */
    @Override
    public boolean isAbleToEncryptUsingTenantMasterKey() {
        return adapter.isAbleToEncryptUsingTenantMasterKey();
    }


    /**
     * Throws an exception if the platform instance can't encrypt using the tenant's master key, or won't
     * be able to for any other reason.
     */
    @Override
    public void checkEncryptionUsingTenantMasterKey() {
        adapter.checkEncryptionUsingTenantMasterKey();
    }


    /**
     * Returns true if the platform instance can encrypt, false otherwise
     */
    @Override
    public boolean isAbleToEncrypt(Tenant tenant) {
        return adapter.isAbleToEncrypt(tenant);
    }

    /**
     * Throws an exception if the platform instance can't encrypt, or won't be able to for any other reason.
     */
    @Override
    public void checkEncryption(Tenant tenant) {
        adapter.checkEncryption(tenant);
    }

    /**
     * Returns an encrypted value
     */
    @Override
    public String encrypt(Tenant tenant, @NonNull String cleartext) {
        // Unlike decrypt, this method makes no blank or capability check; the adapter receives the
        // cleartext directly.
        return adapter.encrypt(tenant, cleartext);
    }

    /**
     * If the text is possibly encrypted, returns the decrypted value, else, returns
     * it as-is
     */
    @Override
    public String decrypt(Tenant tenant, String possiblyEncryptedText) {
        // Input that nullIfBlank maps to null comes back as null and never reaches the adapter.
        if (StringUtils.nullIfBlank(possiblyEncryptedText) == null) {
            return null;
        } else {
            // When the tenant cannot encrypt, values are taken to be cleartext and returned
            // unchanged. The check goes through isAbleToEncrypt, so it follows the adapter's
            // answer.
            if (isAbleToEncrypt(tenant)) {
                return adapter.decrypt(tenant, possiblyEncryptedText);
            } else {
                return possiblyEncryptedText;
            }
        }
    }

}
