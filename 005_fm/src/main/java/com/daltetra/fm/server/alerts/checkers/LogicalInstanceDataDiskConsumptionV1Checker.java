/*
 * Compares a logical instance's data disk usage, taken from its latest heartbeat, against a
 * percentage threshold read from the JSON configuration. The result is SUCCESS or FAILURE with a
 * readable message. When no percentage can be computed, it logs a warning and returns
 * INCONCLUSIVE. The configuration class, check type and version it reports let the alerting
 * framework sanitize configurations and choose this implementation.
 */
package com.daltetra.fm.server.alerts.checkers;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.model.db.CheckType;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.server.alerts.CheckResult;
import com.daltetra.fm.server.alerts.CheckResultStatus;

public class LogicalInstanceDataDiskConsumptionV1Checker extends LogicalInstanceChecker {
    private static final DKULogger logger = DKULogger.getLogger("dku.fm.alerting.checker.logicalInstanceDataDiskConsumptionV1");

    private static final String CHECK_RESULT_STANDARD_MESSAGE = "Instance %s data disk consumption is at %.2f%%, %s %s%% threshold";
    private static final String CHECK_TYPE_DESCRIPTION = "data disk consumption";

    /**
     * JSON shape of this check's configuration: a single integer percentage threshold, parsed from
     * the stored string on every check.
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
        // The data disk percentage is computed from the heartbeat's bytesUsed and bytesTotal; an
        // empty result falls through to the orElseGet branch.
        return getDiskUsagePercentage(logicalInstance, heartbeatState -> heartbeatState.bytesUsed, heartbeatState -> heartbeatState.bytesTotal).map(dataDiskUsagePercentage -> {

            logger.debugV("Data disk usage percentage: %s; Threshold: %s", dataDiskUsagePercentage, configuration.threshold);

            // The comparison is inclusive. Usage of exactly 80.0 with a threshold of 80 is SUCCESS
            // and is reported as "below", while 80.01 is FAILURE and "above".
            boolean checkStatus = dataDiskUsagePercentage <= configuration.threshold;
            // The percentage is rendered with two decimals and the threshold as an integer, e.g.
            // 81.237 and 80 give "at 81.24%, above 80% threshold".
            String message = String.format(
                    CHECK_RESULT_STANDARD_MESSAGE, logicalInstanceLabel, dataDiskUsagePercentage, checkStatus ? "below": "above", configuration.threshold
            );

            return new CheckResult(checkStatus ? CheckResultStatus.SUCCESS : CheckResultStatus.FAILURE, logicalInstanceLabel, message);
        }).orElseGet(() -> {
            // The same text is logged and returned as the INCONCLUSIVE message, so nothing is
            // alerted as success or failure without data.
            logger.warnV("Missing data from %s %s to compute %s", ELEMENT_TYPE_DESCRIPTION, logicalInstance.getLabel(), CHECK_TYPE_DESCRIPTION);
            return new CheckResult(CheckResultStatus.INCONCLUSIVE, logicalInstanceLabel, String.format("Missing data from %s %s to compute %s", ELEMENT_TYPE_DESCRIPTION, logicalInstance.getLabel(), CHECK_TYPE_DESCRIPTION));
        });
    }

    @Override
    public Class<?> getConfigurationClass() {
        return Configuration.class;
    }

    @Override
    public CheckType getCheckType() {
        return CheckType.LOGICAL_INSTANCE_DATA_DISK_CONSUMPTION;
    }

    @Override
    public int getVersion() {
        return 1;
    }
}
