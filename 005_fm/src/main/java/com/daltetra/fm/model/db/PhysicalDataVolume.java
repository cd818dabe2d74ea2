/*
 * Persisted record of one cloud disk belonging to a logical instance, with one id field per cloud
 * provider, a growth state and a detached flag. Several volumes may point at the same logical
 * instance, and each may link to a creation state.
 */
package com.daltetra.fm.model.db;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;

@Entity(name = "physicaldatavolume")
public class PhysicalDataVolume {
    @Id
    private String id;

    /**
     * Many-to-one, so several volumes can share one logical instance; it is fetched lazily.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private LogicalInstance logicalInstance;

    /**
     * Owning side of a one-to-one link, so the foreign key lives in this table; it loads lazily.
     */
    @OneToOne(fetch = FetchType.LAZY)
    private PhysicalInstanceCreationState creationState;

    private String awsEBSId;
    private String azureDiskId;
    private String gcpDiskId;

    /**
     * Growth states are stored by name, so renaming a constant strands rows that were saved under
     * the old name.
     */
    public enum GrowthState {
        OK,
        AWS_OPTIMTIZING,
        AWS_RATE_LIMIT
    }

    @Enumerated(EnumType.STRING)
    private GrowthState growthState;

    /**
     * Primitive long, so it reads 0 until a value is set.
     */
    private long lastGrowthStateChangedTimestamp;
    /**
     * Boxed so the column may hold null. isDetached reads null as false, and the setter only ever
     * stores true or false.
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
