/*
 * Keeps an in-memory model of a cloud (virtual machines, disks and disk snapshots) and one agent
 * simulator per running VM, so the backend can run without a real cloud provider. At startup the
 * model is filled from the database's logical and physical instances, using AWS or Azure
 * identifiers depending on the configured cloud. The execute* methods move VMs through their
 * states and start or stop the matching VMSimulator, looking up the physical instance in the
 * database by the VM id. saveState and loadState capture and restore the whole model; most methods
 * synchronize on the service so lists and the simulator map are changed one caller at a time.
 */
package com.daltetra.fm.simulator;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Cloud-agnostic state holder: the same lists serve AWS and Azure, and only the identifier fields
 * read from the database change with the cloud setting.
 */
public class CloudSimulatorService {

    @Autowired
    private DatabaseAccessService dbService;

    /**
     * Shared with every VMSimulator and every SimulatorBasics run, so updating variables affects
     * all running agent simulators at once.
     */
    private final SimulatorVariables variables = new SimulatorVariables();
    
    /**
     * Read once in init and used by every id lookup to choose the AWS or Azure column; it must be
     * set before initSimulator runs.
     */
    private Cloud cloud;
    
    /**
     * Simulates a Cloud EBS (Elastic Block Storage) volume. OR a stander managed disk on  
     * Azure.
     * This is simply an abstract representation of the volume with a size.
     */
    private List<CloudDisk> disks = new ArrayList<CloudDisk>();

    /**
     * Simulates a Cloud EBS (Elastic Block Storage) volume snapshot. OR a standard managed
     * disks snapshot in Azure. This is simply an abstract representation.
     */
    private List<CloudDiskSnapshot> diskSnapshots = new ArrayList<CloudDiskSnapshot>();

    /**
     * Simulates a Cloud instance. There is no concrete object that is created,
     * just a virtual instance with an ID.
     */
    private List<CloudVM> vms = new ArrayList<CloudVM>();

    /**
     * Simulators of instances/agents. All these instance simulators sends heartbeats to the backend.
     */
    private Map<String, VMSimulator> vmSimulators = new HashMap<String, VMSimulator>(); 

    /**
     * Runs after Spring has injected dbService, which initSimulator needs for its queries.
     */
    @PostConstruct
    public void init() {
        cloud = FMApp.getFMSettingsUnsafe().cloud;
        initSimulator();
    }

    /**
     * Creates a new SimulatorBasics for each step, so only the shared variables carry over between
     * calls.
     */
    public void simulate(String step) {
        new SimulatorBasics(variables).simulate(step);
    }
    
    /**
     * Resolves the VM and its disk first, so an unknown VM or disk throws before any simulator
     * thread is created.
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
        // The simulator gets the tenant and logical instance ids from the database entity plus the
        // in-memory VM and disk it reports on.
        vmSimulator = new VMSimulator(li.getTenant().getId(), li.getId(), vm, disk, variables);
        vmSimulator.start();
        // Registered only after start succeeds, so a failing start leaves no entry that would
        // block a retry.
        vmSimulators.put(vmId, vmSimulator);
    }
    
    /**
     * No-op for a VM without a simulator; otherwise sets stopRequested, interrupts it and waits in
     * join until it ends before removing it, so the entry is gone only once the simulator has
     * stopped.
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
     * Restores a snapshot as a new disk with a newly allocated id and the snapshot's size and used
     * space.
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
     * Removes the first list element equal to the argument; nothing happens if it is not present.
     */
    public synchronized void deleteDisk(CloudDisk cloudDisk) {
        disks.remove(cloudDisk);
    }

    /**
     * The snapshot copies the disk's size and used values at this moment; later changes to the
     * disk do not reach it.
     */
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
     * Unknown VM ids throw IllegalArgumentException; the disk and snapshot variants throw
     * VolumeNotFoundException and IllegalStateException instead.
     */
    public synchronized CloudVM getVM_Mandatory(String vmId) {
        CloudVM result = getVM(vmId);
        if (result == null) {
            throw new IllegalArgumentException("Unknown Cloud instance: "
                    + vmId);
        }
        return result;
    }

