/*
 * Holds the single-sign-on clients built from the current FM settings and hands them out to
 * callers. After dependency injection, applySettings reads the settings and refreshClients
 * rebuilds the user mapper and, depending on the configured protocol, either the SAML or the
 * OpenID helper, so at most one protocol helper is non-null at a time. The accessors throw
 * IllegalStateException instead of returning null, so callers ask only for the client of the
 * protocol in use. applySettings can be called again later to rebuild the clients after the
 * settings change.
 */
package com.daltetra.fm.security.sso;

import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.jwt.JwtVerificationService;
import com.daltetra.dip.security.sso.OpenIDHelper;
import com.daltetra.dip.security.sso.SAMLHelper;
import com.daltetra.dip.security.sso.UserMapper;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;

import javax.annotation.PostConstruct;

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
        applySettings();
    }

    /**
     * Clears all three fields first so a previous protocol's client never survives a settings
     * change; with SSO disabled they all stay null. A constructor failure is caught and logged,
     * which can leave userMapper set while the protocol helper stays null.
     */
    private void refreshClients(FMSettings fmSettings) {
        try {
            samlHelper = null;
            openIDHelper = null;
            userMapper = null;
            if (fmSettings.ssoSettings.enabled) {
                userMapper = new UserMapper(fmSettings.ssoSettings);
                switch (fmSettings.ssoSettings.protocol) {
                case SAML:
                    logger.info("Initializing SAML login client");
                    samlHelper = new SAMLHelper(fmSettings.ssoSettings, passwordEncryptionService);
                    break;
                case OPENID:
                    logger.info("Initializing OpenID login client");
                    openIDHelper = new OpenIDHelper(fmSettings.ssoSettings, jwtVerificationService, passwordEncryptionService, fmSettings.proxySettings);
                    break;
                // SPNEGO builds no helper here, though the user mapper has already been set.
                case SPNEGO:
                    logger.error("SPNEGO is not supported");
                    break;
                }
            }
        } catch (Exception e) {
            logger.error("SSO protocol " + fmSettings.ssoSettings.protocol + " mis-configured."
                    + " Go to /login/ to fix the SSO settings", e);
        }
    }

    public OpenIDHelper openid() {
        if (openIDHelper == null) {
            throw new IllegalStateException("OpenID should be setup at this point. Please verify your SSO settings.");
        }
        return openIDHelper;
    }

    public SAMLHelper saml() {
        if (samlHelper == null) {
            throw new IllegalStateException("SAML should be setup at this point. Please verify your SSO settings.");
        }
        return samlHelper;
    }

    public UserMapper userMapper() {
        if (userMapper == null) {
            throw new IllegalStateException("User mapping should be setup at this point. Please verify your SSO settings.");
        }
        return userMapper;
    }

    public void applySettings() {
        refreshClients(FMApp.getFMSettingsUnsafe());
    }
}
