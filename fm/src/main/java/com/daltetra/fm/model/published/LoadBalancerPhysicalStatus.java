/*
 * Collects a load balancer's physical state, info messages and links to cloud resources, including
 * AWS target group and routing rule links keyed by logical instance id. setStatus merges statuses
 * that are reported one part at a time, keeping the least advanced one by priority.
 */
package com.daltetra.fm.model.published;

import com.daltetra.dip.coremodel.InfoMessage;

import java.util.HashMap;
import java.util.Map;

public class LoadBalancerPhysicalStatus {

    private LoadBalancerDTO.PhysicalStatus physicalStatus;

    public InfoMessage.InfoMessages infoMessages = new InfoMessage.InfoMessages();
    public String loadBalancerLink;
    public String name;

    public Map<String,String> awsTargetGroupLinks = new HashMap<>();
    public Map<String,String> awsRoutingRuleLinks = new HashMap<>();


    public String azureExternalIPLink;
    public String azureExternalIPName;


    public LoadBalancerPhysicalStatus() {
        // nop
    }

    public LoadBalancerPhysicalStatus(LoadBalancerDTO.PhysicalStatus physicalStatus) {
        this.physicalStatus = physicalStatus;
    }

    public LoadBalancerDTO.PhysicalStatus getPhysicalStatus() {
        return physicalStatus;
    }

    public void setStatus(LoadBalancerDTO.PhysicalStatus physicalStatus) {
        if(this.physicalStatus == null) {
            this.physicalStatus = physicalStatus;
        }
        // Keeps the lower priority, so one NOT_PROVISIONED(0) part outweighs any number of
        // PROVISIONED(4) parts. On the first call the null check above seeds the field, and this
        // comparison is then equal.
        if(this.physicalStatus.priority >= physicalStatus.priority) {
            this.physicalStatus = physicalStatus;
        }
    }

    public void addTargetGroupLink(String logicalInstanceId, String targetGroupLink) {
        // A second link for the same logical instance id replaces the first.
        awsTargetGroupLinks.put(logicalInstanceId, targetGroupLink);
    }

    public void addRoutingRuleLink(String logicalInstanceId, String routingRuleLink) {
        awsRoutingRuleLinks.put(logicalInstanceId, routingRuleLink);
    }
}
