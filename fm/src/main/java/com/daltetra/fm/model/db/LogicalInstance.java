/*
 * Persists the full description of one cloud instance: its tenant, network, settings template,
 * licensing choice, machine sizing, per-provider networking and naming, TLS certificate sources
 * and instance secrets. Most members are plain accessors that JPA fills through field access. The
 * three secret pairs share one rule: setters write only the *Enc column, and getters return the
 * *Enc value when it is non-blank, otherwise the legacy plain column. Additional certificate
 * domain names are kept as one JSON text value, with blank entries stripped and null when empty.
 * getInheritedCloudTags resolves tags from either a load balancer or the virtual network, using
 * the shared application settings.
 */
package com.daltetra.fm.model.db;

import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.model.dbconverters.InstanceSettingsTemplateCertificateContentTypeIntConverter;
import com.daltetra.fm.model.dbconverters.LogicalInstanceCustomCertificateKeyStorageModeConverter;
import com.daltetra.fm.model.dbconverters.LogicalInstanceLicenseSelectionModeConverter;
import com.daltetra.fm.model.published.CloudTagList;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;

import java.util.List;
import java.util.ListIterator;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/*
 * A LogicalInstance is a modelized instance and contains all the relevant data
 * to be passed to the cloud provider to initiate the instance.
 */
@Entity(name="logicalinstance")
public class LogicalInstance {
    /**
     * There is no generated-value annotation, so the caller must assign the id through setId
     * before the entity is persisted.
     */
    @Id
    private String id;

    /**
     * optional=false means a tenant must be set before persisting; the same holds for
     * virtualNetwork and instanceSettingsTemplate below.
     */
    @ManyToOne(optional=false)
    private Tenant tenant;

    @ManyToOne(optional=false)
    private VirtualNetwork virtualNetwork;
    
    // One-to-one relation with the eventual real instance on the cloud provider.
    // Optional, can be null if the instance is not created.
    @OneToOne(mappedBy="logicalInstance", fetch = FetchType.LAZY, optional=true)
    private PhysicalInstance currentPhysicalInstance;

    @ManyToOne(optional=false)
    private InstanceSettingsTemplate instanceSettingsTemplate;
    
    private String label;
    
    @Column(columnDefinition="text")
    private String description;
    
    private String createdBy;
    
    private long creationDate;
    
    private String dssNodeType;
    
    private String externalURL;
    
    /**
     * Kept as raw text; nothing in this class parses or checks it.
     */
    @Column(columnDefinition="text")
    private String fmTags;
    
    /**
     * Boxed and returned as is, so callers can receive null here, unlike encryptRootVolume and
     * gcpAssignPublicIP, whose getters turn null into false.
     */
    private Boolean singleNodeAsInfrastructure;
    
    public enum InstanceLicenseSelectionMode {
        GLOBAL, 
        EXPLICIT_SUBLICENSE
    }
    
    /**
     * The converter decides the column value; new objects start as GLOBAL, while loaded rows take
     * whatever the converter reads back.
     */
    @Convert(converter = LogicalInstanceLicenseSelectionModeConverter.class)
    private InstanceLicenseSelectionMode licenseSelectionMode = InstanceLicenseSelectionMode.GLOBAL;
    
    /**
     * Optional and lazily loaded; this class does not tie its presence to licenseSelectionMode, so
     * it can be null in either mode.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = true)
    private Sublicense sublicense;
    
    
    // Machine creation
    private String imageId;
    private String cloudInstanceType;
    /**
     * Primitive ints, so a value that was never set reads as 0 rather than null.
     */
    private int dataVolumeSizeGB;
    private int dataVolumeSizeMaxGB;
    private String dataVolumeType;
    /**
     * Boxed, so null means no value was given, and the getters pass that null back unchanged.
     */
    private Integer dataVolumeIOPS;
    private Integer dataVolumeThroughput;
    private boolean encryptDataVolume;
    private String dataVolumeEncryptionKey;
    
