/*
 * Declares a per-cloud strategy that derives a cloud account object from a virtual network, and
 * registers the one for the configured cloud as a Spring bean.
 */
package com.daltetra.fm.cloud;

import com.daltetra.fm.cloud.aws.AWSUtils;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Interface for the Cloud Account management service layer class
 */
public interface CloudAccountService<CloudAccountT> {
    CloudAccountT buildAccount(VirtualNetwork network);

    @Configuration
    class BeanFactory {
        @Bean
        public CloudAccountService<?> getCloudAccountService(CloudCryptoService cloudCryptoService) {
            final FMSettings settings = FMApp.getFMSettingsUnsafe();
            return switch (settings.cloud) {
                // On AWS the account is built from the network, the crypto service and the
                // settings captured when the bean was created, while Azure and GCP read it
                // straight off the network.
                case AWS -> (network) -> AWSUtils.buildAWSAccount(network, cloudCryptoService, settings);
                case AZURE, GCP -> VirtualNetwork::getCloudAccountOrVirtualCloudAccount;
            };
        }
    }
}
