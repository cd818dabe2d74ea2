package com.daltetra.fm.model.published;

import com.daltetra.fm.model.db.VirtualNetwork;

/**
 * Published version of VirtualNetwork
 * Contains all extra data that was removed from VirtualNetwork because being not relevant for clients
 * And moved at instance-level like mode and dnsStrategy
 */
public class VirtualNetworkSettingsDTO {
    public String id;
    public String label;
    public String description;
    
    public String accountId;
    public String accountLabel;
    
    /** Only useful for cloud accounts defined from a service principal */
    public String azureTenantId;
    public String azureSubscription;
    
    public CloudTagList cloudTags;
    /**
     * Kept apart from cloudTags so the network's own tags and the inherited ones can be told
     * apart.
     */
    public CloudTagList inheritedCloudTags;
    
    
    // Copied from virtual network
    public VirtualNetwork.VirtualNetworkMode mode;
    /**
     * needPeering and hasPeering are separate flags, so a network can need a peering that is not
     * in place yet.
     */
    public boolean needPeering;
    public boolean hasPeering;
    public String peeringState;
    public String peeringId;
    public boolean autoCreatePeerings;
    public String managedCidr;

    // Cloud - See AWSSettings and AzureSettings for more details
    public String awsVpcId, awsAvailabilityZone,
            awsSubnetId, awsSecondSubnetId, awsSecurityGroups,
            awsDefaultSecurityGroup;
    public boolean awsAssignPublicIP;
    public boolean azureAssignPublicIP;
    public boolean gcpAssignPublicIP;

    /**
     * Several Strings are declared per line, and each is null by default. gcpNetworkTags and
     * awsSecurityGroups are single Strings, not lists.
     */
    public String azureVnId, azureRgName, azureSubnet, azureSecondSubnet, azureDnsZoneId, azureRegion,
            azureRgNameForCreatedResources;

    public String gcpProjectId, gcpProjectIdForCreatedResources, gcpNetwork, gcpSubnetwork, gcpRegion, gcpZone,
            gcpCloudDnsPrivateIPZoneId, gcpCloudDnsPublicIPZoneId, gcpNetworkTags;

    public boolean managedNodesDirectory;
    public String eventServerNodeLabel;
    public String governServerNodeLabel;
    public VirtualNetwork.NodesDirectoryDeployerMode nodesDirectoryDeployerMode;

    // Copied from virtual network
    public VirtualNetwork.DNSStrategy dnsStrategy = VirtualNetwork.DNSStrategy.NONE;
    public String contactMail;
    public String awsRoute53PrivateIPZoneId;
    public String awsRoute53PublicIPZoneId;
    /**
     * The strategies default to NONE, NONE and DISABLE, so a DTO whose values are not copied from
     * its network reports no DNS, HTTPS or HTTP setup.
     */
    public VirtualNetwork.HTTPSStrategy httpsStrategy = VirtualNetwork.HTTPSStrategy.NONE;
    public VirtualNetwork.HTTPStrategy httpStrategy = VirtualNetwork.HTTPStrategy.DISABLE;
    public String awsRegionId;

    //for users, to know how many instances depends on this virtual network
    //Therefore you can't delete a virtual network if some instances are still depdendent on it
    public int nbInstances;

    //for users, to know how many instances provisioned on top of this virtual network
    public int nbInstancesProvisioned;
    
    /**
     * Load balancer counts are long while instance counts are int. All four read 0 until whoever
     * builds the DTO fills them.
     */
    public long nbLoadBalancers;
    public long nbLoadBalancersProvisioned;
    
    public String fmVisibleURL;
}
