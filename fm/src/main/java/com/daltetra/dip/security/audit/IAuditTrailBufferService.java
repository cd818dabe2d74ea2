/*
 * A contract that receives each audit event together with its topic.
 */
package com.daltetra.dip.security.audit;

import com.google.gson.JsonObject;

/**
 * Keeps the latest audit events for display, next to their dispatch to the targets.
 */
public interface IAuditTrailBufferService {
    void add(String topic, JsonObject event);
}
