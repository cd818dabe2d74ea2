/*
 * Picks the cloud-specific identifier of a data volume or snapshot from the cloud set in the
 * global FM settings. Both overloads read that setting on each call and return the AWS, Azure or
 * GCP id field. Any other cloud value gets an IllegalArgumentException.
 */
package com.daltetra.fm.server.instances;

import com.daltetra.fm.model.db.DataVolumeSnapshot;
import com.daltetra.fm.model.db.PhysicalDataVolume;
import com.daltetra.fm.model.settings.Cloud;
import com.daltetra.fm.server.FMApp;

import org.jspecify.annotations.NullMarked;

@NullMarked
public class SnapshotsHelper {
    /**
     * Only the configured cloud's field is read. With GCP configured, for example, getGcpDiskId()
     * is returned even when other ids are set.
     */
    public static String cloudId(PhysicalDataVolume volume) {
        Cloud cloud = FMApp.getFMSettingsUnsafe().cloud;
        switch (cloud) {
            case AWS:
                return volume.getAwsEBSId();
            case AZURE:
                return volume.getAzureDiskId();
            case GCP:
                return volume.getGcpDiskId();
            default:
                throw new IllegalArgumentException("Cloud type not supported:"+cloud.toString());
        }
    }

    public static String cloudId(DataVolumeSnapshot snapshot) {
        Cloud cloud = FMApp.getFMSettingsUnsafe().cloud;
        switch (cloud) {
            case AWS:
                return snapshot.getAwsSnapshotId();
            case AZURE:
                return snapshot.getAzureSnapshotId();
            case GCP:
                return snapshot.getGcpSnapshotId();
            default:
                throw new IllegalArgumentException("Cloud type not supported:"+cloud.toString());
        }
    }
}
