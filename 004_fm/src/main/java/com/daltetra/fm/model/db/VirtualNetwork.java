/*
 * Describes one persisted virtual network of a tenant as a JPA entity, keyed by an assigned String
 * id. It records how the network is set up (mode and managed CIDR), the network, subnet,
 * security-group, region and zone identifiers for three clouds, and DNS zone ids. It also holds
 * HTTP and HTTPS handling, node-directory settings, a contact address and cloud tag text. Nearly
 * every member is a plain accessor; only isGcpAssignPublicIP and isManagedNodesDirectory add
 * logic, turning a null wrapper into false. Five nested enums fix the allowed choices and are
 * stored by constant name, and four of the enum fields start from a default while mode starts as
 * null.
 */
package com.daltetra.fm.model.db;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity(name = "virtualnetwork")
public class VirtualNetwork {

    /**
     * Held in mode, which has no initializer, so a new object reports null here until setMode is
     * called. It is stored by name, so renaming a constant breaks rows that hold the old name.
     */
    public enum VirtualNetworkMode {
        EXISTING_MONOTENANT, EXISTING_MULTITENANT_PUBLIC_IP, FM_MANAGED
    }

    /**
     * Stored by name in dnsStrategy with NONE as its starting value. The AWS, Azure and GCP zone
     * id fields below are plain strings that this class never checks against the chosen strategy.
     */
    public enum DNSStrategy {
        NONE, FM_MANAGED_CLOUD_DNS_SERVICE,VN_SPECIFIC_CLOUD_DNS_SERVICE
    }

    /**
     * Kept in httpsStrategy, which starts at NONE; contactMail and the other fields are not
     * validated against the chosen constant here.
     */
    public enum HTTPSStrategy {
        NONE, SELF_SIGNED, CUSTOM_CERTIFICATE, LETSENCRYPT, AWS_ACM_PCA
    }

    public enum HTTPStrategy {
        DISABLE, REDIRECT
    }

    /**
     * No generator is declared, so setId must supply the key before the entity is persisted.
     */
    @Id
    private String id;
    
    private String label;
    
    @Column(columnDefinition = "text")
    private String description;
    
    /**
     * Many networks may point at one Tenant. LAZY is a fetch hint, so the tenant row may be read
     * only on first access. With no optional flag given, JPA's default allows the link to be null.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private Tenant tenant;
    
    @Enumerated(EnumType.STRING)
    private VirtualNetworkMode mode;
    
    /**
     * Stored as plain text; no parsing or range check of the CIDR happens in this class.
     */
    private String managedCidr;
    
    private String awsVpcId;
    private String awsPeeringConnectionId;
    private String awsAvailabilityZone;
    private String awsSubnetId;
    /**
     * A single String column; no format is checked or split here, and the same holds for
     * autoCreatedAwsSecurityGroups.
     */
    private String awsSecurityGroups;
    private String awsDefaultSecurityGroup;
    private String autoCreatedAwsSecurityGroups;
    
    
    private String azureVnId;
    private String azureRgName;
    private String azureSubnet;
    private String azureRgNameForCreatedResources;
    
    /**
     * Distinct from gcpProjectIdForCreatedResources; each has its own setter and neither falls
     * back to the other.
     */
    private String gcpProjectId;
    private String gcpProjectIdForCreatedResources;
    private String gcpNetwork;
    private String gcpSubnetwork;
    private String gcpRegion;
    private String gcpZone;
    /**
     * Uses a text column so the tag list is not bounded by a default varchar length in generated
     * schemas.
     */
    @Column(columnDefinition = "text")
    private String gcpNetworkTags;
    
    /**
     * The AWS and Azure flags are primitives that default to false. The GCP flag is a Boolean
     * wrapper, so its column may hold null, which its reader maps to false.
     */
    private boolean awsAssignPublicIP;
    private boolean azureAssignPublicIP;
    private Boolean gcpAssignPublicIP;
    
