/*
 * Holds, as a JPA entity, the desired configuration of one managed instance. It has required links
 * to a tenant, a virtual network and an instance settings template, and an optional sublicense.
 * Settings for AWS, Azure and GCP sit side by side with certificate material and credentials.
 * Accessors read and write fields directly with no validation or cross-field checks, so callers
 * must keep related fields consistent themselves. The link to the deployed PhysicalInstance is
 * stored on PhysicalInstance, not here. Boxed Boolean fields are read through getters that turn a
 * null into false, while boxed Integer fields are returned as they are and may be null.
 */
package com.daltetra.fm.model.db;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;

/**
 * A logical instance represents an instance that is desired
 */
@Entity(name="logicalinstance")
public class LogicalInstance {
	
	/**
	 * The primary key has no generated-value annotation, so the application must call setId with a
	 * unique value before the entity is persisted; the provider will not assign one.
	 */
	@Id
	private String id;
	
	/**
	 * optional=false makes the tenant mandatory for the mapping. With lazy fetch, getTenant may
	 * hand back an unloaded proxy, so reading its contents after the persistence context closes
	 * can fail.
	 */
	@ManyToOne(fetch = FetchType.LAZY, optional=false)
	private Tenant tenant;
	
	/**
	 * Mandatory and lazily fetched, with the same proxy caveat as the tenant.
	 */
	@ManyToOne(fetch = FetchType.LAZY, optional=false)
	private VirtualNetwork virtualNetwork;
	
	/**
	 * This is the inverse side of the one-to-one: mappedBy points at
	 * PhysicalInstance.logicalInstance, which owns the foreign key. Changing this field alone does
	 * not change the database; the link is saved by setting logicalInstance on the
	 * PhysicalInstance. The field is null while no physical instance refers to this one.
	 */
	@OneToOne(mappedBy="logicalInstance", fetch = FetchType.LAZY, optional=true)
	private PhysicalInstance currentPhysicalInstance;
	
	/**
	 * Mandatory and lazily fetched; its class also supplies the CertificateContentType enum used
	 * for the Azure certificate further down.
	 */
	@ManyToOne(fetch = FetchType.LAZY, optional=false)
	private InstanceSettingsTemplate instanceSettingsTemplate;
	
	private String label;
	/**
	 * A text column lifts the default 255-character string column length, so long descriptions
	 * fit.
	 */
	@Column(columnDefinition = "text")
	private String description;
	
	private String createdBy;
	/**
	 * Primitive long, so an entity that never had it set stores 0; this class does not fix the
	 * unit.
	 */
	private long creationDate;
	
	private String dssNodeType;
	private String externalURL;
    /**
     * Stored as unstructured text through getFMTags and setFMTags; any format inside the string is
     * up to the callers.
     */
    @Column(columnDefinition = "text")
	private String fmTags;
	
    /**
     * Persisted by constant name, so renaming a constant makes existing rows fail to load, while
     * reordering constants is harmless.
     */
    public enum InstanceLicenseSelectionMode {
        GLOBAL,
        EXPLICIT_SUBLICENSE
    }
    
    /**
     * The initializer makes a freshly constructed entity GLOBAL. When a row is loaded, the stored
     * value replaces it, so a null column yields null, not GLOBAL.
     */
    @Enumerated(EnumType.STRING)
    private InstanceLicenseSelectionMode licenseSelectionMode = InstanceLicenseSelectionMode.GLOBAL;
    
    /**
     * Optional and lazily fetched. Nothing in this class ties it to licenseSelectionMode: it can
     * be set while the mode is GLOBAL, or be null under EXPLICIT_SUBLICENSE.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional=true)
    private Sublicense sublicense;

	
	private String imageId;	
	
	private String cloudInstanceType;
	
	/**
	 * Primitive sizes read as 0 when never set, and the class does not compare the size with the
	 * maximum.
	 */
	private int dataVolumeSizeGB;
	private int dataVolumeSizeMaxGB;
	private String dataVolumeType;
	/**
	 * Boxed and returned unchanged by getDataVolumeIOPS, so null is a valid value and callers that
	 * unbox it must test for null first.
	 */
	private Integer dataVolumeIOPS;

