/*
 * Binds license enforcement to the fixed tenant id "main", so every licensing summary lookup made
 * through this service uses that one tenant.
 */
package com.daltetra.fm.server.security;

import com.daltetra.fm.server.licensing.CentralLicensingStatusService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FMLicenseEnforcementMonoTenantService extends FMLicenseEnforcementService {

    @Autowired
    public FMLicenseEnforcementMonoTenantService(CentralLicensingStatusService centralLicensingStatusService) {
        super("main", centralLicensingStatusService);
    }
}
