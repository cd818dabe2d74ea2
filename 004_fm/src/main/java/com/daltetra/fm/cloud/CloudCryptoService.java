/*
 * Chooses a tenant master-key crypto adapter for AWS, Azure or GCP from the cloud named in the FM
 * settings, then forwards encryption and decryption to it. The choice is made once, after Spring
 * has built the bean, so encrypt and decrypt calls must come after init has run.
 */
package com.daltetra.fm.cloud;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.fm.cloud.aws.AWSCloudCryptoService;
import com.daltetra.fm.cloud.azure.AzureCloudCryptoService;
import com.daltetra.fm.cloud.gcp.GCPCloudCryptoService;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;

import javax.annotation.PostConstruct;

public class CloudCryptoService implements CloudCryptoServiceInterface {
    private CloudCryptoServiceInterface adapter;

    @PostConstruct
    public void init() {
        FMSettings settings = FMApp.getFMSettingsUnsafe();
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
        }

        // The adapter is built with new, so it is autowired here to receive its own injected
        // dependencies before any call is forwarded to it.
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
}
