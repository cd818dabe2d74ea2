/*
 * JPA entity that stores one virtual network's settings: its tenant, an optional cloud account,
 * mode, peering state, the per-cloud identifiers for AWS, Azure and GCP, DNS/HTTP/HTTPS
 * strategies, nodes-directory options and its own cloud tags. Most members are plain accessors,
 * but several getters fill gaps instead of returning the raw field. A missing cloud account
 * resolves to the tenant's virtual cloud account, a missing region resolves to the settings region
 * when the settings cloud matches, and nullable wrappers read as false or NONE. The tag methods
 * merge the resolved account's tags with the JSON tags stored on this network. The account lookup
 * and the no-argument Azure region getter read global settings through FMApp.getFMSettingsUnsafe,
 * so they need those settings loaded before they are called.
 */
package com.daltetra.fm.model.db;

import com.daltetra.fm.model.dbconverters.VirtualNetworkDNSStrategyConverter;
import com.daltetra.fm.model.dbconverters.VirtualNetworkHTTPSStrategyConverter;
import com.daltetra.fm.model.dbconverters.VirtualNetworkHTTPStrategyConverter;
import com.daltetra.fm.model.dbconverters.VirtualNetworkModeConverter;
import com.daltetra.fm.model.dbconverters.VirtualNetworkNodesDirectoryDeployerModeConverter;
import com.daltetra.fm.model.dbconverters.VirtualNetworkPeeringStateConverter;
import com.daltetra.fm.model.published.CloudTagList;
import com.daltetra.fm.model.settings.Cloud;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import java.util.Optional;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * The entity name given here is the name that queries use for this type, and a default table name
 * is derived from it unless a table mapping overrides it.
 */
@Entity(name="virtualnetwork")
public class VirtualNetwork {
    /**
     * There is no generation strategy on the key, so the caller must assign the id through setId
     * before persisting.
     */
    @Id
    private String id;
    private String label;
    /**
     * The column is declared with the text type, so the description's length is not bounded by a
     * varchar size.
     */
    @Column(columnDefinition="text")
    private String description;
    /**
     * Fetching lazily means the tenant row is not loaded with the network; the first access to it
     * must happen while the persistence context is still open. The account fallbacks and the tag
     * methods below dereference this field.
     */
    @ManyToOne(fetch=FetchType.LAZY)
    private Tenant tenant;

    private String fmVisibleURL;

    public String getFMVisibleURL() {
        return fmVisibleURL;
    }

    public void setFMVisibleURL(String fmVisibleURL) {
        this.fmVisibleURL = fmVisibleURL;
    }

    // can be null, in which case the tenant's virtual cloud account is used
    @ManyToOne
    private CloudAccount cloudAccount = null;

    /**
     * The mode has no default, so getMode returns null until setMode has been called or a stored
     * value is loaded.
     */
    @Convert(converter=VirtualNetworkModeConverter.class)
    private VirtualNetworkMode mode;

    /**
     * The CIDR is kept as a raw string and is not parsed or validated in this class.
     */
    private String managedCidr;

    public String getManagedCidr() {
        return managedCidr;
    }

    public void setManagedCidr(String managedCidr) {
        this.managedCidr = managedCidr;
    }

    /**
     * This field may be null; getPeeringState reports null as NONE, so callers never see the null.
     */
    @Convert(converter=VirtualNetworkPeeringStateConverter.class)
    private PeeringState peeringState;

    // AWS
    private String awsVpcId;
    private String awsPeeringConnectionId;
    private String awsRegion;
    private String awsAvailabilityZone;
    private String awsSubnetId;
    private String awsSecondSubnetId;
    private String awsSecurityGroups;
    private String awsDefaultSecurityGroup;

    public String getAwsDefaultSecurityGroup() {
        return awsDefaultSecurityGroup;
    }

    public void setAwsDefaultSecurityGroup(String awsDefaultSecurityGroup) {
        this.awsDefaultSecurityGroup = awsDefaultSecurityGroup;
    }

    /**
     * A new instance starts with no DNS handling. The converter decides how the constant is
     * written to and read from the column.
     */
    @Convert(converter=VirtualNetworkDNSStrategyConverter.class)
    private DNSStrategy dnsStrategy = DNSStrategy.NONE;

