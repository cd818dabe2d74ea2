/*
 * Persists the cloud resources behind one logical load balancer: AWS load balancer and listener
 * identifiers, an Azure application gateway, a managed external IP, and the DNS records it owns.
 * It holds the one-to-one foreign key that LogicalLoadBalancer.currentPhysicalLoadBalancer
 * mirrors.
 */
package com.daltetra.fm.model.db;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;

import java.util.HashSet;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Describes a physical (cloud) loadbalancer.
 */
@Entity(name = "physicalloadbalancer")
public class PhysicalLoadBalancer {
    @Id
    private String id;
    /**
     * Owning side, so setting this field is what stores the link that LogicalLoadBalancer reads
     * through its mappedBy field.
     */
    @OneToOne(fetch = FetchType.LAZY)
    private LogicalLoadBalancer logicalLoadBalancer;
    private String awsLoadBalancerARN;
    private String awsListenerARN;
    private String azureApplicationGatewayId;
    private String azureFMManagedExternalIpId;

    /**
     * Public and owned: cascade ALL carries persist, merge and remove to each record, and
     * orphanRemoval deletes a record once it leaves this set. With no mappedBy or join column, JPA
     * maps this unidirectional one-to-many through a join table by default.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
    public Set<PhysicalDNSRecord> physicalDNSRecords = new HashSet<>();

    public String getAwsLoadBalancerARN() {
        return awsLoadBalancerARN;
    }

    public void setAwsLoadBalancerARN(String awsLoadBalancerARN) {
        this.awsLoadBalancerARN = awsLoadBalancerARN;
    }

    public @Nullable String getAwsListenerARN() {
        return awsListenerARN;
    }

    public void setAwsListenerARN(String awsListenerARN) {
        this.awsListenerARN = awsListenerARN;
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

    /**
     * Writes azureFMManagedExternalIpId, the field returned by getAzureFMManagedExternalIpId.
     */
    public void setAzureExternalIpId(String azureFMManagedExternalIpId) {
        this.azureFMManagedExternalIpId = azureFMManagedExternalIpId;
    }
}
