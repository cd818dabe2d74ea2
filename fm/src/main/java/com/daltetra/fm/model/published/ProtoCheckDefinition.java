/*
 * Holds the input for an alert check. It has no configurationVersion field, unlike
 * CheckDefinitionDTO.
 */
package com.daltetra.fm.model.published;

import com.daltetra.fm.model.db.CheckType;

import java.util.List;

public class ProtoCheckDefinition {
    public String id;
    public CheckType type;
    public List<String> checkReporterIds;
    public Integer gracePeriodInSec;
    public Integer resendNotificationPeriodInSec;

    public String configuration;
}
