/*
 * Collects the physical status of a load balancer together with messages and cloud resource links.
 * setStatus can be called several times and keeps the least advanced status reported.
 */
package com.daltetra.fm.model.published;

import com.daltetra.dip.coremodel.InfoMessage;

import java.util.HashMap;
import java.util.Map;

public class LoadBalancerPhysicalStatus {
	private LoadBalancerDTO.PhysicalStatus physicalStatus;
	public InfoMessage.InfoMessages infoMessages = new InfoMessage.InfoMessages();
	public String loadBalancerLink;
	public Map<String, String> awsTargetGroupLinks = new HashMap<>();
	public Map<String, String> awsRoutingRuleLinks = new HashMap<>();
	public String azureExternalIPLink;
	public String azureExternalIPName;

	public LoadBalancerPhysicalStatus() {
	}

	public LoadBalancerPhysicalStatus(LoadBalancerDTO.PhysicalStatus physicalStatus) {
		this.physicalStatus = physicalStatus;
	}

	public LoadBalancerDTO.PhysicalStatus getPhysicalStatus() {
		return this.physicalStatus;
	}

	public void setStatus(LoadBalancerDTO.PhysicalStatus physicalStatus) {
		if (this.physicalStatus == null) {
			this.physicalStatus = physicalStatus;
		}
		// The status with the lowest priority wins. For example, starting from PROVISIONED(4),
		// NEED_UPDATING(3) replaces it, and a later PROVISIONED(4) does not (3 >= 4 is false). A
		// null argument throws NullPointerException here.
		if (this.physicalStatus.priority >= physicalStatus.priority) {
			this.physicalStatus = physicalStatus;
		}
	}
}
