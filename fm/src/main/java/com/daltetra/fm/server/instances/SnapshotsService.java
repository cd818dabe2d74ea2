/*
 * Takes a snapshot of a logical instance's data volume once the instance has been deprovisioned,
 * as one listener in the instance lifecycle. The snapshot is requested from the cloud instance
 * service first. Only if that call returns a snapshot is it stamped with the terminated instance's
 * creation state and persisted in a read-write transaction. Any failure while snapshotting is
 * logged and swallowed, so deprovisioning carries on without a snapshot. Deletion of an instance
 * triggers nothing here.
 */
package com.daltetra.fm.server.instances;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.fm.cloud.CloudInstanceService;
import com.daltetra.fm.cloud.VolumeNotFoundException;
import com.daltetra.fm.model.TerminatedPhysicalInstanceMetadata;
import com.daltetra.fm.model.db.DataVolumeSnapshot;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.server.db.DatabaseAccessService;

import org.jspecify.annotations.NullMarked;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Manages snaphots of data volumes linked to logical instances
 */
public class SnapshotsService implements InstanceLifecycleListener {
		
	@Autowired
	private CloudInstanceService cloudInstanceService;
	
	@Autowired
	private DatabaseAccessService dbService;
	
	@Override
	@NullMarked
	public void afterInstanceDeprovisioning(LogicalInstance logicalInstance, TerminatedPhysicalInstanceMetadata terminatedPhysicalInstanceMetadata) {
		logger.infoV("After deprovisioning - Snapshots - logical instance ID=%s name=%s", logicalInstance.getId(), logicalInstance.getLabel());
		
		// Stays null when the cloud call throws, which turns the persistence step below into a
		// no-op.
		DataVolumeSnapshot volumeSnapshot = null;
		try {
			volumeSnapshot = cloudInstanceService.createPhysicalDataVolumeSnapshot(logicalInstance, "automatic", "deprovision");
			logger.infoV("Snapshot to %s", SnapshotsHelper.cloudId(volumeSnapshot));
		} catch (VolumeNotFoundException e) {
			// A missing volume is logged only as a warning, because deprovisioning is still
			// allowed to proceed.
			logger.warnV(e, "Unable to create a snapshot of volume %s because it does not exist. Deprovisioning instance without doing the snapshot.", e.volumeId);
		} catch (Exception e) {
			logger.errorV(e, "An error occurred while creating a snapshot of the data volume attached to logical instance %s", logicalInstance.getLabel());
		}
		
		// The transaction is opened even when there is nothing to save, but commit is only reached
		// when a snapshot exists.
		try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
			if (volumeSnapshot != null) {
				volumeSnapshot.setCreationState(terminatedPhysicalInstanceMetadata.creationState);
				rwt.getThreadEM().persist(volumeSnapshot);
				rwt.commit();
			}
		}
	}

	@Override
	@NullMarked
	public void beforeInstanceDeletion(LogicalInstance logicalInstance) {
	}
	
	private static DKULogger logger = DKULogger.getLogger("dku.fm.instances.snaphots");
}
