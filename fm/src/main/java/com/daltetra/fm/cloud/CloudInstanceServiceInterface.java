package com.daltetra.fm.cloud;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.fm.model.db.DataVolumeSnapshot;
import com.daltetra.fm.model.db.InstanceSettingsTemplate;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.PhysicalDataVolume;
import com.daltetra.fm.model.db.PhysicalInstance;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.PublicPhysicalInstanceStatus;
import com.daltetra.fm.server.db.DatabaseAccessService;

import java.io.IOException;
import java.util.Collection;

import javax.mail.MessagingException;

/**
 * Interface for the Cloud management service class. The platform has only one implementation, a single object instance
 * per platform instance.
 * No instance is carrying state.
 */
public interface CloudInstanceServiceInterface {


    /**
     * Check if we can create an instance with the current settings for this virtual network,
     * and throw exception if it's not possible.
     */
    void checkInstanceCreation(VirtualNetwork vn, InstanceSettingsTemplate templateVN);


    /**
     * Create volume ALWAYS from a snapshot. In addition it set context :
     * - Tenant Tag
     * - Attach the volume to the instance
     *
     * @param li to which we will attach the volume
     */
    PhysicalDataVolume createInitialPhysicalDataVolume(DatabaseAccessService.ReadWriteTransaction rwt, LogicalInstance li);

    /**
     * Create volume from a snapshot from a different cloud or tenant. In addition it set context :
     * - Tenant Tag
     * - Attach the volume to the instance
     *
     * @param li to which we will attach the volume
     */
    PhysicalDataVolume createInitialPhysicalDataVolumeFromExternalSnapshot(DatabaseAccessService.ReadWriteTransaction rwt, LogicalInstance li, String snapshotId) throws CodedException;

    /**
     * Create volume ALWAYS from a snapshot. In addition it set context :
     * - Tenant Tag
     * - Attach the volume to the instance
     *
     * @param li to which we will attach the volume
     */
    PhysicalDataVolume createPhysicalDataVolumeFromSnapshot(DatabaseAccessService.ReadWriteTransaction rwt, LogicalInstance li, String snapshotId);


    /**
     * Create a snapshot ALWAYS from a data volume and force its attachment to only for
     * the Tenant.
     */
    DataVolumeSnapshot createPhysicalDataVolumeSnapshot(LogicalInstance logicalInstance, String snapshotType, String description);

    /**
     * Delete a snapshot
     */
    void deletePhysicalDataVolumeSnapshot(DataVolumeSnapshot dataVolumeSnapshot, LogicalInstance logicalInstance);

    /**
     * Delete a data volume
     */
    void deletePhysicalDataVolume(PhysicalDataVolume pdv, LogicalInstance li);

    /**
     * Possibly costly function to get the snapshot real data size.
     */
    int getDataVolumeSnapshotSizeGB(DataVolumeSnapshot dvs);

    /**
     * Create a physical instance, including its underlying data volume, based on the provided logical instance.
     * This call might fail/throw, but it's important to note that when it does so, it leaves the cloud account
     * in dirty state and resources allocated (which are then cleaned up by the drift check phase).
     */
    String createPhysicalInstance(LogicalInstance li, DKUtils.SmartLogTailBuilder smartLogTail) throws MessagingException, IOException, InterruptedException;

    /**
     * Grow the physical data volume by the given growth factor
     */
    boolean growPhysicalDataVolume(LogicalInstance logicalInstance, double growthFactor);

    /**
     * Let's see you out, mr instance !
     */
    void terminatePhysicalInstance(PhysicalInstance pi);

    /**
     * Launch the engines, off we go !
     */
    void startPhysicalInstance(PhysicalInstance pi);

    /**
     * Stop the engines, we need to get down
     */
    void stopPhysicalInstance(PhysicalInstance pi);

    /**
     * I scream, you scream, we all reboot for our logs
     */
    void rebootPhysicalInstance(PhysicalInstance pi);

    /**
     * Called just after the instance is created, __before__ the ssh console is started to
     * let an opportunity to tune the instance to live the life we demand upon it
     */
    void configurePhysicalInstanceBeforeStartupPhase(PhysicalInstance physicalInstance);

    /**
     * Called after the ssh console has performed its base configuration of the instance,
     * something is only possible when the instance cloud has been started (eg : getting its ip)
     */
    void configurePhysicalInstanceAfterStartupPhase(PhysicalInstance pi);

    /**
     * Check the CloudProvider to know more about the physical instance. No need to be fast but an error
     * while trying to get the CloudStatus should be treated as an exception.
     */
    Collection<PhysicalInstanceCloudState> getPhysicalInstancesCloudState(Tenant tenant, Collection<PhysicalInstance> piList);

    /**
     * Fill cloud specific information to be displayed on UI
     */
    void fillPhysicalStatusWithCloudSpecificData(PhysicalInstance physicalInstance, PhysicalDataVolume pdv, PublicPhysicalInstanceStatus status);
}
