/*
 * Serves the tenant-admin UI endpoints for cloud credentials and tags, license refresh and status,
 * sublicense CRUD and the instance proxy settings. Every handler resolves the logged-in user from
 * the request as an FMAuthCtx and runs checkOwnTenantAdmin on it before calling any service, and
 * most pass that user's tenant id on to the service. Read endpoints serialize a service result
 * with writeJSON. Write endpoints parse a JSON request parameter into a DTO and hand it to a
 * service. Setting credentials first validates any attached license, and saving proxy settings
 * commits them before forcing a cloud data sync refresh.
 */
package com.daltetra.fm.server.core;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.license.License;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.license.FMLicenseStatusService;
import com.daltetra.fm.model.published.CloudCredentialsDTO;
import com.daltetra.fm.model.published.CloudTagList;
import com.daltetra.fm.model.published.SublicenseDTO;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.instances.SublicenseCRUDService;
import com.daltetra.fm.server.licensing.CentralLicensingStatusService;
import com.daltetra.fm.server.security.FMPermissionsService;
import com.daltetra.fm.server.security.FMUIAuthService;
import com.daltetra.fm.server.settings.SettingsDAO;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Spring controller; the request mappings below form the tenant setup part of the UI API, and
 * writeJSON comes from the DIPInternalControllerBase parent.
 */
@Controller
public class TenantSetupController extends DIPInternalControllerBase {

    @Autowired
    private FMUIAuthService uiAuthService;
    @Autowired
    private FMPermissionsService permissionsService;
    @Autowired
    private TenantCredentialsService tenantCredentialService;
    @Autowired
    private LicenseSyncService licenseSyncService;
    @Autowired
    private FMLicenseStatusService licenseStatusService;
    @Autowired
    private CentralLicensingStatusService centralLicensingStatusService;
    @Autowired
    private SublicenseCRUDService sublicenseCRUDService;
    @Autowired
    private DatabaseAccessService dbService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private SettingsDAO settingsDAO;
    @Autowired
    private CloudDataSyncService cloudDataSyncService;

    @RequestMapping("/api/ui/tenant/get-cloud-credentials")
    public void getCloudCredentials(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        // The admin check runs before the credentials are fetched and written, so the read happens
        // only after the check returns.
        permissionsService.checkOwnTenantAdmin(authCtx);
        writeJSON(resp, tenantCredentialService.getCloudCredentialsDTO(authCtx, authCtx.getTenantId()));
    }

