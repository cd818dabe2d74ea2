/*
 * A Spring service implementation of the buffer that discards every event it receives.
 */
package com.daltetra.dip.security.audit;

import com.google.gson.JsonObject;

import org.springframework.stereotype.Service;

/**
 * Keeps nothing: events only go to the targets.
 */
@Service
public class NoopAuditTrailBufferService implements IAuditTrailBufferService {
    @Override
    public void add(String topic, JsonObject event) {
    }
}
