/*
 * Public view of a logical instance: its identity, virtual network and template links, licence and
 * image choices, and the cloud machine to run, with instance type, data and root volumes, IOPS and
 * encryption, automated snapshots, tags, and per-cloud IP and resource names. Later fields cover
 * the HTTPS certificate and its key storage, Azure managed identity, and the labels of the linked
 * template and network. Sizes, IOPS and snapshot settings are boxed Integers, so any of them may
 * be null.
 */
package com.daltetra.fm.model.published;

import com.daltetra.fm.model.db.InstanceSettingsTemplate;
import com.daltetra.fm.model.db.LogicalInstance;

import java.util.List;

public class PublicLogicalInstance {
	public String id;
    public String virtualNetworkId;
    public String dssNodeType;

    public String label;
    public String description;

    public String instanceSettingsTemplateId;
    public String externalURL;
    public List<String> fmTags;
    public LogicalInstance.InstanceLicenseSelectionMode licenseSelectionMode;

    public String sublicenseId;
    public String imageId;
    public String imageLabel;

    public String cloudInstanceType;
    /**
     * Integer here but int in PublicPhysicalInstanceStatus, so an unset size is null in this view
     * and 0 there.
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
    public Integer automatedSnapshotPeriod;
    public Integer automatedSnapshotRetention;
    public CloudTagList cloudTags;

    public boolean awsAssignElasticIP;
    public String awsElasticIPAllocationId;
    public String awsPrivateIP;
    public String awsRootVolumeType;
    public Integer awsRootVolumeIOPS;

    public boolean azureAssignElasticIP;
    public String azurePublicIPId;
    public String azurePrivateIP;
    public String azureInstanceName;
    public String azurePublicIPName;
    public String azureDataVolumeName;
    public String azureNicName;
    public String azureOSVolumeName;

    public String gcpZone;
    public String gcpPrivateIP;
    public boolean gcpAssignPublicIP;
    public String gcpPublicIPId;
    public String gcpInstanceName;
    public String gcpDataVolumeName;

    public List<String> additionalDomainNamesForCertificate;
    public String sslCertificatePEM;
    /**
     * Enum from LogicalInstance that selects how the certificate key is stored; it sits with the
     * key PEM and the AWS, Azure and GCP secret fields that follow.
     */
    public LogicalInstance.CustomCertificateKeyStorageMode sslCertificateKeyStorageMode;
    public String sslCertificateKeyPEM;
    public String sslCertificateAwsSecretName;
    public String azureSSLCertificateSecretName;
    public String azureSSLCertificateSecretVersion;
    public String azureKeyvaultUrl;
    public String azureSSLCertificateName;
    public String azureSSLCertificateVersion;
    public InstanceSettingsTemplate.CertificateContentType azureSSLCertificateContentType;
    public String azureUserAssignedManagedServiceIdentity;
    public String azureUserAssignedManagedServiceClientId;
    public String sslCertificateGcpSecretId;
    /**
     * Only a flag: this view carries no password value.
     */
    public boolean hasInitialAdminPassword;

    /**
     * Display labels shown next to instanceSettingsTemplateId and virtualNetworkId.
     */
    public String instanceSettingsTemplateLabel;
    public String virtualNetworkLabel;
	public String resourceGroupForCreatedResources;
}