    // AWS-specific
    private Boolean encryptRootVolume;
    /**
     * Exposed through getRootVolumeSizeGB and setRootVolumeSizeGB, which drop the provider prefix
     * from their names.
     */
    private Integer awsRootVolumeSizeGB;
    private boolean enableAutomatedSnapshot;
    private int automatedSnapshotPeriod;
    private int automatedSnapshotRetention;
    /**
     * Raw JSON text for this instance's own tags; getInheritedCloudTags does not read this field,
     * only the load balancer's or network's tags.
     */
    @Column(columnDefinition="text")
    private String cloudTags;
    private boolean awsAssignElasticIP;
    private String awsElasticIPAllocationId;
    private String awsRootVolumeType;
    private Integer awsRootVolumeIOPS;
    private String awsPrivateIP;
    
    // Azure-specific
    private boolean azureAssignPublicIP;
    private String azurePublicIPId;
    private String azurePrivateIP;
    private String azureInstanceName;
    private String azureDataVolumeName;
    private String azureOSVolumeName;
    private String azureNicName;
    private String azurePublicIPName;
    private String azureAvailabilityZone;
    private String azureRGForSnapshots;

    // GCP-specific
    private String gcpZone;
    private String gcpPrivateIP;
    /**
     * Boxed so the column can hold null; isGcpAssignPublicIP reads null as false, and the setter
     * only stores true or false.
     */
    private Boolean gcpAssignPublicIP;
    private String gcpPublicIPId;
    private String gcpInstanceName;
    private String gcpDataVolumeName;

    // TLS-related.

    private String additionalDomainNamesForCertificate;

    @Column(columnDefinition = "text")
    private String sslCertificatePEM;

    public enum CustomCertificateKeyStorageMode {
        SELF_SIGNED,
        INLINE_ENCRYPTED,
        SECRETS_MANAGER,
        CERTIFICATE_MANAGER
    }
    
    /**
     * Two accessor pairs, getSslCertificateKeyStorageMode/setSslCertificateKeyStorageMode and
     * getSSLCertificateKeyStorageMode/setSSLCertificateKeyStorageMode, both read and write this
     * same field.
     */
    @Convert(converter = LogicalInstanceCustomCertificateKeyStorageModeConverter.class)
    private CustomCertificateKeyStorageMode sslCertificateKeyStorageMode;


    @Column(columnDefinition = "text")
    private String sslCertificateKeyPEM;
    private String sslCertificateAwsSecretName;
    
    private String azureSSLCertificateSecretName;
    private String azureSSLCertificateSecretVersion;

    private String azureKeyvaultUrl;    
    private String azureSSLCertificateName;
    private String azureSSLCertificateVersion;
    /**
     * The converter stores the template's content type enum as an int column.
     */
    @Convert(converter = InstanceSettingsTemplateCertificateContentTypeIntConverter.class)
    private InstanceSettingsTemplate.CertificateContentType azureSSLCertificateContentType;
    /**
     * Has a getter but no setter in this class; JPA field access still fills it from the row.
     */
    private String azureUserAssignedManagedServiceIdentity;

    private String sslCertificateGcpSecretId;

    // Deprecated plain-text values, superseded by the *Enc fields
    @Deprecated
    private String agentSecret;
    @Deprecated
    private String adminAPIKey;
    @Deprecated
    private String eventServerAuthKey;

    /**
     * These hold what the secret setters write; the matching getters fall back to the legacy plain
     * columns only while these are blank.
     */
    @Column(columnDefinition="text")
    private String agentSecretEnc;
    @Column(columnDefinition="text")
    private String adminAPIKeyEnc;
    @Column(columnDefinition="text")
    private String eventServerAuthKeyEnc;

    /**
     * JPA needs a no-argument constructor to build the entity when loading rows.
     */
    public LogicalInstance() {}

    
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
     * Example: with agentSecretEnc as an empty or whitespace string, isNotBlank is false and the
     * legacy agentSecret is returned, which may itself be null. No decryption happens here, so
     * callers may get either form.
     */
    public String getPossiblyEncryptedAgentSecret(){
        if (StringUtils.isNotBlank(agentSecretEnc)) return agentSecretEnc;
        else return agentSecret;
    }

