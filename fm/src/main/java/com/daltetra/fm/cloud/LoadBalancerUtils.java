/*
 * Static helpers that choose a load balancer's DNS zone type from its public-IP mode and resolve a
 * name or zone id in that zone.
 */
package com.daltetra.fm.cloud;

import com.daltetra.fm.model.db.LogicalLoadBalancer;
import com.daltetra.fm.model.db.VirtualNetwork;

import org.jspecify.annotations.NullMarked;

@NullMarked
public class LoadBalancerUtils {
    private LoadBalancerUtils() {
    }

    public static String getFQDN(String subdomainOrFQDN, LogicalLoadBalancer loadBalancer, FQDNService<?, ?> fqdnService) {
        DNSService.ZoneType zoneType = determineZoneType(loadBalancer);
        return getFQDN(subdomainOrFQDN, loadBalancer.getVirtualNetwork(), zoneType, fqdnService);
    }
    
    public static String getFQDN(String subdomainOrFQDN, VirtualNetwork virtualNetwork, DNSService.ZoneType zoneType, FQDNService<?, ?> fqdnService) {
        // When the network has no zone of that type, the input is returned unchanged, e.g. with no
        // private zone "api" stays "api".
        return fqdnService.getFQDN(virtualNetwork, zoneType, subdomainOrFQDN).orElse(subdomainOrFQDN);
    }

    public static DNSService.ZoneType determineZoneType(LogicalLoadBalancer loadBalancer) {
        return loadBalancer.getPublicIpMode().isPublicIp() ? DNSService.ZoneType.PUBLIC : DNSService.ZoneType.PRIVATE;
    }

    public static <DnsZoneIdT> DnsZoneIdT determineUsedDnsZoneId(LogicalLoadBalancer logicalLoadBalancer,
            DnsZoneResolverService<DnsZoneIdT> dnsZoneResolverService) {

        DNSService.ZoneType zoneType = determineZoneType(logicalLoadBalancer);
        // Unlike getFQDN, a missing zone is an error here: an IllegalStateException that names the
        // zone type.
        return dnsZoneResolverService.getDnsZoneId(logicalLoadBalancer.getVirtualNetwork(), zoneType)
                .orElseThrow(() -> new IllegalStateException("No " + zoneType + " DNS Zone defined in Load Balancer's Virtual Network."));
    }


}
