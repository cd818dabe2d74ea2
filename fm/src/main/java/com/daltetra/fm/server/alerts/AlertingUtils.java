package com.daltetra.fm.server.alerts;

import com.daltetra.fm.model.db.CheckType;
import com.daltetra.fm.model.db.MessagingChannelType;

import java.util.Map;

/**
 * Utility class to manage alerting configuration (empathize on configuration).
 */
public class AlertingUtils {

    // Constructors
    private AlertingUtils() {
    }

    // Common messages
    public static final String MISSING_DATA = "Missing data from %s %s to compute %s";

    // Messaging channel
    private static final Map<MessagingChannelType, Integer> MESSAGING_CHANNEL_CONFIGURATION_DEFAULT_VERSIONS = Map.of(MessagingChannelType.SMTP, 1);

    // Check reporter
    private static final Map<MessagingChannelType, Integer> CHECK_REPORTER_CONFIGURATION_DEFAULT_VERSIONS = Map.of(MessagingChannelType.SMTP, 1);

    // Check definition
    private static final Map<CheckType, Integer> CHECK_DEFINITION_CONFIGURATION_DEFAULT_VERSIONS = Map.of(
        CheckType.LOGICAL_INSTANCE_OS_DISK_CONSUMPTION, 1, CheckType.LOGICAL_INSTANCE_DATA_DISK_CONSUMPTION, 1, CheckType.LOGICAL_INSTANCE_INVALID_STATUS, 1
    );

    /**
     * @param messagingChannelType A messaging channel type
     * @return The messaging channel default configuration version number starting at 1
     */
    public static int getMessagingChannelConfigurationDefaultVersion(MessagingChannelType messagingChannelType) {
        // Types missing from the map fall back to 1. A new type therefore gets version 1 unless an
        // entry is added.
        return MESSAGING_CHANNEL_CONFIGURATION_DEFAULT_VERSIONS.getOrDefault(messagingChannelType, 1);
    }

    /**
     * @param messagingChannelType A messaging channel type
     * @return The check reporter default configuration version number starting at 1
     */
    public static int getCheckReporterConfigurationDefaultVersion(MessagingChannelType messagingChannelType) {
        // Keyed by messaging channel type, not by a reporter type. Unknown types fall back to 1.
        return CHECK_REPORTER_CONFIGURATION_DEFAULT_VERSIONS.getOrDefault(messagingChannelType, 1);
    }

    /**
     * @param checkType A check type
     * @return The check definition default configuration version number starting at 1
     */
    public static int getCheckDefinitionConfigurationDefaultVersion(CheckType checkType) {
        // Every listed check type maps to 1 and unlisted types default to 1, so this currently
        // always returns 1.
        return CHECK_DEFINITION_CONFIGURATION_DEFAULT_VERSIONS.getOrDefault(checkType, 1);
    }
}
