/*
 * JPA entity recording one data volume snapshot: a caller-assigned id, links to the logical
 * instance and the creation state it belongs to, the provider-side snapshot id for AWS, Azure or
 * GCP, a creation time, a type string and a description. Every field is plain with accessors, and
 * no rule here ties the fields to one another.
 */
package com.daltetra.fm.model.db;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

@Entity(name="datavolumesnapshot")
public class DataVolumeSnapshot {
    
    /**
     * snapshotType is a plain string column; these two constants are the named values, but
     * setSnapshotType accepts any string.
     */
    public static final String MANUAL_SNAPSHOT_TYPE = "manual";
    public static final String AUTOMATIC_SNAPSHOT_TYPE = "automatic";
    
    @Id
    private String id;
    
    /**
     * Both associations are optional and lazy, so either may be null and is loaded only when read.
     */
    @ManyToOne(fetch=FetchType.LAZY)
    private LogicalInstance logicalInstance;
    
    @ManyToOne(fetch=FetchType.LAZY)
    private PhysicalInstanceCreationState creationState;
    
    /**
     * One column per provider; this class does not require that exactly one of them is set.
     */
    private String awsSnapshotId;
    private String azureSnapshotId;
    private String gcpSnapshotId;
    
    private long creationDate;

    private String snapshotType;

    private String description;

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

    public String getAwsSnapshotId() {
        return awsSnapshotId;
    }

    public void setAwsSnapshotId(String awsSnapshotId) {
        this.awsSnapshotId = awsSnapshotId;
    }

    public String getAzureSnapshotId() {
        return azureSnapshotId;
    }

    public void setAzureSnapshotId(String azureSnapshotId) {
        this.azureSnapshotId = azureSnapshotId;
    }

    public String getGcpSnapshotId() {
        return gcpSnapshotId;
    }

    public void setGcpSnapshotId(String gcpSnapshotId) {
        this.gcpSnapshotId = gcpSnapshotId;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    public void setSnapshotType(String snapshotType) {
        this.snapshotType = snapshotType;
    }
    
    public String getSnapshotType() {
        return snapshotType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
