/*
 * Holds the single-sign-on clients built from the current settings: a user mapper plus either a
 * SAML or an OpenID helper. postConstruct calls applySettings once the autowired services are
 * injected, and applySettings can be called again to rebuild everything from the settings returned
 * by FMApp.getFMSettingsUnsafe. The three accessors hand out the current client or throw
 * IllegalStateException when it was not built.
 */
package com.daltetra.fm.security.sso;

import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.jwt.JwtVerificationService;
import com.daltetra.dip.security.sso.OpenIDHelper;
import com.daltetra.dip.security.sso.SAMLHelper;
import com.daltetra.dip.security.sso.UserMapper;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.FMApp;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FMSSOService {

    private static final DKULogger logger = DKULogger.getLogger("dku.fm.sso");

    @Autowired
    private JwtVerificationService jwtVerificationService;

    @Autowired
    private PasswordEncryptionService passwordEncryptionService;

    private SAMLHelper samlHelper;
    private OpenIDHelper openIDHelper;
    private UserMapper userMapper;

    @PostConstruct
    public void postConstruct() {
        this.applySettings();
    }

    private void refreshClients(FMSettings fmSettings) {
        try {

            // Clearing all three first means that disabled SSO, an unsupported protocol or a
            // construction failure leaves no client from earlier settings in place.
            this.samlHelper = null;
            this.openIDHelper = null;
            this.userMapper = null;

            if (fmSettings.ssoSettings.enabled) {

                // Built before the protocol switch, so for SPNEGO, or when a helper constructor
                // throws, userMapper() still returns a mapper while openid() and saml() throw.
                this.userMapper = new UserMapper(fmSettings.ssoSettings);

                switch (fmSettings.ssoSettings.protocol) {
                case SAML:
                    logger.info("Initializing SAML login client");
                    this.samlHelper = new SAMLHelper(FMAuthCtx.newNone(), fmSettings.ssoSettings, this.passwordEncryptionService);
                    break;
                case OPENID:
                    logger.info("Initializing OpenID login client");
                    this.openIDHelper = new OpenIDHelper(fmSettings.ssoSettings, this.jwtVerificationService, this.passwordEncryptionService,
                            fmSettings.proxySettings);
                    break;
                case SPNEGO:
                    logger.error("SPNEGO is not supported");
                    break;
                default:
                    break;

                }

            }
        } catch (Exception e) {
            // The error is logged and not rethrown, so a bad SSO configuration does not abort
            // postConstruct; the service still starts with the affected clients left null.
            logger.error("SSO protocol " + fmSettings.ssoSettings.protocol + " mis-configured. Go to /login/ to fix the SSO settings", e);
        }
    }

    public OpenIDHelper openid() {
        if (this.openIDHelper == null) {
            throw new IllegalStateException("OpenID should be setup at this point. Please verify your SSO settings.");
        }
        return this.openIDHelper;
    }

    public SAMLHelper saml() {
        if (this.samlHelper == null) {
            throw new IllegalStateException("SAML should be setup at this point. Please verify your SSO settings.");
        }
        return this.samlHelper;
    }

    public UserMapper userMapper() {
        if (this.userMapper == null) {
            throw new IllegalStateException("User mapping should be setup at this point. Please verify your SSO settings.");
        }
        return this.userMapper;
    }


    public void applySettings() {
        this.refreshClients(FMApp.getFMSettingsUnsafe());
    }
}
