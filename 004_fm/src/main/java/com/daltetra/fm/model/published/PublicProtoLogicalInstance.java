package com.daltetra.fm.model.published;

import java.util.List;

public class PublicProtoLogicalInstance {

	public enum VolumeEncryptionMode {
		NONE, DEFAULT_KEY, TENANT, CUSTOM
	};

	public String virtualNetworkId;
	public String instanceSettingsTemplateId;

	public String label;
	public String description;

	/**
	 * New instances get the design node type unless another is given.
	 */
	public String dssNodeType = "design";
	public String externalURL;
	public String imageId;

	public String cloudInstanceType;
	public String dataVolumeType;
	public Integer dataVolumeSizeGB;
	public Integer dataVolumeSizeMaxGB;
	public Integer dataVolumeIOPS;

	/* Azure / GCP */
	public String azurePublicIPId;
	public String azureInstanceName;
	public String azureDataVolumeName;
	public String azureOSVolumeName;
	public String azureNicName;
	public String azurePublicIPName;
	public String gcpInstanceName;
	public String gcpDataVolumeName;

	/**
	 * The default NONE requires volumesEncryptionKey to stay null, per the pairing rule below.
	 */
	public VolumeEncryptionMode volumesEncryption = VolumeEncryptionMode.NONE;
	/**
	 * There are four different cases
	 *
	 * <ul>
	 * <li>volumesEncryption = NONE, key = null</li>
	 * <li>volumesEncryption = DEFAULT_KEY, key = null</li>
	 * <li>volumesEncryption = TENANT, key = null</li>
	 * <li>volumesEncryption = CUSTOM, key != null</li>
	 * </ul>
	 *
	 * <strong>NB:</strong>{@link #volumesEncryption} and {@link #volumesEncryptionKey}
	 * must be used together.
	 */
	public String volumesEncryptionKey;

	public Integer rootVolumeSizeGB;
	public String awsRootVolumeType;
	public Integer awsRootVolumeIOPS;

	public CloudTagList cloudTags;
	public List<String> fmTags;

	/**
	 * Boolean rather than boolean, so an absent value stays null instead of turning into false.
	 * The same holds for the Integer fields.
	 */
	public Boolean enableAutomatedSnapshot;
	public Integer automatedSnapshotPeriod;
	public Integer automatedSnapshotRetention;
	public String awsSnapshotId;

}
