/*
 * Turns a virtual network plus a subdomain into fully qualified names in the network's public and
 * private DNS zones. Each lookup builds the cloud account from the network and asks the zone
 * resolver for the zone id. Only if a zone exists does it pass account, zone id and subdomain to
 * the DNS service, so a missing zone gives an empty Optional rather than an error. The zone's own
 * domain is resolved the same way, and the three injected collaborators must agree on the account
 * and zone-id types.
 */
package com.daltetra.fm.cloud;

import com.daltetra.fm.model.db.VirtualNetwork;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;

public class FQDNService<CloudAccountT, DnsZoneIdT> {
    private final CloudAccountService<CloudAccountT> cloudAccountService;
    private final DnsZoneResolverService<DnsZoneIdT> dnsZoneResolverService;
    private final DNSService<CloudAccountT, DnsZoneIdT> dnsService;


    @Autowired
    public FQDNService(CloudAccountService<CloudAccountT> cloudAccountService, DnsZoneResolverService<DnsZoneIdT> dnsZoneResolverService,
            DNSService<CloudAccountT, DnsZoneIdT> dnsService) {
        this.cloudAccountService = cloudAccountService;
        this.dnsZoneResolverService = dnsZoneResolverService;
        this.dnsService = dnsService;
    }
    /**
     * filter drops a name whose flag is false, and asList keeps the present names with public
     * first, e.g. a present public name and an empty private one give a one-element list.
     */
    public static record FQDNs(Optional<String> publicFqdn, Optional<String> privateFqdn) {

        public FQDNs filter(boolean withPublicFqdn, boolean withPrivateFqdn) {
            return new FQDNs(this.publicFqdn.filter(x -> withPublicFqdn), this.privateFqdn.filter(x -> withPrivateFqdn));
        }

        public List<String> asList() {
            return Stream.of(this.publicFqdn, this.privateFqdn).flatMap(Optional::stream).toList();
        }
    }

    public Optional<String> getPublicFqdn(VirtualNetwork virtualNetwork, String subdomain) {
        // The account is built even when the network has no public zone and the result ends up
        // empty.
        CloudAccountT cloudAccount = this.cloudAccountService.buildAccount(virtualNetwork);

        return this.dnsZoneResolverService.getPublicDnsZoneId(virtualNetwork)
                .map(zoneId -> this.dnsService.getFQDN(cloudAccount, zoneId, subdomain));
    }

    public Optional<String> getPrivateFqdn(VirtualNetwork virtualNetwork, String subdomain) {
        CloudAccountT cloudAccount = this.cloudAccountService.buildAccount(virtualNetwork);

        return this.dnsZoneResolverService.getPrivateDnsZoneId(virtualNetwork)
                .map(zoneId -> this.dnsService.getFQDN(cloudAccount, zoneId, subdomain));
    }

    public FQDNs getFQDNs(VirtualNetwork virtualNetwork, String subdomain) {
        // One account is built and shared by both lookups instead of once per zone type.
        CloudAccountT cloudAccount = this.cloudAccountService.buildAccount(virtualNetwork);

        return new FQDNs(
                this.dnsZoneResolverService.getPublicDnsZoneId(virtualNetwork)
                        .map(zoneId -> this.dnsService.getFQDN(cloudAccount, zoneId, subdomain)),
                this.dnsZoneResolverService.getPrivateDnsZoneId(virtualNetwork)
                        .map(zoneId -> this.dnsService.getFQDN(cloudAccount, zoneId, subdomain)));
    }


    public Optional<String> getFQDN(VirtualNetwork virtualNetwork, DNSService.ZoneType zoneType, String subdomain) {
        return this.dnsZoneResolverService
                .getDnsZoneId(virtualNetwork, zoneType)
                .map(zoneId -> this.dnsService.getFQDN(this.cloudAccountService.buildAccount(virtualNetwork), zoneId, subdomain));
    }

    public Optional<String> getPublicDnsZoneDomain(VirtualNetwork virtualNetwork) {
        return getDnsZoneDomain(virtualNetwork, DNSService.ZoneType.PUBLIC);
    }

    public Optional<String> getPrivateDnsZoneDomain(VirtualNetwork virtualNetwork) {
        return getDnsZoneDomain(virtualNetwork, DNSService.ZoneType.PRIVATE);
    }

    public Optional<String> getDnsZoneDomain(VirtualNetwork virtualNetwork, DNSService.ZoneType zoneType) {
        return this.dnsZoneResolverService.getDnsZoneId(virtualNetwork, zoneType)
                .map(zoneId -> this.dnsService.getDnsZoneDomain(this.cloudAccountService.buildAccount(virtualNetwork), zoneId));
    }
}
