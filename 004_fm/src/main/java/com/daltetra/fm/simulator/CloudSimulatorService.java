/*
 * Keeps an in-memory simulated cloud made of disks, disk snapshots and VMs, plus one VMSimulator
 * thread per started VM, keyed by VM id. On startup, init rebuilds disks, VMs and snapshots from
 * the logical instances in the database. The execute* methods are external commands that move VMs
 * between states and start or stop their simulator threads. saveState and loadState export and
 * import the persisted part; loadState kills every running simulator, swaps in the new lists, and
 * restarts simulators for VMs that were pending or running. The list and map accessors are
 * synchronized on the service instance.
 */
package com.daltetra.fm.simulator;

import com.daltetra.fm.cloud.CloudInstanceServiceInterface;
import com.daltetra.fm.cloud.CloudNetworkServiceInterface;
import com.daltetra.fm.cloud.VolumeNotFoundException;
import com.daltetra.fm.model.db.DataVolumeSnapshot;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.PhysicalDataVolume;
import com.daltetra.fm.model.db.PhysicalInstance;
import com.daltetra.fm.model.settings.FMSettings;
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

public class CloudSimulatorService {
	@Autowired
	private DatabaseAccessService dbService;

	/**
	 * This one instance is handed to every VMSimulator and SimulatorBasics, so
	 * executeUpdateVariables changes the behavior of simulators that are already running.
	 */
	private final SimulatorVariables variables = new SimulatorVariables();

	/**
	 * Set in init. It selects the AWS or Azure id columns; every helper below treats a non-AWS
	 * value as Azure.
	 */
	private FMSettings.Cloud cloud;

	// Object state (stored in persistence)
	private List<CloudDisk> disks = new ArrayList<>();

	private List<CloudDiskSnapshot> diskSnapshots = new ArrayList<>();

	private List<CloudVM> vms = new ArrayList<>();

	// Transient object state (not stored in persistence)
	private Map<String, VMSimulator> vmSimulators = new HashMap<>();

	/**
	 * Runs after Spring injection, so dbService is already available when initSimulator queries
	 * the database.
	 */
	@PostConstruct
	public void init() {
		FMSettings fmSettings = FMApp.getFMSettingsUnsafe();
		cloud = fmSettings.cloud;
		initSimulator();
	}

	/**
	 * Sleep, potentially fail.
	 */
	public void simulate(String step) {
		// A new SimulatorBasics is created on each call over the shared variables. It sleeps for
		// the step's duration and may then throw SimulatedFailureException.
		new SimulatorBasics(variables).simulate(step);
	}

	/**
	 * The VM and its disk must exist, otherwise IllegalArgumentException or
	 * VolumeNotFoundException is thrown. A second start for the same VM is rejected. The thread is
	 * registered in the map only after it has started.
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
		vmSimulator = new VMSimulator(li.getTenant().getId(), li.getId(), vm, disk, variables);
		vmSimulator.start();
		vmSimulators.put(vmId, vmSimulator);
	}

	/**
	 * The join runs while this lock is held, so other synchronized calls wait until the thread has
	 * exited. An unknown vmId does nothing.
	 */
	public synchronized void killInstanceSimulator(String vmId) throws InterruptedException {
		VMSimulator vmSimulator = vmSimulators.get(vmId);
		if (vmSimulator != null) {
			vmSimulator.stopRequested = true;
			vmSimulator.interrupt(); // if the thread was sleeping
			vmSimulator.join();
			vmSimulators.remove(vmId);
		}
	}

	/**
	 * The new disk gets a fresh simulator id and copies the snapshot's size and used space.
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
	 * Throws IllegalArgumentException when no VM with this id exists.
	 */
	public synchronized CloudVM getVM_Mandatory(String vmId) {
		CloudVM result = getVM(vmId);
		if (result == null) {
			throw new IllegalArgumentException("Unknown Cloud instance: " + vmId);
		}
		return result;
	}