    /**
     * These two Route 53 zone ids are the only fields marked nullable, so readers are expected to
     * check them before use.
     */
    private @Nullable String awsRoute53PrivateIPZoneId;
    private @Nullable String awsRoute53PublicIPZoneId;

    // Azure

    private String azureVnId;
    private String azureRgName;
    private String azureSubnet;
    private String azureSecondSubnet;
    private String azureRgNameForCreatedResources ;
    private String azureRegion;
    private String azurePeeringConnectionId;

    //GCP

    private String gcpProjectId;
    private String gcpProjectIdForCreatedResources;
    private String gcpNetwork;
    private String gcpSubnetwork;
    private String gcpRegion;
    private String gcpZone;
    private String gcpPeeringConnectionId;
    @Column(columnDefinition="text")
    private String gcpNetworkTags;

    /**
     * Primitive flags default to false and cannot hold null, unlike the GCP flag below.
     */
    private boolean awsAssignPublicIP;

    private boolean azureAssignPublicIP;

    /**
     * The GCP flag is a wrapper that can hold null, for example before any value has been set.
     * isGcpAssignPublicIP collapses null to false.
     */
    private Boolean gcpAssignPublicIP;

    public String getAzureDnsZoneId() {
        return azureDnsZoneId;
    }

    public void setAzureDnsZoneId(String azureDnsZoneId) {
        this.azureDnsZoneId = azureDnsZoneId;
    }

    /**
     * The field sits after its accessors; Java allows this, and it has no effect on mapping.
     */
    private String azureDnsZoneId;
    private String azurePrivateDnsZoneId;

    private String gcpCloudDnsPrivateIPZoneId;
    private String gcpCloudDnsPublicIPZoneId;

    /**
     * A new instance starts with no HTTPS setup; the constant is persisted through its own
     * converter.
     */
    @Convert(converter= VirtualNetworkHTTPSStrategyConverter.class)
    private HTTPSStrategy httpsStrategy = HTTPSStrategy.NONE;

    /**
     * A new instance starts with HTTP disabled rather than redirecting.
     */
    @Convert(converter=VirtualNetworkHTTPStrategyConverter.class)
    private HTTPStrategy httpStrategy = HTTPStrategy.DISABLE;

    /**
     * The field is public, so code can write it directly as well as through setContactMail. Both
     * paths change the same persisted value.
     */
    public String contactMail;

    /**
     * The constants are stored through VirtualNetworkModeConverter, which decides their column
     * form. Check it before renaming or reordering them.
     */
    public enum VirtualNetworkMode { EXISTING_MONOTENANT, EXISTING_MULTITENANT_PUBLIC_IP, FM_MANAGED }

    public enum DNSStrategy { NONE, FM_MANAGED_CLOUD_DNS_SERVICE, VN_SPECIFIC_CLOUD_DNS_SERVICE }

    public enum HTTPSStrategy { NONE, SELF_SIGNED, CUSTOM_CERTIFICATE, LETSENCRYPT, AWS_ACM_PCA }

    public enum HTTPStrategy { DISABLE, REDIRECT }

    public enum PeeringState { INTERNAL, EXTERNAL, NONE }

    private String autoCreatedAwsSecurityGroups;

    /**
     * The wrapper type lets the stored value be null, which isManagedNodesDirectory reads as
     * false.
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

    public enum NodesDirectoryDeployerMode { NO_MANAGED_DEPLOYER, CENTRAL_DEPLOYER, EACH_DESIGN_NODE }

    /**
     * A new instance starts with no managed deployer; the value is stored through its dedicated
     * converter.
     */
    @Convert(converter=VirtualNetworkNodesDirectoryDeployerModeConverter.class)
    private NodesDirectoryDeployerMode nodesDirectoryDeployerMode = NodesDirectoryDeployerMode.NO_MANAGED_DEPLOYER;

    /**
     * Only this network's own tags live here. The account's tags are merged in at read time by
     * getCloudApplicableTags, not copied into this column.
     */
    @Column(columnDefinition="text")
    private String cloudTags; // parseable by CloudTagList#fromJSON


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

