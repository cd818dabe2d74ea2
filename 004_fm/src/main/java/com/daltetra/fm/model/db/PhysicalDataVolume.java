/*
 * Records, as a JPA entity, one cloud data volume. It holds the disk IDs for AWS, Azure and GCP
 * side by side, lazy one-to-one links to a LogicalInstance and a creation state, a growth state
 * with the time it last changed, and a detached flag. Accessors read and write fields directly.
 */
package com.daltetra.fm.model.db;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToOne;

/**
 * A physical data volume which is attached to a {@link PhysicalInstance} or floating around
 */
@Entity(name="physicaldatavolume")
public class PhysicalDataVolume {
	
    /**
     * Stored by constant name, so constants must keep their exact spelling or existing rows stop
     * loading.
     */
    public enum GrowthState {
        OK,
        AWS_OPTIMTIZING,
		AWS_RATE_LIMIT,
    }
    
	@Id
	private String id;
	
	/**
	 * The owning side of this one-to-one has no mappedBy, so this row holds the foreign key;
	 * LogicalInstance has no inverse field for it.
	 */
	@OneToOne(fetch = FetchType.LAZY)
	private LogicalInstance logicalInstance;
	
	@OneToOne(fetch = FetchType.LAZY)
	private PhysicalInstanceCreationState creationState;
	
	private String awsEBSId;
    private String azureDiskId;
	private String gcpDiskId;
    
    @Enumerated(EnumType.STRING)
    private GrowthState growthState;
    /**
     * Not updated by setGrowthState, so callers must set both together; being primitive, it is 0
     * until set.
     */
    private long lastGrowthStateChangedTimestamp;

	/**
	 * Boxed so the column can be null. isDetached reads null as false, and setDetached takes a
	 * primitive, so it cannot store null.
	 */
	private Boolean detached;
	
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
	public String getAwsEBSId() {
		return awsEBSId;
	}
	public void setAwsEBSId(String awsEBSId) {
		this.awsEBSId = awsEBSId;
	}
    public String getAzureDiskId() {
		return azureDiskId;
    }
    public void setAzureDiskId(String azureDiskId) {
		this.azureDiskId = azureDiskId;
    }
	public String getGcpDiskId() {
		return gcpDiskId;
	}
	public void setGcpDiskId(String gcpDiskId) {
		this.gcpDiskId = gcpDiskId;
	}
    public GrowthState getGrowthState() {
        return growthState;
    }
    public void setGrowthState(GrowthState growthState) {
        this.growthState = growthState;
    }
    public long getLastGrowthStateChangedTimestamp() {
        return lastGrowthStateChangedTimestamp;
    }
    public void setLastGrowthStateChangedTimestamp(long lastGrowthStateChangedTimestamp) {
        this.lastGrowthStateChangedTimestamp = lastGrowthStateChangedTimestamp;
    }
	public boolean isDetached() {
		return detached != null && detached;
	}
	public void setDetached(boolean detached) {
		this.detached = detached;
	}

}
