/*
 * Static lookups and lifecycle checks shared by the instance services. They find a tenant-scoped
 * logical instance, its physical instance and its attached data volume. They also derive an
 * effective lifecycle stage by treating a running instance with a stale heartbeat as not
 * responding.
 */
package com.daltetra.fm.server.instances;

import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.PhysicalDataVolume;
import com.daltetra.fm.model.db.PhysicalInstance;
import com.daltetra.fm.server.db.DatabaseAccessService;

public class InstancesHelper {
    
    /**
     * Two minutes in milliseconds: 2 × 60 × 1000 = 120000.
     */
    private static final long HEARTBEAT_TIMEOUT = 2 * 60 * 1000;
    
    private InstancesHelper() {
    }
    
	/**
	 * Both tenant and instance id must match, so an id from another tenant is not found here.
	 */
	public static LogicalInstance getInstance(DatabaseAccessService dbService, String tenantId, String instanceId) {
		return dbService.getSingleResult(LogicalInstance.class,"SELECT li from logicalinstance li where li.tenant.id = ?1 AND li.id = ?2", tenantId, instanceId);
	}
	
	/**
	 * Only a volume that is not detached counts; a null detached flag is treated the same as
	 * false.
	 */
	public static PhysicalDataVolume getVolume(DatabaseAccessService dbService, LogicalInstance li) {
		return dbService.getSingleResult(PhysicalDataVolume.class,"SELECT pdv from physicaldatavolume pdv WHERE pdv.logicalInstance=?1 AND (pdv.detached = FALSE OR pdv.detached IS NULL)", li);
	}
	
	/**
	 * Returns the stored stage as is, without the heartbeat check that computeLifeCycleStage
	 * applies.
	 */
	public static PhysicalInstance.LifecycleStage getLifeCycleStage(DatabaseAccessService dbService, String tenantId, String instanceId) {
		LogicalInstance li = getInstanceMandatory(dbService, tenantId, instanceId);
		PhysicalInstance pi = getPhysicalInstance(dbService,li);
		return pi.getLifecycleStage();
	}
	
	public static void assertInstanceRunning(PhysicalInstance.LifecycleStage stage) {
		if (stage != PhysicalInstance.LifecycleStage.RUNNING) {
			throw new IllegalStateException("Instance is not currently running or not responding. Please wait or start it manually.");
		}
	}
	
	public static LogicalInstance getInstanceMandatory(DatabaseAccessService dbService, String tenantId, String instanceId) {
		LogicalInstance li = getInstance(dbService, tenantId, instanceId);
		if (li == null) {
			throw new IllegalArgumentException("Instance does not exist. It may have been deleted.");
		}
		return li;
	}
	
	public static PhysicalInstance getPhysicalInstance(DatabaseAccessService dbService, LogicalInstance li) {
		return dbService.getSingleResult(PhysicalInstance.class,"SELECT pi from physicalinstance pi where pi.logicalInstance=?1", li);
	}
	
	public static PhysicalInstance getPhysicalInstance(DatabaseAccessService dbService, String tenantId, String instanceId) {
		return getPhysicalInstance(dbService, getInstanceMandatory(dbService, tenantId, instanceId));
	}
	
	/**
	 * Math.max clamps a heartbeat stamped in the future to zero elapsed time, so it counts as
	 * fresh. Example: a heartbeat 130000 ms ago gives 130000 ≥ 120000, so it is in timeout; 90000
	 * ms ago is not.
	 */
	private static boolean isInTimeOut(long lastHeartbeatTimestamp) {
		return Math.max(0, System.currentTimeMillis() - lastHeartbeatTimestamp) >= InstancesHelper.HEARTBEAT_TIMEOUT;
	}
	
	/**
	 * Only RUNNING can be downgraded, to NOT_RESPONDING; every other stored stage is returned
	 * unchanged whatever the heartbeat age.
	 */
	public static PhysicalInstance.LifecycleStage computeLifeCycleStage(PhysicalInstance instance) {
		PhysicalInstance.LifecycleStage result = instance.getLifecycleStage();
		if (result == PhysicalInstance.LifecycleStage.RUNNING && isInTimeOut(instance.getLastHeartbeatTimestamp()) ) {
			result = PhysicalInstance.LifecycleStage.NOT_RESPONDING;
		}
		return result;
	}
	
}
