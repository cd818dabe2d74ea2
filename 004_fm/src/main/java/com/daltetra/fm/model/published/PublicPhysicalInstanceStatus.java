/*
 * Status of a physical instance for display: whether one exists and whether its cloud machine
 * exists, is up or is changing state, with status messages; per-cloud identifiers of machine,
 * volumes and network; lifecycle stage and last heartbeat; addresses, DNS names and URLs; and
 * labels of the linked logical instance, template and network.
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
	public InfoMessage.InfoMessages statusMessages = new InfoMessage.InfoMessages();

	public String awsRegionId;
	public String awsInstanceId;
	public String azureResouceGroup;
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
	/**
	 * A primitive long, so it reads 0 until set.
	 */
	public long lastHeartbeatTimestamp;
	public AgentAPIController.HeartbeatState lastHeartbeatState;
	public String privateIP; // private IP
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
     * Primitive ints, so unset sizes read 0 rather than null.
     */
    public int dataVolumeSizeGB;
    public int dataVolumeSizeMaxGB;
}
