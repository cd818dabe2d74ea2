/*
 * Forwards every instance, data-volume and snapshot operation to one cloud-specific adapter chosen
 * at startup. When the cloud simulator flag is on, the adapter comes from the simulator bean;
 * otherwise it is built for AWS, Azure or GCP according to the FM settings, and any other cloud
 * value makes init fail. Each forwarding method passes its arguments and return value through
 * unchanged, so behaviour, errors and checked exceptions are those of the adapter. The adapter
 * must be set by init before any call.
 */
package com.daltetra.fm.cloud;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.fm.cloud.aws.AWSCloudInstanceService;
import com.daltetra.fm.cloud.azure.AzureCloudInstanceService;
import com.daltetra.fm.cloud.gcp.GCPCloudInstanceService;
import com.daltetra.fm.model.db.DataVolumeSnapshot;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.PhysicalDataVolume;
import com.daltetra.fm.model.db.PhysicalInstance;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.published.PublicPhysicalInstanceStatus;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.simulator.CloudSimulatorService;

import java.io.IOException;
import java.util.Collection;

import javax.annotation.PostConstruct;
import javax.mail.MessagingException;

public class CloudInstanceService implements CloudInstanceServiceInterface {
    /**
     * Set once in init and shared by all forwarding methods; it stays null until the
     * post-construct step runs.
     */
    private CloudInstanceServiceInterface adapter;

    @PostConstruct
    public void init() {
        adapter = createAdapter();
        // Autowiring is applied whether the adapter came from the simulator or from new, so both
        // kinds get their injected fields.
        SpringUtils.getInstance().autowire(adapter);
    }

    @Override
    public PhysicalDataVolume createInitialPhysicalDataVolume(DatabaseAccessService.ReadWriteTransaction rwt, LogicalInstance li) {
        // The caller's read-write transaction is handed to the adapter unchanged, as in the other
        // two volume-creation methods.
        return adapter.createInitialPhysicalDataVolume(rwt, li);
    }

    @Override
    public PhysicalDataVolume createInitialPhysicalDataVolumeFromExternalSnapshot(DatabaseAccessService.ReadWriteTransaction rwt, LogicalInstance li, String externalSnapshotId) {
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
    public String createPhysicalInstance(LogicalInstance li) throws MessagingException, IOException, InterruptedException {
        // MessagingException, IOException and InterruptedException from the adapter reach the
        // caller untouched.
        return adapter.createPhysicalInstance(li);
    }

    @Override
    public boolean growPhysicalDataVolume(LogicalInstance li, double growthFactor) {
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
        adapter.configurePhysicalInstanceBeforeStartupPhase(physicalInstance);
    }

    @Override
    public void configurePhysicalInstanceAfterStartupPhase(PhysicalInstance pi) {
        adapter.configurePhysicalInstanceAfterStartupPhase(pi);
    }

    @Override
    public Collection<PhysicalInstanceCloudState> getPhysicalInstancesCloudState(Tenant tenant, Collection<PhysicalInstance> piList) {
        // Takes the tenant and a collection of its physical instances and returns the adapter's
        // per-instance cloud state as is.
        return adapter.getPhysicalInstancesCloudState(tenant, piList);
    }

    @Override
    public void fillPhysicalStatusWithCloudSpecificData(PhysicalInstance pi, PhysicalDataVolume pdv, PublicPhysicalInstanceStatus status) {
        adapter.fillPhysicalStatusWithCloudSpecificData(pi, pdv, status);
    }

    private static CloudInstanceServiceInterface createAdapter() {
        // The simulator flag is checked before the settings, so the simulator wins whatever cloud
        // is configured, and the settings are not read at all in that case.
        if(FMApp.ENABLE_CLOUD_SIMULATOR) {
            return SpringUtils.getBean(CloudSimulatorService.class).createInstanceService();
        }

        FMSettings settings = FMApp.getFMSettingsUnsafe();
        switch (settings.cloud) {
            case AWS:
                return new AWSCloudInstanceService();

            case AZURE:
                return new AzureCloudInstanceService();

            case GCP:
                return new GCPCloudInstanceService();

            default:
                // Reached for any cloud value other than the three handled above; throwing makes
                // init fail, so a bad setting stops startup instead of surfacing on the first
                // forwarded call.
                throw new IllegalStateException("Invalid cloud type: " + settings.cloud);
        }
    }
}
