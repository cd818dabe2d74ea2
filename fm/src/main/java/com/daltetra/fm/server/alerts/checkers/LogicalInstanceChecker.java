/*
 * Base for alert checks on a logical instance. It loads the instance by id through the thread's
 * entity manager. If the current physical instance is deprovisioning, it returns INCONCLUSIVE,
 * because the instance may be inconsistent. Otherwise it passes the instance to the subclass's
 * check. Subclasses use getDiskUsagePercentage to turn the last heartbeat into a disk usage
 * percentage.
 */
package com.daltetra.fm.server.alerts.checkers;

import com.daltetra.fm.model.Utils;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.PhysicalInstance;
import com.daltetra.fm.server.agentapi.AgentAPIController;
import com.daltetra.fm.server.alerts.AlertingDBService;
import com.daltetra.fm.server.alerts.CheckResult;
import com.daltetra.fm.server.alerts.CheckResultStatus;
import com.daltetra.fm.server.instances.InstancesHelper;

import java.util.Optional;
import java.util.function.Function;

public abstract class LogicalInstanceChecker extends Checker {
	protected static final String ELEMENT_TYPE_DESCRIPTION = "instance";

	@Override
	public CheckResult check(final String configurationAsString, String logicalInstanceId, AlertingDBService dbService) {
		final LogicalInstance logicalInstance = dbService.getThreadEM().find(LogicalInstance.class, logicalInstanceId);
		
		if (logicalInstance.getCurrentPhysicalInstance() != null &&
				logicalInstance.getCurrentPhysicalInstance().getLifecycleStage() == PhysicalInstance.LifecycleStage.DEPROVISIONING) {
			return new CheckResult(
					CheckResultStatus.INCONCLUSIVE,
					logicalInstance.getLabel(),
					"Skipping the check as the instance is deprovisioning and may be in an inconsistent state");
		}
			
		return check(configurationAsString, logicalInstance);
	}
	
	/**
	 * Runs only after the deprovisioning guard has passed, on an instance already loaded.
	 */
	protected abstract CheckResult check(final String configurationAsString, LogicalInstance logicalInstance);
	
	/**
	 * The two getters pick which heartbeat fields count as used and total bytes, so one helper
	 * covers both data and OS disks.
	 */
	protected Optional<Double> getDiskUsagePercentage(final LogicalInstance logicalInstance, Function<AgentAPIController.HeartbeatState, Long> usageGetter,  Function<AgentAPIController.HeartbeatState, Long> totalGetter) {
		// Returns empty when there is no current physical instance or the instance is in timeout,
		// so old heartbeat data is not judged. Otherwise the last heartbeat state is parsed and
		// the selected values go to Utils.computePercentage.
		if (logicalInstance.getCurrentPhysicalInstance() != null && !InstancesHelper.isLogicalInstanceInTimeout(logicalInstance)) {
			PhysicalInstance physicalInstance =logicalInstance.getCurrentPhysicalInstance();
			Optional<AgentAPIController.HeartbeatState> heartbeatState = Utils.parseHeartbeatState(Optional.ofNullable(physicalInstance.getLastHeartbeatState()));
			return Utils.computePercentage(heartbeatState.map(usageGetter), heartbeatState.map(totalGetter));
		}

		return Optional.empty();
	}

}
