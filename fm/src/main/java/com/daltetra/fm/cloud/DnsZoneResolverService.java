/*
 * Resolves which public and private DNS zone a virtual network uses, with the provider's zone-id
 * type as the type parameter. Implementations supply only the public and private lookups. The
 * default methods route a ZoneType to one of them, bundle both into DnsZones, or report a missing
 * zone.
 */
package com.daltetra.fm.cloud;

import com.daltetra.fm.cloud.aws.AWSDnsZoneResolverService;
import com.daltetra.fm.cloud.azure.AzureDnsZoneResolverService;
import com.daltetra.fm.cloud.gcp.GCPDnsZoneResolverService;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

public interface DnsZoneResolverService<DnsZoneIdT> {

    /**
     * A network whose DNS strategy is NONE never counts as missing a zone, even when nothing
     * resolves; for any other strategy the answer is whether the chosen lookup is empty.
     */
    public default boolean isDnsZoneIdMissing(VirtualNetwork virtualNetwork, DNSService.ZoneType zoneType) {
        if (virtualNetwork.getDnsStrategy() == VirtualNetwork.DNSStrategy.NONE) {
            return false;
        }
        return getDnsZoneId(virtualNetwork, zoneType).isEmpty();
    }

    public Optional<DnsZoneIdT> getPublicDnsZoneId(VirtualNetwork virtualNetwork);

    public Optional<DnsZoneIdT> getPrivateDnsZoneId(VirtualNetwork virtualNetwork);

    public default Optional<DnsZoneIdT> getDnsZoneId(VirtualNetwork virtualNetwork, DNSService.ZoneType zoneType) {
        return switch (zoneType) {
            case PRIVATE -> getPrivateDnsZoneId(virtualNetwork);
            case PUBLIC -> getPublicDnsZoneId(virtualNetwork);
        };
    }

    /**
     * Pairs the public and private zone ids, either of which may be empty; filter blanks a slot
     * whose flag is false without looking at its id, e.g. filter(true, false) keeps the public id
     * and empties the private one.
     */
    public static record DnsZones<DnsZoneIdT>(Optional<DnsZoneIdT> publicZoneId, Optional<DnsZoneIdT> privateZoneId) {

        public DnsZones<DnsZoneIdT> filter(boolean withPublicZoneId, boolean withPrivateZoneId) {
            return new DnsZones<>(this.publicZoneId.filter(x -> withPublicZoneId), this.privateZoneId.filter(x -> withPrivateZoneId));
        }

        public List<DnsZoneIdT> asList() {
            // Empty slots are dropped, so the unmodifiable list holds zero, one or two ids, public
            // first.
            return Stream.of(this.publicZoneId, this.privateZoneId).flatMap(Optional::stream).toList();
        }

        public <ResultT> DnsZones<ResultT> map(Function<DnsZoneIdT, ResultT> mapper) {
            return new DnsZones<>(this.publicZoneId.map(mapper), this.privateZoneId.map(mapper));
        }
    }

    public default DnsZones<DnsZoneIdT> getDnsZones(VirtualNetwork virtualNetwork) {
        return new DnsZones<>(getPublicDnsZoneId(virtualNetwork), getPrivateDnsZoneId(virtualNetwork));
    }

    @Configuration
    public static class BeanFactory {
        @Bean
        @Primary
        public DnsZoneResolverService<?> getDnsZoneResolverService(AWSDnsZoneResolverService awsdnsZoneResolverService, AzureDnsZoneResolverService azureDnsZoneResolverService, GCPDnsZoneResolverService gcpDnsZoneResolverService, FMApp fmApp) {
            // Unlike the DNSService factory, this reads settings through the injected FMApp bean,
            // so Spring creates FMApp before this bean.
            FMSettings fmSettings = fmApp.getFMSettings();

            return switch (fmSettings.cloud) {
                case AWS -> awsdnsZoneResolverService;
                case AZURE -> azureDnsZoneResolverService;
                case GCP -> gcpDnsZoneResolverService;
            };
        }
    }
}
