/*
 * Simulates a cloud provider in memory with lists of disks, disk snapshots and VMs, plus one
 * VMSimulator thread per started VM, all sharing one SimulatorVariables object. At startup it
 * seeds these lists from the logical instances in the database. The configured cloud decides
 * whether AWS or Azure id fields link simulated objects to database records. The create, delete
 * and get methods and the agent methods synchronize on the service. Several execute methods don't,
 * but they call synchronized helpers. saveState and loadState capture and restore the lists and
 * variables, and loadState stops every running simulator thread before restarting those whose VM
 * counts as running.
 */
package com.daltetra.fm.simulator;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.fm.cloud.CloudInstanceServiceInterface;
import com.daltetra.fm.cloud.CloudNetworkServiceInterface;
import com.daltetra.fm.cloud.VolumeNotFoundException;
import com.daltetra.fm.model.db.DataVolumeSnapshot;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.PhysicalDataVolume;
import com.daltetra.fm.model.db.PhysicalInstance;
import com.daltetra.fm.model.settings.Cloud;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.instances.InstancesHelper;
import com.daltetra.fm.simulator.model.CloudDisk;
import com.daltetra.fm.simulator.model.CloudDiskSnapshot;
import com.daltetra.fm.simulator.model.CloudSimulatorState;
import com.daltetra.fm.simulator.model.CloudVM;
import com.daltetra.fm.simulator.model.CloudVMState;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.springframework.beans.factory.annotation.Autowired;

public class CloudSimulatorService {
    @Autowired
    private DatabaseAccessService dbService;

    /**
     * Shared with every VMSimulator and with each SimulatorBasics created by simulate, so variable
     * updates reach all of them.
     */
    private final SimulatorVariables variables = new SimulatorVariables();

    /**
     * Set in init and then read by the id helpers and the query selection; it is null until init
     * runs.
     */
    private Cloud cloud;

    private List<CloudDisk> disks = new ArrayList<>();
    private List<CloudDiskSnapshot> diskSnapshots = new ArrayList<>();
    private List<CloudVM> vms = new ArrayList<>();
    /**
     * Keyed by VM id; startInstanceSimulator refuses a second entry for the same id.
     */
    private Map<String, VMSimulator> vmSimulators = new HashMap<>();

    @PostConstruct
    public void init() {
        // Runs after injection, so dbService is available for seeding.
        cloud = FMApp.getFMSettingsUnsafe().cloud;
        initSimulator();
    }

    public void simulate(String step) {
        new SimulatorBasics(variables).simulate(step);
    }

    /**
     * Throws if the VM or its disk is unknown, or if a simulator already exists for the VM. The
     * thread is started before it is registered in the map.
     */
    public synchronized void startInstanceSimulator(PhysicalInstance pi) {
        String vmId = getVmId(pi);
        CloudVM vm = getVM_Mandatory(vmId);
        CloudDisk disk = getDisk_Mandatory(vm.diskId);
        VMSimulator vmSimulator = vmSimulators.get(vmId);
        if (vmSimulator != null) {
            throw new IllegalStateException("Simulator already started for this instance.");
        }
        LogicalInstance li = pi.getLogicalInstance();
        vmSimulator  = new VMSimulator(li.getTenant().getId(), li.getId(), vm, disk, variables);
        vmSimulator.start();
        vmSimulators.put(vmId, vmSimulator);
    }

    /**
     * Sets the stop flag, interrupts the thread and waits for it to finish before removing the
     * entry. The service lock is held during the join, and the call does nothing when no simulator
     * exists.
     */
    public synchronized void killInstanceSimulator(String vmId) throws InterruptedException {
        VMSimulator vmSimulator = vmSimulators.get(vmId);
        if (vmSimulator != null) {
            vmSimulator.stopRequested = true;
            vmSimulator.interrupt();
            vmSimulator.join();
            vmSimulators.remove(vmId);
        }
    }

    /**
     * The new disk gets a fresh generated id and copies the snapshot's size and used space.
     */
    public synchronized CloudDisk createDisk(CloudDiskSnapshot snapshot) {
        return createDisk(snapshot.sizeGB, snapshot.usedGB);
    }

    public synchronized CloudDisk createDisk(String diskId, int diskSizeGB, int diskUsedGB) {
        CloudDisk disk = new CloudDisk(diskId, diskSizeGB, diskUsedGB);
        disks.add(disk);
        return disk;
    }

    public synchronized CloudDisk createDisk(int diskSizeGB, int diskUsedGB) {
        return createDisk(nextAvailableDiskId(), diskSizeGB, diskUsedGB);
    }

