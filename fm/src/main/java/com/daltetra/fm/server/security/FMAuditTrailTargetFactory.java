/*
 * Turns audit target settings into a working target. Only Log4JTargetSettings are supported. Any
 * other settings type, and null since instanceof is false for it, raises IllegalArgumentException
 * naming the rejected settings.
 */
package com.daltetra.fm.server.security;

import com.daltetra.dip.security.audit.IAuditTrailTargetFactory;
import com.daltetra.dip.security.audit.model.AuditTrailTargetSettings;
import com.daltetra.dip.security.audit.model.Log4JTargetSettings;
import com.daltetra.dip.security.audit.targets.AuditTarget;
import com.daltetra.dip.security.audit.targets.Log4JTarget;

import org.springframework.stereotype.Service;

@Service
public class FMAuditTrailTargetFactory implements IAuditTrailTargetFactory{
    @Override
    public AuditTarget build(AuditTrailTargetSettings atts) {
        if (atts instanceof Log4JTargetSettings) {
            return new Log4JTarget((Log4JTargetSettings) atts);
        }
        
        throw new IllegalArgumentException("Invalid audit target: "+atts);
    }
}
