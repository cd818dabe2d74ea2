/*
 * Checks a logical instance's data disk usage against a configured percentage threshold. Usage
 * comes from the heartbeat's bytesUsed and bytesTotal through the base class helper. A value at or
 * below the threshold gives SUCCESS, and a value above it gives FAILURE. If no percentage can be
 * computed, the result is INCONCLUSIVE.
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
	 * Parsed from the check's JSON configuration; threshold is a whole percentage.
	 */
	private static class Configuration {
		private int threshold;

		public int getThreshold() {
			return threshold;
		}
	}

	@Override
	public CheckResult check(final String configurationAsString, final LogicalInstance logicalInstance) {
		final String logicalInstanceLabel = logicalInstance.getLabel();
		final Configuration configuration = Configuration.class.cast(JSON.parse(configurationAsString, Configuration.class));
		
		// The helper's Optional picks the branch: a value is judged against the threshold, and
		// empty leads to the inconclusive result.
		return getDiskUsagePercentage(logicalInstance, s -> s.bytesUsed, s -> s.bytesTotal)
				.map(dataDiskUsagePercentage -> {
					logger.debugV("Data disk usage percentage: %s; Threshold: %s", dataDiskUsagePercentage, configuration.threshold);
					// The comparison is inclusive. With threshold 80, 80.0 gives SUCCESS and the
					// word "below". 85.5 gives FAILURE with "Instance X data disk consumption is
					// at 85.50%, above 80% threshold".
					boolean checkStatus = dataDiskUsagePercentage <= configuration.threshold;
					String message = String.format(CHECK_RESULT_STANDARD_MESSAGE, logicalInstanceLabel, dataDiskUsagePercentage, checkStatus ? "below" : "above", configuration.threshold);

					return new CheckResult(checkStatus ? CheckResultStatus.SUCCESS : CheckResultStatus.FAILURE, logicalInstanceLabel, message);
				})
				.orElseGet(() -> {
					logger.warnV("Missing data from %s %s to compute %s", LogicalInstanceChecker.ELEMENT_TYPE_DESCRIPTION, logicalInstance.getLabel(), CHECK_TYPE_DESCRIPTION);
					
					return new CheckResult(
							CheckResultStatus.INCONCLUSIVE,
							logicalInstanceLabel,
							String.format("Missing data from %s %s to compute %s", ELEMENT_TYPE_DESCRIPTION, logicalInstance.getLabel(), CHECK_TYPE_DESCRIPTION));
				});
	}

	@Override
	public Class<?> getConfigurationClass() {
		return Configuration.class;
	}

	@Override
	public CheckType getCheckType() {
		// The check type and version 1 together identify this checker and its configuration
		// format.
		return CheckType.LOGICAL_INSTANCE_DATA_DISK_CONSUMPTION;
	}

	@Override
	public int getVersion() {
		return 1;
	}
}
