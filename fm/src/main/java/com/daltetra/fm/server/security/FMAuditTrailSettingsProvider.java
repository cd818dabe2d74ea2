/*
 * Builds new audit trail settings on each call with a single Log4J target whose
 * appendTopicToLogger flag is on. No other target type is configured, which matches the only type
 * that FMAuditTrailTargetFactory can build.
 */
package com.daltetra.fm.server.security;

import com.daltetra.dip.security.audit.AuditTrailSettingsProvider;
import com.daltetra.dip.security.audit.model.AuditTrailSettings;
import com.daltetra.dip.security.audit.model.Log4JTargetSettings;

import java.util.ArrayList;

/**
 * Audit provider for the fleet manager
 */
public class FMAuditTrailSettingsProvider implements AuditTrailSettingsProvider {
    @Override
    public AuditTrailSettings get() {
        Log4JTargetSettings log4JTargetSettings = new Log4JTargetSettings();
        log4JTargetSettings.appendTopicToLogger = true;

        AuditTrailSettings result = new AuditTrailSettings();
        result.targets = new ArrayList<>();
        result.targets.add(log4JTargetSettings);
        return result;
    }
}
