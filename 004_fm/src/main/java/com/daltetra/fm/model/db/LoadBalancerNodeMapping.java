/*
 * JPA entity linking one logical instance to an optional logical load balancer, with the name
 * stored in the hostname column, optional public and private DNS records and an active/inactive
 * status. Each save, merge or delete of a mapping also applies to both of its DNS records through
 * the cascade. Equality and hashing use only the id, the two logical references and the hostname.
 */
package com.daltetra.fm.model.db;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;

import java.util.Objects;

import javax.annotation.Nullable;

@Entity(name = "loadbalancernodemapping")
public class LoadBalancerNodeMapping {
    public enum Status {
        ACTIVE, INACTIVE
    }

    @Id
    private String id;

    /**
     * The join column is nullable, so a mapping can exist without a load balancer; the getter is
     * marked nullable to match.
     */
    @ManyToOne
    @JoinColumn(name="logicalloadbalancer_id", nullable = true)
    private LogicalLoadBalancer logicalLoadBalancer;

    @ManyToOne
    @JoinColumn(name = "logicalinstance_id", nullable = false)
    private LogicalInstance logicalInstance;

    /**
     * CascadeType.ALL includes REMOVE, so deleting this mapping also deletes the referenced DNS
     * record.
     */
    @ManyToOne(cascade = CascadeType.ALL)
    private PhysicalDNSRecord publicPhysicalDNSRecord;

    @ManyToOne(cascade = CascadeType.ALL)
    private PhysicalDNSRecord privatePhysicalDNSRecord;

    /**
     * The database column is hostname, not the field name, so native queries must use hostname.
     */
    @Column(name = "hostname")
    private String subdomainOrFQDN;

    /**
     * Stored by constant name, so reordering the enum leaves existing rows valid; new mappings
     * start ACTIVE.
     */
    @Enumerated(EnumType.STRING)
    private Status status = Status.ACTIVE;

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

    @Nullable
    public LogicalLoadBalancer getLogicalLoadBalancer() {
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

    @Nullable
    public PhysicalDNSRecord getPublicPhysicalDNSRecord() {
        return publicPhysicalDNSRecord;
    }

    public void setPublicPhysicalDNSRecord(PhysicalDNSRecord publicPhysicalDNSRecord) {
        this.publicPhysicalDNSRecord = publicPhysicalDNSRecord;
    }

    @Nullable
    public PhysicalDNSRecord getPrivatePhysicalDNSRecord() {
        return privatePhysicalDNSRecord;
    }

    public void setPrivatePhysicalDNSRecord(PhysicalDNSRecord privatePhysicalDNSRecord) {
        this.privatePhysicalDNSRecord = privatePhysicalDNSRecord;
    }

    /**
     * True once the logical instance has a current physical instance; a null logicalInstance
     * throws NullPointerException here.
     */
    public boolean isInstanceProvisioned() {
        return getLogicalInstance().getCurrentPhysicalInstance() != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LoadBalancerNodeMapping that = (LoadBalancerNodeMapping) o;
        // Status and DNS records are left out, so changing them keeps equality and hash codes
        // stable.
        return Objects.equals(id, that.id) &&
                Objects.equals(logicalLoadBalancer, that.logicalLoadBalancer) &&
                Objects.equals(logicalInstance, that.logicalInstance) &&
                Objects.equals(subdomainOrFQDN, that.subdomainOrFQDN);
    }

    @Override
    public int hashCode() {

        return Objects.hash(id, logicalLoadBalancer, logicalInstance, subdomainOrFQDN);
    }
}
