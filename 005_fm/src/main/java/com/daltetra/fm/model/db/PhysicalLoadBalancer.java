/*
 * Persisted record of the cloud-side balancer that realises a LogicalLoadBalancer; it owns the
 * one-to-one link whose inverse is LogicalLoadBalancer.currentPhysicalLoadBalancer. It stores
 * provider resource ids and two cascaded child sets, target groups and rules, and each child
 * refers to a set of node mappings. The ByNodeMapping getters invert those sets into lookups keyed
 * by node mapping, and the setters that take a map flatten such a lookup back into a set.
 */
package com.daltetra.fm.model.db;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;

import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@Entity(name = "physicalloadbalancer")
public class PhysicalLoadBalancer {
    @Id
    private String id;

    /**
     * Owning side: setting this field is what stores the link that
     * LogicalLoadBalancer.currentPhysicalLoadBalancer reads.
     */
    @OneToOne(fetch = FetchType.LAZY)
    private LogicalLoadBalancer logicalLoadBalancer;

    private String awsLoadBalancerARN;
    private String awsListenerARN;

    /**
     * Inverse side: each target group's physicalLoadBalancer field holds the stored link, and ALL
     * cascades persist, merge and remove to the groups. The rules set below follows the same
     * pattern.
     */
    @OneToMany(mappedBy = "physicalLoadBalancer", cascade = CascadeType.ALL)
    private Set<AWSLoadBalancerTargetGroup> targetGroups = new HashSet<>();

    @OneToMany(mappedBy = "physicalLoadBalancer", cascade = CascadeType.ALL)
    private Set<AWSLoadBalancerRule> rules = new HashSet<>();

    private String azureApplicationGatewayId;
    private String azureFMManagedExternalIpId;

    public String getAwsLoadBalancerARN() {
        return awsLoadBalancerARN;
    }

    public void setAwsLoadBalancerARN(String awsLoadBalancerARN) {
        this.awsLoadBalancerARN = awsLoadBalancerARN;
    }

    public String getAwsListenerARN() {
        return awsListenerARN;
    }

    public void setAwsListenerARN(String awsListenerARN) {
        this.awsListenerARN = awsListenerARN;
    }

    /**
     * Produces one entry per node mapping that each group serves, so G1 with {M1, M2} gives {M1:
     * G1, M2: G1}. Collectors.toMap throws IllegalStateException if any node mapping appears under
     * two groups.
     */
    public Map<LoadBalancerNodeMapping, AWSLoadBalancerTargetGroup> getTargetGroupsByNodeMapping() {
        return targetGroups.stream()
            .flatMap(targetGroup -> targetGroup.getLoadBalancerNodeMappings().stream().map(nodeMapping -> new AbstractMap.SimpleEntry<>(nodeMapping, targetGroup)))
            .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
    }

    /**
     * Keeps only the map's values, so keys are ignored and a group listed under several mappings
     * is stored once. The old set is replaced, not cleared.
     */
    public void setTargetGroups(Map<LoadBalancerNodeMapping, AWSLoadBalancerTargetGroup> targetGroupsByNodeMapping) {
        this.targetGroups = new HashSet<>(targetGroupsByNodeMapping.values());
    }

    public void addTargetGroup(AWSLoadBalancerTargetGroup awsLoadBalancerTargetGroup) {
        this.targetGroups.add(awsLoadBalancerTargetGroup);
    }

    /**
     * Applies the same inversion as getTargetGroupsByNodeMapping to rules, and throws the same
     * exception when one node mapping appears under two rules.
     */
    public Map<LoadBalancerNodeMapping, AWSLoadBalancerRule> getRulesByNodeMapping() {
        return rules.stream()
            .flatMap(awsLoadBalancerRule -> awsLoadBalancerRule.getLoadBalancerNodeMappings().stream().map(nodeMapping -> new AbstractMap.SimpleEntry<>(nodeMapping, awsLoadBalancerRule)))
            .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
    }

    public Set<AWSLoadBalancerTargetGroup> getTargetGroups() {
        return targetGroups;
    }

    public Set<AWSLoadBalancerRule> getRules() {
        return rules;
    }

    public void addRule(AWSLoadBalancerRule awsLoadBalancerRule) {
        this.rules.add(awsLoadBalancerRule);
    }

    public void setRules(Map<LoadBalancerNodeMapping, AWSLoadBalancerRule> rulesByNodeMapping) {
        this.rules = new HashSet<>(rulesByNodeMapping.values());
    }

    public LogicalLoadBalancer getLogicalLoadBalancer() {
        return logicalLoadBalancer;
    }

    public void setLogicalLoadBalancer(LogicalLoadBalancer logicalLoadBalancer) {
        this.logicalLoadBalancer = logicalLoadBalancer;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAzureApplicationGatewayId() {
        return azureApplicationGatewayId;
    }

    public void setAzureApplicationGatewayId(String azureApplicationGatewayId) {
        this.azureApplicationGatewayId = azureApplicationGatewayId;
    }

    public String getAzureFMManagedExternalIpId() {
        return azureFMManagedExternalIpId;
    }

    public void setAzureExternalIpId(String azureFMManagedExternalIpId) {
        this.azureFMManagedExternalIpId = azureFMManagedExternalIpId;
    }
}
