/*
 * Tests cloud credentials by forwarding to an AWS, Azure or GCP adapter picked from the FM
 * settings when the bean is initialised. Two overloads exist: one for a tenant id with
 * credentials, and one for an unsaved cloud account that also receives the crypto service.
 */
package com.daltetra.fm.cloud;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.fm.cloud.aws.AWSCredentialsTestService;
import com.daltetra.fm.cloud.azure.AzureCredentialsTestService;
import com.daltetra.fm.cloud.gcp.GCPCredentialsTestService;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.published.CloudAccountDTO;
import com.daltetra.fm.model.published.CloudCredentialsDTO;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;

import javax.annotation.PostConstruct;

public class CloudCredentialsTestService implements CloudCredentialsTestServiceInterface {
    private CloudCredentialsTestServiceInterface adapter;

    @PostConstruct
    public void init() {
        FMSettings settings = FMApp.getFMSettingsUnsafe();
        switch (settings.cloud) {
            case AWS:
                adapter = new AWSCredentialsTestService();
                break;

            case AZURE:
                adapter = new AzureCredentialsTestService();
                break;

            case GCP:
                adapter = new GCPCredentialsTestService();
                break;
        }

        // The adapter is made with new, so autowiring supplies its dependencies; this has to
        // happen before either test method is called.
        SpringUtils.getInstance().autowire(adapter);
    }

    @Override
    public void testCredentials(String tenantId, CloudCredentialsDTO credentials) throws Exception {
        // Exceptions thrown by the adapter's test propagate unchanged and signal invalid
        // credentials.
        adapter.testCredentials(tenantId, credentials);
    }

    /**
     * Test the credentials against the cloud API, and throw exception if invalid
     */
    @Override
    public void testCredentials(Tenant tenant, CloudAccountDTO account, CloudCryptoService cloudCryptoService) throws Exception {
        adapter.testCredentials(tenant, account, cloudCryptoService);
    }
}
