/*
 * Hands out one FMUsersService per tenant id, creating it on first request and reusing it
 * afterwards.
 */
package com.daltetra.fm.server.security;

import com.daltetra.fm.server.db.DatabaseAccessService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FMUsersServiceFactory {
	
	@Autowired
	private DatabaseAccessService dbService;
	
	private Map<String, FMUsersService> usersServicesPerTenant = new HashMap<>();
	
    /**
     * Synchronized so that concurrent first calls for the same tenant build only one service;
     * cached entries are never removed.
     */
    public synchronized FMUsersService get(String tenantId) {
        return usersServicesPerTenant.computeIfAbsent(tenantId, id -> new FMUsersService(id, dbService));
    }
}
