/*
 * Records, as a JPA entity, one deployed instance: the cloud identifiers of its machine, its DNS
 * names, its lifecycle stage and the last heartbeat seen. Its logicalInstance field owns the
 * one-to-one link that LogicalInstance.currentPhysicalInstance maps back to, so the two are linked
 * through setLogicalInstance. Accessors are direct field reads and writes without validation.
 */
package com.daltetra.fm.model.db;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToOne;

/**
 * A physical instance represents a deployed thing (usually DSS)
 */
@Entity(name="physicalinstance")
public class PhysicalInstance {
	
	/**
	 * No generated value, so the id must be assigned before the entity is persisted.
	 */
	@Id
	private String id;
	
	/**
	 * Owning side: this column holds the foreign key that LogicalInstance.currentPhysicalInstance
	 * reads through mappedBy.
	 */
	@OneToOne(fetch = FetchType.LAZY)
	private LogicalInstance logicalInstance;
	
	@OneToOne(fetch = FetchType.LAZY)
	private PhysicalInstanceCreationState creationState;
	
	/**
	 * Persisted by name. Nothing in this class restricts which stage may follow which.
	 */
	public enum LifecycleStage {
		WAITING_AGENT,
		INITIALIZING,
		DSS_STARTING_UP,
		RUNNING,
		NOT_RESPONDING,
		FAILED
	}
    
    /**
     * A new entity starts at WAITING_AGENT; a loaded row takes its stored value instead, including
     * null.
     */
    @Enumerated(EnumType.STRING)
    private LifecycleStage lifecycleStage = LifecycleStage.WAITING_AGENT;
    
	private String publicDnsName;
	private String privateDnsName;

	private String awsEC2InstanceId;
    private String azureVMInstanceId;
	private String gcpGCEInstanceId;
	
    /**
     * Primitive, so it is 0 until set, and the unit is not fixed here. Setting it does not update
     * lastHeartbeatState, so callers update both.
     */
    private long lastHeartbeatTimestamp;
    /**
     * A text column, so a heartbeat state of any length can be stored as it is.
     */
    @Column(columnDefinition = "text")
    private String lastHeartbeatState;
    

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
