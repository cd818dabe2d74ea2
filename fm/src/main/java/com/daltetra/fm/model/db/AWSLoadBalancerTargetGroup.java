/*
 * JPA entity for a load balancer target group keyed by its ARN, holding the set of node mappings
 * it routes to and the physical load balancer that owns it. The mappings are linked through a
 * dedicated join table, and every operation on the group cascades to them.
 */
package com.daltetra.fm.model.db;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.UniqueConstraint;

import java.util.Set;

@Entity(name="awsloadbalancertargetgroup")
public class AWSLoadBalancerTargetGroup {

    @Id
    private String arn;

    /**
     * The unique constraint on the (group, mapping) pair stops the same mapping from being linked
     * twice to one group; cascade ALL saves and removes the mappings together with the group.
     */
    @OneToMany(cascade = CascadeType.ALL)
    @JoinTable(name = "awsloadbalancertargetgroup_loadbalancernodemapping", joinColumns=
    @JoinColumn(name="awsloadbalancertargetgroup_id"), inverseJoinColumns=
    @JoinColumn(name="loadbalancernodemapping_id"), uniqueConstraints = @UniqueConstraint(name = "uk_lb", columnNames = {
            "awsloadbalancertargetgroup_id", "loadbalancernodemapping_id" }))
    private Set<LoadBalancerNodeMapping> loadBalancerNodeMappings;

    @ManyToOne
    @JoinColumn(name = "physicalloadbalancer_id")
    private PhysicalLoadBalancer physicalLoadBalancer;

    public AWSLoadBalancerTargetGroup(String arn, Set<LoadBalancerNodeMapping> loadBalancerNodeMappings, PhysicalLoadBalancer physicalLoadBalancer) {
        super();
        this.arn = arn;
        // Stores the caller's set reference without copying it, so later changes to that set are
        // seen by this entity.
        this.loadBalancerNodeMappings = loadBalancerNodeMappings;
        this.physicalLoadBalancer = physicalLoadBalancer;
    }

    /**
     * No-arg constructor needed by JPA; the mapping set stays null until it is set.
     */
    public AWSLoadBalancerTargetGroup() {
    }

    public String getArn() {
        return arn;
    }

    public void setArn(String arn) {
        this.arn = arn;
    }

    public Set<LoadBalancerNodeMapping> getLoadBalancerNodeMappings() {
        return loadBalancerNodeMappings;
    }

    public void setLoadBalancerNodeMappings(Set<LoadBalancerNodeMapping> loadBalancerNodeMappings) {
        this.loadBalancerNodeMappings = loadBalancerNodeMappings;
    }

}
