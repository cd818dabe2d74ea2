/*
 * Serves the configuration the UI loads at startup, plus a ping endpoint. getConfiguration builds
 * an FMAppConfig from environment variables, app parameters and FM settings. If the request
 * carries a UI session, it also adds the user, the tenant's license flag and the cloud, and issues
 * the XSRF cookie. For anonymous callers the distribution and product-version fields are cleared
 * before the object is written as JSON.
 */
package com.daltetra.fm.server.core;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.utils.JF;
import com.daltetra.fm.model.db.FMUser;
import com.daltetra.fm.model.published.FMUserNoLeakDTO;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.security.FMUIAuthService;
import com.daltetra.fm.server.security.FMUsersServiceFactory;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class FMAppConfigController extends DIPInternalControllerBase {
    @Autowired private FMUIAuthService uiAuthService;
    @Autowired private FMUsersServiceFactory fmUsersServiceFactory;
    @Autowired private LicenseStatusService licenseStatusService;

    /**
     * Fields that getConfigurationInternal leaves unset keep their Java defaults (null, false, 0)
     * in the response.
     */
    public static class FMAppConfig {
        String nodeType;
        String dipInstanceId;
        String installId;
        DKUApp.DSSVersion version;
        boolean ssoLoginEnabled;
        SSOSettings.SSOProtocol ssoProtocol;

        /**
         * If authentication was successful
         */
        boolean loggedIn;

        /** email address of the logged-in user */
        String login;
        FMUserNoLeakDTO user;

        boolean debug;
        boolean devInstance;
        boolean udr;

        boolean pingTracking;
        int pingTrackingInterval;

        boolean admin;
        String xsrfCookieName;
        String nodeId;

        /** DSS node name */
        String nodeName;

        /** Distribution taken from the DKUDISTRIB environment variable, or "unknown" */
        String distrib;

        /** Version of the distribution taken from the DKUDISTRIB environment variable, or "unknown" */
        String distribVersion;

        String dssExternalURL;

        FMSettings.FMTenancy tenancy;

        /**
         * Set only for logged-in callers; anonymous responses keep false.
         */
        boolean tenantHasLicense;

        FMSettings.Cloud cloud;
        List<String> featureFlags;
    }

    private FMAppConfig getConfigurationInternal(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        final FMAppConfig config = new FMAppConfig();

        final FMSettings fmSettings = FMApp.getFMSettingsUnsafe();

        config.version = FMApp.getDSSVersion();

        // DKUDISTRIB must hold a name, a space, then a version. For example, "abc 1.2" gives
        // distrib "abc" and distribVersion "1.2". Without a space, substring reads past the end
        // and throws; an empty value makes split return no element and index 0 fails.
        if (System.getenv("DKUDISTRIB") != null) {
            final String distribEnv = System.getenv("DKUDISTRIB");
            /* DKUDISTRIB holds the distribution, then its version after a space */
            config.distrib = StringUtils.split(distribEnv, ' ')[0];
            config.distribVersion = distribEnv.substring(config.distrib.length() + 1);
        } else {
            config.distrib = "unknown";
            config.distribVersion = "unknown";
        }

        config.nodeType = DKUApp.getInstallNodeType();
        config.dipInstanceId = DKUApp.dipInstanceId();
        config.installId = DKUApp.getInstallId();
        config.udr = true;
        config.pingTracking = DKUApp.getParams().getBoolParam("dku.tracking.pingTracking", true);
        config.pingTrackingInterval = DKUApp.getParams().getIntParam("dku.tracking.pingTrackingInterval", 120000);

        config.debug = DKUApp.debugEnabled();
        config.devInstance = System.getenv("DSS_DEV") != null;
        config.xsrfCookieName = FMUIAuthService.getXSRFCookieName();

        config.nodeName = null;
        config.dssExternalURL = "TODO";

        config.tenancy = fmSettings.tenancy;

        config.ssoLoginEnabled = fmSettings.ssoSettings.enabled;
        config.ssoProtocol = fmSettings.ssoSettings.protocol;

        config.featureFlags = FeatureFlags.listEnabled();

        // Reads the session without the XSRF check. A null result means an anonymous caller and
        // leaves loggedIn false.
        FMAuthCtx authCtx = (FMAuthCtx) uiAuthService.getUserNoXSRF(req);

        if (authCtx != null) {
            // Only UI-session contexts are accepted; any other source fails the whole request
            // instead of returning a partial config.
            if (authCtx.getAuthSource() != AuthCtx.AuthSource.USER_FROM_UI) {
                throw new DKUSecurityException("Unexpected auth source: " + authCtx.getAuthSource());
            }

            final FMUser fmUser = fmUsersServiceFactory.get(authCtx.getTenantId()).getUserOrNull(authCtx.getIdentifier());

            config.loggedIn = true;
            config.login = fmUser.getEmailAddress();
            config.user = new FMUserNoLeakDTO(fmUser);

            // The XSRF cookie is issued only on this authenticated path.
            uiAuthService.setXSRFCookie(req, resp);

            // A license counts as present when the tenant's license string is not blank.
            config.tenantHasLicense = StringUtils.isNotBlank(fmUser.getTenant().getLicense());
        }

        if (config.loggedIn) {
            // The cloud is exposed only to logged-in callers.
            config.cloud = fmSettings.cloud;
        }

        if (config.loggedIn) {
        }
        // This runs after the DKUDISTRIB parsing, so anonymous requests still go through it, and
        // can fail there, before these fields are cleared.
        if (!config.loggedIn) {
            config.distrib = null;
            config.distribVersion = null;
            config.version = null;
        }

        return config;
    }

    /**
     * Lightweight endpoint that answers with a pong.
     */
    @AuditNotNeeded
    @RequestMapping("/api/ping")
    public void ping(final HttpServletRequest req, final HttpServletResponse resp)
            throws IOException {
        // Answers {"pong": true} and performs no authentication check.
        writeJSON(resp, JF.obj().with("pong", true).get());
    }

    /**
     * Each configuration load is audited with msgType "application-open".
     */
    @AuditedCall({"msgType", "application-open"})
    @RequestMapping("/api/ui/get-configuration")
    public void getConfiguration(final HttpServletRequest req, final HttpServletResponse resp)
            throws Exception {
        FMAppConfig appConfig = getConfigurationInternal(req, resp);
        writeJSON(resp, appConfig);
    }
}
