/*
 * Persists the configuration of one logical instance as a JPA entity: owning tenant, virtual
 * network, settings template, license choice, and the per-cloud settings for AWS, Azure and GCP.
 * Most members are plain accessors over mapped columns. A few getters add logic: the three
 * credential getters prefer the newer text columns and fall back to deprecated ones, and the
 * nullable Boolean flags read as false when null. The two tag methods build the instance's cloud
 * tag list. They start from a given load balancer or, when none is given, from the virtual
 * network, then add the instance's own JSON tags and its fm: identifier tags. The link to the
 * current physical instance is the inverse side of a one-to-one association owned by
 * PhysicalInstance.
 */
package com.daltetra.fm.model.db;

import com.daltetra.fm.model.published.CloudTagList;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * A logical instance managed by the Fleet Manager.
 */
@Entity(name = "logicalinstance")
public class LogicalInstance {

    /* Identifier */
    @Id
    private String id;

    /**
     * Required association: optional=false lets the provider treat it as non-null, so a tenant
     * must be set before the entity is persisted; it is loaded lazily on first access.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private Tenant tenant;

    /**
     * Also required; both tag methods dereference it whenever they are given no load balancer, so
     * it must be set before either is called that way.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private VirtualNetwork virtualNetwork;

    // physical instance currently backing this logical instance, if any
    @OneToOne(mappedBy = "logicalInstance", fetch = FetchType.LAZY, optional = true)
    private PhysicalInstance currentPhysicalInstance;

    /**
     * Required like tenant; its type also supplies the CertificateContentType used by the Azure
     * certificate fields below.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private InstanceSettingsTemplate instanceSettingsTemplate;

    private String label;

    /**
     * Mapped to a text column, so the description has no length limit from the default string
     * column mapping.
     */
    @Column(columnDefinition = "text")
    private String description;

    private String createdBy;

    /**
     * Stored and returned unchanged; nothing in this class converts or checks its unit.
     */
    private long creationDate;     // timestamp

    private String dssNodeType;
    private String externalURL;    // externally accessible URL

    /**
     * Kept as a raw string with no parsing here, unlike cloudTags, which the tag methods parse as
     * JSON.
     */
    @Column(columnDefinition = "text")
    private String fmTags;

    /**
     * Boxed, so stored rows can hold null; getSingleNodeAsInfrastructure returns it as is, and
     * callers must handle null as well as true and false.
     */
    private Boolean singleNodeAsInfrastructure;

    /**
     * GLOBAL: use the global pool of licenses
     * EXPLICIT_SUBLICENSE: make use of a specific sublicense
     */
    public enum InstanceLicenseSelectionMode {
        /**
         * Persisted by name through the STRING mapping below, so renaming a constant would leave
         * existing rows holding a name that no longer matches any constant.
         */
        GLOBAL,
        EXPLICIT_SUBLICENSE
    }

    /**
     * New instances start in GLOBAL until setLicenseSelectionMode changes it.
     */
    @Enumerated(EnumType.STRING)
    private InstanceLicenseSelectionMode licenseSelectionMode = InstanceLicenseSelectionMode.GLOBAL;

    /**
     * Use only when licenseSelectionMode = EXPLICIT_SUBLICENSE
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = true)
    private Sublicense sublicense;

    /**
     * Cloud ID of the disk image
     */
    private String imageId;

    /**
     * Cloud instance type
     */
    private String cloudInstanceType;

    /* Cloud instance volume size */
    private int dataVolumeSizeGB;

    /* Cloud instance volume size in case of dynamic increase */
    private int dataVolumeSizeMaxGB;

    /**
     * Cloud instance volume type
     */
    private String dataVolumeType;

    /**
     * Cloud instance volume IOPS
     */
    private Integer dataVolumeIOPS;

    /* Should data volume be encrypted */
    private boolean encryptDataVolume;

    /* Key used to encrypt the data volume when encryptDataVolume is true */
    private String dataVolumeEncryptionKey;

    /**
     * Read only as a fallback by getAgentSecret when agentSecretEnc is blank; setAgentSecret never
     * writes it.
     */
    @Deprecated
    private String agentSecret;

    /**
     * Should root volume be encrypted
     */
    private Boolean encryptRootVolume;

    /**
     * Root Volume size in GB
     */
    private Integer awsRootVolumeSizeGB;

    /* Enable automated snapshot */
    private boolean enableAutomatedSnapshot;

