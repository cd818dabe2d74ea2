/*
 * Runs one scheduled pass over every tenant's logical instances. It first creates an automatic
 * data volume snapshot wherever the newest snapshot is older than the instance's period. Then,
 * unless turned off, it deletes the oldest automatic snapshots beyond the instance's retention
 * count. Each snapshot is created or deleted in the cloud through CloudInstanceService, and its
 * DataVolumeSnapshot row is persisted or removed in its own read-write transaction. A
 * RuntimeException stops the rest of the pass and is only logged, and the database service is
 * closed at the end of every run.
 */
package com.daltetra.fm.server.snapshots;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.fm.cloud.CloudInstanceService;
import com.daltetra.fm.model.db.DataVolumeSnapshot;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.PhysicalInstance;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.server.db.DatabaseAccessService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

public class SnapshotsManagementTask implements Runnable {
	private DatabaseAccessService dbService;
	private CloudInstanceService cloudInstanceService;
	private final boolean deleteExpiredAutomaticSnapshots;

	public SnapshotsManagementTask(DatabaseAccessService dbService,
			CloudInstanceService cloudInstanceService,
			Boolean deleteExpiredAutomaticSnapshots) {
		this.dbService = dbService;
		this.cloudInstanceService = cloudInstanceService;
		// A null flag counts as true, so deleting expired snapshots stays on unless it is
		// explicitly set to false.
		this.deleteExpiredAutomaticSnapshots = deleteExpiredAutomaticSnapshots == null || deleteExpiredAutomaticSnapshots;
	}

	@Override
	public void run() {
		try {
			// Creation runs before deletion, so a snapshot committed in this pass can already
			// count toward the retention limit.
			createSnapshots();
			if (deleteExpiredAutomaticSnapshots) deleteExpiredSnapshots();
		} catch (RuntimeException e) {
			logger.warn("Error happened while creating or deleting scheduled snapshots. ", e);
		} finally {
			// Closed in finally so that it happens whether the pass succeeds or throws.
			dbService.close();
		}
	}

	private void createSnapshots(){
		logger.info("Creating scheduled snapshots");
		for (Tenant tenant : listTenants()) {
			for (LogicalInstance logicalinstance : listLogicalInstances(tenant)) {
				if (!logicalinstance.getEnableAutomatedSnapshot()) {
					logger.debugV("Skipping instance %s because automated snapshot is disabled", logicalinstance.getId());
					continue;
				}
				
				List<DataVolumeSnapshot> snapshots = listSnapshotsOldestFirst(logicalinstance);
				// The query returns snapshots oldest first, so the last element is the newest. The
				// list is not filtered by type, so manual snapshots also count as the latest. A
				// null value means the instance has no snapshot yet, which forces a creation.
				DataVolumeSnapshot latestSnapshot = snapshots.isEmpty() ? null : snapshots.get(snapshots.size() -1);
				createSnapshot(logicalinstance, latestSnapshot);
			}
		}
	}

	private void deleteExpiredSnapshots() {
		logger.info("Deleting expired scheduled snapshots");
		for (Tenant tenant : listTenants()) {
			for (LogicalInstance logicalinstance : listLogicalInstances(tenant)) {
				int retentionCount = logicalinstance.getAutomatedSnapshotRetention();
				// A retention of zero or less skips deletion entirely rather than deleting every
				// snapshot.
				if (!logicalinstance.getEnableAutomatedSnapshot() || retentionCount <= 0) {
					logger.debugV("Skipping instance %s because automated snapshot is disabled or retention count is not set.",
						logicalinstance.getId());
					continue;
				}
				// Only automatic snapshots are counted and trimmed, and manual ones are left
				// alone. The deque keeps the oldest-first order, so remove always takes the oldest
				// remaining snapshot.
				Queue<DataVolumeSnapshot> snapshots = new ArrayDeque<>(automaticOnly(listSnapshotsOldestFirst(logicalinstance)));
				logger.debugV("Found %d automatic snapshots in history / retentionCount=%d", snapshots.size(), retentionCount);
				// For example, with 7 automatic snapshots and a retentionCount of 5, the loop
				// deletes the two oldest and stops at 5.
				while (snapshots.size() > retentionCount) {
					DataVolumeSnapshot oldestSnapshot = snapshots.remove();
					deleteSnapshot(oldestSnapshot, logicalinstance);
				}
			}
		}
	}

