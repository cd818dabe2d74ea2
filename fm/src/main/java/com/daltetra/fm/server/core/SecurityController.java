/*
 * Serves the tenant-admin HTTP endpoints that read, save and test the authentication settings:
 * SSO, LDAP, Azure AD and auth sync. Every endpoint first resolves the logged-in user from the
 * request and checks own-tenant admin rights. Reads take the four settings groups from the
 * in-memory FM settings. Saves load the stored settings inside a write transaction, replace only
 * those four groups, commit, and then tell the SSO service to apply the settings. Test endpoints
 * parse candidate settings from a JSON string and report the outcome without storing anything, and
 * the OpenID endpoint relays a provider's discovery document.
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

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class SecurityController extends DIPInternalControllerBase {

    @Autowired private FMUIAuthService uiAuthService;
    @Autowired private FMPermissionsService permissionsService;
    @Autowired private SettingsDAO settingsDAO;
    @Autowired private TransactionService transactionService;
    /**
     * Told to apply settings after each successful save in saveSettings.
     */
    @Autowired private FMSSOService ssoAssistants;
    @Autowired private PasswordEncryptionService passwordEncryptionService;
    @Autowired private LdapTestService ldapTestService;

    @RequestMapping("/api/ui/security/settings")
    public void getSettings(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        // Only the four authentication groups are copied into the response, so other FMSettings
        // fields such as proxySettings are not sent to the client.
        SecuritySettings securitySettings = new SecuritySettings();

        // Read outside any transaction, unlike saveSettings, which reads through settingsDAO
        // inside a write transaction.
        FMSettings fmSettings = FMApp.getFMSettingsUnsafe();
        securitySettings.ssoSettings = fmSettings.ssoSettings;
        securitySettings.ldapSettings = fmSettings.ldapSettings;
        securitySettings.azureADSettings = fmSettings.azureADSettings;
        securitySettings.authSyncSettings = fmSettings.authSyncSettings;

        writeJSON(resp, securitySettings);
    }

    @RequestMapping(value = "/api/ui/security/settings", method = RequestMethod.PUT)
    public void saveSettings(HttpServletRequest req, HttpServletResponse resp, @RequestParam(name = "securitySettings") String securitySettings) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        // Each of the four parsed groups is copied as given below, so whatever the client sends
        // for a group replaces the stored group.
        SecuritySettings settings = JSON.parse(securitySettings, SecuritySettings.class);

        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // Starting from the stored settings keeps every non-security field unchanged; only the
            // four groups are overwritten before saving.
            FMSettings fmSettings = settingsDAO.read();
            fmSettings.ssoSettings = settings.ssoSettings;
            fmSettings.ldapSettings = settings.ldapSettings;
            fmSettings.azureADSettings = settings.azureADSettings;
            fmSettings.authSyncSettings = settings.authSyncSettings;
            settingsDAO.save(fmSettings);
            t.commit("Save settings.json");
        }

        // Runs only after the try block has closed, so after the commit; if the save or commit
        // throws, this call is not reached.
        ssoAssistants.applySettings();

        // Echoes the parsed request back rather than rereading what was stored.
        writeJSON(resp, settings);
    }

    @RequestMapping("/api/ui/security/test-ldap-settings")
    public void testLdapSettings(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        // The read transaction is opened before the permission check and closed by
        // try-with-resources whether the test succeeds or throws.
        try (Transaction t = transactionService.beginRead()) {
            FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
            permissionsService.checkOwnTenantAdmin(authCtx);

            LdapSettings settings = JSON.parse(data, LdapSettings.class);

            // Tests the submitted settings, not the stored ones, and writes the service's result
            // as JSON.
            writeJSON(resp, ldapTestService.testSettings(settings));
        }
    }

    @RequestMapping("/api/ui/security/test-ldap-get-user-details")
    public void testLdapGetUserDetails(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
            permissionsService.checkOwnTenantAdmin(authCtx);

            LdapTestService.LdapRequest ldapRequest = JSON.parse(data, LdapTestService.LdapRequest.class);
            writeJSON(resp, ldapTestService.getUserDetails(ldapRequest));
        }
    }

    /**
     * Outcome of an Azure AD test: connectionOK true with userAttributes set, or false with
     * connectionError set; the constructor not used leaves its field null.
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

    @RequestMapping("/api/ui/security/test-azure-ad-settings")
    public void testAzureADSettings(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
            permissionsService.checkOwnTenantAdmin(authCtx);
            // A null parse result becomes an IllegalArgumentException, which the catch below turns
            // into a failed result.
            TestAzureADSettings testAzureADSettings = Optional.ofNullable(JSON.parse(data, TestAzureADSettings.class)).orElseThrow(() -> new IllegalArgumentException("No data has been provided"));

            // The supplier is built from the submitted settings, so a test can run before anything
            // is saved.
            FMAzureADUserSupplier dssAzureADUserSupplier = new FMAzureADUserSupplier(passwordEncryptionService, testAzureADSettings.azureADSettings);
            UserAttributes userAttributes = dssAzureADUserSupplier.getUserAttributes(testAzureADSettings.userIdentity);
            writeJSON(resp, new AzureADTestSettingsResult(userAttributes));

        } catch (Exception e) {
            // Any exception thrown in the try block, including one from the permission check, is
            // logged at info level and answered with a failed result instead of being rethrown.
            logger.info("Testing Azure AD failed", e);
            writeJSON(resp, new AzureADTestSettingsResult(new SerializedError(e, false)));
        }
    }

    @AuditedCall({"msgType", "fetch-openid-config"})
    @RequestMapping("/api/ui/sso/fetch-openid-config")
    public void fetchOpenIDConfig(HttpServletRequest req, HttpServletResponse resp, String wellKnownURL) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        // Removes the discovery suffix to get the issuer, e.g. a URL ending in
        // /realm/.well-known/openid-configuration becomes one ending in /realm; the discovery
        // request is then built from that issuer.
        OIDCProviderConfigurationRequest request = new OIDCProviderConfigurationRequest(new Issuer(wellKnownURL.replace("/.well-known/openid-configuration", "")));
        HTTPRequest httpRequest = request.toHTTPRequest();
        // Proxy settings from the FM settings are applied before sending, so the fetch goes
        // through the configured proxy.
        ProxyUtils.applyProxySettings(FMApp.getFMSettingsUnsafe().proxySettings, httpRequest);
        HTTPResponse httpResponse = httpRequest.send();
        // The provider's HTTP status is passed through, and its body is written as a JSON string
        // without being parsed.
        resp.setStatus(httpResponse.getStatusCode());
        writeJSONString(resp, httpResponse.getBody());
    }

    /**
     * Request body for testAzureADSettings: the candidate Azure AD settings and the user identity
     * whose attributes are fetched.
     */
    static public class TestAzureADSettings {
        public AzureADSettings azureADSettings;
        public UserIdentity userIdentity;
    }

    /**
     * JSON shape shared by the get and save endpoints, holding only the four authentication groups
     * of FMSettings.
     */
    static public class SecuritySettings {
        public SSOSettings ssoSettings;
        public LdapSettings ldapSettings;
        public AzureADSettings azureADSettings;
        public AuthSyncSettings authSyncSettings;
    }
}
