/*
 * Keeps one FMUsersService per tenant id. computeIfAbsent builds the service on the first request
 * for that id, and every later call returns the same instance, so the tenant is resolved only
 * once.
 */
package com.daltetra.fm.server.security;

import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.fm.server.db.DatabaseAccessService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FMUsersServiceFactory {
    @Autowired
    private DatabaseAccessService dbService;
    @Autowired
    private AuditTrailService auditTrailService;

    private Map<String, FMUsersService> usersServicesPerTenant = new ConcurrentHashMap<>();

    public FMUsersService get(String tenantId) {
        return usersServicesPerTenant.computeIfAbsent(tenantId, id -> new FMUsersService(id, dbService, auditTrailService));
    }
}
