/*
 * Defines a provider-neutral DNS contract, typed by each provider's account and zone-id types. It
 * also registers, as the primary bean, the implementation that matches the configured cloud.
 */
package com.daltetra.fm.cloud;

import com.daltetra.fm.cloud.aws.AWSDNSService;
import com.daltetra.fm.cloud.azure.AzureDNSService;
import com.daltetra.fm.cloud.gcp.GCPDNSService;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;

import org.jspecify.annotations.NullMarked;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@NullMarked
public interface DNSService<CloudAccountT, DnsZoneIdT> {

    public enum ZoneType {
        PRIVATE, PUBLIC
    }

    public enum RecordType {
        A, CNAME
    }


    public String getFQDN(CloudAccountT cloudAccount, DnsZoneIdT dnsZoneId, String subdomain);

    public String getDnsZoneDomain(CloudAccountT cloudAccount, DnsZoneIdT dnsZoneId);


    @Configuration
    public static class BeanFactory {

        @Bean
        @Primary
        public DNSService<?, ?> getDnsService(AWSDNSService awsdnsService, AzureDNSService azureDNSService, GCPDNSService gcpdnsService) {
            // Settings are read once, when the bean is created, so the chosen provider stays fixed
            // for the application's lifetime.
            FMSettings settings = FMApp.getFMSettingsUnsafe();

            // The switch expression has no default, so a new cloud value without a case here stops
            // this from compiling; @Primary makes this the bean injected wherever a DNSService is
            // requested by interface.
            return switch (settings.cloud) {
                case AWS -> awsdnsService;
                case AZURE -> azureDNSService;
                case GCP -> gcpdnsService;
            };
        }
    }
}
