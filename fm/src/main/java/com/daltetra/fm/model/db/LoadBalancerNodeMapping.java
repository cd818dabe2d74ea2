/*
 * Maps one logical instance to a hostname, and optionally to a logical load balancer, with a
 * status that defaults to ACTIVE. isInstanceProvisioned reports whether the instance currently has
 * a physical instance. equals and hashCode use the id, both associations and the hostname, but not
 * the status.
 */
package com.daltetra.fm.model.db;

import com.daltetra.fm.model.dbconverters.LoadBalancerNodeMappingStatusConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

@Entity(name = "loadbalancernodemapping")
public class LoadBalancerNodeMapping {

    /**
     * The id is assigned by the caller and has no generator.
     */
    @Id private String id;

    @ManyToOne
    @JoinColumn(name = "logicalloadbalancer_id", nullable = true)
    private LogicalLoadBalancer logicalLoadBalancer;

    @ManyToOne
    @JoinColumn(name = "logicalinstance_id", nullable = false)
    private LogicalInstance logicalInstance;

    /**
     * The field is stored in the "hostname" column.
     */
    @Column(name = "hostname")
    private String subdomainOrFQDN;

    /**
     * Status has no part in equals or hashCode, so changing it leaves the identity of a mapping
     * the same.
     */
    @Convert(converter = LoadBalancerNodeMappingStatusConverter.class)
    private Status status = Status.ACTIVE;

    public enum Status
    {
        ACTIVE,
        INACTIVE,
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSubdomainOrFQDN() {
        return subdomainOrFQDN;
    }

    public void setSubdomainOrFQDN(String subdomainOrFQDN) {
        this.subdomainOrFQDN = subdomainOrFQDN;
    }

    public @Nullable LogicalLoadBalancer getLogicalLoadBalancer() {
        return logicalLoadBalancer;
    }

    public void setLogicalLoadBalancer(LogicalLoadBalancer logicalLoadBalancer) {
        this.logicalLoadBalancer = logicalLoadBalancer;
    }

    public LogicalInstance getLogicalInstance() {
        return logicalInstance;
    }

    public void setLogicalInstance(LogicalInstance logicalInstance) {
        this.logicalInstance = logicalInstance;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Needs logicalInstance to be set first, or this throws a NullPointerException. It is true
     * only while getCurrentPhysicalInstance() is non-null.
     */
    public boolean isInstanceProvisioned() {
        return getLogicalInstance().getCurrentPhysicalInstance() != null;
    }

    /**
     * Two mappings of different runtime classes are never equal because of the getClass check.
     * These fields can change through the setters, so a mapping held in a hash set must not be
     * edited while it is there.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        LoadBalancerNodeMapping that = (LoadBalancerNodeMapping) o;
        return Objects.equals(id, that.id) && Objects.equals(logicalLoadBalancer, that.logicalLoadBalancer)
                && Objects.equals(logicalInstance, that.logicalInstance)
                && Objects.equals(subdomainOrFQDN, that.subdomainOrFQDN);
    }

    /**
     * This uses the same four fields as equals and calls hashCode on the associated entities.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, logicalLoadBalancer, logicalInstance, subdomainOrFQDN);
    }
}