    /**
     * Linear scan returning the first VM whose id matches, or null when none does.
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
        return FluentIterable.from(disks)
                .firstMatch(new Predicate<CloudDisk>() {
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
        }
        return result;
    }

    public synchronized CloudDiskSnapshot getDiskSnapshot(
            final String cloudDiskSnapshotId) {
        return FluentIterable.from(diskSnapshots)
                .firstMatch(new Predicate<CloudDiskSnapshot>() {
                    @Override
                    public boolean apply(
                            CloudDiskSnapshot diskSnapshot) {
                        return diskSnapshot.id
                                .equals(cloudDiskSnapshotId);
                    }
                }).orNull();
    }

    public synchronized CloudDiskSnapshot getDiskSnapshot_Mandatory(
            String cloudDiskSnapshotId) {
        CloudDiskSnapshot result = getDiskSnapshot(cloudDiskSnapshotId);
        if (result == null) {
            throw new IllegalStateException(
                    "Unknown Cloud snapshot ID: " + cloudDiskSnapshotId);
        }
        return result;
    }

    /**
     * The returned state refers to the live disk, snapshot and VM lists rather than copies, while
     * the variables are copied into a sorted TreeMap.
     */
    public synchronized CloudSimulatorState saveState() {
        CloudSimulatorState state = new CloudSimulatorState();
        state.disks = this.disks;
        state.diskSnapshots = this.diskSnapshots;
        state.vms = this.vms;
        state.variables = new TreeMap<>(variables.getVariables());
        return state;
    }