    /**
     * The non-null contract depends on setTenant having been called. The annotation is not checked
     * at runtime, so an unset tenant comes back as null.
     */
    public @NonNull Tenant getTenant() {
        return tenant;
    }

    public void setTenant(@NonNull Tenant tenant) {
        this.tenant = tenant;
    }

    /**
     * When no account is set, the tenant supplies its virtual cloud account using the global
     * settings; otherwise the stored account is returned as is. Example: cloudAccount null gives
     * tenant.getVirtualCloudAccount(FMApp.getFMSettingsUnsafe()).
     */
    public @NonNull CloudAccount getCloudAccountOrVirtualCloudAccount() {
        if (cloudAccount == null) return tenant.getVirtualCloudAccount(FMApp.getFMSettingsUnsafe());
        return cloudAccount;
    }

    /**
     * Passing null clears the link, so later lookups fall back to the tenant's virtual cloud
     * account.
     */
    public void setCloudAccount(CloudAccount cloudAccount) {
        this.cloudAccount = cloudAccount;
    }

    public VirtualNetworkMode getMode() {
        return mode;
    }

    public void setMode(VirtualNetworkMode mode) {
        this.mode = mode;
    }

    /**
     * A stored null reads as NONE, so a network whose peering state was never set behaves as
     * unpeered.
     */
    public PeeringState getPeeringState() {
        return peeringState != null ? peeringState : PeeringState.NONE;
    }

