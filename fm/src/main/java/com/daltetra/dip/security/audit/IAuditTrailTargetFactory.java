/*
 * Contract for turning one audit target settings entry into a live AuditTarget; AuditDispatcher
 * looks it up as a Spring bean.
 */
package com.daltetra.dip.security.audit;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.audit.model.AuditTrailTargetSettings;
import com.daltetra.dip.security.audit.targets.AuditTarget;

import java.io.IOException;

public interface IAuditTrailTargetFactory {
    public AuditTarget build(AuditTrailTargetSettings settings) throws IOException, DKUSecurityException;
}
