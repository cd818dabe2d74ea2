/*
 * Declares the operations each cloud adapter must provide for managing data volumes, their
 * snapshots and physical instances, and for reporting their cloud state. The volume-creation
 * methods receive the caller's read-write transaction alongside the logical instance; the other
 * methods work from the logical or physical instance records alone.
 */
package com.daltetra.fm.cloud;

import com.daltetra.fm.model.db.DataVolumeSnapshot;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.PhysicalDataVolume;
import com.daltetra.fm.model.db.PhysicalInstance;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.published.PublicPhysicalInstanceStatus;
import com.daltetra.fm.server.db.DatabaseAccessService;

import java.io.IOException;
import java.util.Collection;

import javax.mail.MessagingException;

public interface CloudInstanceServiceInterface {

    PhysicalDataVolume createInitialPhysicalDataVolume(DatabaseAccessService.ReadWriteTransaction rwt, LogicalInstance logicalInstance);
    PhysicalDataVolume createInitialPhysicalDataVolumeFromExternalSnapshot(DatabaseAccessService.ReadWriteTransaction rwt, LogicalInstance logicalInstance, String externalSnapshotId);
    PhysicalDataVolume createPhysicalDataVolumeFromSnapshot(DatabaseAccessService.ReadWriteTransaction rwt, LogicalInstance logicalInstance,  String snapshotId);

    DataVolumeSnapshot createPhysicalDataVolumeSnapshot(LogicalInstance li, String snapshotType, String description);
    /**
     * Snapshot and volume deletion take the logical instance as well as the item to delete.
     */
    void deletePhysicalDataVolumeSnapshot(DataVolumeSnapshot dataVolumeSnapshot, LogicalInstance logicalInstance);
    void deletePhysicalDataVolume(PhysicalDataVolume physicalDataVolume, LogicalInstance li);

    /**
     * The only method here that declares checked exceptions, covering mail, I/O and interruption
     * failures; it returns a String rather than a model object.
     */
    String createPhysicalInstance(LogicalInstance logicalInstance) throws MessagingException, IOException, InterruptedException;
    boolean growPhysicalDataVolume(LogicalInstance li, double growthFactor);
    void terminatePhysicalInstance(PhysicalInstance pi);
    void startPhysicalInstance(PhysicalInstance pi);
    void stopPhysicalInstance(PhysicalInstance pi);
    void rebootPhysicalInstance(PhysicalInstance pi);
    void configurePhysicalInstanceBeforeStartupPhase(PhysicalInstance physicalInstance);
    void configurePhysicalInstanceAfterStartupPhase(PhysicalInstance pi);

    /**
     * Returns PhysicalInstanceCloudState entries, each carrying flags for whether the cloud
     * machine exists and whether it is up.
     */
    Collection<PhysicalInstanceCloudState> getPhysicalInstancesCloudState(Tenant tenant, Collection<PhysicalInstance> piList);

    /** Exposes additional information about the PI and its PDV, from the point
     * of view of the cloud infrastructure.
     */
    void fillPhysicalStatusWithCloudSpecificData(PhysicalInstance pi, PhysicalDataVolume pdv, PublicPhysicalInstanceStatus status);

}
