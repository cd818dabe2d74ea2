package com.daltetra.fm.model.published;

import com.daltetra.fm.model.db.VirtualNetwork;

public class VirtualNetworkSettingsDTO {

    /**
     * Settings view of an existing virtual network, identified by id. ProtoVirtualNetworkDTO
     * carries a forcedID instead.
     */
    public String id;
    public String label;
    public String description;
    public CloudTagList cloudTags;
    public VirtualNetwork.VirtualNetworkMode mode;
    public String managedCidr; // AWS/Azure/GCP
    public String awsVpcId; // AWS
    public String awsAvailabilityZone; // AWS
    public String awsSubnetId; // AWS: Primary subnet for managed VirtualNetworks, only subnet if single
    /**
     * Security groups and network tags are single strings here, whereas ProtoVirtualNetworkDTO
     * holds them as lists. Convert between the two formats explicitly.
     */
    public String awsSecurityGroups;
    public String awsDefaultSecurityGroup;
    public boolean awsAssignPublicIP;
    public boolean azureAssignPublicIP;
    public boolean gcpAssignPublicIP;

    public String azureVnId; // Azure
    public String azureRgName; // Azure
    public String azureSubnet;// Azure: Primary subnet for managed VirtualNetworks, only subnet if single
    public String azureDnsZoneId;
    public String azureRgNameForCreatedResources;

    public String gcpProjectId;// GCP
    public String gcpProjectIdForCreatedResources;
    public String gcpNetwork; // GCP: path to shared VPC
    public String gcpSubnetwork; // GCP: path to shared VPC
    public String gcpRegion; // GCP: region of both network and subnetwork
    public String gcpZone;
    public String gcpCloudDnsPrivateIPZoneId;
    public String gcpCloudDnsPublicIPZoneId;
    public String gcpNetworkTags;

    public boolean managedNodesDirectory;
    public String eventServerNodeLabel;
    public String governServerNodeLabel;

    public VirtualNetwork.NodesDirectoryDeployerMode nodesDirectoryDeployerMode;

    /**
     * When not given, the DNS and HTTPS strategies are NONE and the HTTP strategy is DISABLE.
     */
    public VirtualNetwork.DNSStrategy dnsStrategy = VirtualNetwork.DNSStrategy.NONE;
    public String contactMail;

    public String awsRoute53PrivateIPZoneId;
    public String awsRoute53PublicIPZoneId;

    public VirtualNetwork.HTTPSStrategy httpsStrategy = VirtualNetwork.HTTPSStrategy.NONE;
    public VirtualNetwork.HTTPStrategy httpStrategy = VirtualNetwork.HTTPStrategy.DISABLE;

    public String awsRegionId;
    public int nbInstances;
    public int nbInstancesProvisioned;

}
