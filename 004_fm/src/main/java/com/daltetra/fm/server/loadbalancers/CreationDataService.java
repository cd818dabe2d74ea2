/*
 * Builds the list of a tenant's virtual networks that can be offered when a load balancer is
 * created. getCreationData queries the tenant's networks and asks the DNS service for each
 * network's public and private zone domains. It packs these into a summary together with the
 * network's label, id, and HTTPS, HTTP and DNS strategies.
 */
package com.daltetra.fm.server.loadbalancers;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.fm.cloud.DNSservice;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.instances.InstancesController;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CreationDataService {

    @Autowired
    private DNSservice dnsService;

    /**
     * Result holder. The list starts empty, so a tenant with no virtual networks gets an empty
     * list rather than null.
     */
    public static class LoadBalancerCreationData {
        public List<InstancesController.VirtualNetworkSummary> virtualNetworks = new ArrayList<>();
    }

    public LoadBalancerCreationData getCreationData(String tenantId) {
        DatabaseAccessService dbService = SpringUtils.getBean(DatabaseAccessService.class);
        LoadBalancerCreationData ret = new LoadBalancerCreationData();
        for (VirtualNetwork vn : dbService.listResults(VirtualNetwork.class, "SELECT vn from virtualnetwork vn where vn.tenant.id=?1", tenantId)) {
            FMSettings settings = FMApp.getFMSettingsUnsafe();
            String publicDnsZone = dnsService.getPublicDNSZoneDomain(vn);
            String privateDnsZone = dnsService.getPrivateDNSZoneDomain(vn);
            // Only AWS and AZURE add a summary, and any other cloud value skips the network. The
            // boolean flag is true when the AWS second subnet id, or the Azure second subnet, is
            // non-null.
            switch (settings.cloud) {
                case AWS -> ret.virtualNetworks.add(
                        new InstancesController.VirtualNetworkSummary(vn.getLabel(), vn.getId(), vn.getHttpsStrategy(), vn.getHttpStrategy(), vn.getAwsSecondSubnetId() != null, publicDnsZone, privateDnsZone, vn.getDnsStrategy()));
                case AZURE ->
                        ret.virtualNetworks.add(new InstancesController.VirtualNetworkSummary(vn.getLabel(), vn.getId(), vn.getHttpsStrategy(), vn.getHttpStrategy(), vn.getAzureSecondSubnet() != null, publicDnsZone, privateDnsZone, vn.getDnsStrategy()));
            }
        }
        return ret;
    }
}
