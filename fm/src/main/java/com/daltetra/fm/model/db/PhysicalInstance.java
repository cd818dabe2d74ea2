/*
 * Persists one cloud machine, linked one-to-one to a logical instance and to a creation state,
 * with DNS names, one instance identifier per cloud provider and heartbeat data. Its lifecycle
 * stage starts at WAITING_AGENT and changes only through setLifecycleStage, which applies no
 * transition rules.
 */
package com.daltetra.fm.model.db;

import com.daltetra.fm.model.dbconverters.PhysicalInstanceLifecycleStageConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToOne;

import org.jspecify.annotations.Nullable;

/**
 * A physical instance describes a concrete (i.e. an actual cloud resources) instance.
 * One concrete instance corresponds to exactly one logical instance.
 */
@Entity(name = "physicalinstance")
public class PhysicalInstance {
    @Id
    private String id;
    /**
     * With no mappedBy, this entity holds the foreign key for the link, and the instance is lazily
     * loaded on first access.
     */
    @OneToOne(fetch = FetchType.LAZY)
    private LogicalInstance logicalInstance;
    /**
     * Also an owning one-to-one link and lazily loaded; PhysicalDataVolume references the same
     * creation state type.
     */
    @OneToOne(fetch=FetchType.LAZY)
    private PhysicalInstanceCreationState creationState;

    /**
     * Primitive long, so it reads 0 until the first setLastHeartbeatTimestamp call. The state
     * string is set by a separate call, so the two agree only if callers set both.
     */
    private long lastHeartbeatTimestamp;
    /**
     * Text column, so a long heartbeat state string fits without a varchar limit.
     */
    @Column(columnDefinition = "text")
    private String lastHeartbeatState;

    /**
     * Seven stages, stored through PhysicalInstanceLifecycleStageConverter; this class has no
     * transition checks, so any stage can replace any other.
     */
    public enum LifecycleStage {
        WAITING_AGENT, INITIALIZING, DSS_STARTING_UP, RUNNING, NOT_RESPONDING, FAILED, DEPROVISIONING
    }
    @Convert(converter = PhysicalInstanceLifecycleStageConverter.class)
    private LifecycleStage lifecycleStage = LifecycleStage.WAITING_AGENT;

    private String publicDnsName;
    private String privateDnsName;

    private String awsEC2InstanceId;
    private String azureVMInstanceId;

    private String gcpGCEInstanceId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LogicalInstance getLogicalInstance() {
        return logicalInstance;
    }

    public void setLogicalInstance(LogicalInstance logicalInstance) {
        this.logicalInstance = logicalInstance;
    }

    public PhysicalInstanceCreationState getCreationState() {
        return creationState;
    }

    public void setCreationState(PhysicalInstanceCreationState creationState) {
        this.creationState = creationState;
    }

    public String getPublicDnsName() {
        return publicDnsName;
    }

    public void setPublicDnsName(String publicDnsName) {
        this.publicDnsName = publicDnsName;
    }

    public String getPrivateDnsName() {
        return privateDnsName;
    }

    public void setPrivateDnsName(String privateDnsName) {
        this.privateDnsName = privateDnsName;
    }

    public String getAwsEC2InstanceId() {
        return awsEC2InstanceId;
    }

    public void setAwsEC2InstanceId(String awsEC2InstanceId) {
        this.awsEC2InstanceId = awsEC2InstanceId;
    }

    public @Nullable String getAzureVMInstanceId() {
        return azureVMInstanceId;
    }

    public void setAzureVMInstanceId(String azureVMInstanceId) {
        this.azureVMInstanceId = azureVMInstanceId;
    }

    public String getGcpGCEInstanceId() {
        return gcpGCEInstanceId;
    }

    public void setGcpGCEInstanceId(String gcpGCEInstanceId) {
        this.gcpGCEInstanceId = gcpGCEInstanceId;
    }

    public LifecycleStage getLifecycleStage() {
        return lifecycleStage;
    }

    public void setLifecycleStage(LifecycleStage lifecycleStage) {
        this.lifecycleStage = lifecycleStage;
    }

    public long getLastHeartbeatTimestamp() {
        return lastHeartbeatTimestamp;
    }

    public void setLastHeartbeatTimestamp(long lastHeartbeatTimestamp) {
        this.lastHeartbeatTimestamp = lastHeartbeatTimestamp;
    }

    public String getLastHeartbeatState() {
        return lastHeartbeatState;
    }

    public void setLastHeartbeatState(String lastHeartbeatState) {
        this.lastHeartbeatState = lastHeartbeatState;
    }
}