    /**
     * The initializers give defaults only to objects made with the constructor. Because the id is
     * mapped on a field, the provider writes each loaded column straight into these fields, null
     * included, replacing the default.
     */
    @Enumerated(EnumType.STRING)
    private DNSStrategy dnsStrategy = DNSStrategy.NONE;

    private String awsRoute53PrivateIPZoneId;
    private String awsRoute53PublicIPZoneId;
    private String azureDnsZoneId;
    private String gcpCloudDnsPrivateIPZoneId;
    private String gcpCloudDnsPublicIPZoneId;
    
    @Enumerated(EnumType.STRING)
    private HTTPSStrategy httpsStrategy = HTTPSStrategy.NONE;
    
    @Enumerated(EnumType.STRING)
    private HTTPStrategy httpStrategy = HTTPStrategy.DISABLE;
    
    /**
     * Public even though it also has a getter and setter, so it can be changed without going
     * through setContactMail.
     */
    public String contactMail;
    
    /**
     * A wrapper so a null column can be loaded. Its reader returns false for null, and its setter
     * takes a primitive, so after any set the field is non-null.
     */
    private Boolean managedNodesDirectory;
    
    private String eventServerNodeLabel;
    
    private String governServerNodeLabel;

    public String getGovernServerNodeLabel() {
      return governServerNodeLabel;
    }

    public void setGovernServerNodeLabel(String governServerNodeLabel) {
      this.governServerNodeLabel = governServerNodeLabel;
    }

    /**
     * Declared among the members but used like the other enums. It is persisted by name through
     * nodesDirectoryDeployerMode, which starts at NO_MANAGED_DEPLOYER.
     */
    public enum NodesDirectoryDeployerMode {
        NO_MANAGED_DEPLOYER, CENTRAL_DEPLOYER, EACH_DESIGN_NODE
    }

    @Enumerated(EnumType.STRING)
    private NodesDirectoryDeployerMode nodesDirectoryDeployerMode = NodesDirectoryDeployerMode.NO_MANAGED_DEPLOYER;

    /**
     * Like the tenant's cloudTags, a text column holding an unparsed value; this class combines
     * neither with the other.
     */
    @Column(columnDefinition = "text")
    private String cloudTags;

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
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
    
