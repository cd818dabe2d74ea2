/*
 * Plain public-field holder describing the cloud state of a physical instance: whether the machine
 * exists and is up, the per-cloud identifiers of its resources, its addresses and URLs, its
 * lifecycle stage and last heartbeat, and the logical instance, settings template and virtual
 * network it is attached to. It has no behaviour of its own. Callers fill the fields they know and
 * leave the rest at their Java defaults (false, 0 or null).
 */
package com.daltetra.fm.model.published;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.fm.model.db.PhysicalInstance;
import com.daltetra.fm.server.agentapi.AgentAPIController;

public class PublicPhysicalInstanceStatus {
    public boolean hasPhysicalInstance;
    public boolean cloudMachineExists;
    public boolean cloudMachineIsUp;
    public boolean cloudInTransition;
    
    /**
     * Starts as an empty message list rather than null, so callers can add to it or read it
     * without a null check.
     */
    public InfoMessage.InfoMessages statusMessages = new InfoMessage.InfoMessages();

    public String awsRegionId;
    public String awsInstanceId;

    public String azureResouceGroup;
    public String azureAvailabilityZone;
    public String azureInstanceName;
    public String azureOSVolumeName;
    public String azureDataVolumeName;
    public String azureNicName;
    public String azurePublicIPName;
    public String azureDataVolumeResourceGroup;

    public String gcpProjectId;
    public String gcpZone;
    public String gcpInstanceName;
    public String gcpDataVolumeName;

    public String imageId;
    public PhysicalInstance.LifecycleStage stage;
    public long lastHeartbeatTimestamp;
    public AgentAPIController.HeartbeatState lastHeartbeatState;
    
    public String privateIP;
    public String publicIP;
    public String privateDNS;
    public String publicDNS;
    public String privateURL;
    public String publicURL;
    
    public String externalURL;
    
    public boolean logicalInstanceExists;
    public String logicalInstanceLabel;
    public String instanceSettingsTemplateId;
    public String instanceSettingsTemplateLabel;
    
    public String virtualNetworkLabel;
    /**
     * Primitive ints, so an unset size reads as 0 rather than null.
     */
    public int dataVolumeSizeGB;
    public int dataVolumeSizeMaxGB;
}
