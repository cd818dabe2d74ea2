/*
 * Groups lists of simulated VMs, disks and snapshots with a variables map, as public fields only.
 */
package com.daltetra.fm.simulator.model;

import java.util.List;
import java.util.Map;

public class CloudSimulatorState {
	public List<CloudVM> vms;
	public List<CloudDisk> disks;
	public List<CloudDiskSnapshot> diskSnapshots;
	public Map<String,String> variables;
}
