/*
 * Plain holder of network identifiers, with separate fields for AWS, Azure and GCP networks and
 * subnets.
 */
package com.daltetra.fm.cloud;

public class VirtualNetworkMetadata {
    // AWS-specific
    public String awsVpcId;
    public String awsSubnetId;

    // Azure-specific
    public String azureVNId;
    public String azureSubnetName;

    // Google-specific
    public String gcpProjectId;
    public String gcpNetwork;
    public String gcpSubnetwork;
}
