/*
 * Adapts the shared UserAuthenticationService to FM by passing every collaborator to the base
 * constructor unchanged, then setting two inherited fields. The authentication sync settings are
 * copied from the FM settings when the service is constructed. Email addresses are also declared
 * safe, since FM uses them as logins.
 */
package com.daltetra.fm.server.security.auth;

import com.daltetra.dip.security.PasswordEncryptionService;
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
    public FMUserAuthenticationService(
            AuditTrailService auditTrailService,
            DkuUsersService usersService,
            TransactionService transactionService,
            List<UserCredentialsAuthenticator> userAuthenticators,
            List<UserSupplier> userSuppliers,
            DkuLicenseEnforcementService licenseEnforcementService,
            PasswordEncryptionService symetricCryptoService
    ) {
        super(
                auditTrailService,
                usersService,
                transactionService,
                userAuthenticators,
                userSuppliers,
                licenseEnforcementService,
                symetricCryptoService
        );

        // The settings are read only once, at construction, and the field keeps the reference
        // obtained then.
        FMSettings fmSettings = FMApp.getFMSettingsUnsafe();
        authSyncSettings = fmSettings.authSyncSettings;
        // Set after super() returns, so it replaces whatever the base constructor assigned.
        isEmailSafe = true;
    }

}
