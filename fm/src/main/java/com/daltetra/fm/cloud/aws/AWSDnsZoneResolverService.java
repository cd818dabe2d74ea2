/*
 * Reads the public and private Route 53 zone ids stored on a VirtualNetwork. Under any other DNS
 * strategy both come back empty, whatever ids are stored.
 */
package com.daltetra.fm.cloud.aws;

import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.daltetra.fm.cloud.DnsZoneResolverService;
import com.daltetra.fm.model.db.VirtualNetwork;

import java.util.Optional;

/**
 * Route 53 hosted zone ids of a network. They exist only under the VN_SPECIFIC_CLOUD_DNS_SERVICE strategy.
 */
public class AWSDnsZoneResolverService implements DnsZoneResolverService<String> {

    @Override
    public Optional<String> getPublicDnsZoneId(VirtualNetwork virtualNetwork) {
        if (virtualNetwork.getDnsStrategy() != VirtualNetwork.DNSStrategy.VN_SPECIFIC_CLOUD_DNS_SERVICE) {
            return Optional.empty();
        }
        // A null, empty or whitespace-only id gives empty, so callers never receive a blank id.
        return Optional.ofNullable(virtualNetwork.getAwsRoute53PublicIPZoneId()).filter(StringUtils::isNotBlank);
    }

    @Override
    public Optional<String> getPrivateDnsZoneId(VirtualNetwork virtualNetwork) {
        if (virtualNetwork.getDnsStrategy() != VirtualNetwork.DNSStrategy.VN_SPECIFIC_CLOUD_DNS_SERVICE) {
            return Optional.empty();
        }
        // Follows the same rules as the public zone, applied to the private zone id.
        return Optional.ofNullable(virtualNetwork.getAwsRoute53PrivateIPZoneId()).filter(StringUtils::isNotBlank);
    }
}