    /**
     * Writes only agentSecretEnc and leaves agentSecret untouched, so passing a blank value makes
     * the getter fall back to the old plain column.
     */
    public void setPossiblyEncryptedAgentSecret(String agentSecret){
        this.agentSecretEnc = agentSecret;
    }

    /**
     * Returns exactly what getPossiblyEncryptedAgentSecret returns, with the same fallback and
     * without decrypting.
     */
    public String getAgentSecret() {
        return getPossiblyEncryptedAgentSecret();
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
     * Same rule as the agent secret: a non-blank adminAPIKeyEnc wins, otherwise the legacy
     * adminAPIKey is returned.
     */
    public String getPossiblyEncryptedAdminAPIKey(){
        if (StringUtils.isNotBlank(adminAPIKeyEnc)) return adminAPIKeyEnc;
        else return adminAPIKey;
    }

    /**
     * Writes only adminAPIKeyEnc; a blank argument lets the getter fall back to the legacy column.
     */
    public void setPossiblyEncryptedAdminAPIKey(String adminAPIKey){
        this.adminAPIKeyEnc = adminAPIKey;
    }

    public VirtualNetwork getVirtualNetwork() {
        return virtualNetwork;
    }

    public void setVirtualNetwork(VirtualNetwork virtualNetwork) {
        this.virtualNetwork = virtualNetwork;
    }

    /**
     * Null while no physical instance is linked to this logical instance.
     */
    public @Nullable PhysicalInstance getCurrentPhysicalInstance() {
        return currentPhysicalInstance;
    }

    /**
     * The relation is mappedBy logicalInstance, so the owning side is on PhysicalInstance; setting
     * only this field does not change the stored link.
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

    /**
     * Uses a get prefix for a primitive boolean, like getEncryptDataVolume and
     * getEncryptRootVolume.
     */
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

    /**
     * The field holds a JSON array string. A null or blank value returns an immutable empty list;
     * otherwise it is parsed as a string list, so ["a","b"] gives a list of a and b.
     */
    public List<String> getAdditionalDomainNamesForCertificate() {
        if (StringUtils.isNotBlank(additionalDomainNamesForCertificate)) {
            return JSON.parse(additionalDomainNamesForCertificate, JSON.StringList.class);
        } else {
            return List.of();
        }
    }

    /**
     * Delegates to arrayToStringCleaned. A null list stores null, and a list with only blank
     * entries also stores null, which the getter turns into an empty list. Note that the caller's
     * list loses its blank entries in place.
     */
    public void setAdditionalDomainNamesForCertificate(List<String> additionalDomainNamesForCertificate) {
        this.additionalDomainNamesForCertificate = arrayToStringCleaned(additionalDomainNamesForCertificate);
    }

    public String getSslCertificatePEM() {
        return sslCertificatePEM;
    }
    public void setSslCertificatePEM(String sslCertificatePEM) {
        this.sslCertificatePEM = sslCertificatePEM;
    }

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

    public String getAzureSSLCertificateSecretName() {
        return azureSSLCertificateSecretName;
    }

    public void setAzureSSLCertificateSecretName(String azureSSLCertificateSecretName) {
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
     * Reads the same field as getSslCertificateKeyStorageMode.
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
     * Writes the same field as setSslCertificateKeyStorageMode.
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
     * A null field, as before any setter call, reads as false.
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

    public String getAzureAvailabilityZone() {
        return azureAvailabilityZone;
    }

    public void setAzureAvailabilityZone(String azureAvailabilityZone) {
        this.azureAvailabilityZone = azureAvailabilityZone;
    }

    public @Nullable String getAzureRGForSnapshots() {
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


    public Integer getDataVolumeIOPS() {
        return dataVolumeIOPS;
    }

    public void setDataVolumeIOPS(Integer dataVolumeIOPS) {
        this.dataVolumeIOPS = dataVolumeIOPS;
    }

    public Integer getDataVolumeThroughput() {
        return dataVolumeThroughput;
    }

    public void setDataVolumeThroughput(Integer dataVolumeThroughput) {
        this.dataVolumeThroughput = dataVolumeThroughput;
    }

    /**
     * Reads awsRootVolumeSizeGB; null when no size was set.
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
     * A null field reads as false, so callers always get a primitive result.
     */
    public boolean getEncryptRootVolume() {
        return encryptRootVolume != null && encryptRootVolume;
    }

    public void setEncryptRootVolume(boolean encryptRootVolume) {
        this.encryptRootVolume = encryptRootVolume;
    }

    /**
     * Returns eventServerAuthKeyEnc when it is non-blank, otherwise the legacy eventServerAuthKey,
     * with no decryption.
     */
    public String getPossiblyEncryptedEventServerAuthKey(){
        if (StringUtils.isNotBlank(eventServerAuthKeyEnc)) return eventServerAuthKeyEnc;
        else return eventServerAuthKey;
    }

    /**
     * Despite its name, this writes eventServerAuthKeyEnc and never the legacy field; the value is
     * read back through getPossiblyEncryptedEventServerAuthKey.
     */
    public void setEventServerAuthKey(String eventServerAuthKey) {
        this.eventServerAuthKeyEnc = eventServerAuthKey;
    }

    public InstanceLicenseSelectionMode getLicenseSelectionMode() {
        return licenseSelectionMode;
    }
    
    public void setLicenseSelectionMode(InstanceLicenseSelectionMode licenseSelectionMode) {
        this.licenseSelectionMode = licenseSelectionMode;
    }
    
    public Sublicense getSublicense() {
        return sublicense;
    }
    
    public void setSublicense(Sublicense sublicense) {
        this.sublicense = sublicense;
    }

    /**
     * Null, empty or whitespace-only zones all count as not specified.
     */
    public boolean isAzureAvailabilityZoneSpecified() {
        return StringUtils.isNotBlank(azureAvailabilityZone);
    }

    public Boolean getSingleNodeAsInfrastructure() {
        return singleNodeAsInfrastructure;
    }

    public void setSingleNodeAsInfrastructure(Boolean singleNodeAsInfrastructure) {
        this.singleNodeAsInfrastructure = singleNodeAsInfrastructure;
    }

    /**
     * With a load balancer present, the result is built from that balancer's inherited tags
     * combined, through with, with its own tags parsed from JSON. Otherwise the virtual network is
     * used in the same way. This instance's own cloudTags field plays no part.
     */
    public CloudTagList getInheritedCloudTags(Optional<LogicalLoadBalancer> loadBalancerOptional) {
        // Settings are read once and used by whichever branch runs.
        final FMSettings settings = FMApp.getFMSettingsUnsafe();
        return loadBalancerOptional
                .map(lb -> lb.getInheritedCloudTags(settings).with(CloudTagList.fromJSON(lb.getCloudTags())))
                .orElseGet(() -> virtualNetwork.getInheritedCloudTags(settings).with(CloudTagList.fromJSON(virtualNetwork.getCloudTags())));
    }

    /**
     * Serializes a list for storage after dropping blank entries. It returns null for null input
     * and for a list that is empty after cleaning, and the JSON text otherwise.
     */
    private String arrayToStringCleaned(List<String> array) {
        if (array == null) {
            return null;
        }

        // Removing through the list iterator edits the list safely while walking it. The list must
        // be modifiable whenever it holds a blank entry, because removal happens in place.
        ListIterator<String> listIterator = array.listIterator();
        while(listIterator.hasNext()) {
            String next = listIterator.next();
            if (StringUtils.isBlank(next)) {
                // Remove blank values : keep the array as clean as possible
                listIterator.remove();
            }
        }

        // Example: ["a", " ", ""] becomes ["a"] and is returned as its JSON text, while [" "]
        // becomes empty and returns null, which the getter reads as an empty list.
        return array.isEmpty() ? null : JSON.json(array);
    }
}
