/*
 * Groups the alert check definitions, messaging channels and reporters into one configuration.
 */
package com.daltetra.fm.model.published;

import java.util.ArrayList;
import java.util.List;

public class AlertingConfigurationDTO {
    public List<CheckDefinitionDTO> checkDefinitions;
    public List<MessagingChannelDTO> messagingChannels;
    public List<CheckReporterDTO> checkReporters;

    /**
     * Each list starts empty, so callers can append without null checks.
     */
    public AlertingConfigurationDTO() {
        checkDefinitions = new ArrayList<>();
        messagingChannels = new ArrayList<>();
        checkReporters = new ArrayList<>();
    }
}