    /**
     * List.remove returns silently when the disk is not in the list; the same holds for the other
     * delete methods.
     */
    public synchronized void deleteDisk(CloudDisk cloudDisk) {
        disks.remove(cloudDisk);
    }

    public synchronized CloudDiskSnapshot createDiskSnapshot(String snapshotId, CloudDisk disk) {
        CloudDiskSnapshot snapshot = new CloudDiskSnapshot(snapshotId, disk.sizeGB, disk.usedGB);
        diskSnapshots.add(snapshot);
        return snapshot;
    }

    public synchronized CloudDiskSnapshot createDiskSnapshot(CloudDisk disk) {
        return createDiskSnapshot(nextAvailableSnapshotId(), disk);
    }

    public synchronized void deleteDiskSnapshot(CloudDiskSnapshot snapshot) {
        diskSnapshots.remove(snapshot);
    }

    public synchronized CloudVM createVM(String vmId, String amiId, String cloudDiskId) {
        CloudVM cloudVM = new CloudVM(vmId, amiId, cloudDiskId);
        vms.add(cloudVM);
        return cloudVM;
    }

    public synchronized CloudVM createVM(String amiId, String cloudDiskId) {
        return createVM(nextAvailableVmId(), amiId, cloudDiskId);
    }

    public synchronized void deleteVM(CloudVM instance) {
        vms.remove(instance);
    }

    /**
     * Fails with IllegalArgumentException, while the disk lookup throws VolumeNotFoundException
     * and the snapshot lookup throws IllegalStateException.
     */
    public synchronized CloudVM getVM_Mandatory(String vmId) {
        CloudVM result = getVM(vmId);
        if (result == null) {
            throw new IllegalArgumentException("Unknown Cloud instance: "+vmId);
        } else {
            return result;
        }
    }

    /**
     * Linear scan that returns the first VM with a matching id, or null when none matches.
     */
    public synchronized CloudVM getVM(final String vmId) {
        return FluentIterable.from(vms).firstMatch(new Predicate<CloudVM>() {
            @Override
            public boolean apply(CloudVM vm) {
                return vm.id.equals(vmId);
            }
        }).orNull();
    }

    public synchronized CloudDisk getDisk(final String cloudDiskId) {
        return FluentIterable.from(disks).firstMatch(new Predicate<CloudDisk>() {
            @Override
            public boolean apply(CloudDisk fakeAWSDataVolume) {
                return fakeAWSDataVolume.id.equals(cloudDiskId);
            }
        }).orNull();
    }

    public synchronized CloudDisk getDisk_Mandatory(String cloudDiskId) {
        CloudDisk result = getDisk(cloudDiskId);
        if (result == null) {
            throw new VolumeNotFoundException(cloudDiskId, null);
        } else {
            return result;
        }
    }

    public synchronized CloudDiskSnapshot getDiskSnapshot(final String cloudDiskSnapshotId) {
        return FluentIterable.from(diskSnapshots).firstMatch(new Predicate<CloudDiskSnapshot>() {
            @Override
            public boolean apply(CloudDiskSnapshot diskSnapshot) {
                return diskSnapshot.id.equals(cloudDiskSnapshotId);
            }
        }).orNull();
    }

    public synchronized CloudDiskSnapshot getDiskSnapshot_Mandatory(String cloudDiskSnapshotId) {
        CloudDiskSnapshot result = getDiskSnapshot(cloudDiskSnapshotId);
        if (result == null) {
            throw new IllegalStateException("Unknown Cloud snapshot ID: "+cloudDiskSnapshotId);
        } else {
            return result;
        }
    }

    /**
     * The state holds the same list objects, so later changes to disks, snapshots or VMs show up
     * in it; only the variables are copied into a sorted map.
     */
    public synchronized CloudSimulatorState saveState() {
        CloudSimulatorState state = new CloudSimulatorState();
        state.disks = disks;
        state.diskSnapshots = diskSnapshots;
        state.vms = vms;
        state.variables = new TreeMap<>(variables.getVariables());
        return state;
    }

