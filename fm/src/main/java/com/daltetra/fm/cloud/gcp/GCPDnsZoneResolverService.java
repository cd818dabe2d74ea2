/*
 * Turns a virtual network's configured Cloud DNS zone ids into ZoneReferences for GCPDNSService.
 * Only networks with the VN_SPECIFIC_CLOUD_DNS_SERVICE strategy get a zone, and a null or blank
 * zone id gives an empty Optional. The zone's project comes from GCPUtils.getNetworkProjectId: the
 * network's own project, else the tenant's virtual cloud account project, else the global GCP
 * setting.
 */
package com.daltetra.fm.cloud.gcp;

import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.daltetra.fm.cloud.DnsZoneResolverService;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.server.FMApp;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

public class GCPDnsZoneResolverService implements DnsZoneResolverService<GCPDNSService.ZoneReference> {
    @Autowired
    private FMApp fmApp;

    @Override
    public Optional<GCPDNSService.ZoneReference> getPublicDnsZoneId(VirtualNetwork virtualNetwork) {
        if (virtualNetwork.getDnsStrategy() != VirtualNetwork.DNSStrategy.VN_SPECIFIC_CLOUD_DNS_SERVICE) {
            return Optional.empty();
        }
        // The project id is resolved only when a non-blank zone id is present, so a network
        // without a zone never reads the settings.
        return Optional.ofNullable(virtualNetwork.getGcpCloudDnsPublicIPZoneId())
                .filter(StringUtils::isNotBlank)
                .map(zoneId -> new GCPDNSService.ZoneReference(zoneId, GCPUtils.getNetworkProjectId(virtualNetwork.getGcpProjectId(), virtualNetwork.getTenant(), fmApp.getFMSettings())));
    }

    @Override
    public Optional<GCPDNSService.ZoneReference> getPrivateDnsZoneId(VirtualNetwork virtualNetwork) {
        if (virtualNetwork.getDnsStrategy() != VirtualNetwork.DNSStrategy.VN_SPECIFIC_CLOUD_DNS_SERVICE) {
            return Optional.empty();
        }
        return Optional.ofNullable(virtualNetwork.getGcpCloudDnsPrivateIPZoneId())
                .filter(StringUtils::isNotBlank)
                .map(zoneId -> new GCPDNSService.ZoneReference(zoneId, GCPUtils.getNetworkProjectId(virtualNetwork.getGcpProjectId(), virtualNetwork.getTenant(), fmApp.getFMSettings())));
    }
}