	private void createSnapshot(LogicalInstance logicalInstance, DataVolumeSnapshot latestSnapshot){
		PhysicalInstance physicalInstance = getPhysicalInstance(logicalInstance);
		// An instance with no physical instance has nothing to snapshot, so it is skipped without
		// creating anything.
		if (physicalInstance == null) {
			logger.debugV("Skipping instance %s because it is not provisioned", logicalInstance.getId());
			return;
		}
		// A snapshot is created when none exists, or when shouldCreateDataVolumeSnapshot says the
		// latest one has aged past the period.
		if (latestSnapshot != null && !shouldCreateDataVolumeSnapshot(logicalInstance, latestSnapshot)) {
			logger.debugV("Skipping instance %s because last snapshot is recent enough", logicalInstance.getId());
		} else {
			logger.info("Creating new automatic snapshot because the latest one is considered too old");
			DataVolumeSnapshot dvs = cloudInstanceService.createPhysicalDataVolumeSnapshot(logicalInstance, "automatic", "Triggered by scheduler");
			logger.infoV("Automatic snapshot created: awsId=%s, azureId=%s", dvs.getAwsSnapshotId(), dvs.getAzureSnapshotId());
			try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
				// The row records the physical instance's creation state at the time the snapshot
				// was taken.
				dvs.setCreationState(physicalInstance.getCreationState());
				rwt.getThreadEM().persist(dvs);
				rwt.commit();
			}
		}
	}

	private static boolean shouldCreateDataVolumeSnapshot(LogicalInstance logicalInstance, DataVolumeSnapshot dataVolumeSnapshots) {
		long now = System.currentTimeMillis();
		// The period is read in hours, with a floor of 1. With a period of 24, the cutoff is now
		// minus 86,400,000 ms, and a snapshot created before that cutoff is due for replacement.
		long expirationDate = now - Math.max(1, logicalInstance.getAutomatedSnapshotPeriod())* 3600 * 1000;
		return dataVolumeSnapshots.getCreationDate() < expirationDate;
	}

	private void deleteSnapshot(DataVolumeSnapshot dataVolumeSnapshot, LogicalInstance logicalInstance) {
		logger.infoV("Deleting expired snapshot: awsId=%s, azureId=%s, creationDate=%d",
			dataVolumeSnapshot.getAwsSnapshotId(), dataVolumeSnapshot.getAzureSnapshotId(), dataVolumeSnapshot.getCreationDate());
		try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
			// remove requires a managed entity, so a snapshot loaded outside this transaction is
			// merged into its entity manager first.
			rwt.getThreadEM().remove(
				rwt.getThreadEM().contains(dataVolumeSnapshot) ?
					dataVolumeSnapshot :
					rwt.getThreadEM().merge(dataVolumeSnapshot));
			rwt.commit();
		}
		// The cloud snapshot is deleted only after the row removal has committed. An exception
		// during the transaction skips this call.
		cloudInstanceService.deletePhysicalDataVolumeSnapshot(dataVolumeSnapshot, logicalInstance);
	}

	private List<Tenant> listTenants() {
		return dbService.listResults(Tenant.class, "SELECT te from tenant te");
	}

	private List<LogicalInstance> listLogicalInstances(Tenant tenant) {
		return dbService.listResults(LogicalInstance.class, "SELECT li from logicalinstance li where li.tenant=?1", tenant);
	}

	private PhysicalInstance getPhysicalInstance(LogicalInstance logicalInstance) {
		// createSnapshot reads a null result here as an instance that is not provisioned.
		return dbService.getSingleResult(PhysicalInstance.class, "SELECT pi from physicalinstance pi where pi.logicalInstance=?1", logicalInstance);
	}

	private List<DataVolumeSnapshot> automaticOnly(List<DataVolumeSnapshot> snapshots) {
		List<DataVolumeSnapshot> result = new ArrayList<>();
		for (DataVolumeSnapshot snapshot : snapshots) {
			// The constant-first comparison excludes snapshots whose type is null, without
			// throwing.
			if ("automatic".equals(snapshot.getSnapshotType())) result.add(snapshot);
		}
		return result;
	}

	private List<DataVolumeSnapshot> listSnapshotsOldestFirst(LogicalInstance logicalinstance) {
		return dbService.listResults(DataVolumeSnapshot.class, "SELECT dvs from datavolumesnapshot dvs where dvs.logicalInstance=?1 order by creationDate asc", logicalinstance);
	}

	private static DKULogger logger = DKULogger.getLogger("dku.fm.snapshots");
}
