/*
 * Persists one cloud data volume, linked to a logical instance and to a creation state, with one
 * disk identifier field per cloud provider. It also tracks a growth state with a timestamp field
 * for its last change, and a detached flag that tolerates null in the database.
 */
package com.daltetra.fm.model.db;

import com.daltetra.fm.model.dbconverters.PhysicalDataVolumeGrowthStateConverter;

import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;

/**
 * A physical data volume describes a concrete (i.e. an actual cloud resources) data volume.
 */
@Entity(name = "physicaldatavolume")
public class PhysicalDataVolume {
    @Id
    private String id;
    /**
     * Many volumes can reference the same logical instance, and the reference is lazy, so it loads
     * on first access inside a persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private LogicalInstance logicalInstance;
    /**
     * With no mappedBy, this side holds the foreign key to the creation state.
     */
    @OneToOne(fetch = FetchType.LAZY)
    private PhysicalInstanceCreationState creationState;

    private String awsEBSId;
    private String azureDiskId;
    private String gcpDiskId;

    public enum GrowthState {
        OK,
        AWS_OPTIMTIZING,
        AWS_RATE_LIMIT
    }

    /**
     * Stored through PhysicalDataVolumeGrowthStateConverter, and no default is set, so a new
     * volume holds null until setGrowthState is called.
     */
    @Convert(converter = PhysicalDataVolumeGrowthStateConverter.class)
    private GrowthState growthState;
    /**
     * Primitive long, so it reads 0 until set; nothing in this class updates it when
     * setGrowthState runs, so callers must keep the two in step.
     */
    private long lastGrowthStateChangedTimestamp;

    /**
     * Boxed Boolean so that a null column can still be loaded.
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

    /**
     * Null-safe unboxing: null and false both return false and only a stored true returns true,
     * while setDetached always writes a non-null value.
     */
    public boolean isDetached() {
        return detached != null && detached;
    }

    public void setDetached(boolean detached) {
        this.detached = detached;
    }
}
