/*
 * Holds the input for creating a load balancer. The tier, certificate mode and public IP mode have
 * defaults, and the node set starts empty.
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
    public String description;
    /**
     * Neither fmTags nor cloudTags is initialized, so both may be null.
     */
    public List<String> fmTags;
    public CloudTagList cloudTags;
    /**
     * Starts empty rather than null, so callers can add mappings directly.
     */
    public Set<ProtoLoadBalancerNodeMapping> nodes = new HashSet<>();
}
