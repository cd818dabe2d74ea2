/*
 * Checks a logical instance's OS disk usage against a configured percentage threshold, following
 * the same flow as the data disk check but with the OS byte counters from the heartbeat. The
 * configuration is parsed from JSON on each call. A computed percentage yields SUCCESS or FAILURE,
 * and a missing percentage yields a logged warning and INCONCLUSIVE. The reported check type and
 * version identify this implementation to the alerting framework.
 */
package com.daltetra.fm.server.alerts.checkers;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.model.db.CheckType;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.server.alerts.CheckResult;
import com.daltetra.fm.server.alerts.CheckResultStatus;

public class LogicalInstanceOSDiskConsumptionV1Checker extends LogicalInstanceChecker {
    private static final DKULogger logger = DKULogger.getLogger("dku.fm.alerting.checker.logicalInstanceOsDiskConsumptionV1");

    private static final String CHECK_RESULT_STANDARD_MESSAGE = "Instance %s OS disk consumption is at %.2f%%, %s %s%% threshold";

    private static final String CHECK_TYPE_DESCRIPTION = "OS disk consumption";

    /**
     * Configuration is a single integer threshold in percent, read from the JSON string passed to
     * check.
     */
    private static class Configuration {
        private int threshold;

        public int getThreshold() {
            return threshold;
        }
    }

    @Override
    public CheckResult check(String configurationAsString, LogicalInstance logicalInstance) {
        String logicalInstanceLabel = logicalInstance.getLabel();

        Configuration configuration = JSON.parse(configurationAsString, Configuration.class);
        // The heartbeat's osBytesUsed and osBytesTotal feed the percentage, so this check is
        // independent of the data disk counters.
        return getDiskUsagePercentage(logicalInstance, heartbeatState -> heartbeatState.osBytesUsed, heartbeatState -> heartbeatState.osBytesTotal).map(osDiskUsagePercentage -> {

            logger.debugV("Data disk usage percentage: %s ; Threshold: %s", osDiskUsagePercentage, configuration.threshold);

            // Being at or under the threshold passes. With a threshold of 90, 90.0 gives SUCCESS
            // ("below") and 90.5 gives FAILURE ("above").
            boolean checkStatus = osDiskUsagePercentage <= configuration.threshold;
            String message = String.format(
                    CHECK_RESULT_STANDARD_MESSAGE, logicalInstanceLabel, osDiskUsagePercentage, checkStatus ? "below": "above", configuration.threshold
            );
            // The instance label is passed alongside the status and message.
            return new CheckResult(checkStatus ? CheckResultStatus.SUCCESS :CheckResultStatus.FAILURE, logicalInstanceLabel, message);
        }).orElseGet(() -> {
            // When no heartbeat data is usable, or the instance has no current or responsive
            // physical instance, the result is INCONCLUSIVE rather than a failure.
            logger.warnV("Missing data from %s %s to compute %s", ELEMENT_TYPE_DESCRIPTION, logicalInstanceLabel, CHECK_TYPE_DESCRIPTION);
            return new CheckResult(CheckResultStatus.INCONCLUSIVE, logicalInstanceLabel, String.format("Missing data from %s %s to compute %s", ELEMENT_TYPE_DESCRIPTION, logicalInstanceLabel, CHECK_TYPE_DESCRIPTION));
        });
    }

    @Override
    public Class<?> getConfigurationClass() {
        return Configuration.class;
    }

    @Override
    public CheckType getCheckType() {
        return CheckType.LOGICAL_INSTANCE_OS_DISK_CONSUMPTION;
    }

    @Override
    public int getVersion() {
        return 1;
    }

}
