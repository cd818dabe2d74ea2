/*
 * Holds a load balancer's requested settings. It defaults to a STANDARD_V2 tier, no certificate, a
 * dynamic public IP and an empty set of node mappings.
 */
package com.daltetra.fm.model.published;

import com.daltetra.fm.model.db.AzureLoadbalancerTier;
import com.daltetra.fm.model.db.CertificateMode;
import com.daltetra.fm.model.db.LoadBalancerPublicIPMode;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProtoLoadBalancer {

    public String name;
    public String virtualNetworkId;
    public AzureLoadbalancerTier tier = AzureLoadbalancerTier.STANDARD_V2;
    public CertificateMode certificateMode = CertificateMode.NO_CERTIFICATE;
    public String awsCertificateARN;
    public String azureCertificateSecretId;
    public LoadBalancerPublicIPMode publicIpMode = LoadBalancerPublicIPMode.DYNAMIC_PUBLIC_IP;
    public String azurePublicIPID;
    /** only filled for STATIC_PRIVATE_IP */
    public String azurePrivateIP;
    public String description;
    public List<String> fmTags;
    public CloudTagList cloudTags;
    /**
     * Starts as an empty set rather than null, so mappings can be added without a null check.
     */
    public Set<ProtoLoadBalancerNodeMapping> nodes = new HashSet<>();
}
