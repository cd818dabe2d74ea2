/*
 * Describes a virtual network to create: label, description, cloud tags, mode, and AWS, Azure or
 * GCP network identifiers with security-group or network-tag choices. cloudTags starts as an empty
 * list and internetAccessMode as YES.
 */
package com.daltetra.fm.model.published;

import com.daltetra.fm.model.db.VirtualNetwork;

import java.util.List;

public class ProtoVirtualNetworkDTO {

    /**
     * Three levels of internet access: none, outbound only, or full.
     */
    public enum InternetAccessMode {
        NO, EGRESS_ONLY, YES;
    }

    public String forcedID;
    public String label;
    public String description;
    public CloudTagList cloudTags = new CloudTagList();

    public VirtualNetwork.VirtualNetworkMode mode;

    /* AWS */
    public String awsVpcId;
    public String awsSubnetId; // AWS: Primary subnet for managed VirtualNetworks, only subnet if single
    public boolean awsAutoCreateSecurityGroups = false;
    public List<String> awsSecurityGroups;

    /* Azure */
    public String azureVnId;
    public String azureSubnetId;
    public boolean azureAutoUpdateSecurityGroups;

    /* GCP */
    public String gcpProjectId;
    public String gcpNetwork;
    public String gcpSubnetwork;
    public List<String> gcpNetworkTags;
    public boolean allowIngressSSH; // GCP: allow ingress 22 to nodes

    public String azureRgNameForCreatedResources;
    public InternetAccessMode internetAccessMode = InternetAccessMode.YES;

}