    /**
     * A null field in the new state keeps the current value.
     */
    public synchronized void loadState(CloudSimulatorState newState) {
        boolean interrupted = false;
        try {
            // Iterates over a copy of the keys because killInstanceSimulator removes entries from
            // the map during the loop.
            for (String vmId : new ArrayList<>(vmSimulators.keySet())) {
                try {
                    killInstanceSimulator(vmId);
                } catch (InterruptedException e) {
                    // Keeps stopping the remaining simulators and sets the interrupt flag again in
                    // the finally block.
                    interrupted = true;
                }
            }

            if (newState.vms != null) vms = newState.vms;
            if (newState.disks != null) disks = newState.disks;
            if (newState.diskSnapshots != null) diskSnapshots = newState.diskSnapshots;
            if (newState.variables != null) executeUpdateVariables(newState.variables);

            // Transient states are settled: STOPPING becomes STOPPED, TERMINATING becomes
            // TERMINATED and PENDING becomes RUNNING. A simulator is restarted only if the
            // database has a physical instance for the VM's id.
            for (CloudVM vm : vms) {
                switch (vm.state) {
                    case STOPPING:
                    case STOPPED:
                        vm.state = CloudVMState.STOPPED;
                        break;
                    case TERMINATING:
                    case TERMINATED:
                        vm.state = CloudVMState.TERMINATED;
                        break;
                    case PENDING:
                    case RUNNING:
                        vm.state = CloudVMState.RUNNING;
                        PhysicalInstance pi = getPhysicalInstance(vm);
                        if (pi != null) startInstanceSimulator(pi);
                        break;
                    default: break;
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The service is built outside the container, so it is autowired here to receive its injected
     * fields.
     */
    public CloudInstanceServiceInterface createInstanceService() {
        CloudSimulatorInstanceService instanceService = new CloudSimulatorInstanceService(cloud, this);
        SpringUtils.getInstance().autowire(instanceService);
        return instanceService;
    }

    public CloudNetworkServiceInterface createNetworkService() {
        return new CloudSimulatorNetworkService(cloud);
    }

    public CloudVM executeGetVM(String vmId) {
        return getVM_Mandatory(vmId);
    }

    /**
     * Allowed only from PENDING or STOPPED. The VM is already marked RUNNING when the missing
     * physical instance exception is thrown.
     */
    public void executeStartVM(String vmId) {
        CloudVM vm = getVM_Mandatory(vmId);
        if (vm.state != CloudVMState.PENDING && vm.state != CloudVMState.STOPPED) {
            throw new IllegalStateException("Cloud instance cannot be started. It is in state: "+vm.state);
        }
        vm.state = CloudVMState.RUNNING;
        PhysicalInstance pi = getPhysicalInstance(vm);
        if (pi != null) {
            startInstanceSimulator(pi);
        } else {
            throw new IllegalStateException("Cannot start agent because there is no physical instance attached to the Cloud instance");
        }
    }

    /**
     * Passes through STOPPING while the simulator thread is stopped, then ends in STOPPED.
     */
    public void executeStopVM(String vmId) {
        CloudVM vm = getVM_Mandatory(vmId);
        if (vm.state != CloudVMState.PENDING && vm.state != CloudVMState.RUNNING) {
            throw new IllegalStateException("Cloud instance cannot be stopped. It is in state: "+vm.state);
        }
        vm.state = CloudVMState.STOPPING;
        stopInstanceSimulator(vm);
        vm.state = CloudVMState.STOPPED;
    }

    public void executeDeleteVM(String vmId) {
        CloudVM cloudVM = getVM_Mandatory(vmId);
        stopInstanceSimulator(cloudVM);
        deleteVM(cloudVM);
    }

    /**
     * Expects a simulator to exist for the VM and calls it directly on the result of the map
     * lookup.
     */
    public void executeStartStopAgentHeartbeat(String vmId, boolean start) {
        CloudVM vm = getVM_Mandatory(vmId);
        VMSimulator instanceSimulator = vmSimulators.get(vm.id);
        instanceSimulator.setHeartbeatActive(start);
    }

    public synchronized void executeStartAgent(String vmId) {
        CloudVM vm = getVM_Mandatory(vmId);
        if (vm.state != CloudVMState.RUNNING) {
            throw new IllegalStateException("Cannot start agent because the Cloud instance is not in RUNNING state: "+vm.state);
        }
        PhysicalInstance pi = getPhysicalInstance(vm);
        if (pi != null) {
            startInstanceSimulator(pi);
        } else {
            throw new IllegalStateException("Cannot start agent because there is no physical instance attached to the Cloud instance");
        }
    }

    public synchronized void executeStopAgent(String vmId) {
        CloudVM vm = getVM_Mandatory(vmId);
        stopInstanceSimulator(vm);
    }

    /**
     * A null argument leaves that field unchanged, so a caller can update size and used space
     * independently.
     */
    public void executeUpdateDisk(String diskId, Integer sizeGB, Integer usedGB) {
        CloudDisk cloudDisk = getDisk_Mandatory(diskId);
        if (sizeGB != null) cloudDisk.sizeGB = sizeGB;
        if (usedGB != null) cloudDisk.usedGB = usedGB;
    }

    public void executeUpdateVMState(String vmId, CloudVMState state) {
        CloudVM vm = getVM_Mandatory(vmId);
        if (state != null) vm.state = state;
    }

    public void executeUpdateVariables(Map<String, String> args) {
        variables.setVariables(args);
    }

    /**
     * Restores the thread's interrupt status instead of throwing InterruptedException to the
     * caller.
     */
    private void stopInstanceSimulator(CloudVM vm) {
        try {
            killInstanceSimulator(vm.id);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void initSimulator() {
        // Seed the simulated disks, VMs and snapshots from the instances stored in the database
        List<LogicalInstance> instanceList = dbService.listResults(LogicalInstance.class,
                "SELECT li from logicalinstance li");
        for (LogicalInstance li : instanceList) {
            // Instances without a volume get no disk, VM or snapshots.
            PhysicalDataVolume pdv = InstancesHelper.getVolume(dbService, li);
            if (pdv != null) {
                String diskId = getCloudDiskId(pdv);
                // Used space is random in [0, size*3/5): a 100 GB volume gets 0 to 59 GB. Sizes
                // below 2 GB give a bound of 0, which Random.nextInt rejects.
                CloudDisk disk = createDisk(diskId, li.getDataVolumeSizeGB(), (new Random()).nextInt(li.getDataVolumeSizeGB()*3/5));
                PhysicalInstance pi = li.getCurrentPhysicalInstance();
                if (pi != null) {
                    String vmId = getVmId(pi);
                    // A VM is created only for instances with a current physical instance, and it
                    // uses the database's VM id.
                    createVM(vmId, li.getImageId(), diskId);
                }
                List<DataVolumeSnapshot> dataVolumeSnapshots = listSnapshotsOldestFirst(li);
                for(DataVolumeSnapshot dvs : dataVolumeSnapshots) {
                    String snapshotId = getCloudSnapshotId(dvs);
                    // Each snapshot copies the disk's current size and used space, so all
                    // snapshots of one disk start identical.
                    createDiskSnapshot(snapshotId, disk);
                }
            }
        }
    }

    private String getCloudSnapshotId(DataVolumeSnapshot dvs) {
        return cloud == Cloud.AWS ? dvs.getAwsSnapshotId() : dvs.getAzureSnapshotId();
    }

    private List<DataVolumeSnapshot> listSnapshotsOldestFirst(LogicalInstance logicalinstance) {
        return dbService.listResults(DataVolumeSnapshot.class, "SELECT dvs from datavolumesnapshot dvs where dvs.logicalInstance=?1", logicalinstance);
    }

    private String getCloudDiskId(PhysicalDataVolume pdv) {
        return cloud == Cloud.AWS ? pdv.getAwsEBSId() : pdv.getAzureDiskId();
    }

    private PhysicalInstance getPhysicalInstance(CloudVM vm) {
        String query;
        if (cloud == Cloud.AWS) {
            query = "SELECT pi from physicalinstance pi where pi.awsEC2InstanceId=?1";
        } else {
            query = "SELECT pi from physicalinstance pi where pi.azureVMInstanceId=?1";
        }
        // The VM id is matched against the AWS or Azure column, depending on the cloud.
        return dbService.getSingleResult(PhysicalInstance.class, query, vm.id);
    }

    /**
     * Searches from 1 on every call and returns the first free id: "simulator-vm-001" if free,
     * else "simulator-vm-002". Past 999 the number simply grows to four digits.
     */
    private synchronized String nextAvailableVmId() {
        int counter = 1;
        String id;
        do {
            id = String.format("simulator-vm-%03d", counter);
            counter++;
        } while (getVM(id) != null);
        return id;
    }

    private synchronized String nextAvailableDiskId() {
        int counter = 1;
        String id;
        do {
            id = String.format("simulator-disk-%03d", counter);
            counter++;
        } while (getDisk(id) != null);
        return id;
    }

    private synchronized String nextAvailableSnapshotId() {
        int counter = 1;
        String id;
        do {
            id = String.format("simulator-snapshot-%03d", counter);
            counter++;
        } while (getDiskSnapshot(id) != null);
        return id;
    }

    /**
     * Picks the EC2 or Azure VM id from the physical instance, depending on the cloud.
     */
    private String getVmId(PhysicalInstance pi) {
        return cloud == Cloud.AWS ? pi.getAwsEC2InstanceId() : pi.getAzureVMInstanceId();
    }
}
