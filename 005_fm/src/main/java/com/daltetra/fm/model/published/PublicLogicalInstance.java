/*
 * Gives a flat view of one instance with public fields and no behaviour. The fields are grouped as
 * general settings, license, image and machine type, volumes, snapshots, cloud tags, per-cloud
 * blocks with aws, azure and gcp prefixes, certificate settings, and display labels. Boxed Integer
 * fields may be null, while int and boolean fields default to 0 and false when never set.
 */
package com.daltetra.fm.model.published;

import com.daltetra.fm.model.db.InstanceSettingsTemplate;
import com.daltetra.fm.model.db.LogicalInstance;

import java.util.List;

import javax.annotation.Nullable;

public class PublicLogicalInstance {
    public String id;
    public String virtualNetworkId;
    public String dssNodeType;
    public String label;
    public String description;
    public String instanceSettingsTemplateId;
    public String externalURL;
    public String loadBalancerId;
    /**
     * Not initialized, so it may be null.
     */
    public List<String> fmTags;

    /**
     * Uses the enum nested in LogicalInstance, so adding a constant there widens what this field
     * can hold.
     */
    public LogicalInstance.InstanceLicenseSelectionMode licenseSelectionMode;
    public String sublicenseId;

    public String imageId;
    public String imageLabel;
    public String cloudInstanceType;

    /**
     * The data volume sizes and IOPS are boxed Integers, so each may be null.
     */
    public Integer dataVolumeSizeGB;
    public Integer dataVolumeSizeMaxGB;
    public String dataVolumeType;
    public Integer dataVolumeIOPS;
    public boolean encryptDataVolume;
    public String dataVolumeEncryptionKey;
    public boolean encryptRootVolume;
    public Integer rootVolumeSizeGB;

    public boolean enableAutomatedSnapshot;
    /**
     * The period and retention are boxed and may be null, even when enableAutomatedSnapshot is
     * true.
     */
    public Integer automatedSnapshotPeriod;
    public Integer automatedSnapshotRetention;

    /**
     * cloudTags and inheritedCloudTags are two separate lists, and both start as null.
     */
    public CloudTagList cloudTags;
    public CloudTagList inheritedCloudTags;

    // AWS
    public boolean awsAssignElasticIP;
    public String awsElasticIPAllocationId;
    public String awsPrivateIP;
    public String awsRootVolumeType;
    public Integer awsRootVolumeIOPS;
    public String awsRegion;

    // Azure
    @Nullable
    public String azureRGForSnapshots;
    /**
     * The Azure fields are independent of one another; azureAssignElasticIP defaults to false.
     */
    public String azureAvailabilityZone;
    public boolean azureAssignElasticIP;
    public String azurePublicIPId;
    public String azurePrivateIP;
    public String azureInstanceName;
    public String azurePublicIPName;
    public String azureDataVolumeName;
    public String azureNicName;
    public String azureOSVolumeName;
    public String azureRegion;

    // GCP
    public String gcpZone;
    /**
     * gcpAssignPublicIP is a primitive boolean and defaults to false.
     */
    public String gcpPrivateIP;
    public boolean gcpAssignPublicIP;
    public String gcpPublicIPId;
    public String gcpInstanceName;
    public String gcpDataVolumeName;

    /**
     * Not initialized, so it may be null.
     */
    public List<String> additionalDomainNamesForCertificate;
    public String sslCertificatePEM;
    /**
     * Uses the enum nested in LogicalInstance.
     */
    public LogicalInstance.CustomCertificateKeyStorageMode sslCertificateKeyStorageMode;
    public String sslCertificateKeyPEM;
    public String sslCertificateAwsSecretName;
    public String azureSSLCertificateSecretName;
    public String azureSSLCertificateSecretVersion;
    public String azureKeyvaultUrl;
    public String azureSSLCertificateName;
    public String azureSSLCertificateVersion;
    /**
     * Uses the enum nested in InstanceSettingsTemplate.
     */
    public InstanceSettingsTemplate.CertificateContentType azureSSLCertificateContentType;
    public String azureUserAssignedManagedServiceIdentity;
    public String azureUserAssignedManagedServiceClientId;
    public String sslCertificateGcpSecretId;

    /**
     * Only a boolean is held here, not a password value.
     */
    public boolean hasInitialAdminPassword;

    public String instanceSettingsTemplateLabel;
    public String virtualNetworkLabel;
    public String loadBalancerName;

    public String linkViaLoadBalancer;

    public String resourceGroupForCreatedResources;
    /**
     * A primitive boolean, so it defaults to false.
     */
    public boolean singleNodeAsInfrastructure;
}
