/*
 * JPA entity for a load balancer rule keyed by its ARN. It pairs a hostname and a rule order with
 * one target group and the physical load balancer it belongs to. The target group is tied to the
 * rule by a one-to-one relation that cascades every operation, and the node mappings are read
 * through that group.
 */
package com.daltetra.fm.model.db;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;

import java.util.Set;

@Entity(name="awsloadbalancerrule")
public class AWSLoadBalancerRule {

    @Id
    private String arn;
    private String hostname;

    /**
     * Because CascadeType.ALL is set, persisting, merging or removing a rule does the same to its
     * target group.
     */
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "awsloadbalancertargetgroup_id")
    private AWSLoadBalancerTargetGroup targetGroup;

    @ManyToOne
    @JoinColumn(name = "physicalloadbalancer_id")
    private PhysicalLoadBalancer physicalLoadBalancer;

    /**
     * Defaults to 0 when the rule is built with the no-arg constructor.
     */
    private int ruleOrder;

    public AWSLoadBalancerRule(String arn, String hostname, AWSLoadBalancerTargetGroup targetGroup,
            PhysicalLoadBalancer physicalLoadBalancer, int ruleOrder) {
        super();
        this.arn = arn;
        this.hostname = hostname;
        this.targetGroup = targetGroup;
        this.physicalLoadBalancer = physicalLoadBalancer;
        this.ruleOrder = ruleOrder;
    }

    /**
     * JPA needs a no-arg constructor; a rule built this way has a null target group until
     * setTargetGroup is called.
     */
    public AWSLoadBalancerRule() {
    }

    public String getArn() {
        return arn;
    }

    public void setArn(String arn) {
        this.arn = arn;
    }

    public int getRuleOrder() {
        return ruleOrder;
    }

    public void setRuleOrder(int ruleOrder) {
        this.ruleOrder = ruleOrder;
    }

    public Set<LoadBalancerNodeMapping> getLoadBalancerNodeMappings() {
        // Delegates to the target group, so the target group must be set first or this throws a
        // NullPointerException.
        return this.targetGroup.getLoadBalancerNodeMappings();
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public AWSLoadBalancerTargetGroup getTargetGroup() {
        return targetGroup;
    }

    public void setTargetGroup(AWSLoadBalancerTargetGroup targetGroup) {
        this.targetGroup = targetGroup;
    }
}
