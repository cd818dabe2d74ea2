package com.daltetra.fm.model.published;

import com.daltetra.fm.model.db.VirtualNetwork;

/**
 * Settings view of a virtual network, holding AWS, Azure and GCP fields side by side.
 */
public class VirtualNetworkSettingsDTO {

    public String id;

    public String label;
    public String description;

    public String accountId;

    /**
     * Display label carried next to accountId, so no account lookup is needed to show it.
     */
    public String accountLabel;


    public String azureTenantId;
    public String azureSubscription;

    public CloudTagList cloudTags;
    public CloudTagList inheritedCloudTags;


    public VirtualNetwork.VirtualNetworkMode mode;

    /**
     * Needing peering and having it are separate flags, so a network that needs peering but has
     * none can be told apart.
     */
    public boolean needPeering;
    public boolean hasPeering;
    public String peeringState;

    public String peeringId;
    public boolean autoCreatePeerings;

    public String managedCidr;

    // AWS-specific

    public String awsVpcId;

    public String awsAvailabilityZone;

    public String awsSubnetId;

    // Used for Application Load Balancer, which must span 2 AZ
    public String awsSecondSubnetId;

    public String awsSecurityGroups;

    public String awsDefaultSecurityGroup;

    /**
     * There is one public IP flag per cloud. Each is primitive, so an unfilled one reads as false.
     */
    public boolean awsAssignPublicIP;


    public boolean azureAssignPublicIP;


    public boolean gcpAssignPublicIP;


    // Azure specific
    public String azureVnId; // virtualNetworkId
    public String azureRgName; // resourceGroupForVnetAndLbs
    public String azureSubnet;// subnet

    /** Used for ApplicationGateway v2 for the moment, because it needs at least 2 subnets for high-availability. IF EMPTY, we assume the subnet is same than for nodes */
    public String azureSecondSubnet;

    /** Either linked distantly in a secondary subscription or managed unless the setting is None.
     * If empty with zone stragety, we assume there is a pre-existing one in the rg. */
    public String azureDnsZoneId;

    public String azurePrivateDnsZoneId;

    public String azureRegion; // Region of the VNET / RG



    /** Resource group where KV, AppInsights and Logs are put. */
    public String azureRgNameForCreatedResources;

    // GCP specific
    public String gcpProjectId;
    public String gcpProjectIdForCreatedResources;

    /** VPC network */
    public String gcpNetwork;
    public String gcpSubnetwork;
    public String gcpRegion;
    public String gcpZone;

    public String gcpCloudDnsPrivateIPZoneId;
    public String gcpCloudDnsPublicIPZoneId;

    public String gcpNetworkTags;

    public boolean managedNodesDirectory;
    public String eventServerNodeLabel;
    public String governServerNodeLabel;
    public VirtualNetwork.NodesDirectoryDeployerMode nodesDirectoryDeployerMode;

    /**
     * The DNS and HTTPS strategies default to NONE and HTTP to DISABLE when not set, never to
     * null.
     */
    public VirtualNetwork.DNSStrategy dnsStrategy = VirtualNetwork.DNSStrategy.NONE;
    public String contactMail;
    public String awsRoute53PrivateIPZoneId;
    public String awsRoute53PublicIPZoneId;

    public VirtualNetwork.HTTPSStrategy httpsStrategy = VirtualNetwork.HTTPSStrategy.NONE;
    public VirtualNetwork.HTTPStrategy httpStrategy = VirtualNetwork.HTTPStrategy.DISABLE;

    public String awsRegionId;
    /**
     * Primitive counts default to 0 when not filled, so an unfilled count cannot be told from a
     * real zero.
     */
    public int nbInstances;
    public int nbInstancesProvisioned;

    public long nbLoadBalancers;
    public long nbLoadBalancersProvisioned;

    public String fmVisibleURL;
}
