/*
 * Resolves the host name for a load balancer from its virtual network's DNS setup.
 */
package com.daltetra.fm.cloud;

import com.daltetra.fm.model.db.LogicalLoadBalancer;
import com.daltetra.fm.model.db.VirtualNetwork;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class LoadBalancerUtils {

    private LoadBalancerUtils() {
    }

    public static String getFQDN(String subdomainOrFQDN, LogicalLoadBalancer loadBalancer, DNSservice dnSservice) {
        VirtualNetwork virtualNetwork = loadBalancer.getVirtualNetwork();
        // With strategy NONE the input is returned as is. Otherwise the zone follows the public IP
        // mode, and a zone with no name also falls back to the input.
        if(virtualNetwork.getDnsStrategy() == VirtualNetwork.DNSStrategy.NONE)
            return subdomainOrFQDN;
        else
            return dnSservice.computeFQDNs(virtualNetwork, subdomainOrFQDN, loadBalancer.getPublicIpMode().isPublicIp()).orElse(subdomainOrFQDN) ;
    }
}
