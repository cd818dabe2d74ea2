/*
 * Runs the cloud instance operations against an in-memory simulator instead of a real cloud.
 * Disks, snapshots and VMs are created, looked up and changed through CloudSimulatorService, and
 * most steps are preceded by a named simulate call. The configured cloud decides which
 * cloud-specific id field of each database entity receives the simulated object's id, and the
 * private helpers read that same field back. Creation methods build PhysicalDataVolume,
 * PhysicalInstance and DataVolumeSnapshot entities and persist them either in the caller's
 * transaction or in transactions opened here. Lifecycle methods set the simulated VM's state and
 * kill or start the per-instance simulator, and status methods report from that state.
 */
package com.daltetra.fm.simulator;

import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;
import com.daltetra.dip.utils.JF;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.Strings;
import com.daltetra.fm.cloud.CloudInstanceServiceInterface;
import com.daltetra.fm.cloud.PhysicalInstanceCloudState;
import com.daltetra.fm.model.FMServerCodes;
import com.daltetra.fm.model.db.DataVolumeSnapshot;
import com.daltetra.fm.model.db.InstanceSettingsTemplate;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.PhysicalDataVolume;
import com.daltetra.fm.model.db.PhysicalInstance;
import com.daltetra.fm.model.db.PhysicalInstanceCreationState;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.PublicPhysicalInstanceStatus;
import com.daltetra.fm.model.settings.Cloud;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.model.settings.InstanceImagesSettings.InstanceImage;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.db.DatabaseAccessService.ReadWriteTransaction;
import com.daltetra.fm.server.instances.InstancesCRUDService;
import com.daltetra.fm.server.instances.InstancesEventLogService;
import com.daltetra.fm.server.instances.InstancesHelper;
import com.daltetra.fm.simulator.model.CloudDisk;
import com.daltetra.fm.simulator.model.CloudDiskSnapshot;
import com.daltetra.fm.simulator.model.CloudVM;
import com.daltetra.fm.simulator.model.CloudVMState;
import com.daltetra.fm.utils.DnsUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The cloud and simulator are fixed by the constructor; the three autowired services are set by
 * field injection, so they are not available while the constructor runs.
 */
public class CloudSimulatorInstanceService implements CloudInstanceServiceInterface {

    @Autowired
    private DatabaseAccessService dbService;
    @Autowired
    private InstancesCRUDService instancesService;
    @Autowired
    private InstancesEventLogService eventsLogService;

    /**
     * Decides which AWS or Azure id field is written and read on every entity; the id helpers
     * below throw IllegalArgumentException for any other cloud value.
     */
    private final Cloud cloud;
    /**
     * Holds the simulated disks, snapshots and VMs; several methods here change fields of the
     * objects it returns directly (VM state, disk size, public IP ids) rather than through a
     * simulator call.
     */
    private final CloudSimulatorService simulator;

