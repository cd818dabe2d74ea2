/*
 * Persisted record of one cloud machine behind a logical instance, holding its DNS names, one
 * provider id per cloud, and heartbeat data. The lifecycleStage field tracks its progress from
 * waiting for an agent through start-up to running or failure. Both relations are owning
 * one-to-one links fetched lazily, so their foreign keys sit in this table.
 */
package com.daltetra.fm.model.db;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToOne;

import javax.annotation.Nullable;

@Entity(name = "physicalinstance")
public class PhysicalInstance {
    @Id
    private String id;

    @OneToOne(fetch = FetchType.LAZY)
    private LogicalInstance logicalInstance;

    @OneToOne(fetch = FetchType.LAZY)
    private PhysicalInstanceCreationState creationState;

    /**
     * Primitive long, so it reads 0 until a heartbeat time is set.
     */
    private long lastHeartbeatTimestamp;

    /**
     * A text column, so the stored heartbeat state is not limited by a varchar length.
     */
    @Column(columnDefinition = "text")
    private String lastHeartbeatState;

    /**
     * Stored by name through EnumType.STRING, so constants can be reordered safely for storage,
     * but renaming one strands rows saved under the old name.
     */
    public enum LifecycleStage {
        WAITING_AGENT, INITIALIZING, DSS_STARTING_UP, RUNNING, NOT_RESPONDING, FAILED
    }

    /**
     * Defaults to WAITING_AGENT, so a new instance saved without an explicit stage starts there.
     */
    @Enumerated(EnumType.STRING)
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

    /**
     * Annotated as nullable, so callers must handle a null id, as when it was never set.
     */
    @Nullable
    public String getAzureVMInstanceId() {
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
