/*
 * Forwards every cloud instance, data volume and snapshot operation to one backing implementation
 * chosen in init. When the cloud simulator flag is set, the simulator service supplies that
 * implementation. Otherwise the class for the configured cloud is instantiated through createBean
 * on the factory from SpringUtils. Each public method is a one-line pass-through with the same
 * arguments, result and checked exceptions. The adapter field is the only state: it is set once
 * and then only read.
 */
package com.daltetra.fm.cloud;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.fm.cloud.aws.AWSCloudInstanceService;
import com.daltetra.fm.cloud.azure.AzureCloudInstanceService;
import com.daltetra.fm.cloud.gcp.GCPCloudInstanceService;
import com.daltetra.fm.model.db.DataVolumeSnapshot;
import com.daltetra.fm.model.db.InstanceSettingsTemplate;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.PhysicalDataVolume;
import com.daltetra.fm.model.db.PhysicalInstance;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.PublicPhysicalInstanceStatus;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.simulator.CloudSimulatorService;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.Collection;

import javax.mail.MessagingException;

/**
 * Interface for the Cloud management service layer class
 */
public class CloudInstanceService implements CloudInstanceServiceInterface {

    /**
     * Null until init runs, and every delegating method dereferences it, so none of them may be
     * called before the container has initialised this bean.
     */
    private CloudInstanceServiceInterface adapter;

    @PostConstruct
    public void init() {
        // The simulator check comes first, so the configured cloud is not consulted at all while
        // simulation is on.
        if (FMApp.ENABLE_CLOUD_SIMULATOR) {
            adapter = SpringUtils.getBean(CloudSimulatorService.class).createInstanceService();
        } else {
            // The adapter is built by createBean from the class returned by getAdapterClass rather
            // than with new, and no separate autowire call follows here.
            adapter = (CloudInstanceServiceInterface) SpringUtils.getInstance().getACBF().createBean(getAdapterClass());
        }
    }

    @Override
    public void checkInstanceCreation(VirtualNetwork vn, InstanceSettingsTemplate ist) {
        adapter.checkInstanceCreation(vn, ist);
    }

    @Override
    public PhysicalDataVolume createInitialPhysicalDataVolume(DatabaseAccessService.ReadWriteTransaction rwt, LogicalInstance li) {
        return adapter.createInitialPhysicalDataVolume(rwt, li);
    }

    @Override
    public PhysicalDataVolume createInitialPhysicalDataVolumeFromExternalSnapshot(DatabaseAccessService.ReadWriteTransaction rwt, LogicalInstance li, String externalSnapshotId) throws CodedException {
        // Only this volume operation declares CodedException, which reaches the caller unchanged.
        return adapter.createInitialPhysicalDataVolumeFromExternalSnapshot(rwt, li, externalSnapshotId);
    }

    @Override
    public PhysicalDataVolume createPhysicalDataVolumeFromSnapshot(DatabaseAccessService.ReadWriteTransaction rwt, LogicalInstance li, String snapshotId) {
        return adapter.createPhysicalDataVolumeFromSnapshot(rwt, li, snapshotId);
    }

    @Override
    public DataVolumeSnapshot createPhysicalDataVolumeSnapshot(LogicalInstance li, String snapshotType, String description) {
        return adapter.createPhysicalDataVolumeSnapshot(li, snapshotType, description);
    }

    @Override
    public void deletePhysicalDataVolumeSnapshot(DataVolumeSnapshot dataVolumeSnapshot, LogicalInstance logicalInstance) {
        adapter.deletePhysicalDataVolumeSnapshot(dataVolumeSnapshot, logicalInstance);
    }

    @Override
    public void deletePhysicalDataVolume(PhysicalDataVolume physicalDataVolume, LogicalInstance li) {
        adapter.deletePhysicalDataVolume(physicalDataVolume, li);
    }

    @Override
    public int getDataVolumeSnapshotSizeGB(DataVolumeSnapshot dvs) {
        // Each call reaches the backing implementation again, since nothing is cached here, so
        // repeated calls for the same snapshot repeat the possibly costly lookup.
        return adapter.getDataVolumeSnapshotSizeGB(dvs);
    }

    @Override
    public String createPhysicalInstance(LogicalInstance li, DKUtils.SmartLogTailBuilder smartLogTail) throws MessagingException, IOException, InterruptedException {
        // No cleanup is attempted here, so any mail, IO or interruption exception propagates
        // unchanged to the caller.
        return adapter.createPhysicalInstance(li, smartLogTail);
    }

    @Override
    public boolean growPhysicalDataVolume(LogicalInstance li, double growthFactor) {
        // No range check is applied to growthFactor here, and the boolean result is exactly what
        // the backing implementation returns.
        return adapter.growPhysicalDataVolume(li, growthFactor);
    }

    @Override
    public void terminatePhysicalInstance(PhysicalInstance pi) {
        adapter.terminatePhysicalInstance(pi);
    }

    @Override
    public void startPhysicalInstance(PhysicalInstance pi) {
        adapter.startPhysicalInstance(pi);
    }

    @Override
    public void stopPhysicalInstance(PhysicalInstance pi) {
        adapter.stopPhysicalInstance(pi);
    }

    @Override
    public void rebootPhysicalInstance(PhysicalInstance pi) {
        adapter.rebootPhysicalInstance(pi);
    }

    @Override
    public void configurePhysicalInstanceBeforeStartupPhase(PhysicalInstance physicalInstance) {
        // This class does not enforce the order of the before-startup and after-startup hooks; the
        // caller must invoke them around the startup phase itself.
        adapter.configurePhysicalInstanceBeforeStartupPhase(physicalInstance);
    }

    @Override
    public void configurePhysicalInstanceAfterStartupPhase(PhysicalInstance pi) {
        adapter.configurePhysicalInstanceAfterStartupPhase(pi);
    }

    @Override
    public Collection<PhysicalInstanceCloudState> getPhysicalInstancesCloudState(Tenant tenant, Collection<PhysicalInstance> piList) {
        return adapter.getPhysicalInstancesCloudState(tenant, piList);
    }

    @Override
    public void fillPhysicalStatusWithCloudSpecificData(PhysicalInstance pi, PhysicalDataVolume pdv, PublicPhysicalInstanceStatus status) {
        adapter.fillPhysicalStatusWithCloudSpecificData(pi, pdv, status);
    }

    /**
     * Maps the configured cloud to its implementation class, reading the settings on each call,
     * though init calls it only once. Any value without a case throws an Error rather than an
     * Exception, so it aborts initialisation instead of being handled as an ordinary failure.
     */
    private static Class<? extends CloudInstanceServiceInterface> getAdapterClass() {
        final FMSettings settings = FMApp.getFMSettingsUnsafe();
        Class<? extends CloudInstanceServiceInterface> c;
        switch (settings.cloud) {
        case AWS:
            c = AWSCloudInstanceService.class;
            break;
        case AZURE:
            c = AzureCloudInstanceService.class;
            break;
        case GCP:
            c = GCPCloudInstanceService.class;
            break;
        default:
            throw new IncompatibleClassChangeError();
        }
        return c;
    }
}
