/*
 * Persists a load balancer definition scoped to a tenant and a virtual network, holding
 * cloud-specific certificate and IP settings, a set of node mappings and a link to its current
 * physical load balancer. Both of those relations are mapped by fields on the other entities, so
 * those entities own the foreign keys. The grouping helpers stream the node mappings into new maps
 * keyed by subdomain or FQDN. Cloud tags are derived through the virtual network.
 */
package com.daltetra.fm.model.db;

import com.daltetra.fm.model.dbconverters.AzureLoadbalancerTierConverter;
import com.daltetra.fm.model.dbconverters.CertificateModeConverter;
import com.daltetra.fm.model.dbconverters.LoadBalancerPublicIPModeConverter;
import com.daltetra.fm.model.published.CloudTagList;
import com.daltetra.fm.model.settings.FMSettings;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * A logical loadbalancer.
 *
 * One logical loadbalancer is associated with exactly one physical (cloud) loadbalancer.
 * If the underlying infrastructure changes, then the physical loadbalancer can be updated
 * but the reference (via its ID) will stay stable.
 */
@Entity(name = "logicalloadbalancer")
public class LogicalLoadBalancer {
    @Id
    private String id;
    /**
     * Declared non-optional and lazily fetched, so a row needs a tenant before it is written, and
     * the tenant may only be loaded on first access, which needs an open persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private Tenant tenant;
    /**
     * Same rule as tenant; getInheritedCloudTags dereferences this field, so it must also be set
     * before that call.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private VirtualNetwork virtualNetwork;
    @Convert(converter = AzureLoadbalancerTierConverter.class)
    private AzureLoadbalancerTier tier;
    @Convert(converter = CertificateModeConverter.class)
    private CertificateMode certificateMode = CertificateMode.NO_CERTIFICATE;
    private String awsCertificateARN;
    private String awsManagedCertificateARN;
    private String azureCertificateSecretId;
    @Convert(converter = LoadBalancerPublicIPModeConverter.class)
    private LoadBalancerPublicIPMode publicIpMode;
    private String azurePublicIPID;
    private String azurePrivateIP;
    private String name;
    /**
     * Declared as a text column, so the description is not bounded by a varchar length.
     */
    @Column(columnDefinition = "text")
    private String description;
    @Column(columnDefinition = "text")
    private String cloudTags;

    /**
     * The owning side is LoadBalancerNodeMapping.logicalLoadBalancer, so adding a mapping here
     * without setting that field on the mapping does not store the link. CascadeType.ALL makes
     * persist, merge and remove of this entity carry over to every mapping in the set.
     */
    @OneToMany(mappedBy = "logicalLoadBalancer", cascade = CascadeType.ALL)
    private Set<LoadBalancerNodeMapping> loadBalancerNodeMapping = new HashSet<LoadBalancerNodeMapping>();

    /**
     * Inverse side of PhysicalLoadBalancer.logicalLoadBalancer, so setCurrentPhysicalLoadBalancer
     * changes only the in-memory object, and the stored link follows the physical side.
     */
    @OneToOne(mappedBy = "logicalLoadBalancer", fetch = FetchType.LAZY)
    private PhysicalLoadBalancer currentPhysicalLoadBalancer;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public VirtualNetwork getVirtualNetwork() {
        return virtualNetwork;
    }

    public void setVirtualNetwork(VirtualNetwork virtualNetwork) {
        this.virtualNetwork = virtualNetwork;
    }

    public AzureLoadbalancerTier getTier() {
        return tier;
    }

