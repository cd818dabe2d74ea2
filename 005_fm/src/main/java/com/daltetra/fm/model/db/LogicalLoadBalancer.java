/*
 * Persisted record of a load balancer configured for a tenant on a virtual network, kept apart
 * from the physical balancer that realises it. It holds certificate and public IP settings, a
 * free-text description and a JSON string of cloud tags, and owns a set of node mappings. The tag
 * helpers read through the lazily fetched virtual network and add this record's own tags and id on
 * top of what the network yields. The stored link to the physical balancer lives on the physical
 * side, and this class only mirrors it.
 */
package com.daltetra.fm.model.db;

import com.daltetra.fm.model.published.CloudTagList;
import com.daltetra.fm.model.settings.FMSettings;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

@Entity(name = "logicalloadbalancer")
public class LogicalLoadBalancer {
    @Id
    private String id;

    /**
     * Both tenant and virtualNetwork are declared non-optional, so each must be set before the
     * entity is persisted; both load lazily on first access.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private Tenant tenant;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private VirtualNetwork virtualNetwork;

    @Enumerated(EnumType.STRING)
    private AzureLoadbalancerTier tier;

    /**
     * New instances start with NO_CERTIFICATE, so a balancer that never sets a mode is stored with
     * that value rather than null.
     */
    @Enumerated(EnumType.STRING)
    private CertificateMode certificateMode = CertificateMode.NO_CERTIFICATE;

    private String awsCertificateARN;
    private String awsManagedCertificateARN;
    private String azureCertificateSecretId;

    @Enumerated(EnumType.STRING)
    private LoadBalancerPublicIPMode publicIpMode;

    private String azurePublicIPID;

    private String name;

    @Column(columnDefinition = "text")
    private String description;

    /**
     * Stored as JSON text, and getCloudApplicableTags parses it again with CloudTagList.fromJSON
     * on every call.
     */
    @Column(columnDefinition = "text")
    private String cloudTags;

    /**
     * Inverse side: the link is stored in each LoadBalancerNodeMapping's logicalLoadBalancer
     * field, so a mapping added here must also point back to this balancer to be saved.
     * CascadeType.ALL carries persist, merge and remove through to the mappings.
     */
    @OneToMany(mappedBy = "logicalLoadBalancer", cascade = CascadeType.ALL)
    private Set<LoadBalancerNodeMapping> loadBalancerNodeMapping = new HashSet<>();

    /**
     * Inverse side of PhysicalLoadBalancer.logicalLoadBalancer, so setting only this field does
     * not change the stored link.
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

    public Set<LoadBalancerNodeMapping> getLoadBalancerNodeMapping() {
        return loadBalancerNodeMapping;
    }

    /**
     * Groups only ACTIVE mappings by getSubdomainOrFQDN into a new map of new sets, drops mappings
     * in any other status, and returns an empty map for an empty set. For example, A(ACTIVE,
     * "app"), B(ACTIVE, "app") and C(non-ACTIVE, "api") give {"app": {A, B}}. The putAll combiner
     * only matters for parallel streams.
     */
    public Map<String, Set<LoadBalancerNodeMapping>> getLoadBalancerActiveNodeMappingsPerSubdomainOrFQDN() {
        return loadBalancerNodeMapping.stream()
            .filter(nodeMapping -> nodeMapping.getStatus() == LoadBalancerNodeMapping.Status.ACTIVE)
            .collect(
                HashMap::new,
                (map, mapping) -> map.computeIfAbsent(mapping.getSubdomainOrFQDN(), k -> new HashSet<>()).add(mapping),
                HashMap::putAll);
    }

    /**
     * Replaces the collection reference itself rather than its contents, and leaves the back
     * references on the mappings untouched.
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

    @Nullable
    public String getAwsManagedCertificateARN() {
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

    @CheckForNull
    public PhysicalLoadBalancer getCurrentPhysicalLoadBalancer() {
        return currentPhysicalLoadBalancer;
    }

    public void setCurrentPhysicalLoadBalancer(PhysicalLoadBalancer currentPhysicalLoadBalancer) {
        this.currentPhysicalLoadBalancer = currentPhysicalLoadBalancer;
    }

    /**
     * Returns the virtual network's inherited tags combined with that network's stored JSON tags;
     * this balancer's own cloudTags are not part of the result.
     */
    public CloudTagList getInheritedCloudTags(FMSettings settings) {
        return virtualNetwork.getInheritedCloudTags(settings).with(CloudTagList.fromJSON(virtualNetwork.getCloudTags()));
    }

    /**
     * Starts from the virtual network's applicable tags, then adds this balancer's parsed JSON
     * tags, then the fm:loadBalancerId tag set to getId(). This call order decides which layer
     * with() applies last.
     */
    public CloudTagList getCloudApplicableTags(FMSettings settings) {
        return virtualNetwork.getCloudApplicableTags(settings)
            .with(CloudTagList.fromJSON(getCloudTags()))
            .with("fm:loadBalancerId", getId());
    }
}
