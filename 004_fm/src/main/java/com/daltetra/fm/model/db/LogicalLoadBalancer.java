/*
 * Persists a logical load balancer that belongs to one tenant and one virtual network, with its
 * certificate and public IP settings for AWS or Azure. It owns a set of node mappings, and two
 * query methods group those mappings by subdomain or FQDN. It also points back to the physical
 * load balancer that currently refers to it. Inherited cloud tags are resolved through the virtual
 * network.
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

import javax.annotation.Nullable;

@Entity(name = "logicalloadbalancer")
public class LogicalLoadBalancer {

	@Id
	private String id;

	/**
	 * Because optional is false, a tenant must be set before the entity is persisted; the lazy
	 * fetch means reading it needs an open persistence context.
	 */
	@ManyToOne(fetch = FetchType.LAZY, optional = false )
	private Tenant tenant;

	/**
	 * Also required at persist time; getInheritedCloudTags dereferences it without a null check.
	 */
	@ManyToOne(fetch = FetchType.LAZY, optional = false )
	private VirtualNetwork virtualNetwork;

	@Enumerated(EnumType.STRING)
	private AzureLoadbalancerTier tier;

    /**
     * New instances start in NO_CERTIFICATE mode unless a caller sets another mode.
     */
    @Enumerated(EnumType.STRING)
    private CertificateMode certificateMode = CertificateMode.NO_CERTIFICATE;
	private String awsCertificateARN;
	private String awsManagedCertificateARN; // ARN of the certificate for the tenant on its clusterdomain
	private String azureCertificateSecretId;

	@Enumerated(EnumType.STRING)
	private LoadBalancerPublicIPMode publicIpMode;

	private String azurePublicIPID;

	private String name;

	@Column(columnDefinition = "text")
	private String description;

	@Column(columnDefinition = "text")
	private String cloudTags;


	/**
	 * The mapping's logicalLoadBalancer field owns the foreign key, so each mapping added here
	 * must also point back to this entity. Cascade ALL carries persist and remove from this entity
	 * to its mappings.
	 */
	@OneToMany(mappedBy = "logicalLoadBalancer" , cascade = CascadeType.ALL)
	private Set<LoadBalancerNodeMapping> loadBalancerNodeMapping = new HashSet<>();

	/**
	 * Inverse side of the relation, so this stays null until some physical load balancer refers to
	 * this entity.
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
	 * Returns the live managed set, so changes made by callers change the entity's collection
	 * directly.
	 */
	public Set<LoadBalancerNodeMapping> getLoadBalancerNodeMapping() {
		return loadBalancerNodeMapping;
	}

	/**
	 * Only ACTIVE mappings are grouped, keyed by getSubdomainOrFQDN. For example, ACTIVE mappings
	 * on "a", "a" and "b" plus an inactive one on "c" give {a: 2 mappings, b: 1}, and no "c" key.
	 * The combiner only runs for parallel streams.
	 */
	public Map<String, Set<LoadBalancerNodeMapping>> getLoadBalancerActiveNodeMappingsPerSubdomainOrFQDN() {
		return loadBalancerNodeMapping.stream()
				.filter(nodeMapping -> nodeMapping.getStatus() == LoadBalancerNodeMapping.Status.ACTIVE)
				.collect(
						HashMap::new,
						(map, mapping) -> map
								.computeIfAbsent(mapping.getSubdomainOrFQDN(), k -> new HashSet<>())
								.add(mapping),
						HashMap::putAll
				);
	}

	/**
	 * Groups by the same subdomain-or-FQDN key as the method above. With activeOnly true the
	 * results match; with false, mappings of every status are included.
	 */
	public Map<String, Set<LoadBalancerNodeMapping>> getLoadBalancerNodeMappingsPerHostName(boolean activeOnly) {
		return loadBalancerNodeMapping.stream()
				.filter(nodeMapping -> !activeOnly || nodeMapping.getStatus() == LoadBalancerNodeMapping.Status.ACTIVE)
				.collect(
						HashMap::new,
						(map, mapping) -> map
								.computeIfAbsent(mapping.getSubdomainOrFQDN(), k -> new HashSet<>())
								.add(mapping),
						HashMap::putAll
				);
	}

	/**
	 * Replaces the collection reference itself rather than merging into the existing set.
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

	@Nullable
	public PhysicalLoadBalancer getCurrentPhysicalLoadBalancer() {
		return currentPhysicalLoadBalancer;
	}

	public void setCurrentPhysicalLoadBalancer(PhysicalLoadBalancer currentPhysicalLoadBalancer) {
		this.currentPhysicalLoadBalancer = currentPhysicalLoadBalancer;
	}

	/**
	 * Starts from the virtual network's inherited tags and adds the network's own tags, parsed
	 * from JSON. This entity's own cloudTags field is not part of the result.
	 */
	public CloudTagList getInheritedCloudTags(FMSettings settings) {
		return virtualNetwork
				.getInheritedCloudTags(settings)
				.with(CloudTagList.fromJSON(virtualNetwork.getCloudTags()));
	}
}