    /* Automated snapshot period */
    private int automatedSnapshotPeriod;

    /* Automated snapshot retention */
    private int automatedSnapshotRetention;

    /**
     * Holds the instance's own tags as JSON, parsed with CloudTagList.fromJSON in
     * getCloudApplicableTags.
     */
    @Column(columnDefinition = "text") private String cloudTags;

    /**
     * AWS Assign Elastic IP
     */
    private boolean awsAssignElasticIP;

    /**
     * AWS Elastic IP Id
     */
    private String awsElasticIPAllocationId;

    /**
     * AWS Root Volume Type
     */
    private String awsRootVolumeType;

    /**
     * AWS Root Volume Iops
     */
    private Integer awsRootVolumeIOPS;
    private String awsPrivateIP;

    /**
     * Same fallback scheme as agentSecret: getAdminAPIKey reads it only when adminAPIKeyEnc is
     * blank.
     */
    @Deprecated private String adminAPIKey;
    /**
     * Fallback for getEventServerAuthKey when eventServerAuthKeyEnc is blank.
     */
    @Deprecated private String eventServerAuthKey;
    /**
     * Returned by getAgentSecret whenever it has non-blank content, and the only column
     * setAgentSecret writes.
     */
    @Column(columnDefinition = "text") private String agentSecretEnc;
    @Column(columnDefinition = "text") private String adminAPIKeyEnc;
    @Column(columnDefinition = "text") private String eventServerAuthKeyEnc;
    private String additionalDomainNamesForCertificate;

    // -- AZURE SPECIFIC

    // -- Public IP
    /**
     * Azure: whether a public IP should be assigned to the instance
     */
    private boolean azureAssignPublicIP;

    public boolean isAzureAssignPublicIP() {
        return azureAssignPublicIP;
    }

    public void setAzureAssignPublicIP(boolean azureAssignPublicIP) {
        this.azureAssignPublicIP = azureAssignPublicIP;
    }


    /**
     * Azure: Id of a public IP address to be attached to the VM
     */
    private String azurePublicIPId;

    public String getAzurePublicIPId() {
        return azurePublicIPId;
    }

    public void setAzurePublicIPId(String azurePublicIPId) {
        this.azurePublicIPId = azurePublicIPId;
    }

    @Column(columnDefinition = "text")
    private String sslCertificatePEM;

    /**
     * All four accessors for the key storage mode, in both the Ssl and SSL spellings, read or
     * write this one field.
     */
    @Enumerated(EnumType.STRING)
    private CustomCertificateKeyStorageMode sslCertificateKeyStorageMode;

    @Column(columnDefinition = "text")
    private String sslCertificateKeyPEM;

    private String sslCertificateAwsSecretName;

    private String sslCertificateGcpSecretId;

    private String azureSSLCertificateSecretName;

    private String azureSSLCertificateSecretVersion;

    private String azureKeyvaultUrl;

    private String azureSSLCertificateName;
    private String azureSSLCertificateVersion;
    private InstanceSettingsTemplate.CertificateContentType azureSSLCertificateContentType;
    private String azureUserAssignedManagedServiceIdentity;

    private String gcpZone;
    private String gcpPrivateIP;

    /**
     * Boxed and nullable in storage; isGcpAssignPublicIP maps null to false, and
     * setGcpAssignPublicIP only ever writes true or false.
     */
    private Boolean gcpAssignPublicIP;

    public void setGcpPublicIPId(String gcpPublicIPId) {
        this.gcpPublicIPId = gcpPublicIPId;
    }

    public String getGcpPublicIPId() {
        return gcpPublicIPId;
    }

    public boolean isGcpAssignPublicIP() {
        return gcpAssignPublicIP != null && gcpAssignPublicIP.booleanValue();
    }

    public void setGcpAssignPublicIP(boolean assignPublicIP) {
        this.gcpAssignPublicIP = assignPublicIP;
    }

    /**
     * Declared after its accessors; field order has no effect on the JPA mapping.
     */
    private String gcpPublicIPId;
    private String gcpInstanceName;
    private String gcpDataVolumeName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    /**
     * Prefers agentSecretEnc when it has non-whitespace content, else returns the deprecated
     * agentSecret. For example, Enc "" with agentSecret "s1" gives "s1", while Enc "e1" gives "e1"
     * whatever agentSecret holds.
     */
    public String getAgentSecret() {
        return StringUtils.isNotBlank(agentSecretEnc) ? agentSecretEnc : agentSecret;
    }

