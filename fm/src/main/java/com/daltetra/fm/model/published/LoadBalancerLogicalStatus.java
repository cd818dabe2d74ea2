/*
 * Turns a load balancer's physical status and an optional job into the state shown to users. A
 * live job takes precedence, and its action picks an in-progress state such as DELETING or
 * UPDATING. Otherwise the physical status is reduced to PROVISIONING, PROVISIONED or
 * NOT_PROVISIONED. The constructor stores the job before calling computeState, because
 * computeState reads the job field, and computeState can be called again later with a new physical
 * status.
 */
package com.daltetra.fm.model.published;

import com.daltetra.fm.server.core.FMFutureResponse;

public class LoadBalancerLogicalStatus {

    public enum LogicalStatus {

        PROVISIONING,
        DEPROVISIONING,
        REPROVISIONING,
        UPDATING,
        NOT_PROVISIONED,
        PROVISIONED,
        DELETING;
    }

    public FMFutureResponse<?> job;
    public LogicalStatus state;
    public boolean isActionInProgress;


    public LoadBalancerLogicalStatus(LoadBalancerDTO.PhysicalStatus physicalStatus, FMFutureResponse<?> job) {
        this.job = job;
        computeState(physicalStatus);
    }

    public void computeState(LoadBalancerDTO.PhysicalStatus physicalStatus) {
        // A null job, or a job that is no longer alive, counts as no action, and the physical
        // status then decides the state.
        this.isActionInProgress = job != null && job.alive;
        if (this.isActionInProgress) {
            this.state = getStateFromActionInProgress(job.action);
        } else {
            this.state = getStateFromPhysicalStatus(physicalStatus);
        }
    }

    private LogicalStatus getStateFromActionInProgress(FMFutureResponse.Action actionInProgress) {
        switch (actionInProgress){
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
            // nop
        }
        return null; // should not happen
    }

    private LogicalStatus getStateFromPhysicalStatus(LoadBalancerDTO.PhysicalStatus physicalStatus) {
        // A null physicalStatus throws NullPointerException here, because switching on a null enum
        // fails.
        switch (physicalStatus){
        case PROVISIONING:
            return LogicalStatus.PROVISIONING;
        case PROVISIONED:
        // Balancers that need updating or reprovisioning still report PROVISIONED, and only
        // NOT_PROVISIONED reaches the default branch.
        case NEED_UPDATING:
        case NEED_REPROVISIONING:
            return LogicalStatus.PROVISIONED;
        default:
            return LogicalStatus.NOT_PROVISIONED;
        }
    }
}
