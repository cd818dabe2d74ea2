/*
 * Picks the credentials tester for the cloud named in the platform settings once, when the bean is
 * initialised, and forwards every credentials test to it. The tester is made with new and then
 * autowired through SpringUtils, so calls are only valid after init has run.
 */
package com.daltetra.fm.cloud;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.fm.cloud.aws.AWSCredentialsTestService;
import com.daltetra.fm.cloud.azure.AzureCredentialsTestService;
import com.daltetra.fm.cloud.gcp.GCPCredentialsTestService;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.published.CloudAccountDTO;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;

import jakarta.annotation.PostConstruct;

public class CloudCredentialsTestService implements CloudCredentialsTestServiceInterface {

    private CloudCredentialsTestServiceInterface adapter;

    @PostConstruct
    public void init() {
        final FMSettings settings = FMApp.getFMSettingsUnsafe();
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
        };
        // An object made with new is not managed by the container, so this call fills in the
        // tester's dependencies before any test reaches it.
        SpringUtils.getInstance().autowire(adapter);
    }

    /**
     * Test the credentials against the cloud API, and throw exception if invalid
     */
    @Override
    public void testCredentials(Tenant tenant, CloudAccountDTO account, CloudCryptoService cloudCryptoService) throws Exception {
        adapter.testCredentials(tenant, account, cloudCryptoService);
    }
}
