/*
 * Reports whether a logical instance's current physical instance is in a bad lifecycle stage. The
 * stage is computed from the physical instance. FAILED and NOT_RESPONDING give FAILURE, and any
 * other stage gives SUCCESS with a "back to a valid status" message. An instance without a
 * physical instance gives a logged error and INCONCLUSIVE. The configuration has no fields, and
 * check never reads the configuration string.
 */
package com.daltetra.fm.server.alerts.checkers;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.fm.model.db.CheckType;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.PhysicalInstance;
import com.daltetra.fm.model.db.PhysicalInstance.LifecycleStage;
import com.daltetra.fm.server.alerts.CheckResult;
import com.daltetra.fm.server.alerts.CheckResultStatus;
import com.daltetra.fm.server.instances.InstancesHelper;

import java.util.Set;

public class LogicalInstanceInvalidStatusV1Checker extends LogicalInstanceChecker {
    private static final DKULogger logger = DKULogger.getLogger("dku.fm.alerting.checker.logicalInstanceInvalidStatusV1");

    /**
     * Only these two stages count as invalid; every other stage passes.
     */
    private static final Set<LifecycleStage> INVALID_PHYSICAL_INSTANCE_STAGES = Set.of(
            LifecycleStage.FAILED,
            LifecycleStage.NOT_RESPONDING
    );

    private static final String CHECK_RESULT_STANDARD_MESSAGE = "Instance %s %s";

    /**
     * Has no fields because this check takes no parameters; it serves only as the parse target for
     * sanitizing.
     */
    private static class Configuration {
    }

    @Override
    public CheckResult check(String configurationAsString, LogicalInstance logicalInstance) {
        String logicalInstanceLabel = logicalInstance.getLabel();
        if (logicalInstance.getCurrentPhysicalInstance() != null) {
            PhysicalInstance physicalInstance = logicalInstance.getCurrentPhysicalInstance();
            // The stage is derived through InstancesHelper, and no timeout test is made first,
            // unlike the disk checks.
            LifecycleStage lifecycleStage = InstancesHelper.computeLifeCycleStage(physicalInstance);
            logger.debugV("Machine status found: %s", lifecycleStage.name());

            boolean check = !INVALID_PHYSICAL_INSTANCE_STAGES.contains(lifecycleStage);
            // The SUCCESS wording lets the same check report recovery after an earlier failure. A
            // NOT_RESPONDING stage puts "has unexpected status NOT_RESPONDING" after the label.
            String statusMessage = check ? " is back to a valid status": " has unexpected status " + lifecycleStage;
            String message = String.format(CHECK_RESULT_STANDARD_MESSAGE, logicalInstanceLabel, statusMessage);

            return new CheckResult(check ? CheckResultStatus.SUCCESS : CheckResultStatus.FAILURE, logicalInstanceLabel, message);
        }
        // This path logs the instance id rather than the label, which makes the entity findable in
        // the database.
        logger.errorV("Invalid status has been checked on logical instance %s that has no associated physical instance", logicalInstance.getId());
        return new CheckResult(CheckResultStatus.INCONCLUSIVE, logicalInstanceLabel, String.format("Missing data from %s %s to compute %s", ELEMENT_TYPE_DESCRIPTION, logicalInstanceLabel, "status"));
    }

    @Override
    public Class<?> getConfigurationClass() {
        return Configuration.class;
    }

    @Override
    public CheckType getCheckType() {
        return CheckType.LOGICAL_INSTANCE_INVALID_STATUS;
    }

    @Override
    public int getVersion() {
        return 1;
    }


}
