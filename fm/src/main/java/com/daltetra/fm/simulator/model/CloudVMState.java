/*
 * Lifecycle states of a simulated VM, each carrying the AWS name and the Azure power-state code
 * for the same stage; TERMINATING, for example, maps to shutting-down and PowerState/deallocating.
 */
package com.daltetra.fm.simulator.model;

public enum CloudVMState {
	PENDING("pending", "PowerState/starting"),
	RUNNING("running", "PowerState/running"),
	STOPPING("stopping", "PowerState/stopping"),
	STOPPED("stopped", "PowerState/stopped"),
	TERMINATING("shutting-down", "PowerState/deallocating"),
	TERMINATED("terminated", "PowerState/deallocated");

	public final String awsName;
	public final String azureName;

	private CloudVMState(String awsName, String azureName) {
		this.awsName = awsName;
		this.azureName = azureName;
	}
}
