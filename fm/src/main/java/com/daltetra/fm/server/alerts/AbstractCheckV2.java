/*
 * Base class for alert checks: each subclass works out one element's status from its configuration
 * and the alerting database.
 */
package com.daltetra.fm.server.alerts;

/**
 * A check run on one element, given its sanitized JSON configuration.
 */
public abstract class AbstractCheckV2 {
    public abstract CheckResult check(String configuration, String elementId, AlertingDBService dbService);
}
