/*
 * Works out the state shown for a load balancer from an optional background job and a physical
 * status. A live job decides the state through its action. Otherwise the physical status is
 * reduced to PROVISIONING, PROVISIONED or NOT_PROVISIONED. computeState can be called again to
 * recompute with the job stored at construction.
 */
package com.daltetra.fm.model.published;

import com.daltetra.fm.server.core.FMFutureResponse;

public class LoadBalancerLogicalStatus {
	public FMFutureResponse job;
	public LogicalStatus state;
	public boolean isActionInProgress;

	public LoadBalancerLogicalStatus(LoadBalancerDTO.PhysicalStatus physicalStatus, FMFutureResponse job) {
		this.job = job;
		computeState(physicalStatus);
	}

	public void computeState(LoadBalancerDTO.PhysicalStatus physicalStatus) {
		// A job counts only when it is non-null and alive; a finished job falls back to the
		// physical status.
		isActionInProgress = job != null && job.alive;

		if (isActionInProgress) {
			state = getStateFromActionInProgress(job.action);
		} else {
			state = getStateFromPhysicalStatus(physicalStatus);
		}
	}

	private LogicalStatus getStateFromActionInProgress(FMFutureResponse.Action actionInProgress) {
		// Switching on a null action throws NullPointerException, so a live job must carry an
		// action.
		switch (actionInProgress) {
		case DELETE:
			return LogicalStatus.DELETING;
		case DEPROVISION:
			return LogicalStatus.DEPROVISIONING;
		case PROVISION:
			return LogicalStatus.PROVISIONING;
		case REPROVISION:
			return LogicalStatus.REPROVISIONING;
		case UPDATE:
			return LogicalStatus.UPDATING;
		default:
			// Any action not listed above leaves the state null.
			return null;
		}

	}

	private LogicalStatus getStateFromPhysicalStatus(LoadBalancerDTO.PhysicalStatus physicalStatus) {
		// When no job is live, physicalStatus must be non-null, because switching on null throws
		// NullPointerException.
		switch (physicalStatus) {
		case PROVISIONING:
			return LogicalStatus.PROVISIONING;
		case NEED_REPROVISIONING:
		case NEED_UPDATING:
		case PROVISIONED:
			// NEED_REPROVISIONING and NEED_UPDATING are still shown as PROVISIONED.
			return LogicalStatus.PROVISIONED;
		case NOT_PROVISIONED:
		default:
			return LogicalStatus.NOT_PROVISIONED;

		}
	}

	public enum LogicalStatus {
		PROVISIONING, DEPROVISIONING, REPROVISIONING, UPDATING, NOT_PROVISIONED, PROVISIONED, DELETING;
	}
}