	/**
	 * A linear scan that returns the first VM with an equal id, or null. A null vmId also gives
	 * null, because equals(null) is false.
	 */
	public synchronized CloudVM getVM(String vmId) {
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

	public synchronized CloudDisk getDisk_Mandatory(final String cloudDiskId) {
		CloudDisk result = getDisk(cloudDiskId);
		if (result == null) {
			// A missing disk is reported as VolumeNotFoundException, not as IllegalStateException
			// as for snapshots.
			throw new VolumeNotFoundException(cloudDiskId, null);
		}
		return result;
	}

	public synchronized CloudDiskSnapshot getDiskSnapshot(final String cloudDiskSnapshotId) {
		return FluentIterable.from(diskSnapshots).firstMatch(new Predicate<CloudDiskSnapshot>() {
			@Override
			public boolean apply(CloudDiskSnapshot diskSnapshot) {
				return diskSnapshot.id.equals(cloudDiskSnapshotId);
			}
		}).orNull();
	}

	public synchronized CloudDiskSnapshot getDiskSnapshot_Mandatory(final String cloudDiskSnapshotId) {
		CloudDiskSnapshot result = getDiskSnapshot(cloudDiskSnapshotId);
		if (result == null) {
			throw new IllegalStateException("Unknown Cloud snapshot ID: " + cloudDiskSnapshotId);
		}
		return result;
	}

	/**
	 * The three lists are shared, not copied, so later changes to this service show up in the
	 * returned state. The variables are copied into a TreeMap sorted by name.
	 */
	public synchronized CloudSimulatorState saveState() {
		CloudSimulatorState state = new CloudSimulatorState();
		state.disks = disks;
		state.diskSnapshots = diskSnapshots;
		state.vms = vms;
		state.variables = new TreeMap<>(variables.getVariables());
		return state;
	}

	public synchronized void loadState(CloudSimulatorState newState) {
		// An interrupt during one join is recorded rather than rethrown, so the remaining
		// simulators are still killed. The flag is restored in finally.
		boolean interrupted = false;
		try {
			// kill all agents (iterate over a copy, killing removes entries from the map)
			for (String vmId : new ArrayList<>(vmSimulators.keySet())) {
				try {
					killInstanceSimulator(vmId);
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}

			// Set state
			if (newState.vms != null) {
				vms = newState.vms;
			}
			if (newState.disks != null) {
				disks = newState.disks;
			}
			if (newState.diskSnapshots != null) {
				diskSnapshots = newState.diskSnapshots;
			}
			if (newState.variables != null) {
				// Variables are applied before the restart loop, so restarted simulators see the
				// new values.
				executeUpdateVariables(newState.variables);
			}

			// Restart agents
			for (CloudVM vm : vms) {
				switch (vm.state) {
				case PENDING:
				case RUNNING:
					vm.state = CloudVMState.RUNNING;
					PhysicalInstance pi = getPhysicalInstance(vm);
					if (pi != null) {
						startInstanceSimulator(pi);
					}
					break;
				case STOPPING:
				case STOPPED:
					vm.state = CloudVMState.STOPPED;
					break;
				case TERMINATING:
				case TERMINATED:
					vm.state = CloudVMState.TERMINATED;
					break;
				default:
					break;
				}
			}
		} finally {
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Each call creates a new service that shares this cloud setting and holds a reference back to
	 * this simulator.
	 */
	public CloudInstanceServiceInterface createInstanceService() {
		return new CloudSimulatorInstanceService(cloud, this);
	}

	public CloudNetworkServiceInterface createNetworkService() {
		return new CloudSimulatorNetworkService(cloud);
	}

	//
	// Execute external commands
	//
	public CloudVM executeGetVM(String vmId) {
		return getVM_Mandatory(vmId);
	}

	public void executeStartVM(String vmId) {
		CloudVM vm = getVM_Mandatory(vmId);

		// A VM can be started only from PENDING or STOPPED.
		if (vm.state != CloudVMState.PENDING && vm.state != CloudVMState.STOPPED) {
			throw new IllegalStateException("Cloud instance cannot be started. It is in state: " + vm.state);
		}
		// The state is already RUNNING when the missing-physical-instance exception below is
		// thrown.
		vm.state = CloudVMState.RUNNING;

		// Start host agent
		PhysicalInstance pi = getPhysicalInstance(vm);
		if (pi == null) {
			throw new IllegalStateException("Cannot start agent because there is no physical instance attached to the Cloud instance");
		}
		startInstanceSimulator(pi);
	}

	public void executeStopVM(String vmId) {
		CloudVM vm = getVM_Mandatory(vmId);
		// A VM can be stopped only from PENDING or RUNNING. It stays in STOPPING while its
		// simulator is killed and ends in STOPPED even if the join was interrupted.
		if (vm.state != CloudVMState.PENDING && vm.state != CloudVMState.RUNNING) {
			throw new IllegalStateException("Cloud instance cannot be stopped. It is in state: " + vm.state);
		}

		vm.state = CloudVMState.STOPPING;

		stopInstanceSimulator(vm);

		vm.state = CloudVMState.STOPPED;
	}

	public void executeDeleteVM(String vmId) {
		CloudVM cloudVM = getVM_Mandatory(vmId);
		// The simulator is stopped before the VM is removed from the list. No state check is made,
		// so a VM can be deleted from any state.
		stopInstanceSimulator(cloudVM);
		deleteVM(cloudVM);
	}

	public void executeStartStopAgentHeartbeat(String vmId, boolean start) {
		CloudVM vm = getVM_Mandatory(vmId);
		// A simulator must be running for this VM; the map returns null otherwise.
		VMSimulator instanceSimulator = vmSimulators.get(vm.id);
		instanceSimulator.setHeartbeatActive(start);
	}

	public synchronized void executeStartAgent(String vmId) {
		CloudVM vm = getVM_Mandatory(vmId);
		// The VM must be RUNNING, and startInstanceSimulator still rejects a simulator that is
		// already running.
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
		// Stops only the agent thread and leaves the VM state unchanged. It does nothing when no
		// simulator is running.
		stopInstanceSimulator(vm);
	}

	public void executeUpdateDisk(String diskId, Integer sizeGB, Integer usedGB) {
		CloudDisk cloudDisk = getDisk_Mandatory(diskId);
		// A null argument leaves that field unchanged.
		if (sizeGB != null) {
			cloudDisk.sizeGB = sizeGB;
		}
		if (usedGB != null) {
			cloudDisk.usedGB = usedGB;
		}
	}

	public void executeUpdateVMState(String vmId, CloudVMState state) {
		CloudVM vm = getVM_Mandatory(vmId);
		// A null state is ignored. Transitions are not validated, so any state can be forced.
		if (state != null) {
			vm.state = state;
		}
	}

	public void executeUpdateVariables(Map<String, String> args) {
		variables.setVariables(args);
	}

	//
	// Private methods
	// 

	private void stopInstanceSimulator(CloudVM vm) {
		try {
			killInstanceSimulator(vm.id);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Initialize Cloud resources based on already existing volumes.
	 */
	private void initSimulator() {
		List<LogicalInstance> instanceList = dbService.listResults(LogicalInstance.class, "SELECT li from logicalinstance li");
		for (LogicalInstance li : instanceList) {
			PhysicalDataVolume pdv = InstancesHelper.getVolume(dbService, li);
			if (pdv != null) {
				String diskId = getCloudDiskId(pdv);
				// The used space is random in [0, size*3/5). For example, size 10 gives a bound of
				// 6, so used is 0 to 5. Random.nextInt needs a positive bound, so a size below 2
				// makes it throw IllegalArgumentException.
				CloudDisk disk = createDisk(diskId, li.getDataVolumeSizeGB(), new Random().nextInt(li.getDataVolumeSizeGB() * 3 / 5));

				PhysicalInstance pi = li.getCurrentPhysicalInstance();
				if (pi != null) {
					String vmId = getVmId(pi);
					createVM(vmId, li.getImageId(), diskId);
				}

				List<DataVolumeSnapshot> dataVolumeSnapshots = listSnapshotsOldestFirst(li);
				for (DataVolumeSnapshot dvs : dataVolumeSnapshots) {
					String snapshotId = getCloudSnapshotId(dvs);
					createDiskSnapshot(snapshotId, disk);
				}
			}
		}
	}

	private String getCloudSnapshotId(DataVolumeSnapshot dvs) {
		return cloud == FMSettings.Cloud.AWS ? dvs.getAwsSnapshotId() : dvs.getAzureSnapshotId();
	}

	private List<DataVolumeSnapshot> listSnapshotsOldestFirst(LogicalInstance logicalinstance) {
		// Selects every snapshot whose logicalInstance is the given instance.
		return dbService.listResults(DataVolumeSnapshot.class, "SELECT dvs from datavolumesnapshot dvs where dvs.logicalInstance=?1", logicalinstance);
	}

	private String getCloudDiskId(PhysicalDataVolume pdv) {
		return cloud == FMSettings.Cloud.AWS ? pdv.getAwsEBSId() : pdv.getAzureDiskId();
	}

	/**
	 * Looks up the physical instance whose provider id column equals the VM id. Both callers treat
	 * a null result as having no attached instance.
	 */
	private PhysicalInstance getPhysicalInstance(CloudVM vm) {
		String query;
		if (cloud == FMSettings.Cloud.AWS) {
			query = "SELECT pi from physicalinstance pi where pi.awsEC2InstanceId=?1";
		} else {	// Azure
			query = "SELECT pi from physicalinstance pi where pi.azureVMInstanceId=?1";
		}
		return dbService.getSingleResult(PhysicalInstance.class, query, vm.id);
	}

	/**
	 * Probes ids upward from 1 and returns the first free one. For example, with 001 and 003 in
	 * use it returns simulator-vm-002. %03d pads to three digits, and 1000 prints as four. Each
	 * probe scans the whole list.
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

	private String getVmId(PhysicalInstance pi) {
		return cloud == FMSettings.Cloud.AWS ? pi.getAwsEC2InstanceId() : pi.getAzureVMInstanceId();
	}
}