    public CloudSimulatorInstanceService(Cloud cloud, CloudSimulatorService simulator) {
        this.cloud = cloud;
        this.simulator = simulator;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.fm.cloud.simulator.instances");

    @Override
    public void checkInstanceCreation(VirtualNetwork vn, InstanceSettingsTemplate ist) {
        // no check
    }

    @Override
    public PhysicalDataVolume createInitialPhysicalDataVolume(ReadWriteTransaction rwt, LogicalInstance li) {

        // The image is resolved from the logical instance's image id in the configured cloud's
        // image settings; its region-specific id is only read inside the AWS and Azure branches
        // below.
        FMSettings settings = FMApp.getFMSettingsUnsafe();

        InstanceImage instanceImage = FMApp.getInstanceImagesSettings(settings.cloud).get(li.getImageId());

        PhysicalInstanceCreationState pics = instancesService.createStateSnapshot(rwt, li);
        // For a cloud other than AWS or Azure nothing matches, so no image id is recorded on the
        // creation state.
        switch (cloud) {
            case AWS:
                pics.setAwsAMIId(instanceImage.getAMIIdForRegion(settings.awsSettings.regionId));
                break;
            case AZURE:
                pics.setAzureImageId(instanceImage.getAzureImageIdForRegion(settings.azureSettings.regionId));
                break;
        }

        simulate("disk.create");
        // The simulated disk takes its size from the logical instance's configured data volume
        // size in GB.
        CloudDisk cloudDisk = simulator.createDisk(li.getDataVolumeSizeGB(), 3);

        PhysicalDataVolume pdv = new PhysicalDataVolume();
        // The volume id is "pdv-" followed by the value of SecretKeyGenerator.generate(8).
        pdv.setId("pdv-" + SecretKeyGenerator.generate(8));
        pdv.setLogicalInstance(li);
        switch (cloud) {
            case AWS:
                pdv.setAwsEBSId(cloudDisk.id);
                break;
            case AZURE:
                pdv.setAzureDiskId(cloudDisk.id);
                break;
        }
        // Nothing is committed here: both entities are persisted in the caller's transaction, and
        // the creation state is persisted too because the volume refers to it.
        pdv.setCreationState(pics);
        pdv.setGrowthState(PhysicalDataVolume.GrowthState.OK);
        rwt.getThreadEM().persist(pics);
        rwt.getThreadEM().persist(pdv);

        return pdv;
    }

    @Override
    public PhysicalDataVolume createInitialPhysicalDataVolumeFromExternalSnapshot(
        ReadWriteTransaction rwt, LogicalInstance li, String externalSnapshotId) {
        // Always throws, for every cloud.
        throw new UnsupportedOperationException("This feature is not available for simulation");
    }

    @Override
    public PhysicalDataVolume createPhysicalDataVolumeFromSnapshot(ReadWriteTransaction rwt, LogicalInstance li, String snapshotId) {
        // The snapshot record is read through the service's own thread entity manager rather than
        // rwt's; an unknown id throws IllegalStateException before any settings are read or any
        // step is simulated.
        DataVolumeSnapshot dvs = dbService.getThreadEM().find(DataVolumeSnapshot.class, snapshotId);
        if (dvs == null)
            throw new IllegalStateException("No Physical Data Volume Snapshot: " + snapshotId);

        FMSettings settings = FMApp.getFMSettingsUnsafe();

        InstanceImage instanceImage = FMApp.getInstanceImagesSettings(settings.cloud).get(li.getImageId());

        PhysicalInstanceCreationState pics = instancesService.createStateSnapshot(rwt, li);
        switch (cloud) {
            case AWS:
                pics.setAwsAMIId(instanceImage.getAMIIdForRegion(settings.awsSettings.regionId));
                break;
            case AZURE:
                pics.setAzureImageId(instanceImage.getAzureImageIdForRegion(settings.azureSettings.regionId));
                break;
        }

        // The simulated snapshot is looked up by the AWS or Azure snapshot id stored on the
        // record, before the disk creation step runs.
        CloudDiskSnapshot cloudDiskSnapshot = simulator.getDiskSnapshot_Mandatory(getCloudDiskSnapshotId(dvs));

        simulate("disk.create-from-snapshot");
        CloudDisk cloudDisk = simulator.createDisk(cloudDiskSnapshot);

        PhysicalDataVolume pdv = new PhysicalDataVolume();
        // Built and persisted the same way as in createInitialPhysicalDataVolume; only the disk
        // source differs.
        pdv.setId("pdv-" + SecretKeyGenerator.generate(8));
        pdv.setLogicalInstance(li);
        switch (cloud) {
            case AWS:
                pdv.setAwsEBSId(cloudDisk.id);
                break;
            case AZURE:
                pdv.setAzureDiskId(cloudDisk.id);
                break;
        }
        pdv.setCreationState(pics);
        pdv.setGrowthState(PhysicalDataVolume.GrowthState.OK);
        rwt.getThreadEM().persist(pics);
        rwt.getThreadEM().persist(pdv);

        return pdv;
    }

    @Override
    public DataVolumeSnapshot createPhysicalDataVolumeSnapshot(LogicalInstance li, String snapshotType, String description) {
        // The volume is looked up for the logical instance; without one an IllegalStateException
        // is thrown before anything is simulated.
        PhysicalDataVolume pdv = InstancesHelper.getVolume(dbService, li);
        if (pdv == null)
            throw new IllegalStateException("No Physical Data Volume for instance: " + li.getId());

        // The snapshot record id is "dvs-" followed by the value of
        // SecretKeyGenerator.generate(12).
        String snapshotId = "dvs-" + SecretKeyGenerator.generate(12);

        CloudDisk cloudDisk = simulator.getDisk_Mandatory(getCloudDiskId(pdv));

        simulate("disk.create-from-snapshot");
        CloudDiskSnapshot cloudDiskSnapshot = simulator.createDiskSnapshot(cloudDisk);


        // The creation date, in epoch milliseconds, is taken after the simulated snapshot exists.
        long now = System.currentTimeMillis();


        // The returned record is only built in memory; this method persists nothing.
        DataVolumeSnapshot dvs = new DataVolumeSnapshot();
        dvs.setId(snapshotId);
        dvs.setLogicalInstance(li);
        switch (cloud) {
            case AWS:
                dvs.setAwsSnapshotId(cloudDiskSnapshot.id);
                break;
            case AZURE:
                dvs.setAzureSnapshotId(cloudDiskSnapshot.id);
                break;
        }
        dvs.setCreationDate(now);
        dvs.setSnapshotType(snapshotType);
        dvs.setDescription(description);

        return dvs;
    }

    @Override
    public void deletePhysicalDataVolumeSnapshot(DataVolumeSnapshot dataVolumeSnapshot, LogicalInstance logicalInstance) {

        // The simulated snapshot is found by the AWS or Azure id stored on the record; only the
        // simulated snapshot is deleted here.
        String cloudSnapshotDiskId = getCloudDiskSnapshotId(dataVolumeSnapshot);

        CloudDiskSnapshot cloudDiskSnapshot = simulator.getDiskSnapshot_Mandatory(cloudSnapshotDiskId);

        simulate("disk-snapshot.delete");

        simulator.deleteDiskSnapshot(cloudDiskSnapshot);

    }

    @Override
    public void deletePhysicalDataVolume(PhysicalDataVolume physicalDataVolume, LogicalInstance logicalInstance) {
        // The simulated disk is found through the volume's cloud-specific disk id before the
        // delete step runs.
        String cloudDiskId = getCloudDiskId(physicalDataVolume);

        CloudDisk cloudDisk = simulator.getDisk_Mandatory(cloudDiskId);

        simulate("volume.delete");
        simulator.deleteDisk(cloudDisk);
    }

    @Override
    public int getDataVolumeSnapshotSizeGB(DataVolumeSnapshot dvs) {

        String cloudSnapshotID;
        // Unlike the private id helpers, this switch also reads the GCP snapshot id; any other
        // cloud throws IncompatibleClassChangeError.
        switch (cloud) {
            case AWS:
                cloudSnapshotID = dvs.getAwsSnapshotId();
                break;
            case AZURE:
                cloudSnapshotID = dvs.getAzureSnapshotId();
                break;
            case GCP:
                cloudSnapshotID = dvs.getGcpSnapshotId();
                break;
            default:
                throw new IncompatibleClassChangeError();
        }

        CloudDiskSnapshot cloudDiskSnapshot = simulator.getDiskSnapshot_Mandatory(cloudSnapshotID);
        // The size reported is the simulated snapshot's sizeGB, not a value stored in the
        // database.
        return cloudDiskSnapshot.sizeGB;
    }

    @Override
    public String createPhysicalInstance(LogicalInstance li, SmartLogTailBuilder smartLogTail) {
        FMSettings settings = FMApp.getFMSettingsUnsafe();

        // The data volume must already exist, since the VM is created on its disk; without it an
        // IllegalStateException is thrown before any event is logged.
        PhysicalDataVolume pdv = InstancesHelper.getVolume(dbService, li);
        if (pdv == null)
            throw new IllegalStateException("No PDV for instance: " + li.getId());

        InstanceImage instanceImage = FMApp.getInstanceImagesSettings(settings.cloud).get(li.getImageId());

        // The physical instance id is chosen before any cloud step so that every creation event
        // can carry it.
        String physicalInstanceId = "pi-" + SecretKeyGenerator.generate(12);

        eventsLogService.addEventASync_NT(li, null, "pi-creation-started", JF.obj()
                .with("physicalInstanceId", physicalInstanceId).with("cloudInstanceType", li.getCloudInstanceType()).with("imageId", li.getImageId()));

        simulate("vm.create");
        // The VM is created from the region-specific image id and the volume's cloud disk id.
        CloudVM vm = simulator.createVM(getCloudImageId(instanceImage), getCloudDiskId(pdv));

        eventsLogService.addEventASync_NT(li, null, "pi-creation-vm-started", JF.obj()
                .with("physicalInstanceId", physicalInstanceId).with("vmId", vm.id));

        // Here we actually persist the data
        PhysicalInstance pi;
        // The instance record and its creation state are committed in their own transaction before
        // the VM is marked running, so the record exists even if a later step throws.
        try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
            PhysicalInstanceCreationState pics = instancesService.createStateSnapshot(rwt, li);
            pi = new PhysicalInstance();
            pi.setId(physicalInstanceId);
            pi.setLogicalInstance(li);
            pi.setCreationState(pics);

            switch (cloud) {
                case AWS:
                    pi.setAwsEC2InstanceId(vm.id);
                    break;
                case AZURE:
                    pi.setAzureVMInstanceId(vm.id);
                    break;
            }

            rwt.getThreadEM().persist(pics);
            rwt.getThreadEM().persist(pi);
            rwt.commit();
        }
        logger.info("Waiting for instance to be running");

        simulate("vm.start");
        // The state is set directly on the simulated VM object.
        vm.state = CloudVMState.RUNNING;

        simulate("vm.attach-volume");

        // The per-instance simulator is started only after the VM is RUNNING and the record has
        // been committed.
        simulator.startInstanceSimulator(pi);

        eventsLogService.addEventASync_NT(li, null, "pi-volume-attached", JF.obj()
                .with("physicalInstanceId", physicalInstanceId).with("vmId", vm.id));

        // getCloudPublicIPId returns the assign flag, so this logs true or false.
        logger.info("Assign elastic IP: " + getCloudPublicIPId(li));
        // The allocation or public IP id is copied onto the simulated VM only when the logical
        // instance's flag is set; nothing is written to the database for it.
        switch (cloud) {
            case AWS:
                if (li.isAwsAssignElasticIP()) {
                    vm.awsElasticIPAllocationId = li.getAwsElasticIPAllocationId();
                }
                break;
            case AZURE:
                if (li.isAzureAssignPublicIP()) {
                    vm.azurePublicIPId = li.getAzurePublicIPId();
                }
                break;
        }

        // DNS
        VirtualNetwork virtualNetwork = li.getVirtualNetwork();
        logger.info("DNS strategy: " + virtualNetwork.getDnsStrategy());
        // Each DNS name found is saved on the instance in a transaction of its own; strategies
        // other than the two handled here leave both DNS names unset.
        switch (virtualNetwork.getDnsStrategy()) {
            case VN_SPECIFIC_CLOUD_DNS_SERVICE:
                // The private name is built from the instance label and the private zone id, and
                // only when that zone id is not blank; the public zone below follows the same rule
                // on its own.
                if (StringUtils.isNotBlank(li.getVirtualNetwork().getAwsRoute53PrivateIPZoneId())) {
                    String zoneId = li.getVirtualNetwork().getAwsRoute53PrivateIPZoneId();
                    String zoneName = DnsUtils.safeDnsName(zoneId, "acme.int");
                    String privateDnsName = DnsUtils.safeDnsName(li.getLabel(), zoneName);
                    try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
                        pi.setPrivateDnsName(privateDnsName);
                        rwt.getThreadEM().persist(pi);
                        rwt.commit();
                    }
                }
                if (StringUtils.isNotBlank(li.getVirtualNetwork().getAwsRoute53PublicIPZoneId())) {
                    String zoneId = li.getVirtualNetwork().getAwsRoute53PublicIPZoneId();
                    String zoneName = DnsUtils.safeDnsName(zoneId, "acme.com");
                    String publicDnsName = DnsUtils.safeDnsName(li.getLabel(), zoneName);
                    try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
                        pi.setPublicDnsName(publicDnsName);
                        rwt.getThreadEM().persist(pi);
                        rwt.commit();
                    }
                }
                break;
            case FM_MANAGED_CLOUD_DNS_SERVICE:
                String zoneId = li.getTenant().getAwsRoute53ManagedZoneId();
                String zoneName = DnsUtils.safeDnsName(zoneId, "acme.com");
                // The subzone is the tenant id with every hyphen removed and lowercased in the
                // English locale, so a tenant id "Ab-12-cd" gives "ab12cd", placed between the
                // label and the managed zone name.
                String subzone = li.getTenant().getId().replaceAll("-", "").toLowerCase(Locale.ENGLISH);
                String publicDnsName = DnsUtils.safeDnsName(li.getLabel(), subzone, zoneName);
                try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
                    pi.setPublicDnsName(publicDnsName);
                    rwt.getThreadEM().persist(pi);
                    rwt.commit();
                }
                break;
        }
        return physicalInstanceId;
    }

    @Override
    public boolean growPhysicalDataVolume(LogicalInstance li, double growthFactor) {
        // The volume is read outside the transaction below and persisted again inside it.
        PhysicalDataVolume pdv = InstancesHelper.getVolume(dbService, li);

        boolean growthSuccessful = false;

        long dslc = System.currentTimeMillis() - pdv.getLastGrowthStateChangedTimestamp();
        // Growth is only attempted when the volume's growth state is OK; otherwise nothing changes
        // and false is returned.
        if (pdv.getGrowthState() == PhysicalDataVolume.GrowthState.OK) {
            try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
                int currentSize = li.getDataVolumeSizeGB();
                // The new size is ceil(factor × current), at least current + 1, then capped at the
                // maximum: with 100 GB, factor 1.2 gives 120, factor 1.0 gives 100 raised to 101,
                // and a 110 GB maximum with factor 1.5 turns 150 into 110.
                int newSize = (int) Math.ceil(growthFactor * currentSize);
                if (newSize <= currentSize) newSize = currentSize + 1;

                if (li.getDataVolumeSizeMaxGB() < newSize) newSize = li.getDataVolumeSizeMaxGB();

                // Sizes are only changed when the logical instance has a current physical
                // instance; without one the volume and instance are still persisted unchanged and
                // false is returned.
                PhysicalInstance pi = li.getCurrentPhysicalInstance();
                if (pi != null) {
                    // The simulated disk is reached through the VM's disk id and resized in place;
                    // when the VM or disk is missing, the database size is still updated below.
                    CloudVM vm = simulator.getVM(getCloudVmId(pi));
                    if (vm != null) {
                        CloudDisk cloudDisk = simulator.getDisk(vm.diskId);
                        if (cloudDisk != null) {
                            cloudDisk.sizeGB = newSize;
                        }
                    }
                    if (true) {
                        pdv.setGrowthState(PhysicalDataVolume.GrowthState.OK);
                        // Recording the change time and the new size on the logical instance makes
                        // the growth visible to later calls, which read the current size from li.
                        pdv.setLastGrowthStateChangedTimestamp(System.currentTimeMillis());

                        li.setDataVolumeSizeGB(newSize);
                        growthSuccessful = true;
                    }
                }
                rwt.getThreadEM().persist(pdv);
                rwt.getThreadEM().persist(li);
                
                rwt.commit();
            }
        } else {
            logger.debugV("Error delays not expired, disk growth skipped li=%s, pdv=%s", li, pdv);
        }
        return growthSuccessful;
    }

    @Override
    public void configurePhysicalInstanceBeforeStartupPhase(PhysicalInstance physicalInstance) {
        // nothing
    }

    @Override
    public void configurePhysicalInstanceAfterStartupPhase(PhysicalInstance pi) {
        // nothing
    }

    @Override
    public Collection<PhysicalInstanceCloudState> getPhysicalInstancesCloudState(Tenant tenant, Collection<PhysicalInstance> piList) {

        // One "vm.describe" step is run before the loop, so the cost does not depend on the list
        // size.
        simulator.simulate("vm.describe");

        Collection<PhysicalInstanceCloudState> result = new ArrayList<>();

        // One "vm.describe" step covers the whole list. Instances whose VM is not found are
        // returned marked as not existing.
        for (PhysicalInstance pi : piList) {
            PhysicalInstanceCloudState status = new PhysicalInstanceCloudState(pi);

            CloudVM vm = simulator.getVM(getCloudVmId(pi));
            if (vm == null) {
                status.cloudMachineExists = false;
                result.add(status);
                continue;
            }

            status.cloudMachineExists = true;

            if (vm.state == CloudVMState.RUNNING) {
                // For any other state cloudMachineIsUp is left as the PhysicalInstanceCloudState
                // constructor set it.
                status.cloudMachineIsUp = true;
            }
            result.add(status);
        }

        return result;
    }

    @Override
    public void terminatePhysicalInstance(PhysicalInstance pi) {
        try {

            logger.infoV("Requesting termination of instance li=%s pi=%s cloudId=%s", pi.getId(), pi.getLogicalInstance().getId(), getCloudVmId(pi));

            // When the VM exists its per-instance simulator is killed before the VM is deleted;
            // when it is already gone, only the terminate step runs.
            CloudVM vm = simulator.getVM(getCloudVmId(pi));
            if (vm != null) {
                simulator.killInstanceSimulator(vm.id);
                simulator.deleteVM(vm);
            }

            logger.infoV("waiting for termination of instance li=%s pi=%s cloud=%s to complete", pi.getId(), pi.getLogicalInstance().getId(), getCloudVmId(pi));

            simulate("vm.terminate");

        } catch (InterruptedException e) {
            // If the wait is interrupted, the thread's interrupt flag is restored and the method
            // returns without rethrowing.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void startPhysicalInstance(PhysicalInstance pi) {
        try {

            String vmId = getCloudVmId(pi);
            LogicalInstance li = pi.getLogicalInstance();
            logger.infoV("Requesting start of instance li=%s pi=%s cloud=%s", pi.getId(), li.getId(), vmId);

            // The VM must exist; its per-instance simulator is killed first so that only the one
            // started after the start step runs for this VM.
            CloudVM vm = simulator.getVM_Mandatory(vmId);

            simulator.killInstanceSimulator(vmId);

            logger.infoV("waiting for start of instance li=%s pi=%s cloud=%s to complete", pi.getId(), li.getId(), vmId);

            simulate("vm.start");
            vm.state = CloudVMState.RUNNING;

            // Started with the physical instance after the VM is marked RUNNING, in the same order
            // as in createPhysicalInstance.
            simulator.startInstanceSimulator(pi);

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void stopPhysicalInstance(PhysicalInstance pi) {
        try {
            logger.infoV("Requesting stop of instance li=%s pi=%s cloud=%s", pi.getId(), pi.getLogicalInstance().getId(), getCloudVmId(pi));

            CloudVM vm = simulator.getVM_Mandatory(getCloudVmId(pi));

            // The VM reads STOPPING while the stop step runs and STOPPED afterwards; an interrupt
            // leaves it at STOPPING.
            vm.state = CloudVMState.STOPPING;
            simulator.killInstanceSimulator(vm.id);

            logger.infoV("waiting for stop of instance li=%s pi=%s cloud=%s to complete", pi.getId(), pi.getLogicalInstance().getId(), getCloudVmId(pi));

            simulate("vm.stop");

            vm.state = CloudVMState.STOPPED;

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void rebootPhysicalInstance(PhysicalInstance pi) {
        try {
            logger.infoV("Requesting reboot of instance li=%s pi=%s cloud=%s", pi.getId(), pi.getLogicalInstance().getId(), getCloudVmId(pi));

            CloudVM vm = simulator.getVM_Mandatory(getCloudVmId(pi));

            // Same sequence as a stop, except the VM ends RUNNING and the per-instance simulator
            // is started again.
            vm.state = CloudVMState.STOPPING;
            simulator.killInstanceSimulator(vm.id);

            logger.infoV("Waiting for reboot of instance li=%s pi=%s cloud=%s to complete", pi.getId(), pi.getLogicalInstance().getId(), getCloudVmId(pi));

            simulate("vm.reboot");
            vm.state = CloudVMState.RUNNING;

            simulator.startInstanceSimulator(pi);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void fillPhysicalStatusWithCloudSpecificData(final PhysicalInstance pi, PhysicalDataVolume physicalDataVolume, final PublicPhysicalInstanceStatus status) {

        // A single describe step is run even when the VM turns out not to exist.
        simulator.simulate("vm.describe");

        VirtualNetwork virtualNetwork = pi.getLogicalInstance().getVirtualNetwork();

        CloudVM vm = simulator.getVM(getCloudVmId(pi));

        // A missing VM only clears cloudMachineExists; the IP fields keep whatever values the
        // status object already had.
        if (vm == null) {
            status.cloudMachineExists = false;
        } else {
            status.cloudMachineExists = true;

            if (vm.state == CloudVMState.RUNNING) {
                status.cloudMachineIsUp = true;
            } else {
                // A VM that exists but is not RUNNING adds a fatal status message naming its
                // current state.
                status.statusMessages.withFatalV(FMServerCodes.ERR_INSTANCE_NOT_DEPLOYED, "Cloud machine is not RUNNING: it is '%s'", vm.state.name());
            }

            status.awsInstanceId = vm.id;
            // The private IP is a fixed literal; the public IP is a fixed literal only when the
            // virtual network assigns public IPs for the configured cloud, and null otherwise.
            status.privateIP = "203.0.113.4";
            status.publicIP = usePublicIP(virtualNetwork) ? "203.0.113.5" : null;
        }

        status.externalURL = pi.getLogicalInstance().getExternalURL();
        status.privateDNS = pi.getPrivateDnsName();
        // DNS names are preferred over IPs when building URLs, so a saved private DNS name hides
        // the private IP.
        status.privateURL = computeUrl(virtualNetwork, status.privateDNS, status.privateIP);
        status.publicDNS = pi.getPublicDnsName();

        // A non-blank external URL on the logical instance replaces the computed public URL.
        if (StringUtils.isBlank(status.externalURL)) {
            status.publicURL = computeUrl(virtualNetwork, status.publicDNS, status.publicIP);
        } else {
            status.publicURL = status.externalURL;
        }
    }

    /**
     * Wraps the simulator call so that each cloud operation names its step in one place.
     */
    private void simulate(String step) {
        simulator.simulate(step);
    }

    /**
     * Reads the virtual network's public IP flag for the configured cloud; any other cloud throws.
     */
    private boolean usePublicIP(VirtualNetwork vn) {
        switch (cloud) {
            case AWS:
                return vn.isAwsAssignPublicIP();
            case AZURE:
                return vn.isAzureAssignPublicIP();
            default:
                throw new IllegalArgumentException("Cloud type not supported:" + cloud.toString());
        }
    }

    /**
     * Reads back the VM id stored on the physical instance by createPhysicalInstance for the
     * configured cloud.
     */
    private String getCloudVmId(PhysicalInstance pi) {
        switch (cloud) {
            case AWS:
                return pi.getAwsEC2InstanceId();
            case AZURE:
                return pi.getAzureVMInstanceId();
            default:
                throw new IllegalArgumentException("Cloud type not supported:" + cloud.toString());
        }
    }

    /**
     * Reads back the disk id stored on the volume when it was created for the configured cloud.
     */
    private String getCloudDiskId(PhysicalDataVolume pdv) {
        switch (cloud) {
            case AWS:
                return pdv.getAwsEBSId();
            case AZURE:
                return pdv.getAzureDiskId();
            default:
                throw new IllegalArgumentException("Cloud type not supported:" + cloud.toString());
        }
    }

    /**
     * Reads back the snapshot id stored on the record by createPhysicalDataVolumeSnapshot for the
     * configured cloud.
     */
    private String getCloudDiskSnapshotId(DataVolumeSnapshot dataVolumeSnapshot) {
        switch (cloud) {
            case AWS:
                return dataVolumeSnapshot.getAwsSnapshotId();
            case AZURE:
                return dataVolumeSnapshot.getAzureSnapshotId();
            default:
                throw new IllegalArgumentException("Cloud type not supported:" + cloud.toString());
        }
    }

    /**
     * Resolves the region-specific image id from the current settings, the same way the volume
     * creation methods do.
     */
    private String getCloudImageId(InstanceImage instanceImage) {
        FMSettings settings = FMApp.getFMSettingsUnsafe();
        switch (cloud) {
            case AWS:
                return instanceImage.getAMIIdForRegion(settings.awsSettings.regionId);
            case AZURE:
                return instanceImage.getAzureImageIdForRegion(settings.azureSettings.regionId);
            default:
                throw new IllegalArgumentException("Cloud type not supported:" + cloud.toString());
        }
    }

    /**
     * Returns whether the logical instance asks for an elastic IP on AWS or a public IP on Azure.
     */
    private boolean getCloudPublicIPId(LogicalInstance li) {
        switch (cloud) {
            case AWS:
                return li.isAwsAssignElasticIP();
            case AZURE:
                return li.isAzureAssignPublicIP();
            default:
                throw new IllegalArgumentException("Cloud type not supported:" + cloud.toString());
        }
    }

    private static String computeUrl(VirtualNetwork virtualNetwork, String dnsName, String ip) {
        String prefix = virtualNetwork.getHttpsStrategy() == VirtualNetwork.HTTPSStrategy.NONE ? "http://" : "https://";
        if (dnsName != null) return Strings.CS.removeEnd(prefix + dnsName, ".");
        else if (ip != null) return prefix + ip;
        return null;
    }
}
