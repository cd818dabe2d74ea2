/*
 * Describes a load balancer: its network, certificate and public IP choices, cloud-specific
 * identifiers, tags and node mappings. It also defines the PhysicalStatus enum that the status
 * classes compare by priority.
 */
package com.daltetra.fm.model.published;

import com.daltetra.fm.model.db.AzureLoadbalancerTier;
import com.daltetra.fm.model.db.CertificateMode;
import com.daltetra.fm.model.db.LoadBalancerPublicIPMode;

import java.util.Set;

public class LoadBalancerDTO {
	public enum PhysicalStatus {
		NOT_PROVISIONED(0), PROVISIONING(1), NEED_REPROVISIONING(2), NEED_UPDATING(3), PROVISIONED(4);

		/**
		 * A lower number ranks first: LoadBalancerPhysicalStatus.setStatus keeps the status with
		 * the smallest priority it has been given.
		 */
		public final int priority;

		PhysicalStatus(int priority) {
			this.priority = priority;
		}
	}

	public String id;
	public String name;
	public String virtualNetworkId;
	public String virtualNetworkLabel;
	public CertificateMode certificateMode;
	public String azureCertificateSecretId;
	public LoadBalancerPublicIPMode publicIpMode;
	public String azurePublicIPID;
	/**
	 * Holds the load balancer's own tags; inheritedCloudTags below is a separate list, and both
	 * may be null.
	 */
	public CloudTagList cloudTags;
	public CloudTagList inheritedCloudTags;
	public AzureLoadbalancerTier tier;
	public Set<LoadBalancerNodeMappingDTO> nodes;
	public String description;
	public String publicDnsZone;
	public String privateDnsZone;
	public String awsCertificateARN;

}