    public Tenant getTenant() {
        return tenant;
    }
    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }
    
    public VirtualNetworkMode getMode() {
        return mode;
    }
    public void setMode(VirtualNetworkMode mode) {
        this.mode = mode;
    }

    public String getAwsVpcId() {
        return awsVpcId;
    }
    public void setAwsVpcId(String awsVpcId) {
        this.awsVpcId = awsVpcId;
    }
    
    public String getAwsPeeringConnectionId() {
        return awsPeeringConnectionId;
    }
    public void setAwsPeeringConnectionId(String awsPeeringConnectionId) {
        this.awsPeeringConnectionId = awsPeeringConnectionId;
    }
    
    public String getAwsAvailabilityZone() {
        return awsAvailabilityZone;
    }
    public void setAwsAvailabilityZone(String awsAvailabilityZone) {
        this.awsAvailabilityZone = awsAvailabilityZone;
    }
    
    public String getAwsSubnetId() {
        return awsSubnetId;
    }
    public void setAwsSubnetId(String awsSubnetId) {
        this.awsSubnetId = awsSubnetId;
    }
    
    public String getAwsSecurityGroups() {
        return awsSecurityGroups;
    }
    public void setAwsSecurityGroups(String awsSecurityGroups) {
        this.awsSecurityGroups = awsSecurityGroups;
    }

    public String getAzureVnId() {
        return azureVnId;
    }
    public void setAzureVnId(String azureVnId) {
        this.azureVnId = azureVnId;
    }
    
    public String getAzureRgName() {
        return azureRgName;
    }
    public void setAzureRgName(String azureRgName) {
        this.azureRgName = azureRgName;
    }
    
    public String getAzureRgNameForCreatedResources() {
        return azureRgNameForCreatedResources;
    }
    public void setAzureRgNameForCreatedResources(String azureRgNameForCreatedResources) {
        this.azureRgNameForCreatedResources = azureRgNameForCreatedResources;
    }
    
    public String getAzureSubnet() {
        return azureSubnet;
    }
    public void setAzureSubnet(String azureSubnet) {
        this.azureSubnet = azureSubnet;
    }

    public String getGcpProjectId() {
        return gcpProjectId;
    }
    public void setGcpProjectId(String gcpProjectId) {
        this.gcpProjectId = gcpProjectId;
    }

    public String getGcpProjectIdForCreatedResources() {
        return gcpProjectIdForCreatedResources;
    }
    /**
     * Although the parameter is named gcpProjectId, only gcpProjectIdForCreatedResources is
     * written; the gcpProjectId field keeps its value.
     */
    public void setGcpProjectIdForCreatedResources(String gcpProjectId) {
        this.gcpProjectIdForCreatedResources = gcpProjectId;
    }

    public String getGcpNetwork() {
        return gcpNetwork;
    }
    public void setGcpNetwork(String gcpNetwork) {
        this.gcpNetwork = gcpNetwork;
    }

    public String getGcpSubnetwork() {
        return gcpSubnetwork;
    }
    public void setGcpSubnetwork(String gcpSubnetwork) {
        this.gcpSubnetwork = gcpSubnetwork;
    }
    
    public String getGcpRegion() {
        return gcpRegion;
    }
    public void setGcpRegion(String gcpRegion) {
        this.gcpRegion = gcpRegion;
    }
    
    public String getGcpZone() {
        return gcpZone;
    }
    public void setGcpZone(String gcpZone) {
        this.gcpZone = gcpZone;
    }
    
    public String getGcpNetworkTags() {
        return gcpNetworkTags;
    }
    public void setGcpNetworkTags(String gcpNetworkTags) {
        this.gcpNetworkTags = gcpNetworkTags;
    }
    
    public DNSStrategy getDnsStrategy() {
        return dnsStrategy;
    }
    public void setDnsStrategy(DNSStrategy dnsStrategy) {
        this.dnsStrategy = dnsStrategy;
    }
    
    public String getContactMail() {
        return contactMail;
    }
    public void setContactMail(String contactMail) {
        this.contactMail = contactMail;
    }

    public HTTPSStrategy getHttpsStrategy() {
        return httpsStrategy;
    }
    public void setHttpsStrategy(HTTPSStrategy httpsStrategy) {
        this.httpsStrategy = httpsStrategy;
    }
    
    public HTTPStrategy getHttpStrategy() {
        return httpStrategy;
    }

    public void setHttpStrategy(HTTPStrategy httpStrategy) {
        this.httpStrategy = httpStrategy;
    }

    public boolean isAwsAssignPublicIP() {
        return awsAssignPublicIP;
    }

    public void setAwsAssignPublicIP(boolean awsAssignPublicIP) {
        this.awsAssignPublicIP = awsAssignPublicIP;
    }

    public void setAzureAssignPublicIP(boolean azureAssignPublicIP) {
        this.azureAssignPublicIP = azureAssignPublicIP;
    }

    public boolean isAzureAssignPublicIP() {
        return azureAssignPublicIP;
    }

    /**
     * The primitive argument is autoboxed, so after any call the field is non-null. Null arises
     * only on an object never set or on a row with a null column.
     */
    public void setGcpAssignPublicIP(boolean gcpAssignPublicIP) {
        this.gcpAssignPublicIP = gcpAssignPublicIP;
    }

    /**
     * Null counts as false: null gives false, TRUE gives true and FALSE gives false. The null
     * check runs before unboxing, so a null column never throws here.
     */
    public boolean isGcpAssignPublicIP() {
        return gcpAssignPublicIP != null && gcpAssignPublicIP;
    }

    public String getAwsRoute53PrivateIPZoneId() {
        return awsRoute53PrivateIPZoneId;
    }

    public void setAwsRoute53PrivateIPZoneId(String awsRoute53PrivateIPZoneId) {
        this.awsRoute53PrivateIPZoneId = awsRoute53PrivateIPZoneId;
    }

    public String getAwsRoute53PublicIPZoneId() {
        return awsRoute53PublicIPZoneId;
    }

    public void setAwsRoute53PublicIPZoneId(String awsRoute53PublicIPZoneId) {
        this.awsRoute53PublicIPZoneId = awsRoute53PublicIPZoneId;
    }

    public String getAzureDnsZoneId() {
        return azureDnsZoneId;
    }

    public void setAzureDnsZoneId(String azureDnsZoneId) {
        this.azureDnsZoneId = azureDnsZoneId;
    }

    public String getGcpCloudDnsPrivateIPZoneId() {
        return gcpCloudDnsPrivateIPZoneId;
    }

    public void setGcpCloudDnsPrivateIPZoneId(String gcpCloudDnsPrivateIPZoneId) {
        this.gcpCloudDnsPrivateIPZoneId = gcpCloudDnsPrivateIPZoneId;
    }

    public String getGcpCloudDnsPublicIPZoneId() {
        return gcpCloudDnsPublicIPZoneId;
    }

    public void setGcpCloudDnsPublicIPZoneId(String gcpCloudDnsPublicIPZoneId) {
        this.gcpCloudDnsPublicIPZoneId = gcpCloudDnsPublicIPZoneId;
    }

    public String getManagedCidr() {
        return managedCidr;
    }

    public void setManagedCidr(String managedCidr) {
        this.managedCidr = managedCidr;
    }

    public String getAwsDefaultSecurityGroup() {
        return awsDefaultSecurityGroup;
    }

    public void setAwsDefaultSecurityGroup(String awsDefaultSecurityGroup) {
        this.awsDefaultSecurityGroup = awsDefaultSecurityGroup;
    }

    public String getAutoCreatedAwsSecurityGroups() {
        return autoCreatedAwsSecurityGroups;
    }

    public void setAutoCreatedAwsSecurityGroups(String autoCreatedAwsSecurityGroups) {
        this.autoCreatedAwsSecurityGroups = autoCreatedAwsSecurityGroups;
    }

    /**
     * Same null-as-false rule as isGcpAssignPublicIP. Rows written before this column existed or
     * left null read as false.
     */
    public boolean isManagedNodesDirectory() {
        return managedNodesDirectory != null && managedNodesDirectory;
    }

    /**
     * Boxes the primitive, so this setter cannot restore the null state that
     * isManagedNodesDirectory treats as false.
     */
    public void setManagedNodesDirectory(boolean managedNodesDirectory) {
        this.managedNodesDirectory = managedNodesDirectory;
    }

    public String getEventServerNodeLabel() {
        return eventServerNodeLabel;
    }

    public void setEventServerNodeLabel(String eventServerNodeLabel) {
        this.eventServerNodeLabel = eventServerNodeLabel;
    }

    public NodesDirectoryDeployerMode getNodesDirectoryDeployerMode() {
        return nodesDirectoryDeployerMode;
    }

    /**
     * Accepts null, which replaces the NO_MANAGED_DEPLOYER default; the getter then returns null
     * rather than a constant.
     */
    public void setNodesDirectoryDeployerMode(NodesDirectoryDeployerMode nodesDirectoryDeployerMode) {
        this.nodesDirectoryDeployerMode = nodesDirectoryDeployerMode;
    }
  
    public String getCloudTags() {
        return cloudTags;
    }

    public void setCloudTags(String cloudTags) {
        this.cloudTags = cloudTags;
    }

}
