/*
 * Serves the configuration that the web UI loads, plus a trivial ping endpoint.
 * getConfigurationInternal fills an FMAppConfig from environment variables, app parameters and FM
 * settings. If the request carries a UI session, it also adds the user, the tenant license flag,
 * the cloud and the admin flag, and sets the XSRF cookie on the response. For requests without a
 * session it clears the product and distribution versions before the object is written out as
 * JSON.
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
import com.daltetra.fm.model.settings.Cloud;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.model.settings.FMTenancy;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.security.FMUIAuthService;
import com.daltetra.fm.server.security.FMUsersServiceFactory;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class FMAppConfigController extends DIPInternalControllerBase {
    @Autowired
    private FMUIAuthService uiAuthService;

    @Autowired
    private FMUsersServiceFactory fmUsersServiceFactory;

    @Autowired
    private LicenseStatusService licenseStatusService;

    /**
     * Fields that are left unset keep Java defaults (false, 0, null). loggedIn stays false unless
     * a session user was found.
     */
    public static class FMAppConfig {
        String nodeType;
        String dipInstanceId;
        String installId;

        DKUApp.DSSVersion version;

        boolean ssoLoginEnabled;
        SSOSettings.SSOProtocol ssoProtocol;

        boolean loggedIn;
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
        String distrib;
        String distribVersion;

        String dssExternalURL;
        String nodeName;

        boolean tenantHasLicense;

        FMTenancy tenancy;

        Cloud cloud;

        List<String> featureFlags;
    }

    private FMAppConfig getConfigurationInternal(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        FMAppConfig c = new FMAppConfig();

        FMSettings fmSettings = FMApp.getFMSettingsUnsafe();

        c.version = FMApp.getDSSVersion();
        if (System.getenv("DKUDISTRIB") != null) {
            String distribEnv = System.getenv("DKUDISTRIB");
            // DKUDISTRIB holds the distribution name, a space, then the version. For example, a
            // value "name 1.2 extra" gives distrib "name" and distribVersion "1.2 extra".
            c.distrib = StringUtils.split(distribEnv, ' ')[0];
            c.distribVersion = distribEnv.substring(c.distrib.length() + 1); // distributions might have spaces in version
        } else {
            c.distrib = "unknown";
            c.distribVersion = "unknown";
        }

        c.nodeType = DKUApp.getInstallNodeType();
        c.dipInstanceId = DKUApp.dipInstanceId();
        c.installId = DKUApp.getInstallId();
        c.udr = true;

        c.pingTracking = DKUApp.getParams().getBoolParam("dku.tracking.pingTracking", true);
        // The default interval is 2 * 60 * 1000 = 120000.
        c.pingTrackingInterval = DKUApp.getParams().getIntParam("dku.tracking.pingTrackingInterval", 2 * 60 * 1000);

        c.debug = DKUApp.debugEnabled();
        // True whenever DSS_DEV is defined, whatever its value.
        c.devInstance = System.getenv("DSS_DEV") != null;
        c.xsrfCookieName = FMUIAuthService.getXSRFCookieName();

        c.nodeName = null;
        c.dssExternalURL = "TODO";
        c.tenancy = fmSettings.tenancy;
        c.ssoLoginEnabled = fmSettings.ssoSettings.enabled;
        c.ssoProtocol = fmSettings.ssoSettings.protocol;

        c.featureFlags = FeatureFlags.listEnabled();

        // A null context means there is no UI session, and every user-specific field then keeps
        // its default.
        FMAuthCtx authCtx = (FMAuthCtx) uiAuthService.getUserNoXSRF(req);
        if (authCtx != null) {
            // Only sessions from the UI are accepted. Any other auth source aborts the request
            // with a security exception.
            if (authCtx.getAuthSource() != AuthCtx.AuthSource.USER_FROM_UI) {
                throw new DKUSecurityException("Unexpected auth source: " + authCtx.getAuthSource());
            }
            FMUser fmUser = fmUsersServiceFactory.get(authCtx.getTenantId()).getUserOrNull(authCtx.getIdentifier());
            c.loggedIn = true;
            c.login = fmUser.getEmailAddress();
            c.user = new FMUserNoLeakDTO(fmUser);
            // The XSRF cookie is set here only when a session user was found.
            uiAuthService.setXSRFCookie(req, resp);
            // A tenant counts as licensed when its license string is not null, empty or
            // whitespace.
            c.tenantHasLicense = StringUtils.isNotBlank(fmUser.getTenant().getLicense());
        }

        // cloud and admin are filled only for logged-in users. The loggedIn check also guarantees
        // that authCtx is non-null before getPermissions is called.
        if (c.loggedIn) {
            c.cloud = fmSettings.cloud;
        }

        if (c.loggedIn) {
            c.admin = authCtx.getPermissions().isAdmin();
        }

        // Callers without a session receive no product version and no distribution details in the
        // response.
        if (!c.loggedIn) {
            c.distrib = null;
            c.distribVersion = null;
            c.version = null;
        }

        return c;
    }

    @RequestMapping("/api/ping")
    @AuditNotNeeded
    public void ping(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Answers {"pong": true} with no authentication check and no audit entry.
        writeJSON(resp, JF.obj().with("pong", true).get());
    }

    @RequestMapping("/api/ui/get-configuration")
    @AuditedCall({"msgType", "application-open"})
    public void getConfiguration(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Audited as an application-open event. The response body is the whole FMAppConfig.
        FMAppConfig appConfig = getConfigurationInternal(req, resp);
        writeJSON(resp, appConfig);
    }
}
