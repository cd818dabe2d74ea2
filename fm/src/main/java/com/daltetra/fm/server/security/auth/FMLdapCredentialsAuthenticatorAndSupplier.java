/*
 * An LDAP authenticator and user supplier whose settings start from the current FM settings and
 * are replaced each time a settings-change event is published.
 */
package com.daltetra.fm.server.security.auth;

import com.daltetra.dip.security.ldap.LDAPConnectionFactory;
import com.daltetra.dip.security.ldap.LdapCredentialsAuthenticatorAndSupplier;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.notifications.backend.GeneralSettingsChangedEvent;
import com.daltetra.fm.server.security.FMLicenseEnforcementService;
import com.daltetra.fm.server.services.PubSubService;

/**
 * LDAP login and users with the FM LDAP settings, kept current when the settings are saved.
 */
public class FMLdapCredentialsAuthenticatorAndSupplier extends LdapCredentialsAuthenticatorAndSupplier {
    /**
     * Not a Spring service, so the code that creates it must pass in the connection factory, the
     * licence service and the pub/sub service.
     */
    public FMLdapCredentialsAuthenticatorAndSupplier(LDAPConnectionFactory ldapConnectionFactory, FMLicenseEnforcementService licenseEnforcementService, PubSubService pubSubService) {
        super(ldapConnectionFactory, licenseEnforcementService);
        this.ldapSettings = FMApp.getFMSettingsUnsafe().ldapSettings;
        // Only the reference is swapped; unlike the Azure AD supplier, no refresh hook runs after
        // the change.
        pubSubService.subscribe(GeneralSettingsChangedEvent.NAME, (GeneralSettingsChangedEvent event) -> this.ldapSettings = event.newSettings.ldapSettings);
    }
}
