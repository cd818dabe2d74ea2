/*
 * Serves the tenant-administration UI endpoints for cloud credentials, cloud tags, license refresh
 * and status, sublicenses and proxy settings. Each handler resolves the caller into an FMAuthCtx
 * and checks that they administer their own tenant before calling any service, then passes that
 * context's tenant id on; most handlers write the service result back as JSON. Request bodies
 * arrive as JSON strings in request parameters and are turned into DTOs with JSON.parse. Two
 * handlers add their own logic: setting credentials validates any supplied license before saving,
 * and setting proxy settings rewrites the stored settings in a write transaction and then triggers
 * a cloud data refresh.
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

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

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
		FMAuthCtx authCtx = (FMAuthCtx) uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		// The tenant id used below comes from authCtx, not from any request parameter, as in every
		// handler of this class.
		permissionsService.checkOwnTenantAdmin(authCtx);
		writeJSON(resp, tenantCredentialService.getCloudCredentialsDTO(authCtx.getTenantId()));
	}

	@RequestMapping("/api/ui/tenant/set-cloud-credentials")
	public void setCloudCredentials(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String cloudCredentials) throws Exception {
		FMAuthCtx authCtx = (FMAuthCtx) uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		permissionsService.checkOwnTenantAdmin(authCtx);
		CloudCredentialsDTO dto = JSON.parse(cloudCredentials, CloudCredentialsDTO.class);
		
		// A blank or absent license skips validation and the credentials are saved as given; a
		// non-blank one must parse as a License and be reported valid before anything is saved.
		if (StringUtils.isNotBlank(dto.license)) {
			try {
				License license = JSON.parse(dto.license, License.class);
				LicenseStatusService.LicensingStatus licensingStatus = licenseStatusService.getLicensingStatus(license);
				// An invalid license ends the request with a 400 JSON APIError carrying the status
				// service's message, and the credentials are left unchanged.
				if (!licensingStatus.valid) {
					logger.warn("License is invalid: " + licensingStatus.invalidMessage);
					resp.setStatus(400);
					resp.setContentType("application/json");
					APIError ae = new APIError("Bad license", licensingStatus.invalidMessage);
					resp.getWriter().write(JSON.json(ae));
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
		
		// Reached only when the license is blank or valid; the response body is whatever
		// updateCloudCredentials returns.
		writeJSON(resp, tenantCredentialService.updateCloudCredentials(authCtx, authCtx.getTenantId(), dto));
	}

	@RequestMapping("/api/ui/tenant/get-cloud-tags")
	public void getCloudTags(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		FMAuthCtx authCtx = (FMAuthCtx) uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		permissionsService.checkOwnTenantAdmin(authCtx);
		writeJSON(resp, tenantCredentialService.getCloudTags(authCtx.getTenantId()));
	}

	@RequestMapping("/api/ui/tenant/set-cloud-tags")
	public void setCloudTags(HttpServletRequest req, HttpServletResponse resp, @RequestParam String cloudTags)
			throws Exception {
		FMAuthCtx authCtx = (FMAuthCtx) uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		permissionsService.checkOwnTenantAdmin(authCtx);
		CloudTagList tags = JSON.parse(cloudTags, CloudTagList.class);
		// No body is written here, so the client learns of success from the status code alone.
		tenantCredentialService.updateCloudTags(authCtx, authCtx.getTenantId(), tags);
	}	
	
	@RequestMapping("/api/ui/tenant/refresh-license")
	public void refreshTenantLicense(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		FMAuthCtx authCtx = (FMAuthCtx) uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		permissionsService.checkOwnTenantAdmin(authCtx);
		// Like setCloudTags, this writes no response body.
		licenseSyncService.forceImmediateRefresh(authCtx.getTenantId());
	}
	
	@RequestMapping("/api/ui/tenant/get-licensing-status")
	public void getLicensingStatus(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		FMAuthCtx authCtx = (FMAuthCtx) uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		permissionsService.checkOwnTenantAdmin(authCtx);
		// The status call takes the whole auth context, while the summary below takes only the
		// tenant id.
		writeJSON(resp, centralLicensingStatusService.getGlobalLicensingStatus(authCtx));
	}

	@RequestMapping("/api/ui/tenant/get-licensing-summary")
	public void getLicensingSummary(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		FMAuthCtx authCtx = (FMAuthCtx) uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		permissionsService.checkOwnTenantAdmin(authCtx);
		writeJSON(resp, centralLicensingStatusService.getGlobalLicensingSummary(authCtx.getTenantId()));
	}

	@RequestMapping("/api/ui/tenant/sublicenses/list")
	public void listSublicenses(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		FMAuthCtx authCtx = (FMAuthCtx) uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		permissionsService.checkOwnTenantAdmin(authCtx);
		writeJSON(resp, sublicenseCRUDService.list(authCtx.getTenantId()));
	}

	@RequestMapping("/api/ui/tenant/sublicenses/create")
	public void createSublicense(HttpServletRequest req, HttpServletResponse resp, @RequestParam String sublicense) throws Exception {
		SublicenseDTO dto = JSON.parse(sublicense, SublicenseDTO.class);
		FMAuthCtx authCtx = (FMAuthCtx) uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		permissionsService.checkOwnTenantAdmin(authCtx);
		// create receives both the caller's context and the tenant id, alongside the DTO parsed
		// from the sublicense parameter.
		writeJSON(resp, sublicenseCRUDService.create(authCtx, authCtx.getTenantId(), dto));
	}

	@RequestMapping("/api/ui/tenant/sublicenses/get")
	public void getSublicense(HttpServletRequest req, HttpServletResponse resp, @RequestParam String sublicenseId) throws Exception {
		FMAuthCtx authCtx = (FMAuthCtx) uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		permissionsService.checkOwnTenantAdmin(authCtx);
		writeJSON(resp, sublicenseCRUDService.get(authCtx.getTenantId(), sublicenseId));
	}

	/**
	 * Only this sublicense route is limited to DELETE; the others have no method set, so Spring
	 * maps them for any HTTP method.
	 */
	@RequestMapping(value="/api/ui/tenant/sublicenses/delete", method=RequestMethod.DELETE)
	public void deleteSublicense(HttpServletRequest req, HttpServletResponse resp, @RequestParam String sublicenseId) throws Exception {
		FMAuthCtx authCtx = (FMAuthCtx) uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		permissionsService.checkOwnTenantAdmin(authCtx);
		writeJSON(resp, sublicenseCRUDService.delete(authCtx.getTenantId(), sublicenseId));
	}
	
	@RequestMapping("/api/ui/tenant/sublicenses/save")
	public void saveSublicense(HttpServletRequest req, HttpServletResponse resp, @RequestParam String sublicense) throws Exception {
		SublicenseDTO dto = JSON.parse(sublicense, SublicenseDTO.class);
		FMAuthCtx authCtx = (FMAuthCtx) uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		permissionsService.checkOwnTenantAdmin(authCtx);
		// The update runs inside an explicit read-write transaction; if update throws, commit is
		// skipped and try-with-resources closes the transaction without committing. No body is
		// written on success.
		try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
			sublicenseCRUDService.update(authCtx, authCtx.getTenantId(), dto);
			rwt.commit();
		};
	}
	
	@RequestMapping("/api/ui/tenant/get-proxy-settings")
	public void getProxySettings(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		FMAuthCtx authCtx = (FMAuthCtx) uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		permissionsService.checkOwnTenantAdmin(authCtx);
		// Returns the proxy settings held by the app's in-memory settings object rather than
		// reading them through settingsDAO.
		writeJSON(resp, FMApp.getFMSettingsUnsafe().proxySettings);
	}

	@RequestMapping(value = "/api/ui/tenant/set-proxy-settings", method = RequestMethod.PUT)
	public void setProxySettings(HttpServletRequest req, HttpServletResponse resp, @RequestParam String proxySettings)
			throws Exception {
		FMAuthCtx authCtx = (FMAuthCtx) uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		permissionsService.checkOwnTenantAdmin(authCtx);

		FMSettings fmSettings;
		// Read-modify-write of the whole FMSettings inside one write transaction: only
		// proxySettings is replaced, every other field is saved back as read, and the commit is
		// labelled with the settings file name.
		try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
			fmSettings = settingsDAO.read();
			fmSettings.proxySettings = JSON.parse(proxySettings, ProxySettings.class);
			settingsDAO.save(fmSettings);
			t.commit("Save settings.json");
		}
		// Runs only after the transaction block completes, since an exception inside it skips this
		// line; the response then echoes the parsed proxy settings that were saved.
		cloudDataSyncService.forceImmediateRefresh();
		writeJSON(resp, fmSettings.proxySettings);
	}

	/**
	 * Used for the warnings logged while validating a license in setCloudCredentials.
	 */
	private static Logger logger = Logger.getLogger("dku.tenant-setup");	
	
}
