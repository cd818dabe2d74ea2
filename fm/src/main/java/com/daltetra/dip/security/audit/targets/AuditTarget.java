/*
 * Base class of audit destinations. Subclasses set baseSettings and implement handle.
 */
package com.daltetra.dip.security.audit.targets;

import com.daltetra.dip.security.audit.AuditObj;
import com.daltetra.dip.security.audit.model.AuditTrailTargetSettings;

/**
 * One destination of audit events. baseSettings holds the topic and routing-key filters the
 * dispatcher applies before calling handle.
 */
public abstract class AuditTarget {
    protected AuditTrailTargetSettings baseSettings;

    public AuditTrailTargetSettings getSettings() {
        return baseSettings;
    }

    public abstract void handle(AuditObj auditObj) throws Exception;

    /**
     * Does nothing by default, so only targets with something to release need to override it.
     */
    public void shutdown() throws Exception {
    }
}
