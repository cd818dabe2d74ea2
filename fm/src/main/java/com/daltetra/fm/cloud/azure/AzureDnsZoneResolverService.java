/*
 * Chooses which Azure DNS zones a virtual network uses. Both lookups return a zone only when the
 * network's DNS strategy is VN_SPECIFIC_CLOUD_DNS_SERVICE and the matching zone id is set and not
 * blank, and they wrap that id as a PUBLIC or PRIVATE ZoneReference.
 */
package com.daltetra.fm.cloud.azure;

import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.daltetra.fm.cloud.DNSService;
import com.daltetra.fm.cloud.DnsZoneResolverService;
import com.daltetra.fm.model.db.VirtualNetwork;

import java.util.Optional;

public class AzureDnsZoneResolverService implements DnsZoneResolverService<AzureDNSService.ZoneReference> {

    @Override
    public Optional<AzureDNSService.ZoneReference> getPublicDnsZoneId(VirtualNetwork virtualNetwork) {
        if (virtualNetwork.getDnsStrategy() != VirtualNetwork.DNSStrategy.VN_SPECIFIC_CLOUD_DNS_SERVICE) {
            return Optional.empty();
        } else {
            // A null, empty or whitespace-only id gives Optional.empty, the same result as any
            // other strategy.
            return Optional.ofNullable(virtualNetwork.getAzureDnsZoneId())
                    .filter(StringUtils::isNotBlank)
                    .map(zoneId -> new AzureDNSService.ZoneReference(zoneId, DNSService.ZoneType.PUBLIC));
        }
    }

    @Override
    public Optional<AzureDNSService.ZoneReference> getPrivateDnsZoneId(VirtualNetwork virtualNetwork) {
        if (virtualNetwork.getDnsStrategy() != VirtualNetwork.DNSStrategy.VN_SPECIFIC_CLOUD_DNS_SERVICE) {
            return Optional.empty();
        } else {
            return Optional.ofNullable(virtualNetwork.getAzurePrivateDnsZoneId())
                    .filter(StringUtils::isNotBlank)
                    .map(zoneId -> new AzureDNSService.ZoneReference(zoneId, DNSService.ZoneType.PRIVATE));
        }
    }
}
