/*
 * A logical instance's data-volume snapshot, with per-cloud snapshot ids, creation date, type and
 * description.
 */
package com.daltetra.fm.model.published;

public class DataVolumeSnapshotDTO {
    public String id;
    public String logicalInstanceId;
    public String awsSnapshotId;
    public String azureSnapshotId;
    public String gcpSnapshotId;
    public long creationDate;
    public String snapshotType;
    public String description;
}
