/*
 * Collects, for one tenant, a summary of each of its virtual networks: label, id, HTTPS and HTTP
 * strategies, whether a second subnet is set, public and private DNS zone domains, and DNS
 * strategy. Networks come from a database query, DNS zones from the injected FQDN service, and the
 * configured cloud picks which second-subnet field is checked.
 */
package com.daltetra.fm.server.loadbalancers;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.fm.cloud.FQDNService;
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
public class LoadBalancerCreationDataService {

    @Autowired
    private FQDNService<?, ?> fqdnService;

    public static class LoadBalancerCreationData {
        public List<InstancesController.VirtualNetworkSummary> virtualNetworks = new ArrayList<>();

    }

    public LoadBalancerCreationData getCreationData(String tenantId) {
        DatabaseAccessService dbService = SpringUtils.getBean(DatabaseAccessService.class);

        LoadBalancerCreationData ret = new LoadBalancerCreationData();
        // The tenant id is bound to ?1. A tenant with no networks yields an empty list.
        for (VirtualNetwork vn : dbService.listResults(VirtualNetwork.class,
            "SELECT vn from virtualnetwork vn where vn.tenant.id=?1", tenantId)) {
            FMSettings settings = FMApp.getFMSettingsUnsafe();
            // A zone the service does not return is stored as null in the summary.
            String publicDnsZone = fqdnService.getPublicDnsZoneDomain(vn).orElse(null);
            String privateDnsZone = fqdnService.getPrivateDnsZoneDomain(vn).orElse(null);
            // The second-subnet flag is true only when that cloud's second subnet field is
            // non-null.
            switch (settings.cloud) {
                case AWS:
                    ret.virtualNetworks.add(new InstancesController.VirtualNetworkSummary(vn.getLabel(), vn.getId(),
                            vn.getHttpsStrategy(), vn.getHttpStrategy(),
                            vn.getAwsSecondSubnetId()!=null, publicDnsZone, privateDnsZone, vn.getDnsStrategy()));

                    break;
                case AZURE:
                    ret.virtualNetworks.add(new InstancesController.VirtualNetworkSummary(vn.getLabel(), vn.getId(),
                            vn.getHttpsStrategy(), vn.getHttpStrategy(), vn.getAzureSecondSubnet() != null,
                            publicDnsZone, privateDnsZone, vn.getDnsStrategy()));
                    break;
                // Any other cloud adds nothing, so the list stays empty however many networks
                // match.
                default:
                    break;
            }
        }
        return ret;
    }
}
