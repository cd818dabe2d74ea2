/*
 * Public REST endpoints that read and replace the SSO, LDAP and Azure AD sections of the global
 * FMSettings. Every call authenticates the request and requires tenant-admin rights on the path
 * tenant id. Reads take the section from FMApp's in-memory settings. Writes run inside a write
 * transaction opened as the caller: they read the settings through SettingsDAO, swap in the whole
 * section from the request body, save and commit. Only the SSO update also calls
 * FMSSOService.applySettings afterwards. Each update echoes the parsed body back to the client.
 */
package com.daltetra.fm.server.publicapi;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.security.azure.AzureADSettings;
import com.daltetra.dip.security.ldap.LdapSettings;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.security.sso.FMSSOService;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.security.FMPermissionsService;
import com.daltetra.fm.server.security.FMPublicAPIAuthService;
import com.daltetra.fm.server.settings.SettingsDAO;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class PublicAPIIAMController extends PublicAPIControllerBase {
    
    @Autowired private FMPublicAPIAuthService authService;
    @Autowired private FMPermissionsService permissionsService;
    @Autowired private TransactionService transactionService;
    @Autowired private SettingsDAO settingsDAO;
    @Autowired private FMSSOService ssoService;

    /**
     * Get the SSO settings
     * @param req  the HttpServletRequest
     * @param resp the HttpServletResponse
     * @throws Exception if an error occurred
     */
    @RequestMapping(path = "/api/public/tenants/{tenantId}/iam/sso-settings", method = RequestMethod.GET)
    public void getSSOSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        // Read without a transaction, from FMApp rather than SettingsDAO, which the update path
        // uses.
        FMSettings fmSettings = FMApp.getFMSettingsUnsafe();
        writeJSON(resp, fmSettings.ssoSettings);
    }

    /**
     * Update the SSO settings and apply them
     * @param req the HttpServletRequest
     * @param resp the HttpServletResponse
     * @throws Exception if an error occurred
     */
    @RequestMapping(path = "/api/public/tenants/{tenantId}/iam/sso-settings", method = RequestMethod.PUT)
    public void updateSSOSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        // The parsed object replaces the stored SSO section as a whole; none of the old fields are
        // merged in.
        SSOSettings ssoSettings = getRequestBodyAs(req, SSOSettings.class);

        // Read, modify, save and commit all happen in one transaction opened as the caller. If any
        // step throws, the try-with-resources closes the transaction without reaching commit.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            FMSettings fmSettings = settingsDAO.read();
            fmSettings.ssoSettings = ssoSettings;
            settingsDAO.save(fmSettings);
            t.commit("Save the SSO settings");
        }

        // Runs after the try block has finished, so only after the commit succeeded; the LDAP and
        // Azure AD updates have no matching apply step in this controller.
        ssoService.applySettings();
        // Echoes the request body as parsed, not a fresh read of what was saved.
        writeJSON(resp, ssoSettings);
    }

    /**
     * Get the LDAP settings
     * @param req  the HttpServletRequest
     * @param resp the HttpServletResponse
     * @throws Exception if an error occurred
     */
    @RequestMapping(path = "/api/public/tenants/{tenantId}/iam/ldap-settings", method = RequestMethod.GET)
    public void getLDAPSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        // Same unsynchronised in-memory read as for the SSO section.
        FMSettings fmSettings = FMApp.getFMSettingsUnsafe();
        writeJSON(resp, fmSettings.ldapSettings);
    }

    /**
     * Update the LDAP settings
     * @param req the HttpServletRequest
     * @param resp the HttpServletResponse
     * @throws Exception if an error occurred
     */
    @RequestMapping(path = "/api/public/tenants/{tenantId}/iam/ldap-settings", method = RequestMethod.PUT)
    public void updateLDAPSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        LdapSettings ldapSettings = getRequestBodyAs(req, LdapSettings.class);

        // Same read-replace-save-commit sequence as the SSO update; the LDAP section is replaced
        // as a whole.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            FMSettings fmSettings = settingsDAO.read();
            fmSettings.ldapSettings = ldapSettings;
            settingsDAO.save(fmSettings);
            t.commit("Save the LDAP settings");
        }

        // Returns the parsed body; nothing is re-applied after the commit.
        writeJSON(resp, ldapSettings);
    }

    /**
     * Get the Azure AD settings
     * @param req  the HttpServletRequest
     * @param resp the HttpServletResponse
     * @throws Exception if an error occurred
     */
    @RequestMapping(path = "/api/public/tenants/{tenantId}/iam/azure-ad-settings", method = RequestMethod.GET)
    public void getAzureADSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        // Read from FMApp's in-memory settings, like the other getters.
        FMSettings fmSettings = FMApp.getFMSettingsUnsafe();
        writeJSON(resp, fmSettings.azureADSettings);
    }

    /**
     * Update the Azure AD settings
     * @param req the HttpServletRequest
     * @param resp the HttpServletResponse
     * @throws Exception if an error occurred
     */
    @RequestMapping(path = "/api/public/tenants/{tenantId}/iam/azure-ad-settings", method = RequestMethod.PUT)
    public void updateAzureADSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        AzureADSettings azureADSettings = getRequestBodyAs(req, AzureADSettings.class);

        // Replaces the Azure AD section as a whole, under the same transaction pattern as the
        // other two updates.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            FMSettings fmSettings = settingsDAO.read();
            fmSettings.azureADSettings = azureADSettings;
            settingsDAO.save(fmSettings);
            t.commit("Save the Azure AD settings");
        }

        writeJSON(resp, azureADSettings);
    }
}