    /**
     * Despite the parameter name, any state is accepted here, including null, which the getter
     * then reports as NONE.
     */
    public void setPeeringState(PeeringState externalPeering) {
        this.peeringState = externalPeering;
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

    /**
     * The stored region always wins. The settings region is used only when the field is null and
     * the settings cloud is AWS. Example: awsRegion null with settings.cloud AZURE returns null,
     * while awsRegion null with cloud AWS returns settings.awsSettings.regionId.
     */
    public String getAwsRegionOrSettingsDefault(FMSettings settings) {
        if (awsRegion == null && settings.cloud == Cloud.AWS) return settings.awsSettings.regionId;
        return awsRegion;
    }

    public void setAwsRegion(String awsRegion) {
        this.awsRegion = awsRegion;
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

    public String getAwsSecondSubnetId() {
        return awsSecondSubnetId;
    }

    public void setAwsSecondSubnetId(String awsSecondSubnetId) {
        this.awsSecondSubnetId = awsSecondSubnetId;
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

    /**
     * Same fallback rule as the AWS region, using the caller's settings. A stored value wins, and
     * the settings region applies only for a null field on an Azure deployment.
     */
    public String getAzureRegion(FMSettings settings) {
        if (azureRegion == null && settings.cloud == Cloud.AZURE) return settings.azureSettings.regionId;
        return azureRegion;
    }

    /**
     * This overload applies the same rule as the one taking settings, but reads the global
     * settings itself and only does so when the field is null. Keep the two overloads in step when
     * changing either one.
     */
    public String getAzureRegion() {
        if (azureRegion == null) {
            FMSettings settings = FMApp.getFMSettingsUnsafe();
            if (settings.cloud == Cloud.AZURE) return settings.azureSettings.regionId;
        }
        return azureRegion;
    }

    public void setAzureRegion(String azureRegion) {
        this.azureRegion = azureRegion;
    }

    public String getAzureRgName() {
        return azureRgName;
    }

    public void setAzureRgName(String azureRgName) {
        this.azureRgName = azureRgName;
    }

    public String getAzurePeeringConnectionId() {
        return azurePeeringConnectionId;
    }

    public void setAzurePeeringConnectionId(String azurePeeringConnectionId) {
        this.azurePeeringConnectionId = azurePeeringConnectionId;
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

    public String getAzureSecondSubnet() {
        return azureSecondSubnet;
    }

    public void setAzureSecondSubnet(String azureSecondSubnet) {
        this.azureSecondSubnet = azureSecondSubnet;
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
     * Only the resources-project field is written; gcpProjectId is left as it was.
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

    public String getGcpPeeringConnectionId() {
        return gcpPeeringConnectionId;
    }

    public void setGcpPeeringConnectionId(String gcpPeeringConnectionId) {
        this.gcpPeeringConnectionId = gcpPeeringConnectionId;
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

    public void setAwsAssignPublicIP(boolean assignPublicIP) {
        this.awsAssignPublicIP = assignPublicIP;
    }

    public void setAzureAssignPublicIP(boolean assignPublicIP) {
        this.azureAssignPublicIP = assignPublicIP;
    }

    public boolean isAzureAssignPublicIP() {
        return azureAssignPublicIP;
    }

    /**
     * The setter takes a primitive, so it cannot restore the null state. Null and false read the
     * same through isGcpAssignPublicIP anyway.
     */
    public void setGcpAssignPublicIP(boolean assignPublicIP) {
        this.gcpAssignPublicIP = assignPublicIP;
    }

    /**
     * Null is treated as false, which avoids an unboxing error on a null wrapper.
     */
    public boolean isGcpAssignPublicIP() {
        return gcpAssignPublicIP != null && gcpAssignPublicIP;
    }

    public @Nullable String getAwsRoute53PrivateIPZoneId() {
        return awsRoute53PrivateIPZoneId;
    }

    public void setAwsRoute53PrivateIPZoneId(@Nullable String awsRoute53PrivateIPZoneId) {
        this.awsRoute53PrivateIPZoneId = awsRoute53PrivateIPZoneId;
    }

    public @Nullable String getAwsRoute53PublicIPZoneId() {
        return awsRoute53PublicIPZoneId;
    }

    public void setAwsRoute53PublicIPZoneId(@Nullable String awsRoute53PublicIPZoneId) {
        this.awsRoute53PublicIPZoneId = awsRoute53PublicIPZoneId;
    }

    public String getAzurePrivateDnsZoneId() {
        return azurePrivateDnsZoneId;
    }

    public void setAzurePrivateDnsZoneId(String azurePrivateDnsZoneId) {
        this.azurePrivateDnsZoneId = azurePrivateDnsZoneId;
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

    public String getAutoCreatedAwsSecurityGroups() {
        return autoCreatedAwsSecurityGroups;
    }

    public void setAutoCreatedAwsSecurityGroups(String autoCreatedAwsSecurityGroups) {
        this.autoCreatedAwsSecurityGroups = autoCreatedAwsSecurityGroups;
    }

    /**
     * The null check comes before unboxing, so an unset value reads as false instead of failing.
     */
    public boolean isManagedNodesDirectory() {
        return managedNodesDirectory != null && managedNodesDirectory;
    }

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

    public void setNodesDirectoryDeployerMode(NodesDirectoryDeployerMode nodesDirectoryDeployerMode) {
        this.nodesDirectoryDeployerMode = nodesDirectoryDeployerMode;
    }

    public String getCloudTags() {
        return cloudTags;
    }

    public void setCloudTags(String cloudTags) {
        this.cloudTags = cloudTags;
    }

    /**
     * Tags inherited from the cloud account (or the tenant's virtual cloud account when none is set):
     * the account's own inherited tags, extended with the account's tags.
     *
     * See also : {@link CloudAccount#getCloudApplicableTags()} and {@link #getCloudApplicableTags(FMSettings)}
     */
    public CloudTagList getInheritedCloudTags(FMSettings settings) {
        // The account is resolved as in getCloudAccountOrVirtualCloudAccount, but with the
        // settings passed in rather than the global ones. This network's own cloudTags are not
        // part of this result.
        CloudAccount ca = Optional.ofNullable(cloudAccount).orElseGet(() -> tenant.getVirtualCloudAccount(settings));
        return ca.getInheritedCloudTags().with(CloudTagList.fromJSON(ca.getCloudTags()));
    }

    /**
     * Builds the tag set for this network by layering the account's applicable tags, this
     * network's own JSON tags and an id tag, in that order.
     */
    public CloudTagList getCloudApplicableTags(FMSettings settings) {
        CloudAccount ca = Optional.ofNullable(cloudAccount).orElseGet(() -> tenant.getVirtualCloudAccount(settings));
        // CloudTagList decides how with treats a key that is already present. The last step always
        // adds the network id. Example: id "vn-1" contributes fm:virtualNetworkId=vn-1.
        return ca.getCloudApplicableTags().with(CloudTagList.fromJSON(getCloudTags())).with("fm:virtualNetworkId", getId());
    }

}
