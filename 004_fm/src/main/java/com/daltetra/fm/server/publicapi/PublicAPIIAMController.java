/*
 * Public REST endpoints that read and replace the SSO, LDAP and Azure AD sections of the FM
 * settings. Each GET/PUT pair follows one pattern. It authenticates, requires tenant-admin on the
 * path tenant, then either returns the section from FMApp.getFMSettingsUnsafe() or, for PUT,
 * parses the body, reads the whole settings through SettingsDAO inside a write transaction,
 * replaces that one section, saves, commits and echoes the submitted section. GETs and PUTs
 * therefore go through different sources. The sections are not keyed by tenant; tenantId only
 * feeds the admin check.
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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class PublicAPIIAMController extends PublicAPIControllerBase {
    @Autowired
    private FMPublicAPIAuthService authService;

    @Autowired
    private FMPermissionsService permissionsService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private SettingsDAO settingsDAO;

    @Autowired
    private FMSSOService ssoService;

    /* SSO */

    @RequestMapping(value = "/api/public/tenants/{tenantId}/iam/sso-settings", method = RequestMethod.GET)
    public void getSSOSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId) throws Exception {
        // Authentication comes first so the admin check always has a context, and a failed check
        // ends the request before any settings are read.
        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        FMSettings fmSettings = FMApp.getFMSettingsUnsafe();

        writeJSON(resp, fmSettings.ssoSettings);
    }

    @RequestMapping(value = "/api/public/tenants/{tenantId}/iam/sso-settings", method = RequestMethod.PUT)
    public void updateSSOSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        // The parsed body replaces the whole SSO section as one object, so a partial body is not
        // merged field by field with the stored values.
        SSOSettings ssoSettings = getRequestBodyAs(req, SSOSettings.class);

        // Read, modify and save all happen in one write transaction opened as the logged-in
        // caller. If save throws, the block exits without reaching commit.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // The full settings are read from the DAO so the other sections are written back as
            // read, alongside the new SSO section.
            FMSettings fmSettings = settingsDAO.read();
            fmSettings.ssoSettings = ssoSettings;

            settingsDAO.save(fmSettings);

            t.commit("Save the SSO settings");
        }

        // This line runs only after the transaction block has committed and closed; an exception
        // from save or commit skips it. The LDAP and Azure AD updates make no equivalent call.
        ssoService.applySettings();

        // The response echoes the submitted section, not a fresh read of the stored settings.
        writeJSON(resp, ssoSettings);
    }

    /* LDAP */

    @RequestMapping(value = "/api/public/tenants/{tenantId}/iam/ldap-settings", method = RequestMethod.GET)
    public void getLDAPSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        FMSettings fmSettings = FMApp.getFMSettingsUnsafe();

        writeJSON(resp, fmSettings.ldapSettings);
    }

    @RequestMapping(value = "/api/public/tenants/{tenantId}/iam/ldap-settings", method = RequestMethod.PUT)
    public void updateLDAPSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        // As with SSO, the body replaces the entire LDAP section and is not merged.
        LdapSettings ldapSettings = getRequestBodyAs(req, LdapSettings.class);

        // This is the same read-replace-save-commit sequence as the SSO update, limited to the
        // LDAP section.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            FMSettings fmSettings = settingsDAO.read();
            fmSettings.ldapSettings = ldapSettings;

            settingsDAO.save(fmSettings);

            t.commit("Save the LDAP settings");
        }

        // The response echoes the parsed body rather than re-reading saved settings.
        writeJSON(resp, ldapSettings);
    }

    /* Azure AD */

    @RequestMapping(value = "/api/public/tenants/{tenantId}/iam/azure-ad-settings", method = RequestMethod.GET)
    public void getAzureADSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        FMSettings fmSettings = FMApp.getFMSettingsUnsafe();

        writeJSON(resp, fmSettings.azureADSettings);
    }

    @RequestMapping(value = "/api/public/tenants/{tenantId}/iam/azure-ad-settings", method = RequestMethod.PUT)
    public void updateAzureADSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        // The body replaces the whole Azure AD section, with no field-level merge.
        AzureADSettings azureADSettings = getRequestBodyAs(req, AzureADSettings.class);

        // This is the same transactional read-replace-save-commit sequence as the other PUTs,
        // touching only azureADSettings.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            FMSettings fmSettings = settingsDAO.read();
            fmSettings.azureADSettings = azureADSettings;

            settingsDAO.save(fmSettings);

            t.commit("Save the Azure AD settings");
        }

        // The submitted section is returned without re-reading storage, and no settings-apply call
        // follows as it does for SSO.
        writeJSON(resp, azureADSettings);
    }
}