    @RequestMapping("/api/ui/tenant/set-cloud-credentials")
    public void setCloudCredentials(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String cloudCredentials) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        // The credentials arrive as one JSON string parameter, and the license inside it is itself
        // a JSON string that is parsed a second time below.
        CloudCredentialsDTO dto = JSON.parse(cloudCredentials, CloudCredentialsDTO.class);
        // A null, empty or whitespace-only license skips validation entirely, and the credentials
        // are stored as given.
        if (StringUtils.isNotBlank(dto.license)) {
            try {
                License license = JSON.parse(dto.license, License.class);
                // The parsed license is checked by the FM license status service; an invalid
                // result carries a message that is both logged and returned to the client.
                LicenseStatusService.LicensingStatus licensingStatus = licenseStatusService.getLicensingStatus(license);
                if (!licensingStatus.valid) {
                    logger.warn("License is invalid: " + licensingStatus.invalidMessage);
                    resp.setStatus(400);
                    resp.setContentType("application/json");
                    APIError ae = new APIError("Bad license", licensingStatus.invalidMessage);
                    resp.getWriter().write(JSON.json(ae));
                    // Returning here leaves the 400 response in place and skips
                    // updateCloudCredentials, so nothing is stored; this return sits inside the
                    // try and is not caught below.
                    return;
                }
            } catch (Exception e) {
                logger.warn("Failed to read license file", e);
                resp.setStatus(400);
                resp.setContentType("application/json");
                APIError ae = new APIError("Bad license", "Failed to parse license file. Please check logs.");
                resp.getWriter().write(JSON.json(ae));
                return;
            }
        }
        // Reached only with no license or a valid one; no body is written, so the client gets the
        // default response status.
        tenantCredentialService.updateCloudCredentials(authCtx, authCtx.getTenantId(), dto);
    }
    @RequestMapping("/api/ui/tenant/get-cloud-tags")
    public void getCloudTags(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        writeJSON(resp, tenantCredentialService.getCloudTags(authCtx.getTenantId()));
    }

    @RequestMapping("/api/ui/tenant/set-cloud-tags")
    public void setCloudTags(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String cloudTags) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        // The tag list is parsed here and passed on with no checks in this controller.
        CloudTagList tags = JSON.parse(cloudTags, CloudTagList.class);
        tenantCredentialService.updateCloudTags(authCtx, authCtx.getTenantId(), tags);
    }

    @RequestMapping("/api/ui/tenant/refresh-license")
    public void refreshTenantLicense(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        // Refreshes the license only for the caller's own tenant and writes no response body.
        licenseSyncService.forceImmediateRefresh(authCtx.getTenantId());
    }

    @RequestMapping("/api/ui/tenant/get-licensing-status")
    public void getLicensingStatus(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        // The full status call takes the whole auth context, while the summary below takes only
        // the tenant id.
        writeJSON(resp, centralLicensingStatusService.getGlobalLicensingStatus(authCtx));
    }

    @RequestMapping("/api/ui/tenant/get-licensing-summary")
    public void getLicensingSummary(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        writeJSON(resp, centralLicensingStatusService.getGlobalLicensingSummary(authCtx.getTenantId()));
    }

    @RequestMapping("/api/ui/tenant/sublicenses/list")
    public void listSublicenses(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        writeJSON(resp, sublicenseCRUDService.list(authCtx.getTenantId()));
    }

    @RequestMapping("/api/ui/tenant/sublicenses/create")
    public void createSublicense(HttpServletRequest req, HttpServletResponse resp, @RequestParam String sublicense) throws Exception {
        // The DTO is parsed before authentication, so a malformed sublicense JSON fails before the
        // permission check is reached.
        SublicenseDTO dto = JSON.parse(sublicense, SublicenseDTO.class);
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        writeJSON(resp, sublicenseCRUDService.create(authCtx, authCtx.getTenantId(), dto));
    }

    @RequestMapping("/api/ui/tenant/sublicenses/get")
    public void getSublicense(HttpServletRequest req, HttpServletResponse resp, @RequestParam String sublicenseId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        writeJSON(resp, sublicenseCRUDService.get(authCtx.getTenantId(), sublicenseId));
    }

    /**
     * Mapped to HTTP DELETE only; the delete result from the service is echoed as JSON.
     */
    @RequestMapping(value = "/api/ui/tenant/sublicenses/delete", method = RequestMethod.DELETE)
    public void deleteSublicense(HttpServletRequest req, HttpServletResponse resp, @RequestParam String sublicenseId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        writeJSON(resp, sublicenseCRUDService.delete(authCtx.getTenantId(), sublicenseId));
    }

    @RequestMapping("/api/ui/tenant/sublicenses/save")
    public void saveSublicense(HttpServletRequest req, HttpServletResponse resp, @RequestParam String sublicense) throws Exception {
        // As in createSublicense, parsing happens before the user is resolved.
        SublicenseDTO dto = JSON.parse(sublicense, SublicenseDTO.class);
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        // try-with-resources closes the transaction in every case; if update throws, commit is
        // skipped.
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            sublicenseCRUDService.update(authCtx, authCtx.getTenantId(), dto);
            rwt.commit();
        }
    }

    @RequestMapping("/api/ui/tenant/get-proxy-settings")
    public void getProxySettings(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        // Proxy settings come from the instance-wide FMSettings, not from per-tenant data, and are
        // read through getFMSettingsUnsafe.
        writeJSON(resp, FMApp.getFMSettingsUnsafe().proxySettings);
    }

    /**
     * Mapped to HTTP PUT only; the settings travel as a JSON request parameter.
     */
    @RequestMapping(value = "/api/ui/tenant/set-proxy-settings", method = RequestMethod.PUT)
    public void setProxySettings(HttpServletRequest req, HttpServletResponse resp, @RequestParam String proxySettings)
        throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        // Declared outside the try so the saved value is still in scope for the response after the
        // transaction closes.
        FMSettings fmSettings;
        // Read, modify and save happen in one write transaction opened as the logged-in user, so
        // only proxySettings is replaced and every other field keeps the value just read.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            fmSettings = settingsDAO.read();
            fmSettings.proxySettings = JSON.parse(proxySettings, ProxySettings.class);
            settingsDAO.save(fmSettings);
            // The commit message labels the change as a save of settings.json.
            t.commit("Save settings.json");
        }

        // Runs only after the commit returned without throwing, so the sync refresh is triggered
        // once the new proxy settings are stored.
        cloudDataSyncService.forceImmediateRefresh();

        // Echoes the proxy settings exactly as parsed from the request.
        writeJSON(resp, fmSettings.proxySettings);
    }

    /**
     * Shared by all handlers, though only the license validation path in setCloudCredentials
     * writes to it.
     */
    private static Logger logger = Logger.getLogger("dku.tenant-setup");
}
