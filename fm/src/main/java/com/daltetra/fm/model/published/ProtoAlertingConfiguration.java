/*
 * Holds the input for an alerting configuration. Unlike AlertingConfigurationDTO, its lists are
 * not initialized and may be null.
 */
package com.daltetra.fm.model.published;

import java.util.List;

public class ProtoAlertingConfiguration {
    public List<ProtoCheckDefinition> checkDefinitions;
    public List<ProtoMessagingChannel> messagingChannels;
    public List<ProtoCheckReporter> checkReporters;
}
