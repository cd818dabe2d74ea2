/*
 * Builds FM's user-authentication service by passing every injected collaborator straight to the
 * shared base class, then setting two inherited fields for FM.
 */
package com.daltetra.fm.server.security.auth;

import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UserAuthenticationService;
import com.daltetra.dip.security.auth.UserCredentialsAuthenticator;
import com.daltetra.dip.security.auth.UserSupplier;
import com.daltetra.dip.server.services.DkuUsersService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.DkuLicenseEnforcementService;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FMUserAuthenticationService extends UserAuthenticationService {

    @Autowired
    public FMUserAuthenticationService(AuditTrailService auditTrailService,
                                      DkuUsersService usersService,
                                      TransactionService transactionService,
                                      List<UserCredentialsAuthenticator> userAuthenticators,
                                      List<UserSupplier> userSuppliers,
                                      DkuLicenseEnforcementService licenseEnforcementService) {
        super(auditTrailService, usersService, transactionService, userAuthenticators, userSuppliers, licenseEnforcementService);
        // Settings are fetched through FMApp's static accessor during construction, so they must
        // already be loadable when Spring creates this bean; authSyncSettings is captured once,
        // and a later reassignment of that field on FMSettings is not seen here.
        FMSettings fmSettings = FMApp.getFMSettingsUnsafe();
        this.authSyncSettings = fmSettings.authSyncSettings;
        // Turns on the inherited isEmailSafe flag for FM; what it changes is decided by the base
        // class.
        isEmailSafe = true;
    }
}
