package com.daltetra.fm.server.alerts.checkers;

import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.model.db.CheckType;
import com.daltetra.fm.server.alerts.AbstractCheckV2;
import com.daltetra.fm.server.alerts.AlertingDBService;
import com.daltetra.fm.server.alerts.CheckResult;

/**
 * A checker is identified by its check type together with its configuration version.
 */
public abstract class Checker extends AbstractCheckV2 {
    /**
     * Performs the check.
     *
     * @param elementId uniquely identify the element to check
     * @param configuration must be sanitized
     */
    public abstract CheckResult check(String configuration, String elementId, AlertingDBService dbService);

    /**
     * Used by sanitizeConfiguration.
     * @return the class of the POJO used to parse the configuration
     */
    protected abstract Class<?> getConfigurationClass();

    /**
     * The type of check performed by this checker.
     */
    public abstract CheckType getCheckType();

    /**
     * Used to version the checker configurations.
     */
    public abstract int getVersion();

    /**
     * The configuration is a String as it can be heterogeneous between different
     * types of checkers.
     *
     * @param configuration that must be sanitized
     * @return the sanitized configuration as a JSON string
     */
    public String sanitizeConfiguration(String configuration) {
        // Round-trips the configuration through the configuration class. The stored string is
        // therefore what that class serializes back to, and input that cannot be parsed fails here
        // rather than at check time.
        return JSON.json(JSON.parse(configuration, getConfigurationClass()));
    }

}
