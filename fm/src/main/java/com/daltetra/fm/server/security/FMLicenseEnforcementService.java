/*
 * Implements the license enforcement hooks for one tenant id fixed at construction. The
 * user-quota, LDAP and permission-change checks do nothing, and only getLimitsStatus does work, by
 * asking the central licensing service for that tenant's global summary.
 */
package com.daltetra.fm.server.security;

import com.daltetra.dip.server.services.licensing.DkuLicenseEnforcementService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.fm.server.licensing.CentralLicensingStatusService;

import org.springframework.beans.factory.annotation.Autowired;

public class FMLicenseEnforcementService implements DkuLicenseEnforcementService {

    @Autowired
    private CentralLicensingStatusService centralLicensingStatusService;

    private final String tenantId;

    public FMLicenseEnforcementService(String tenantId, CentralLicensingStatusService centralLicensingStatusService) {
        this.tenantId = tenantId;
        this.centralLicensingStatusService = centralLicensingStatusService;
    }

    @Override
    public void checkUsersOverQuota(String explanation) {
        // By default, we don't do anything
    }
    @Override
    public void checkLdapAllowed() {
    }

    public LimitsStatusComputer.LicenseLimitsStatus getLimitsStatus() {
        LimitsStatusComputer.LicenseLimitsStatus globalStatus = centralLicensingStatusService.getGlobalLicensingSummary(tenantId).globalStatus;
        // When the summary has no global status, a fresh default LicenseLimitsStatus is returned,
        // so callers never get null from here.
        return globalStatus != null ? globalStatus : new LimitsStatusComputer.LicenseLimitsStatus();
    }

    @Override
    public void checkPermissionChangeIsValid() {

    }
}