	/**
	 * The flag and the key are independent: enabling encryption does not require a key here, and a
	 * key can be stored while the flag is false.
	 */
	private boolean encryptDataVolume;
	private String dataVolumeEncryptionKey;
	
	/**
	 * Boxed so the column may be null. getEncryptRootVolume turns null into false, and
	 * setEncryptRootVolume takes a primitive, so null can only come from a loaded row or from a
	 * new entity where it was never set.
	 */
	private Boolean encryptRootVolume; // Boxed
	
    /**
     * Exposed through getRootVolumeSizeGB and setRootVolumeSizeGB. Because the annotations sit on
     * fields, JPA uses field access and the column follows this field name, not the accessor
     * names. It may be null.
     */
    private Integer awsRootVolumeSizeGB; // Boxed
    /**
     * The primitive flag and counts default to false and 0; their units are not set by this class.
     */
    private boolean enableAutomatedSnapshot;
    private int automatedSnapshotPeriod;
    private int automatedSnapshotRetention;
    
    /**
     * Free-form text column for tags, whose format is interpreted by callers.
     */
    @Column(columnDefinition = "text")
    private String cloudTags;

	/**
	 * The AWS boolean reads false when unset, while awsRootVolumeIOPS is boxed and may be null.
	 */
	private boolean awsAssignElasticIP;
	private String awsElasticIPAllocationId;
	private String awsRootVolumeType;
	private Integer awsRootVolumeIOPS;
	private String awsPrivateIP;
	
	/**
	 * The class itself neither clears nor checks the fields of the other clouds when these Azure
	 * ones are set.
	 */
	private boolean azureAssignPublicIP;
	private String azurePublicIPId;
	private String azurePrivateIP;
	
    /**
     * Azure resource names, stored as plain strings and read and written without checks.
     */
    private String azureInstanceName;
    private String azureDataVolumeName;
    private String azureOSVolumeName;
    private String azureNicName;
    private String azurePublicIPName;
	
    private String gcpZone;
	private String gcpPrivateIP;
    /**
     * Boxed like encryptRootVolume: isGcpAssignPublicIP reads null as false, and the setter
     * accepts only a primitive.
     */
    private Boolean gcpAssignPublicIP;
    private String gcpPublicIPId;
    private String gcpInstanceName;
    private String gcpDataVolumeName;
	
	private String additionalDomainNamesForCertificate;
	
    /**
     * Stored by constant name, as with the license mode, so constant names must stay stable for
     * existing rows to load.
     */
    public enum CustomCertificateKeyStorageMode {
        SELF_SIGNED,
        INLINE_ENCRYPTED,
        SECRETS_MANAGER,
        CERTIFICATE_MANAGER
    }
    
	@Column(columnDefinition="text")
	private String sslCertificatePEM;
        /**
         * No initializer, so this is null until set, which is distinct from SELF_SIGNED. It is
         * read and written by two accessor pairs that differ only in the case of "SSL".
         */
        @Enumerated(EnumType.STRING)
        private CustomCertificateKeyStorageMode sslCertificateKeyStorageMode;
	/**
	 * A text column so that a full PEM-encoded key fits.
	 */
	@Column(columnDefinition="text")
	private String sslCertificateKeyPEM;
        /**
         * These secret references for the different key storage modes are not checked against the
         * chosen mode, so nothing here ensures that the matching one is filled.
         */
        private String sslCertificateAwsSecretName;

        private String azureSSLCertificateSecretName;
        private String azureSSLCertificateSecretVersion;
	    private String azureKeyvaultUrl;
        private String azureSSLCertificateName;
        private String azureSSLCertificateVersion;
        private InstanceSettingsTemplate.CertificateContentType azureSSLCertificateContentType;
        private String azureUserAssignedManagedServiceIdentity;

	private String sslCertificateGcpSecretId;
	    
	/**
	 * Credentials are stored as ordinary string columns without a column definition, so JPA's
	 * default length applies to them.
	 */
	private String agentSecret;
	private String adminAPIKey;
	