    public void setTier(AzureLoadbalancerTier tier) {
        this.tier = tier;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getCloudTags() {
        return cloudTags;
    }

    public void setCloudTags(String cloudTags) {
        this.cloudTags = cloudTags;
    }

    /**
     * Returns the live managed set, not a copy, so changes to it affect what the cascade reaches
     * on the next flush.
     */
    public Set<LoadBalancerNodeMapping> getLoadBalancerNodeMapping() {
        return loadBalancerNodeMapping;
    }

    /**
     * Returns a map from subdomainOrFQDN to the set of active node mappings for this
     * loadbalancer.
     */
    public Map<String, Set<LoadBalancerNodeMapping>> getLoadBalancerActiveNodeMappingsPerSubdomainOrFQDN() {
        // Keeps only ACTIVE mappings and groups them into a new HashMap of new HashSets keyed by
        // getSubdomainOrFQDN, and the sets hold the entity objects themselves. For example, active
        // A and B on "app" plus inactive C on "api" yield {"app": {A, B}}, and an empty set yields
        // an empty map.
        return loadBalancerNodeMapping.stream()
                .filter(nodeMapping -> nodeMapping.getStatus() == LoadBalancerNodeMapping.Status.ACTIVE)
                .collect(HashMap::new,
                         (map, mapping) -> map.computeIfAbsent(mapping.getSubdomainOrFQDN(), k -> new HashSet<>()).add(mapping),
                         HashMap::putAll);
    }

    /**
     * Keys are getSubdomainOrFQDN values, grouped as in the method above. With activeOnly false
     * the filter passes every mapping, so the A, B, C example gives {"app": {A, B}, "api": {C}};
     * with true the result equals the active-only grouping.
     */
    public Map<String, Set<LoadBalancerNodeMapping>> getLoadBalancerNodeMappingsPerHostName(boolean activeOnly) {
        return loadBalancerNodeMapping.stream()
                .filter(nodeMapping -> (!activeOnly) || nodeMapping.getStatus() == LoadBalancerNodeMapping.Status.ACTIVE)
                .collect(HashMap::new,
                        (map, mapping) -> map.computeIfAbsent(mapping.getSubdomainOrFQDN(), k -> new HashSet<>()).add(mapping),
                        HashMap::putAll);
    }

    /**
     * Replaces the collection reference, and the new set is what the cascade and both grouping
     * methods read from afterwards.
     */
    public void setLoadBalancerNodeMapping(Set<LoadBalancerNodeMapping> loadBalancerNodeMapping) {
        this.loadBalancerNodeMapping = loadBalancerNodeMapping;
    }

    public CertificateMode getCertificateMode() {
        return certificateMode;
    }

    public void setCertificateMode(CertificateMode certificateMode) {
        this.certificateMode = certificateMode;
    }

    public String getAwsCertificateARN() {
        return awsCertificateARN;
    }

    public void setAwsCertificateARN(String awsCertificateARN) {
        this.awsCertificateARN = awsCertificateARN;
    }

    /**
     * Returns the ARN of the AWS managed certificate associated with this loadbalancer, if any.
     */
    public @Nullable String getAwsManagedCertificateARN() {
        return awsManagedCertificateARN;
    }

    public void setAwsManagedCertificateARN(String awsManagedCertificateARN) {
        this.awsManagedCertificateARN = awsManagedCertificateARN;
    }

    public String getAzureCertificateSecretId() {
        return azureCertificateSecretId;
    }

    public void setAzureCertificateSecretId(String azureCertificateSecretId) {
        this.azureCertificateSecretId = azureCertificateSecretId;
    }

    public LoadBalancerPublicIPMode getPublicIpMode() {
        return publicIpMode;
    }

    public void setPublicIpMode(LoadBalancerPublicIPMode publicIpMode) {
        this.publicIpMode = publicIpMode;
    }

    public String getAzurePublicIPID() {
        return azurePublicIPID;
    }

    public void setAzurePublicIPID(String azurePublicIPID) {
        this.azurePublicIPID = azurePublicIPID;
    }

    public String getAzurePrivateIP() {
        return azurePrivateIP;
    }

    public void setAzurePrivateIP(String azurePrivateIP) {
        this.azurePrivateIP = azurePrivateIP;
    }
    
    /**
     * Returns the underlying physical loadbalancer. Can be null if no physical elements have been
     * allocated for this logical element.
     */
    public @Nullable PhysicalLoadBalancer getCurrentPhysicalLoadBalancer() {
        return currentPhysicalLoadBalancer;
    }

    public void setCurrentPhysicalLoadBalancer(PhysicalLoadBalancer currentPhysicalLoadBalancer) {
        this.currentPhysicalLoadBalancer = currentPhysicalLoadBalancer;
    }

    /**
     * Calls with on the virtual network's inherited tag list, passing the network's own cloudTags
     * parsed by CloudTagList.fromJSON. Reading virtualNetwork may trigger a lazy load, so call
     * this inside an open persistence context.
     */
    public CloudTagList getInheritedCloudTags(FMSettings settings) {
        return virtualNetwork.getInheritedCloudTags(settings).with(CloudTagList.fromJSON(virtualNetwork.getCloudTags()));
    }
}
