/*
 * Builds and caches one authentication service per tenant. On the first request for a tenant id,
 * it assembles a local-password authenticator and an LDAP component that acts both as an
 * authenticator and as a user supplier. These are combined with the SSO and Azure AD suppliers and
 * a per-tenant license enforcement service, and the result is wrapped in
 * FMUserAuthenticationService. Later calls for the same id return the cached instance from the
 * concurrent map.
 */
package com.daltetra.fm.server.security.auth;

import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.LocalUserCredentialsAuthenticator;
import com.daltetra.dip.security.auth.UserAuthenticationService;
import com.daltetra.dip.security.auth.UserCredentialsAuthenticator;
import com.daltetra.dip.security.auth.UserSupplier;
import com.daltetra.dip.security.ldap.LDAPConnectionFactory;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.fm.server.licensing.CentralLicensingStatusService;
import com.daltetra.fm.server.security.FMLicenseEnforcementService;
import com.daltetra.fm.server.security.FMUsersService;
import com.daltetra.fm.server.security.FMUsersServiceFactory;
import com.daltetra.fm.server.services.PubSubService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FMUserAuthenticationFactory {
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private CentralLicensingStatusService centralLicensingStatusService;
    @Autowired
    private FMSSOUserSupplier fmssoUserSupplier;
    @Autowired
    private FMAzureADUserSupplier fmAzureADUserSupplier;
    @Autowired
    private LDAPConnectionFactory ldapConnectionFactory;
    @Autowired
    private FMUsersServiceFactory fmUsersServiceFactory;
    @Autowired
    private AuditTrailService auditTrailService;
    @Autowired
    private PubSubService pubSubService;
    @Autowired
    private PasswordEncryptionService symetricCryptoService;

    /**
     * Keyed by tenant id; each entry is created exactly once by computeIfAbsent.
     */
    private final Map<String, UserAuthenticationService> userAuthenticationServiceByTenant = new ConcurrentHashMap<>();

    public UserAuthenticationService getUserAuthenticationService(String tenantId) {
        return userAuthenticationServiceByTenant.computeIfAbsent(
                tenantId,
                tenant -> {
                    // This instance goes to the authentication service below, while the LDAP
                    // component receives the separately created instance on the next line.
                    FMLicenseEnforcementService licenseEnforcementService = new FMLicenseEnforcementService(tenantId, centralLicensingStatusService);
                    FMLicenseEnforcementService fmLicenseEnforcementService = new FMLicenseEnforcementService(tenantId, centralLicensingStatusService);
                    // The same LDAP object appears in both the authenticator list and the supplier
                    // list, so the credentials it checks and the users it supplies come from one
                    // configuration.
                    FMLdapCredentialsAuthenticatorAndSupplier ldapCredentialsAuthenticatorAndSupplier = new FMLdapCredentialsAuthenticatorAndSupplier(
                            ldapConnectionFactory,
                            fmLicenseEnforcementService,
                            pubSubService
                    );
                    // Comes from the per-tenant cache, so the local authenticator and the
                    // authentication service share one FMUsersService for the tenant.
                    FMUsersService fmUsersService = fmUsersServiceFactory.get(tenantId);
                    LocalUserCredentialsAuthenticator localUserCredentialsAuthenticator = new LocalUserCredentialsAuthenticator(transactionService, fmUsersService);

                    // Both lists keep the order given here: local before LDAP, and SSO, Azure AD,
                    // then LDAP.
                    return new FMUserAuthenticationService(
                            auditTrailService,
                            fmUsersService,
                            transactionService,
                            Stream.<UserCredentialsAuthenticator>of(
                                    localUserCredentialsAuthenticator,
                                    ldapCredentialsAuthenticatorAndSupplier
                            ).collect(Collectors.toList()),
                            Stream.<UserSupplier>of(
                                    fmssoUserSupplier,
                                    fmAzureADUserSupplier,
                                    ldapCredentialsAuthenticatorAndSupplier
                            ).collect(Collectors.toList()),
                            licenseEnforcementService,
                            symetricCryptoService
                    );
                }
        );
    }
}
