/*
 * Builds the data a load balancer creation form needs for one tenant: each of the tenant's virtual
 * networks becomes a summary holding its label, id, HTTPS and HTTP strategies, DNS strategy,
 * public and private DNS zone domains, and whether a second subnet is set for the configured
 * cloud.
 */
package com.daltetra.fm.server.loadbalancers;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.fm.cloud.CloudDNSservice;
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
/**
 * Provides contextual information to populate Load Balancer creation form.
 */
public class CreationDataService {

    @Autowired
    private CloudDNSservice cloudDNSservice;

    /**
     * Response holder whose list starts empty, so a tenant with no virtual networks gets an empty
     * list rather than null.
     */
    public static class LoadBalancerCreationData {
        /** Virtual networks available for the tenant (and their associated DNS zones) */
        public List<InstancesController.VirtualNetworkSummary> virtualNetworks = new ArrayList<>();
    }

    public LoadBalancerCreationData getCreationData(String tenantId) {
        DatabaseAccessService dbService = SpringUtils.getBean(DatabaseAccessService.class);

        LoadBalancerCreationData ret = new LoadBalancerCreationData();
        // Parameter ?1 binds tenantId, so only that tenant's networks are summarized.
        for (VirtualNetwork vn : dbService.listResults(VirtualNetwork.class, "SELECT vn from virtualnetwork vn where vn.tenant.id=?1", tenantId)) {
            FMSettings settings = FMApp.getFMSettingsUnsafe();

            String publicDnsZone = cloudDNSservice.getPublicDNSZoneDomain(vn);
            String privateDnsZone = cloudDNSservice.getPrivateDNSZoneDomain(vn);
            // The second-subnet flag depends on the cloud: AWS checks the AWS second subnet id and
            // Azure checks the Azure second subnet, while any other cloud setting skips the
            // network and adds no summary.
            switch (settings.cloud) {
                case AWS ->
                    ret.virtualNetworks.add(new InstancesController.VirtualNetworkSummary(vn.getLabel(), vn.getId(), vn.getHttpsStrategy(), vn.getHttpStrategy(), vn.getAwsSecondSubnetId() != null, publicDnsZone, privateDnsZone, vn.getDnsStrategy()));
                case AZURE ->
                    ret.virtualNetworks.add(new InstancesController.VirtualNetworkSummary(vn.getLabel(), vn.getId(), vn.getHttpsStrategy(), vn.getHttpStrategy(), vn.getAzureSecondSubnet() != null, publicDnsZone, privateDnsZone, vn.getDnsStrategy()));
                default -> {
                    continue;
                }
            }
        }

        return ret;
    }
}
