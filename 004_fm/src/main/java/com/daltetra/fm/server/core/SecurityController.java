/*
 * HTTP endpoints that let a tenant administrator read and replace the SSO, LDAP, Azure AD and
 * auth-sync sections of the application settings, try out LDAP and Azure AD settings before saving
 * them, and fetch an OpenID provider's discovery document. Every endpoint first resolves the
 * logged-in user through uiAuthService and passes it to permissionsService.checkOwnTenantAdmin
 * before it reads or changes anything. Reads come from the in-memory application settings, while
 * the save goes through settingsDAO inside a write transaction and then asks the SSO service to
 * apply the stored values. The test endpoints work only on the settings submitted with the request
 * and persist nothing.
 */
package com.daltetra.fm.server.core;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.security.auth.AuthSyncSettings;
import com.daltetra.dip.security.auth.UserAttributes;
import com.daltetra.dip.security.auth.UserIdentity;
import com.daltetra.dip.security.azure.AzureADSettings;
import com.daltetra.dip.security.ldap.LdapSettings;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.LdapTestService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.id.Issuer;
import com.daltetra.dss.shadelib.com.nimbusds.openid.connect.sdk.op.OIDCProviderConfigurationRequest;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.security.sso.FMSSOService;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.security.FMPermissionsService;
import com.daltetra.fm.server.security.FMUIAuthService;
import com.daltetra.fm.server.security.auth.FMAzureADUserSupplier;
import com.daltetra.fm.server.settings.SettingsDAO;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class SecurityController extends DIPInternalControllerBase {

    @Autowired
    private FMUIAuthService uiAuthService;
    @Autowired
    private FMPermissionsService permissionsService;
    @Autowired
    private SettingsDAO settingsDAO;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private FMSSOService ssoAssistants;
    @Autowired
    private PasswordEncryptionService passwordEncryptionService;
    @Autowired
    private LdapTestService ldapTestService;

    /**
     * JSON shape shared by the read and the save: the four security sections that getSettings
     * copies out of the application settings and saveSettings writes back, so a client can send
     * back what it fetched.
     */
    public static class SecuritySettings {
        public SSOSettings ssoSettings;
        public LdapSettings ldapSettings;
        public AzureADSettings azureADSettings;
        public AuthSyncSettings authSyncSettings;
    }

    @RequestMapping("/api/ui/security/settings")
    public void getSettings(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        SecuritySettings securitySettings = new SecuritySettings();
        // Reads the in-memory application settings directly, whereas saveSettings reads through
        // settingsDAO inside a transaction.
        FMSettings fmSettings = FMApp.getFMSettingsUnsafe();
        securitySettings.ssoSettings = fmSettings.ssoSettings;
        securitySettings.ldapSettings = fmSettings.ldapSettings;
        securitySettings.azureADSettings = fmSettings.azureADSettings;
        securitySettings.authSyncSettings = fmSettings.authSyncSettings;
        writeJSON(resp, securitySettings);
    }

    @RequestMapping(value = "/api/ui/security/settings", method = RequestMethod.PUT)
    public void saveSettings(HttpServletRequest req, HttpServletResponse resp,
                             @RequestParam(name = "securitySettings") String securitySettings) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        // The request body is parsed before the write transaction opens.
        SecuritySettings settings = JSON.parse(securitySettings, SecuritySettings.class);
        try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // Only the four security sections are replaced, and every other section keeps the
            // value just read from the DAO. A section sent as null replaces the stored section
            // with null.
            FMSettings fmSettings = settingsDAO.read();
            fmSettings.ssoSettings = settings.ssoSettings;
            fmSettings.ldapSettings = settings.ldapSettings;
            fmSettings.azureADSettings = settings.azureADSettings;
            fmSettings.authSyncSettings = settings.authSyncSettings;
            settingsDAO.save(fmSettings);
            // The commit message names settings.json, the store that settingsDAO saves to in this
            // transaction.
            t.commit("Save settings.json");
        }
        // Runs only after the try block has finished, so it is skipped whenever the save or the
        // commit throws, and it always sees committed values.
        ssoAssistants.applySettings();

        // Echoes the parsed request rather than re-reading what was stored.
        writeJSON(resp, settings);
    }

    @RequestMapping("/api/ui/security/test-ldap-settings")
    public void testLdapSettings(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        // The read transaction spans the permission check and the test; the submitted settings are
        // tested as given, and nothing is saved.
        try (Transaction t = transactionService.beginRead()) {
            FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
            permissionsService.checkOwnTenantAdmin(authCtx);
            LdapSettings settings = JSON.parse(data, LdapSettings.class);
            writeJSON(resp, ldapTestService.testSettings(settings));
        }
    }

    @RequestMapping("/api/ui/security/test-ldap-get-user-details")
    public void testLdapGetUserDetails(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
            permissionsService.checkOwnTenantAdmin(authCtx);
            // The user lookup runs against the LDAP settings and user carried in this request, not
            // against the stored LDAP settings.
            LdapTestService.LdapRequest ldapRequest = JSON.parse(data, LdapTestService.LdapRequest.class);
            writeJSON(resp, ldapTestService.getUserDetails(ldapRequest));
        }
    }

    /**
     * Result of an Azure AD test: connectionOK is true with userAttributes set, or false with
     * connectionError set. Each constructor fills exactly one of the two.
     */
    public static class AzureADTestSettingsResult {
        public boolean connectionOK;
        public SerializedError connectionError;
        public UserAttributes userAttributes;

        public AzureADTestSettingsResult(UserAttributes userAttributes) {
            this.connectionOK = true;
            this.userAttributes = userAttributes;
        }

        public AzureADTestSettingsResult(SerializedError connectionError) {
            this.connectionOK = false;
            this.connectionError = connectionError;
        }
    }

    /**
     * Request body for the Azure AD test: the settings to try and the user identity whose
     * attributes should be fetched with them.
     */
    public static class TestAzureADSettings {
        public AzureADSettings azureADSettings;
        public UserIdentity userIdentity;
    }

    @RequestMapping("/api/ui/security/test-azure-ad-settings")
    public void testAzureADSettings(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        // Any failure, including authentication, is reported as a failed test result
        try {
            try (Transaction t = transactionService.beginRead()) {
                FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
                permissionsService.checkOwnTenantAdmin(authCtx);
                TestAzureADSettings testAzureADSettings = JSON.parse(data, TestAzureADSettings.class);
                // The supplier is built from the submitted Azure AD settings, not the stored ones,
                // so unsaved settings can be tried out.
                FMAzureADUserSupplier dssAzureADUserSupplier = new FMAzureADUserSupplier(passwordEncryptionService, testAzureADSettings.azureADSettings);
                UserAttributes userAttributes = dssAzureADUserSupplier.getUserAttributes(testAzureADSettings.userIdentity);
                writeJSON(resp, new AzureADTestSettingsResult(userAttributes));
            }
        } catch (Exception e) {
            logger.info("Testing Azure AD failed", e);
            // The failure is logged at info level and returned to the caller as a normal JSON
            // body.
            writeJSON(resp, new AzureADTestSettingsResult(new SerializedError(e, false)));
        }
    }

    /**
     * Marks the call for auditing with msgType set to fetch-openid-config.
     */
    @AuditedCall({"msgType", "fetch-openid-config"})
    @RequestMapping("/api/ui/sso/fetch-openid-config")
    public void fetchOpenIDConfig(HttpServletRequest req, HttpServletResponse resp, String wellKnownURL) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        // The issuer is the URL with the discovery suffix removed; for example,
        // X/.well-known/openid-configuration becomes X. The request object then derives the
        // discovery URL from that issuer. A URL without the suffix is used unchanged, and a null
        // wellKnownURL throws NullPointerException at replace.
        OIDCProviderConfigurationRequest request = new OIDCProviderConfigurationRequest(new Issuer(wellKnownURL.replace("/.well-known/openid-configuration", "")));
        HTTPRequest httpRequest = request.toHTTPRequest();
        // The outgoing request is sent through the proxy configured in the application settings.
        ProxyUtils.applyProxySettings(FMApp.getFMSettingsUnsafe().proxySettings, httpRequest);
        HTTPResponse httpResponse = httpRequest.send();
        // The provider's HTTP status and raw body are passed back to the caller unchanged,
        // including error statuses.
        resp.setStatus(httpResponse.getStatusCode());
        writeJSONString(resp, httpResponse.getContent());
    }
}