	private String eventServerAuthKey;
	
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

	public String getAgentSecret() {
		return agentSecret;
	}
	public void setAgentSecret(String agentSecret) {
		this.agentSecret = agentSecret;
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
	public String getAdminAPIKey() {
		return adminAPIKey;
	}
	public void setAdminAPIKey(String adminAPIKey) {
		this.adminAPIKey = adminAPIKey;
	}
	public VirtualNetwork getVirtualNetwork() {
		return virtualNetwork;
	}
	public void setVirtualNetwork(VirtualNetwork virtualNetwork) {
		this.virtualNetwork = virtualNetwork;
	}
	public PhysicalInstance getCurrentPhysicalInstance() {
		return currentPhysicalInstance;
	}
	/**
	 * Only updates the in-memory inverse side; the database link follows
	 * PhysicalInstance.setLogicalInstance.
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
	public String getDataVolumeType() {
		return dataVolumeType;
	}
	public void setDataVolumeType(String dataVolumeType) {
		this.dataVolumeType = dataVolumeType;
	}
	public int getDataVolumeSizeGB() {
		return dataVolumeSizeGB;
	}
	public void setDataVolumeSizeGB(int dataVolumeSizeGB) {
		this.dataVolumeSizeGB = dataVolumeSizeGB;
	}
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
	public void setEnableAutomatedSnapshot(boolean enableAutomatedSnapshot) {
		this.enableAutomatedSnapshot = enableAutomatedSnapshot;
	}
	public int getAutomatedSnapshotPeriod() {
		return automatedSnapshotPeriod;
	}
	public void setAutomatedSnapshotPeriod(int automatedSnapshotPeriod) {
		this.automatedSnapshotPeriod = automatedSnapshotPeriod;
	}
	public int getAutomatedSnapshotRetention() {
		return automatedSnapshotRetention;
	}
	public void setAutomatedSnapshotRetention(int automatedSnapshotRetention) {
		this.automatedSnapshotRetention = automatedSnapshotRetention;
	}
	public String getAdditionalDomainNamesForCertificate() {
		return additionalDomainNamesForCertificate;
	}
	public void setAdditionalDomainNamesForCertificate(String additionalDomainNamesForCertificate) {
		this.additionalDomainNamesForCertificate = additionalDomainNamesForCertificate;
	}
	public String getSslCertificatePEM() {
		return sslCertificatePEM;
	}
	public void setSslCertificatePEM(String sslCertificatePEM) {
		this.sslCertificatePEM = sslCertificatePEM;
	}
	
    /**
     * Reads the same field as getSSLCertificateKeyStorageMode, so both return the same value.
     */
    public CustomCertificateKeyStorageMode getSslCertificateKeyStorageMode() {
        return sslCertificateKeyStorageMode;
    }
    public void setSslCertificateKeyStorageMode(CustomCertificateKeyStorageMode sslCertificateKeyStorageMode) {
        this.sslCertificateKeyStorageMode = sslCertificateKeyStorageMode;
    }

    public String getSslCertificateKeyPEM() {
		return sslCertificateKeyPEM;
	}
	public void setSslCertificateKeyPEM(String sslCertificateKeyPEM) {
		this.sslCertificateKeyPEM = sslCertificateKeyPEM;
	}
	public String getSslCertificateAwsSecretName() {
		return sslCertificateAwsSecretName;
	}
	public void setSslCertificateAwsSecretName(String sslCertificateAwsSecretName) {
		this.sslCertificateAwsSecretName = sslCertificateAwsSecretName;
	}
    public String getSslCertificateGcpSecretId() {
		return sslCertificateGcpSecretId;
	}
	public void setSslCertificateGcpSecretId(String sslCertificateGcpSecretId) {
		this.sslCertificateGcpSecretId = sslCertificateGcpSecretId;
	}

    public String getAzureSSLCertificateSecretName(){
        return azureSSLCertificateSecretName;
    }
    public void setAzureSSLCertificateSecretName(String azureSSLCertificateSecretName){
        this.azureSSLCertificateSecretName = azureSSLCertificateSecretName;
    }

    public String getAzureSSLCertificateSecretVersion() {
        return azureSSLCertificateSecretVersion;
    }

    public void setAzureSSLCertificateSecretVersion(String azureSSLCertificateSecretVersion) {
        this.azureSSLCertificateSecretVersion = azureSSLCertificateSecretVersion;
    }

    public String getAzureKeyvaultUrl() {
        return azureKeyvaultUrl;
    }

    public void setAzureKeyvaultUrl(String azureKeyvaultUrl) {
        this.azureKeyvaultUrl = azureKeyvaultUrl;
    }

    /**
     * Duplicate of getSslCertificateKeyStorageMode; changing either accessor must keep both
     * reading the same field.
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
     * Writes the same field as setSslCertificateKeyStorageMode, so whichever is called last wins.
     */
    public void setSSLCertificateKeyStorageMode(CustomCertificateKeyStorageMode sslCertificateKeyStorageMode) {
        this.sslCertificateKeyStorageMode = sslCertificateKeyStorageMode;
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
	public void setCloudTags(String cloudTags) {
		this.cloudTags = cloudTags;
	}
    public boolean isAzureAssignPublicIP() {
		return azureAssignPublicIP;
	}
	public void setAzureAssignPublicIP(boolean azureAssignPublicIP) {
		this.azureAssignPublicIP = azureAssignPublicIP;
	}
	public String getAzurePublicIPId() {
		return azurePublicIPId;
	}
	public void setAzurePublicIPId(String azurePublicIPId) {
		this.azurePublicIPId = azurePublicIPId;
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
	
	public String getGcpPublicIPId() {
		return gcpPublicIPId;
	}
	public void setGcpPublicIPId(String gcpPublicIPId) {
		this.gcpPublicIPId = gcpPublicIPId;
    }
	/**
	 * Null-safe: an unset Boolean yields false rather than throwing on unboxing.
	 */
	public boolean isGcpAssignPublicIP() {
		return gcpAssignPublicIP != null && gcpAssignPublicIP;
	}
	public void setGcpAssignPublicIP(boolean gcpAssignPublicIP) {
		this.gcpAssignPublicIP = gcpAssignPublicIP;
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
	public Integer getDataVolumeIOPS() {
		return dataVolumeIOPS;
	}
	public void setDataVolumeIOPS(Integer dataVolumeIOPS) {
		this.dataVolumeIOPS = dataVolumeIOPS;
	}
	/**
	 * Returns awsRootVolumeSizeGB, which may be null.
	 */
	public Integer getRootVolumeSizeGB() {
		return awsRootVolumeSizeGB;
	}
	public void setRootVolumeSizeGB(Integer rootVolumeSizeGB) {
		this.awsRootVolumeSizeGB = rootVolumeSizeGB;
	}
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
	 * Null-safe read of the boxed flag, so a null column gives false.
	 */
	public boolean getEncryptRootVolume() {
		return encryptRootVolume != null && encryptRootVolume;
	}
	public void setEncryptRootVolume(boolean encryptRootVolume) {
		this.encryptRootVolume = encryptRootVolume;
	}
    public String getEventServerAuthKey() {
		return eventServerAuthKey;
	}
    public void setEventServerAuthKey(String eventServerAuthKey) {
		this.eventServerAuthKey = eventServerAuthKey;
    }
	/**
	 * May return null when the stored column is null, despite the GLOBAL initializer.
	 */
	public InstanceLicenseSelectionMode getLicenseSelectionMode() {
		return licenseSelectionMode;
	}
	public void setLicenseSelectionMode(InstanceLicenseSelectionMode licenseSelectionMode) {
		this.licenseSelectionMode = licenseSelectionMode;
	}
	public Sublicense getSublicense() {
		return sublicense;
	}
	/**
	 * Does not change licenseSelectionMode, so callers set the mode separately.
	 */
	public void setSublicense(Sublicense sublicense) {
		this.sublicense = sublicense;
	}
	
}
