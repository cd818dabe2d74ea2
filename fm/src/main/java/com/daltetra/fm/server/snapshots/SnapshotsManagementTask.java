/*
 * Scheduled job that goes through every tenant and each of its logical instances. It creates an
 * automatic cloud data-volume snapshot when the newest recorded snapshot is older than the
 * instance's period, and then, unless disabled, deletes the oldest automatic snapshots beyond the
 * instance's retention count. Cloud work goes through CloudInstanceService, and each snapshot
 * record is persisted or removed in its own DatabaseAccessService read-write transaction. A
 * failure on one instance or snapshot is logged and the loop continues. run closes dbService when
 * it ends, whether or not an exception occurred.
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


    public SnapshotsManagementTask(final DatabaseAccessService dbService, final CloudInstanceService cloudInstanceService, Boolean deleteExpiredAutomaticSnapshots) {
        this.dbService = dbService;
        this.cloudInstanceService = cloudInstanceService;
        // A null argument counts as true, so deletion is on unless the caller passes false
        // explicitly.
        this.deleteExpiredAutomaticSnapshots = deleteExpiredAutomaticSnapshots==null||deleteExpiredAutomaticSnapshots;
    }


    @Override
    public void run() {
        try {
            createSnapshots();
            if (this.deleteExpiredAutomaticSnapshots) {
                deleteExpiredSnapshots();
            }
        } finally {
            dbService.close();
        }
    }

    private void createSnapshots() {
        logger.info("Creating scheduled snapshots");
        for (Tenant tenant : listTenants()) {
            for (LogicalInstance logicalinstance : listLogicalInstances(tenant)) {
                try {
                    if (!logicalinstance.getEnableAutomatedSnapshot()) {
                        logger.debugV("Skipping instance %s because automated snapshot is disabled", logicalinstance.getId());
                        continue;
                    }

                    // The query orders by creationDate ascending, so the last element is the
                    // newest snapshot, or null when the list is empty. Snapshots of every type
                    // count here, so a recent non-automatic snapshot also delays the next
                    // automatic one.
                    List<DataVolumeSnapshot> snapshots = listSnapshotsOldestFirst(logicalinstance);
                    DataVolumeSnapshot latestSnapshot = snapshots.isEmpty() ? null : snapshots.get(snapshots.size() - 1);

                    createSnapshot(logicalinstance, latestSnapshot);
                } catch (Exception e) {
                    logger.error("Error happened while creating  scheduled snapshot for instance '" + logicalinstance.getId() + "'.", e);
                }
            }
        }
    }

    private void deleteExpiredSnapshots() {
        logger.info("Deleting expired scheduled snapshots");
        for (Tenant tenant : listTenants()) {
            for (LogicalInstance logicalinstance : listLogicalInstances(tenant)) {
                int retentionCount = logicalinstance.getAutomatedSnapshotRetention();
                // A retention of zero or less turns deletion off for the instance instead of
                // deleting every snapshot.
                if (!logicalinstance.getEnableAutomatedSnapshot() || retentionCount <= 0) {
                    logger.debugV("Skipping instance %s because automated snapshot is disabled or retention count is not set.", logicalinstance.getId());
                    continue;
                }

                // The queue keeps the oldest-first order, so remove() takes the oldest. With 5
                // automatic snapshots and a retention of 3, the loop removes two and leaves the 3
                // newest. Only "automatic" snapshots are counted, so other types are never deleted
                // here.
                Queue<DataVolumeSnapshot> snapshots = new ArrayDeque<>(automaticOnly(listSnapshotsOldestFirst(logicalinstance)));
                logger.debugV("Found %d automatic snapshots in history / retentionCount=%d", snapshots.size(), retentionCount);
                while (snapshots.size() > retentionCount) {
                    // The snapshot leaves the queue before deletion is attempted, so a failed
                    // deletion still shrinks the queue and the loop ends.
                    DataVolumeSnapshot oldestSnapshot = snapshots.remove();
                    try {
                        deleteSnapshot(oldestSnapshot, logicalinstance);
                    } catch (Exception e) {
                        logger.error("Error happened while deleting scheduled snapshot '" + oldestSnapshot.getId() + "' for instance '" + logicalinstance.getId() + "'.", e);
                    }
                }
            }
        }
    }


    /**
     * Skipped when no physical instance exists for the logical one. The cloud snapshot is taken
     * before its record is persisted, and the record gets the physical instance's creation state.
     */
    private void createSnapshot(LogicalInstance logicalInstance, DataVolumeSnapshot latestSnapshot) {
        PhysicalInstance physicalInstance = getPhysicalInstance(logicalInstance);
        if (physicalInstance == null) {
            logger.debugV("Skipping instance %s because it is not provisioned", logicalInstance.getId());
            return;
        }

        // With no previous snapshot, a new one is always created.
        if (latestSnapshot != null && !shouldCreateDataVolumeSnapshot(logicalInstance, latestSnapshot)) {
            logger.debugV("Skipping instance %s because last snapshot is recent enough", logicalInstance.getId());
            return;

        }

        logger.info("Creating new automatic snapshot because the latest one is considered too old");
        DataVolumeSnapshot dvs = cloudInstanceService.createPhysicalDataVolumeSnapshot(logicalInstance, "automatic", "Triggered by scheduler");
        logger.infoV("Automatic snapshot created: awsId=%s, azureId=%s", dvs.getAwsSnapshotId(), dvs.getAzureSnapshotId());

        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            dvs.setCreationState(physicalInstance.getCreationState());
            rwt.getThreadEM().persist(dvs);
            rwt.commit();
        }
    }

    /**
     * The period is in hours, with a minimum of 1. For a period of 24, the cutoff is now minus 24
     * × 3600 × 1000 = 86,400,000 ms, and a snapshot created before that cutoff triggers a new one.
     * A period of 0 or less behaves like 1 hour. The 3600L literal makes the product a long.
     */
    private static boolean shouldCreateDataVolumeSnapshot(LogicalInstance logicalInstance, DataVolumeSnapshot dataVolumeSnapshots) {
        long now = System.currentTimeMillis();
        long expirationDate = now - Math.max(1, logicalInstance.getAutomatedSnapshotPeriod()) * 3600L * 1000;
        return dataVolumeSnapshots.getCreationDate() < expirationDate;
    }

    /**
     * The cloud snapshot is deleted first. If that call throws, the database record is left in
     * place and the error reaches the caller's catch.
     */
    private void deleteSnapshot(DataVolumeSnapshot dataVolumeSnapshot, LogicalInstance logicalInstance) {
        logger.infoV("Deleting expired snapshot: awsId=%s, azureId=%s, creationDate=%d", dataVolumeSnapshot.getAwsSnapshotId(), dataVolumeSnapshot.getAzureSnapshotId(), dataVolumeSnapshot.getCreationDate());
        cloudInstanceService.deletePhysicalDataVolumeSnapshot(dataVolumeSnapshot, logicalInstance);

        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            // The snapshot was loaded by an earlier query, so it may not be managed by this
            // transaction's EntityManager. If it isn't, it is merged first, because JPA's remove
            // only accepts a managed entity.
            rwt.getThreadEM().remove(rwt.getThreadEM().contains(dataVolumeSnapshot) ? dataVolumeSnapshot : rwt.getThreadEM().merge(dataVolumeSnapshot));
            rwt.commit();
        }
    }

    private List<Tenant> listTenants() {
        return dbService.listResults(Tenant.class, "SELECT te from tenant te");
    }

    private List<LogicalInstance> listLogicalInstances(Tenant tenant) {
        return dbService.listResults(LogicalInstance.class, "SELECT li from logicalinstance li where li.tenant=?1", tenant);
    }

    private PhysicalInstance getPhysicalInstance(LogicalInstance logicalInstance) {
        return dbService.getSingleResult(PhysicalInstance.class, "SELECT pi from physicalinstance pi where pi.logicalInstance=?1", logicalInstance);
    }

    private List<DataVolumeSnapshot> automaticOnly(List<DataVolumeSnapshot> snapshots) {
        List<DataVolumeSnapshot> result = new ArrayList<>();
        for (DataVolumeSnapshot snapshot : snapshots) {
            // Matches the type string that createSnapshot passes when it creates automatic
            // snapshots.
            if ("automatic".equals(snapshot.getSnapshotType())) {
                result.add(snapshot);
            }
        }
        return result;
    }


    private List<DataVolumeSnapshot> listSnapshotsOldestFirst(LogicalInstance logicalinstance) {
        return dbService.listResults(DataVolumeSnapshot.class, "SELECT dvs from datavolumesnapshot dvs where dvs.logicalInstance=?1 order by creationDate asc", logicalinstance);
    }


    private static DKULogger logger = DKULogger.getLogger("dku.fm.snapshots");
}
