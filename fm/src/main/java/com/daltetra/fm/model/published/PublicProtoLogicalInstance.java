/*
 * Holds the requested settings for a logical instance. It defaults to a design node created as
 * infrastructure and to no volume encryption. Unlike the published view, it uses one encryption
 * mode and key for all volumes and a boxed snapshot flag, and it can name an AWS or Azure snapshot
 * id.
 */
package com.daltetra.fm.model.published;

import java.util.List;

public class PublicProtoLogicalInstance {

    public String virtualNetworkId;
    public String instanceSettingsTemplateId;

    public String label;
    public String description;

    public String dssNodeType = "design";
    public boolean singleNodeAsInfrastructure = true;

    public String externalURL;

    public String imageId;
    public String cloudInstanceType;

    public String dataVolumeType;
    public Integer dataVolumeSizeGB;
    public Integer dataVolumeSizeMaxGB;
    public Integer dataVolumeIOPS;
    public Integer dataVolumeThroughput; // should be in MB/s

    public String azureAvailabilityZone;
    public String azurePublicIPId;
    public String azureInstanceName;
    public String azureDataVolumeName;
    public String azureOSVolumeName;
    public String azureNicName;
    public String azurePublicIPName;

    public String gcpInstanceName;
    public String gcpDataVolumeName;

    public List<String> additionalDomainNamesForCertificate;

    public VolumeEncryptionMode volumesEncryption = VolumeEncryptionMode.NONE;
    public String volumesEncryptionKey;

    public Integer rootVolumeSizeGB;
    public String awsRootVolumeType;
    public Integer awsRootVolumeIOPS;

    public CloudTagList cloudTags;
    public List<String> fmTags;

    /**
     * Boxed, so a null value is possible and differs from an explicit false.
     */
    public Boolean enableAutomatedSnapshot;
    public Integer automatedSnapshotPeriod;
    public Integer automatedSnapshotRetention;

    public String awsSnapshotId;
    public String azureSnapshotId;

    /**
     * NONE is the default assigned to volumesEncryption, and volumesEncryptionKey sits beside it
     * for the modes that carry a key.
     */
    public enum VolumeEncryptionMode {
        NONE,
        DEFAULT_KEY,
        TENANT,
        CUSTOM
    }
}
