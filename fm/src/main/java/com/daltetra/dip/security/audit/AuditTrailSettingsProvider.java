/*
 * A supplier contract that returns the audit trail settings.
 */
package com.daltetra.dip.security.audit;

import com.daltetra.dip.security.audit.model.AuditTrailSettings;

/**
 * Gives the audit trail its targets when the audit service starts.
 */
public interface AuditTrailSettingsProvider {
    AuditTrailSettings get();
}
