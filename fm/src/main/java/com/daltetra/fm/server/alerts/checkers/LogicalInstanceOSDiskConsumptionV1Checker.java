/*
 * Checks a logical instance's OS disk usage against a configured percentage threshold. It works
 * like the data disk check but reads osBytesUsed and osBytesTotal from the heartbeat. A value at
 * or below the threshold gives SUCCESS, and a value above it gives FAILURE. If no percentage can
 * be computed, the result is INCONCLUSIVE.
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
		
		// Selecting the OS byte counters is the only thing that makes this check differ in what it
		// measures from the data disk check.
		return getDiskUsagePercentage(logicalInstance, s -> s.osBytesUsed, s -> s.osBytesTotal)
				.map(osDiskUsagePercentage -> {
					logger.debugV("Data disk usage percentage: %s ; Threshold: %s", osDiskUsagePercentage, configuration.threshold);
					// The comparison is inclusive. With threshold 90, 92.345 is formatted by %.2f
					// as "92.35%" and gives FAILURE with "above". 90.0 gives SUCCESS with "below".
					boolean checkStatus = osDiskUsagePercentage <= configuration.threshold;
					String message = String.format(CHECK_RESULT_STANDARD_MESSAGE, logicalInstanceLabel, osDiskUsagePercentage, checkStatus ? "below" : "above", configuration.threshold);

					return new CheckResult(checkStatus ? CheckResultStatus.SUCCESS : CheckResultStatus.FAILURE, logicalInstanceLabel, message);
				})
				.orElseGet(() -> {
					logger.warnV("Missing data from %s %s to compute %s", ELEMENT_TYPE_DESCRIPTION, logicalInstanceLabel, CHECK_TYPE_DESCRIPTION);
					return new CheckResult(
							CheckResultStatus.INCONCLUSIVE,
							logicalInstanceLabel,
							String.format("Missing data from %s %s to compute %s", ELEMENT_TYPE_DESCRIPTION, logicalInstanceLabel, CHECK_TYPE_DESCRIPTION));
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
		return CheckType.LOGICAL_INSTANCE_OS_DISK_CONSUMPTION;
	}

	@Override
	public int getVersion() {
		return 1;
	}
}