    /**
     * All simulators are stopped first so that the map is empty when the loop below restarts them
     * and startInstanceSimulator cannot hit its already-started check.
     */
    public synchronized void loadState(CloudSimulatorState newState) {
        boolean interrupted = false;
        try {
            // iterate over a copy: killInstanceSimulator removes entries from the map
            for (String vmId : new ArrayList<>(vmSimulators.keySet())) {
                try {
                    this.killInstanceSimulator(vmId);
                } catch (InterruptedException e) {
                    // The interruption is remembered rather than rethrown so the remaining
                    // simulators are still stopped; the flag is restored in the finally block.
                    interrupted = true;
                }
            }
            
            // Each part is replaced only when present, so a partial state such as one with only
            // variables keeps the current VMs, disks and snapshots.
            if (newState.vms != null) {
                this.vms = newState.vms;
            }
            if (newState.disks != null) {
                this.disks = newState.disks;
            }
            if (newState.diskSnapshots != null) {
                this.diskSnapshots = newState.diskSnapshots;
            }
            if (newState.variables != null) {
                this.executeUpdateVariables(newState.variables);
            }
            
            // Transitional states collapse into stable ones: TERMINATING becomes TERMINATED,
            // STOPPING becomes STOPPED and PENDING becomes RUNNING; a VM in any other state keeps
            // it.
            for (CloudVM vm : vms) {
                switch(vm.state) {
                case TERMINATING:
                case TERMINATED:
                    vm.state = CloudVMState.TERMINATED;
                    break;
                case STOPPING:
                case STOPPED:
                    vm.state = CloudVMState.STOPPED;
                    break;
                case PENDING:
                case RUNNING:
                    vm.state = CloudVMState.RUNNING;
                    // A running VM gets a simulator only if the database holds a physical instance
                    // with its id; otherwise it stays RUNNING without an agent.
                    PhysicalInstance pi = getPhysicalInstance(vm);
                    if (pi != null) {
                        startInstanceSimulator(pi);
                    }
                    break;
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }            
        }
    }

    /* ======== Implementation of interfaces to connect backend to simulator service */

    public CloudInstanceServiceInterface createInstanceService() {
        // The instance service receives the cloud setting and this service.
        return new CloudSimulatorInstanceService(cloud, this);
    }
    
    public CloudNetworkServiceInterface createNetworkService() {
        return new CloudSimulatorNetworkService(cloud);
    }

    public CloudVM executeGetVM(String vmId) {
        return getVM_Mandatory(vmId);
    }

    public void executeStartVM(String vmId) {
        CloudVM vm = getVM_Mandatory(vmId);
        // Only PENDING or STOPPED VMs can start; for example a RUNNING VM throws here and its
        // state is left untouched.
        if (vm.state != CloudVMState.PENDING && vm.state != CloudVMState.STOPPED) {
            throw new IllegalStateException("Cloud instance cannot be started. It is in state: " + vm.state);
        }
        // The state is set to RUNNING before the physical instance check, so when that check
        // throws the VM stays RUNNING without a simulator.
        vm.state = CloudVMState.RUNNING;
        PhysicalInstance pi = getPhysicalInstance(vm);
        if (pi == null) {
            throw new IllegalStateException("Cannot start agent because there is no physical instance attached to the Cloud instance");
        }
        startInstanceSimulator(pi);
    }
    
    public void executeStopVM(String vmId) {
        CloudVM vm = getVM_Mandatory(vmId);
        if (vm.state != CloudVMState.PENDING && vm.state != CloudVMState.RUNNING) {
            throw new IllegalStateException("Cloud instance cannot be stopped. It is in state: " + vm.state);
        }
        // STOPPING is visible while stopInstanceSimulator waits for the agent thread to end;
        // STOPPED follows once it returns.
        vm.state = CloudVMState.STOPPING;
        stopInstanceSimulator(vm);
        vm.state = CloudVMState.STOPPED;
        
    }
    
    /**
     * Removes only the VM from the model; its disk stays in the disk list.
     */
    public void executeDeleteVM(String vmId) {
        CloudVM cloudVM = getVM_Mandatory(vmId);
        deleteVM(cloudVM);
    }
    
    public void executeStartStopAgentHeartbeat(String vmId, boolean start) {
        CloudVM vm = getVM_Mandatory(vmId);
        VMSimulator instanceSimulator = vmSimulators.get(vm.id);
        instanceSimulator.setHeartbeatActive(start);
    }

    public synchronized void executeStartAgent(String vmId) {
        CloudVM vm = getVM_Mandatory(vmId);
        // Needs a RUNNING VM with an attached physical instance; if an agent is already running,
        // startInstanceSimulator throws.
        if (vm.state != CloudVMState.RUNNING) {
            throw new IllegalStateException("Cannot start agent because the Cloud instance is not in RUNNING state: " + vm.state);
        }
        PhysicalInstance pi = getPhysicalInstance(vm);
        if (pi == null) {
            throw new IllegalStateException("Cannot start agent because there is no physical instance attached to the Cloud instance");
        }
        startInstanceSimulator(pi);
    }

    public synchronized void executeStopAgent(String vmId) {
        CloudVM vm = getVM_Mandatory(vmId);
        stopInstanceSimulator(vm);
    }

    /**
     * Null arguments leave the matching field as it is, so a caller can change only the size or
     * only the used space.
     */
    public void executeUpdateDisk(String diskId, Integer sizeGB, Integer usedGB) {
        CloudDisk cloudDisk = this.getDisk_Mandatory(diskId);
        if (sizeGB != null) {
            cloudDisk.sizeGB = sizeGB;
        }
        if (usedGB != null) {
            cloudDisk.usedGB = usedGB;
        }
    }

    /**
     * A null state is ignored and the VM keeps its current state; no simulator is started or
     * stopped here.
     */
    public void executeUpdateVMState(String vmId, CloudVMState state) {
        CloudVM vm = getVM_Mandatory(vmId);
        if (state != null) {
            vm.state = state;
        }
    }

    public void executeUpdateVariables(Map<String, String> args) {
        variables.setVariables(args);
    }

    /* ======== Private methods */

    private void stopInstanceSimulator(CloudVM vm) {
        try {
            killInstanceSimulator(vm.id);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }    
    
    /**
     * Only logical instances that have a data volume get a disk; a VM is created only when there
     * is also a current physical instance.
     */
    private void initSimulator() {
        // create virtual machines, disks and snapshots matching the existing logical instances
        List<LogicalInstance> instanceList = dbService.listResults(LogicalInstance.class, "SELECT li from logicalinstance li");
        for (LogicalInstance li : instanceList) {
            PhysicalDataVolume pdv = InstancesHelper.getVolume(dbService, li);
            if (pdv != null) {
                String diskId = getCloudDiskId(pdv);
                // Used space is random below three fifths of the size: a 100 GB volume gets 0 to
                // 59 GB; a size of 1 GB gives a bound of 0, which Random.nextInt rejects with
                // IllegalArgumentException.
                CloudDisk disk = createDisk(diskId, li.getDataVolumeSizeGB(), new Random().nextInt(li.getDataVolumeSizeGB() * 3 / 5));
                PhysicalInstance pi = li.getCurrentPhysicalInstance();
                if (pi != null) {
                    String vmId = getVmId(pi);
                    createVM(vmId, li.getImageId(), diskId);
                }                
                
                List<DataVolumeSnapshot> dataVolumeSnapshots = listSnapshotsOldestFirst(li);
                // Every snapshot copies the newly created disk, so at startup all snapshots of an
                // instance share the disk's size and random used value.
                for (DataVolumeSnapshot dvs : dataVolumeSnapshots) {
                    String snapshotId = getCloudSnapshotId(dvs);
                    createDiskSnapshot(snapshotId, disk);
                }
            }
        }
    }

    private String getCloudSnapshotId(DataVolumeSnapshot dvs) {
        return cloud == Cloud.AWS ? dvs.getAwsSnapshotId() : dvs.getAzureSnapshotId();
    }

    private List<DataVolumeSnapshot> listSnapshotsOldestFirst(
            LogicalInstance logicalinstance) {
        return dbService
                .listResults(
                        DataVolumeSnapshot.class,
                        "SELECT dvs from datavolumesnapshot dvs where dvs.logicalInstance=?1",
                        logicalinstance);
    }

    private String getCloudDiskId(PhysicalDataVolume pdv) {
        return cloud == Cloud.AWS ? pdv.getAwsEBSId() : pdv.getAzureDiskId();
    }

    /**
     * Matches the VM id against the AWS EC2 or Azure VM column depending on the cloud; callers
     * treat a null result as no attached physical instance.
     */
    private PhysicalInstance getPhysicalInstance(CloudVM vm) {
        String query;
        if (cloud == Cloud.AWS) {
            query = "SELECT pi from physicalinstance pi where pi.awsEC2InstanceId=?1"; 
        } else {
            query = "SELECT pi from physicalinstance pi where pi.azureVMInstanceId=?1"; 
        }
        return dbService.getSingleResult(PhysicalInstance.class, query, vm.id);
    }

    /**
     * Tries ids from 1 upward and returns the first unused one: with 001 and 002 taken it returns
     * simulator-vm-003, and after 001 is deleted it is handed out again; above 999 the number
     * simply grows to four digits.
     */
    private synchronized String nextAvailableVmId() {
        int counter = 1;
        String id;
        do {
            id = String.format("simulator-vm-%03d", counter++);
        } while (getVM(id) != null);
        return id;
    }

    private synchronized String nextAvailableDiskId() {
        int counter = 1;
        String id;
        do {
            id = String.format("simulator-disk-%03d", counter++);
        } while (getDisk(id) != null);
        return id;
    }
    
    private synchronized String nextAvailableSnapshotId() {
        int counter = 1;
        String id;
        do {
            id = String.format("simulator-snapshot-%03d", counter++);
        } while (getDiskSnapshot(id) != null);
        return id;
    }

    private String getVmId(PhysicalInstance pi) {
        return cloud == Cloud.AWS ? pi.getAwsEC2InstanceId() : pi.getAzureVMInstanceId();
    }
}
