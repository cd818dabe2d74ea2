/*
 * Describes one alert check: its type, the reporter ids it uses, its timing periods and a
 * configuration text.
 */
package com.daltetra.fm.model.published;

import com.daltetra.fm.model.db.CheckType;

import java.util.List;

public class CheckDefinitionDTO {
    public String id;
    public CheckType type;
    public List<String> checkReporterIds;
    public Integer gracePeriodInSec;
    public Integer resendNotificationPeriodInSec;

    public String configuration;
    /**
     * A primitive int, so it defaults to 0 when never set.
     */
    public int configurationVersion;
}
