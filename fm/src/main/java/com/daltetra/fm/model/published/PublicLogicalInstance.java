/*
 * Carries one logical instance's settings as public fields with no behaviour. These cover network
 * and load balancer links, license choice, image and machine type, data and root volumes,
 * snapshots, tags, AWS, Azure and GCP specific fields, and TLS certificate sources. Labels for the
 * template, network and load balancer sit beside their ids, so a reader of this object gets names
 * along with references.
 */
package com.daltetra.fm.model.published;

import com.daltetra.fm.model.db.InstanceSettingsTemplate;
import com.daltetra.fm.model.db.LogicalInstance;

import java.util.List;

import org.jspecify.annotations.Nullable;

public class PublicLogicalInstance {
    public String id;

    public String virtualNetworkId;
    public String dssNodeType;
    public String label;
    public String description;
    public String instanceSettingsTemplateId;
    public String externalURL;
    public String loadBalancerId;
    public List<String> fmTags;

    public LogicalInstance.InstanceLicenseSelectionMode licenseSelectionMode;
    public String sublicenseId;

    public String imageId;
    public String imageLabel;
    public String cloudInstanceType;

    /**
     * The Integer sizes, rates and snapshot settings are boxed and may be null, unlike the boolean
     * flags, which default to false.
     */
    public Integer dataVolumeSizeGB;
    public Integer dataVolumeSizeMaxGB; // for AWS
    public String dataVolumeType;
    public Integer dataVolumeIOPS;
    public Integer dataVolumeThroughput; // should be in MB/s
    public boolean encryptDataVolume;
    public String dataVolumeEncryptionKey;

    public boolean encryptRootVolume;
    public Integer rootVolumeSizeGB;

    public boolean enableAutomatedSnapshot;
    public Integer automatedSnapshotPeriod;
    public Integer automatedSnapshotRetention;

    public CloudTagList cloudTags;
    public CloudTagList inheritedCloudTags;

    /** Cloud-specific fields */
    public boolean awsAssignElasticIP;
    public String awsElasticIPAllocationId;
    public String awsPrivateIP;
    public String awsRootVolumeType;
    public Integer awsRootVolumeIOPS;
    public String awsRegion;

    /**
     * Marked as nullable for JSpecify-aware tools, so callers must check it before use.
     */
    @Nullable
    public String azureRGForSnapshots;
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

    public String gcpZone;
    public String gcpPrivateIP;
    public boolean gcpAssignPublicIP; // only used in creation mode
    public String gcpPublicIPId;
    public String gcpInstanceName;
    public String gcpDataVolumeName;

    public List<String> additionalDomainNamesForCertificate;

    // Basic TLS config

    public String sslCertificatePEM;
    /**
     * Together with the fields below, this names where the certificate key comes from: PEM text,
     * an AWS secret name, an Azure Key Vault secret or certificate with a version, or a GCP secret
     * id.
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
     * Only a flag is published here, and no password value is carried in this class.
     */
    public boolean hasInitialAdminPassword;

    public String instanceSettingsTemplateLabel;
    public String virtualNetworkLabel; // for logical instances in the global list

    public String loadBalancerName;
    public String linkViaLoadBalancer;

    public String resourceGroupForCreatedResources; // Azure only

    /**
     * A primitive, so it defaults to false, while the proto class defaults the same setting to
     * true.
     */
    public boolean singleNodeAsInfrastructure; // AWS only : create single nodes via ASG
}
