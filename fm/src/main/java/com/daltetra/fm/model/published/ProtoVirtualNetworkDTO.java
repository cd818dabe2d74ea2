/*
 * Holds the input for a virtual network: label, tags, mode, per-cloud network identifiers, ingress
 * and internet access options, account id and peering settings.
 */
package com.daltetra.fm.model.published;

import com.daltetra.fm.model.db.VirtualNetwork;

import java.util.List;

public class ProtoVirtualNetworkDTO {
    /**
     * A plain field, not transient, unlike forcedID in InstanceSettingsTemplateDTO.
     */
    public String forcedID;

    public String label;
    public String description;
    /**
     * Starts as an empty list rather than null.
     */
    public CloudTagList cloudTags = new CloudTagList();
    public VirtualNetwork.VirtualNetworkMode mode;
    public String awsVpcId;
    public String awsSubnetId;
    public String awsSecondSubnetId;
    public String awsRegion;
    /**
     * autoCreatePeerings and awsAutoCreateSecurityGroups default to false, as does
     * azureAutoUpdateSecurityGroups, which has no initializer.
     */
    public boolean awsAutoCreateSecurityGroups = false;
    public List<String> awsSecurityGroups;

    public String azureVnId;
    public String azureSubnetId;
    public String azureSecondSubnetId;
    public boolean azureAutoUpdateSecurityGroups;

    public String gcpProjectId;
    public String gcpNetwork;
    public String gcpSubnetwork;
    public List<String> gcpNetworkTags;

    public boolean allowIngressSSH;
    public String azureRgNameForCreatedResources;
    /**
     * Defaults to YES.
     */
    public InternetAccessMode internetAccessMode = InternetAccessMode.YES;

    public String accountId;

    public boolean autoCreatePeerings = false;
    public String fmVisibleURL;

    /**
     * Lists the possible levels of internet access: none, outbound only, or full.
     */
    public enum InternetAccessMode {
        NO,
        EGRESS_ONLY,
        YES
    }
}
