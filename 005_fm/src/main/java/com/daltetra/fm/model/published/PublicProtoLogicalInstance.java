package com.daltetra.fm.model.published;

import java.util.List;

/**
 * Define a missing instance settings
 */
public class PublicProtoLogicalInstance {
    public String virtualNetworkId;
    public String instanceSettingsTemplateId;
    
    public String label;
    public String description;
    
    public String dssNodeType = "design"; // nullable = if null => no DSS node
    public boolean singleNodeAsInfrastructure = true;
    public String externalURL;

    public String imageId;
    public String cloudInstanceType;
    
    public String dataVolumeType;
    /** For Azure, this is in fact initial data volume size, respecting the rule that minGB/(GB_increase*0.9) < 10 */
    public Integer dataVolumeSizeGB;
    /** For Azure, if different from dataVolumeSizeGB, enable automatic resizing of data volume when reaching this size */
    public Integer dataVolumeSizeMaxGB;
    /**
     * Boxed Integer and Boolean fields are null when not given, which keeps "not specified" apart
     * from 0 or false.
     */
    public Integer dataVolumeIOPS;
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
    
    public enum VolumeEncryptionMode {
        NONE, 
        DEFAULT_KEY, // Use cloud provider default key
        TENANT,      // Use tenant key
        CUSTOM       // Use key id affected by user
    }
    /**
     * Defaults to NONE. volumesEncryptionKey holds the user key id that CUSTOM refers to; nothing
     * here checks that it is set for CUSTOM or left empty otherwise.
     */
    public VolumeEncryptionMode volumesEncryption = VolumeEncryptionMode.NONE;
    public String volumesEncryptionKey;

    // Tested for AWS
    public Integer rootVolumeSizeGB;
    public String awsRootVolumeType;
    public Integer awsRootVolumeIOPS;
    
    /**
     * Both tag lists default to null, not to empty lists.
     */
    public CloudTagList cloudTags;
    public List<String> fmTags;
    
    public Boolean enableAutomatedSnapshot;
    public Integer automatedSnapshotPeriod;
    public Integer automatedSnapshotRetention;
    public String awsSnapshotId;
    public String azureSnapshotId;
}
