/*
 * Carries a load balancer's published settings: its network, certificate and public IP choices,
 * tags, tier, node mappings and DNS zones. It also defines the PhysicalStatus ranking that
 * LoadBalancerPhysicalStatus uses to merge statuses.
 */
package com.daltetra.fm.model.published;

import com.daltetra.fm.model.db.AzureLoadbalancerTier;
import com.daltetra.fm.model.db.CertificateMode;
import com.daltetra.fm.model.db.LoadBalancerPublicIPMode;

import java.util.Set;

public class LoadBalancerDTO {

    public String id;
    public String name;

    public String virtualNetworkId;

    public String virtualNetworkLabel;

    public CertificateMode certificateMode;

    public String azureCertificateSecretId;

    public LoadBalancerPublicIPMode publicIpMode;
    public String azurePublicIPID;
    /** Only filled for STATIC_PRIVATE_IP */
    public String azurePrivateIP;

    public CloudTagList cloudTags;
    public CloudTagList inheritedCloudTags;

    public AzureLoadbalancerTier tier;

    public Set<LoadBalancerNodeMappingDTO> nodes;

    public String description;

    public String publicDnsZone;

    public String privateDnsZone;

    public String awsCertificateARN;

    /** allows us to order the status more easily */
    public enum PhysicalStatus {
        NOT_PROVISIONED(0),
        PROVISIONING(1),
        NEED_REPROVISIONING(2),
        NEED_UPDATING(3),
        PROVISIONED(4);

        /**
         * A lower value means less provisioned, and LoadBalancerPhysicalStatus.setStatus keeps the
         * lowest value it sees. For example, PROVISIONED(4) followed by NEED_UPDATING(3) leaves
         * NEED_UPDATING.
         */
        public final int priority;

        PhysicalStatus(int priority) {
            this.priority = priority;
        }
    }
}
