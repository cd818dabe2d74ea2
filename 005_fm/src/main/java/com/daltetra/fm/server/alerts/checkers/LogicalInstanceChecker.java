/*
 * Base for checks whose target is a logical instance. The inherited id-based check looks up the
 * LogicalInstance through the alerting DB service's thread entity manager and passes it to the
 * subclass's two-argument check. getDiskUsagePercentage is the shared helper for disk checks. It
 * reads the current physical instance's last heartbeat state and turns two caller-chosen byte
 * counts into a percentage, or returns empty when no usable state exists.
 */
package com.daltetra.fm.server.alerts.checkers;

import com.daltetra.fm.model.Utils;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.PhysicalInstance;
import com.daltetra.fm.server.agentapi.AgentAPIController.HeartbeatState;
import com.daltetra.fm.server.alerts.AlertingDBService;
import com.daltetra.fm.server.alerts.CheckResult;
import com.daltetra.fm.server.instances.InstancesHelper;

import java.util.Optional;
import java.util.function.Function;

public abstract class LogicalInstanceChecker extends Checker {
    protected static final String ELEMENT_TYPE_DESCRIPTION = "instance";

    @Override
    public CheckResult check(String configuration, String elementId, AlertingDBService dbService) {
        return check(configuration, dbService.getThreadEM().find(LogicalInstance.class, elementId));
    }

    protected abstract CheckResult check(String configuration, LogicalInstance logicalInstance);

    protected Optional<Double> getDiskUsagePercentage(LogicalInstance logicalInstance, Function<HeartbeatState, Long> usageGetter, Function<HeartbeatState, Long> totalGetter) {
        // Without a current physical instance, or when it is in timeout, there is no usable heartbeat state
        if (logicalInstance.getCurrentPhysicalInstance() == null || InstancesHelper.isLogicalInstanceInTimeout(logicalInstance)) {
            return Optional.empty();
        }
        PhysicalInstance physicalInstance = logicalInstance.getCurrentPhysicalInstance();

        // Both getters are mapped over the same parsed state, so usage and total always come from
        // one heartbeat; an absent or unparsable stored state leaves both inputs empty.
        Optional<HeartbeatState> heartbeatState = Utils.parseHeartbeatState(Optional.ofNullable(physicalInstance.getLastHeartbeatState()));
        return Utils.computePercentage(
                heartbeatState.map(usageGetter),
                heartbeatState.map(totalGetter)
        );
    }
}
