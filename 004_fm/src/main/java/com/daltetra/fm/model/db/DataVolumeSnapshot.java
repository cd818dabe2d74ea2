/*
 * JPA entity recording a snapshot of an instance's data volume. It links lazily to a logical
 * instance and to a physical instance creation state. The snapshot's identifier is stored in one
 * of three provider-specific columns, one each for AWS, Azure and GCP. It also keeps a creation
 * timestamp, a free-text description and a type that callers set from the two string constants.
 * The no-argument constructor and the accessors give the persistence provider the bean shape it
 * needs.
 */
package com.daltetra.fm.model.db;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToOne;

@Entity(name = "datavolumesnapshot")
public class DataVolumeSnapshot {

    /**
     * These are the intended values of snapshotType, but setSnapshotType does not check them, so
     * any string gets stored.
     */
    public static final String MANUAL_SNAPSHOT_TYPE = "manual";
    public static final String AUTOMATIC_SNAPSHOT_TYPE = "automatic";

    /**
     * The key has no generation strategy, so the caller must assign it before persisting.
     */
    @Id
    private String id;

    /**
     * LAZY loading means these related entities load on first access, which needs an open
     * persistence context at that point.
     */
    @OneToOne(fetch = FetchType.LAZY)
    private LogicalInstance logicalInstance;

    @OneToOne(fetch = FetchType.LAZY)
    private PhysicalInstanceCreationState creationState;

    /**
     * Each provider has its own column, and nothing in this class restricts how many of them are
     * filled.
     */
    private String awsSnapshotId;
    private String azureSnapshotId;
    private String gcpSnapshotId;

    /**
     * This is a primitive long, so it reads 0 until a value is set.
     */
    private long creationDate;

    private String snapshotType;

    private String description;

    public DataVolumeSnapshot() {
    }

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