    /**
     * Writes only agentSecretEnc; passing null or a blank string makes getAgentSecret fall back to
     * whatever the deprecated column still holds.
     */
    public void setAgentSecret(String agentSecret) {
        this.agentSecretEnc = agentSecret;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * Same precedence as getAgentSecret: adminAPIKeyEnc if not blank, otherwise the deprecated
     * adminAPIKey.
     */
    public String getAdminAPIKey() {
        return StringUtils.isNotBlank(adminAPIKeyEnc) ? adminAPIKeyEnc : adminAPIKey;
    }

    /**
     * Writes only adminAPIKeyEnc, so a blank argument makes the getter fall back to the deprecated
     * column.
     */
    public void setAdminAPIKey(String adminAPIKey) {
        this.adminAPIKeyEnc = adminAPIKey;
    }

    public VirtualNetwork getVirtualNetwork() {
        return virtualNetwork;
    }

    public void setVirtualNetwork(VirtualNetwork virtualNetwork) {
        this.virtualNetwork = virtualNetwork;
    }

    /**
     * Null when no physical instance is linked; otherwise fetched lazily on first access.
     */
    public PhysicalInstance getCurrentPhysicalInstance() {
        return currentPhysicalInstance;
    }

    /**
     * The field is the inverse side (mappedBy = "logicalInstance"), so this setter only changes
     * the in-memory object. The stored link follows PhysicalInstance's logicalInstance field,
     * which must also be set for the change to persist.
     */
    public void setCurrentPhysicalInstance(PhysicalInstance currentPhysicalInstance) {
        this.currentPhysicalInstance = currentPhysicalInstance;
    }

    public String getDssNodeType() {
        return dssNodeType;
    }

    public void setDssNodeType(String dssNodeType) {
        this.dssNodeType = dssNodeType;
    }

    public String getExternalURL() {
        return externalURL;
    }

    public void setExternalURL(String externalURL) {
        this.externalURL = externalURL;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getCloudInstanceType() {
        return cloudInstanceType;
    }

    public void setCloudInstanceType(String cloudInstanceType) {
        this.cloudInstanceType = cloudInstanceType;
    }

    public String getDataVolumeType() { return dataVolumeType; }

    public void setDataVolumeType(String v) { this.dataVolumeType = v; }

    public int getDataVolumeSizeGB() {
        return dataVolumeSizeGB;
    }

    public void setDataVolumeSizeGB(int dataVolumeSizeGB) {
        this.dataVolumeSizeGB = dataVolumeSizeGB;
    }

    /**
     * Primitive, so an unset value reads as 0; nothing in this class relates it to
     * dataVolumeSizeGB.
     */
    public int getDataVolumeSizeMaxGB() {
        return dataVolumeSizeMaxGB;
    }

    public void setDataVolumeSizeMaxGB(int dataVolumeSizeMaxGB) {
        this.dataVolumeSizeMaxGB = dataVolumeSizeMaxGB;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public InstanceSettingsTemplate getInstanceSettingsTemplate() {
        return instanceSettingsTemplate;
    }

    public void setInstanceSettingsTemplate(InstanceSettingsTemplate instanceSettingsTemplate) {
        this.instanceSettingsTemplate = instanceSettingsTemplate;
    }

    public boolean isAwsAssignElasticIP() {
        return awsAssignElasticIP;
    }

    public void setAwsAssignElasticIP(boolean awsAssignElasticIP) {
        this.awsAssignElasticIP = awsAssignElasticIP;
    }

    public String getAwsElasticIPAllocationId() {
        return awsElasticIPAllocationId;
    }

    public void setAwsElasticIPAllocationId(String awsElasticIPAllocationId) {
        this.awsElasticIPAllocationId = awsElasticIPAllocationId;
    }

    public String getFMTags() {
        return fmTags;
    }

    public void setFMTags(String fmTags) {
        this.fmTags = fmTags;
    }

    public boolean getEnableAutomatedSnapshot() {
        return enableAutomatedSnapshot;
    }

    public void setEnableAutomatedSnapshot(boolean v) {
        enableAutomatedSnapshot = v;
    }

    public int getAutomatedSnapshotPeriod() {
        return automatedSnapshotPeriod;
    }

    public void setAutomatedSnapshotPeriod(int v) {
        this.automatedSnapshotPeriod = v;
    }


    public int getAutomatedSnapshotRetention() {
        return automatedSnapshotRetention;
    }

    public void setAutomatedSnapshotRetention(int v) {
        this.automatedSnapshotRetention = v;
    }

    public String getAdditionalDomainNamesForCertificate() {
        return additionalDomainNamesForCertificate;
    }

    public void setAdditionalDomainNamesForCertificate(String v) {
        additionalDomainNamesForCertificate = v;
    }

    public String getSslCertificatePEM() {
        return sslCertificatePEM;
    }

    public void setSslCertificatePEM(String v) {
        sslCertificatePEM = v;
    }

    public CustomCertificateKeyStorageMode getSslCertificateKeyStorageMode() {
        return sslCertificateKeyStorageMode;
    }

    public void setSslCertificateKeyStorageMode(CustomCertificateKeyStorageMode v) {
        sslCertificateKeyStorageMode = v;
    }

    public String getSslCertificateKeyPEM() {
        return sslCertificateKeyPEM;
    }

    public void setSslCertificateKeyPEM(String v) {
        sslCertificateKeyPEM = v;
    }

    public String getSslCertificateAwsSecretName() {
        return sslCertificateAwsSecretName;
    }

    public void setSslCertificateAwsSecretName(String v) {
        sslCertificateAwsSecretName = v;
    }

    public String getSslCertificateGcpSecretId() {
        return sslCertificateGcpSecretId;
    }

    public void setSslCertificateGcpSecretId(String sslCertificateGcpSecretId) {
        this.sslCertificateGcpSecretId = sslCertificateGcpSecretId;
    }

    public String getAzureSSLCertificateSecretName() {
        return azureSSLCertificateSecretName;
    }

    public void setAzureSSLCertificateSecretName(String v) {
        azureSSLCertificateSecretName = v;
    }

    public String getAzureSSLCertificateSecretVersion() {
        return azureSSLCertificateSecretVersion;
    }

    public void setAzureSSLCertificateSecretVersion(String v) {
        azureSSLCertificateSecretVersion = v;
    }

    public String getAzureKeyvaultUrl() {
        return azureKeyvaultUrl;
    }

    public void setAzureKeyvaultUrl(String v) {
        azureKeyvaultUrl = v;
    }

    /**
     * Returns the same field as getSslCertificateKeyStorageMode; the two spellings are
     * interchangeable.
     */
    public CustomCertificateKeyStorageMode getSSLCertificateKeyStorageMode() {
        return sslCertificateKeyStorageMode;
    }

    public String getAzureSSLCertificateName() {
        return azureSSLCertificateName;
    }

    public String getAzureSSLCertificateVersion() {
        return azureSSLCertificateVersion;
    }

    public InstanceSettingsTemplate.CertificateContentType getAzureSSLCertificateContentType() {
        return azureSSLCertificateContentType;
    }

    /**
     * Writes the shared sslCertificateKeyStorageMode field whatever the parameter is called, so it
     * also changes what getSslCertificateKeyStorageMode returns.
     */
    public void setSSLCertificateKeyStorageMode(CustomCertificateKeyStorageMode azureSSLCertificateKeyStorageMode) {
        this.sslCertificateKeyStorageMode = azureSSLCertificateKeyStorageMode;
    }

    public void setAzureSSLCertificateName(String azureSSLCertificateName) {
        this.azureSSLCertificateName = azureSSLCertificateName;
    }

    public void setAzureSSLCertificateVersion(String azureSSLCertificateVersion) {
        this.azureSSLCertificateVersion = azureSSLCertificateVersion;
    }

    public void setAzureSSLCertificateContentType(InstanceSettingsTemplate.CertificateContentType azureSSLCertificateContentType) {
        this.azureSSLCertificateContentType = azureSSLCertificateContentType;
    }

    public String getAzureUserAssignedManagedServiceIdentity() {
        return azureUserAssignedManagedServiceIdentity;
    }

    public String getCloudTags() {
        return cloudTags;
    }

    public void setCloudTags(String v) {
        cloudTags = v;
    }

    public String getGcpZone() {
        return gcpZone;
    }

    public void setGcpZone(String gcpZone) {
        this.gcpZone = gcpZone;
    }

    public String getGcpPrivateIP() {
        return gcpPrivateIP;
    }

    public void setGcpPrivateIP(String gcpPrivateIP) {
        this.gcpPrivateIP = gcpPrivateIP;
    }

    public String getGcpInstanceName() {
        return gcpInstanceName;
    }

    public void setGcpInstanceName(String gcpInstanceName) {
        this.gcpInstanceName = gcpInstanceName;
    }

    public String getGcpDataVolumeName() {
        return gcpDataVolumeName;
    }

    public void setGcpDataVolumeName(String gcpDataVolumeName) {
        this.gcpDataVolumeName = gcpDataVolumeName;
    }

    public String getAzurePublicIPName() {
        return azurePublicIPName;
    }

    public void setAzurePublicIPName(String azurePublicIPName) {
        this.azurePublicIPName = azurePublicIPName;
    }

    public String getAzureAvailabilityZone() {
        return azureAvailabilityZone;
    }

    public void setAzureAvailabilityZone(String azureAvailabilityZone) {
        this.azureAvailabilityZone = azureAvailabilityZone;
    }

    /**
     * May return null, as the annotation marks; callers must cope with that.
     */
    @Nullable public String getAzureRGForSnapshots() {
        return azureRGForSnapshots;
    }

    public void setAzureRGForSnapshots(String azureRGForSnapshots) {
        this.azureRGForSnapshots = azureRGForSnapshots;
    }

    public String getAzurePrivateIP() {
        return azurePrivateIP;
    }

    public void setAzurePrivateIP(String azurePrivateIP) {
        this.azurePrivateIP = azurePrivateIP;
    }

    public String getAzureInstanceName() {
        return azureInstanceName;
    }

    public void setAzureInstanceName(String azureInstanceName) {
        this.azureInstanceName = azureInstanceName;
    }

    public String getAzureDataVolumeName() {
        return azureDataVolumeName;
    }

    public void setAzureDataVolumeName(String azureDataVolumeName) {
        this.azureDataVolumeName = azureDataVolumeName;
    }

    public String getAzureOSVolumeName() {
        return azureOSVolumeName;
    }

    public void setAzureOSVolumeName(String azureOSVolumeName) {
        this.azureOSVolumeName = azureOSVolumeName;
    }

    public String getAzureNicName() {
        return azureNicName;
    }

    public void setAzureNicName(String azureNicName) {
        this.azureNicName = azureNicName;
    }

    /**
     * Boxed, so it can be null, which stays distinct from 0.
     */
    public Integer getDataVolumeIOPS() {
        return dataVolumeIOPS;
    }

    public void setDataVolumeIOPS(Integer dataVolumeIOPS) {
        this.dataVolumeIOPS = dataVolumeIOPS;
    }

    /**
     * Reads and writes the awsRootVolumeSizeGB field although the accessor names carry no cloud
     * prefix; null when never set.
     */
    public Integer getRootVolumeSizeGB() { return awsRootVolumeSizeGB; }

    public void setRootVolumeSizeGB(Integer rootVolumeSizeGB) { this.awsRootVolumeSizeGB = rootVolumeSizeGB; }

    public String getAwsRootVolumeType() {
        return awsRootVolumeType;
    }

    public void setAwsRootVolumeType(String awsRootVolumeType) {
        this.awsRootVolumeType = awsRootVolumeType;
    }

    public Integer getAwsRootVolumeIOPS() {
        return awsRootVolumeIOPS;
    }

    public void setAwsRootVolumeIOPS(Integer awsRootVolumeIOPS) {
        this.awsRootVolumeIOPS = awsRootVolumeIOPS;
    }

    public String getAwsPrivateIP() {
        return awsPrivateIP;
    }

    public void setAwsPrivateIP(String awsPrivateIP) {
        this.awsPrivateIP = awsPrivateIP;
    }

    public boolean getEncryptDataVolume() {
        return encryptDataVolume;
    }

    public void setEncryptDataVolume(boolean encryptDataVolume) {
        this.encryptDataVolume = encryptDataVolume;
    }

    public String getDataVolumeEncryptionKey() {
        return dataVolumeEncryptionKey;
    }

    public void setDataVolumeEncryptionKey(String dataVolumeEncryptionKey) {
        this.dataVolumeEncryptionKey = dataVolumeEncryptionKey;
    }

    /**
     * Null-safe read: a null stored value returns false.
     */
    public boolean getEncryptRootVolume() {
        return encryptRootVolume != null && encryptRootVolume;
    }

    /**
     * Takes a primitive, so it always stores a non-null Boolean.
     */
    public void setEncryptRootVolume(boolean encryptRootVolume) {
        this.encryptRootVolume = encryptRootVolume;
    }

    private String azurePrivateIP;
    private String azureInstanceName;
    private String azureDataVolumeName;
    private String azureOSVolumeName;
    private String azurePublicIPName;
    private String azureAvailabilityZone;
    private String azureRGForSnapshots;
    private String azureNicName;

    /**
     * Same precedence as the other credential getters: eventServerAuthKeyEnc if not blank,
     * otherwise the deprecated eventServerAuthKey.
     */
    public String getEventServerAuthKey() {
        return StringUtils.isNotBlank(eventServerAuthKeyEnc) ? eventServerAuthKeyEnc : eventServerAuthKey;
    }

    /**
     * Writes only eventServerAuthKeyEnc; the deprecated column is left as it was.
     */
    public void setEventServerAuthKey(String eventServerAuthKey) {
        this.eventServerAuthKeyEnc = eventServerAuthKey;
    }

    /**
     * Returns GLOBAL unless changed, since the field is initialised to it; the setter accepts any
     * value, null included.
     */
    public InstanceLicenseSelectionMode getLicenseSelectionMode() {
        return licenseSelectionMode;
    }

    public void setLicenseSelectionMode(InstanceLicenseSelectionMode v) {
        licenseSelectionMode = v;
    }

    public Sublicense getSublicense() {
        return sublicense;
    }

    /**
     * Set independently of licenseSelectionMode; nothing here ties the two together.
     */
    public void setSublicense(Sublicense v) {
        sublicense = v;
    }

    /**
     * Uses a blank check, so null, "" and "  " all give false, while "1" gives true.
     */
    public boolean isAzureAvailabilityZoneSpecified() {
        return StringUtils.isNotBlank(azureAvailabilityZone);
    }

    /**
     * Stored by constant name through the STRING mapping on sslCertificateKeyStorageMode, so these
     * names act as the values in the database.
     */
    public enum CustomCertificateKeyStorageMode {
        SELF_SIGNED, INLINE_ENCRYPTED, SECRETS_MANAGER, CERTIFICATE_MANAGER;
    }

    /**
     * May return null because the field is boxed.
     */
    public Boolean getSingleNodeAsInfrastructure() {
        return singleNodeAsInfrastructure;
    }

    public void setSingleNodeAsInfrastructure(Boolean v) {
        singleNodeAsInfrastructure = v;
    }

    /**
     * Builds the tag list inherited from the parent. With no load balancer, it combines the
     * virtual network's inherited tags with the virtual network's own JSON tags; with one, it
     * takes the same pair from the load balancer. The instance's own cloudTags and fm: identifiers
     * are not included; getCloudApplicableTags adds those.
     */
    public CloudTagList getInheritedCloudTags(LogicalLoadBalancer currentLb) {
        // Global settings come from FMApp statically and are passed to the parent so it can
        // compute its inherited tags.
        FMSettings fmSettings = FMApp.getFMSettingsUnsafe();
        return currentLb == null
                ? virtualNetwork.getInheritedCloudTags(fmSettings).with(CloudTagList.fromJSON(virtualNetwork.getCloudTags()))
                : currentLb.getInheritedCloudTags(fmSettings).with(CloudTagList.fromJSON(currentLb.getCloudTags()));
    }

    /**
     * Builds the full tag set for the instance in a fixed order. It starts with the parent's
     * applicable tags (the load balancer if given, else the virtual network), then adds this
     * instance's JSON tags, fm:physicalInstanceId when a physical instance is linked, and finally
     * fm:logicalInstanceId.
     */
    public CloudTagList getCloudApplicableTags(LogicalLoadBalancer currentLb) {
        FMSettings fmSettings = FMApp.getFMSettingsUnsafe();
        CloudTagList res = currentLb == null
                ? virtualNetwork.getCloudApplicableTags(fmSettings)
                : currentLb.getCloudApplicableTags(fmSettings);
        // The result of with is reassigned at each step, so the code depends on its return value
        // rather than on res changing in place.
        res = res.with(CloudTagList.fromJSON(getCloudTags()));
        // Skipped when no physical instance is linked, so an instance with none gets only the
        // logical id tag on top of the parent and JSON tags.
        if (currentPhysicalInstance != null) {
            res = res.with("fm:physicalInstanceId", currentPhysicalInstance.getId());
        }
        // Added last and unconditionally, so every result carries this instance's id under
        // fm:logicalInstanceId.
        return res.with("fm:logicalInstanceId", getId());
    }
}
