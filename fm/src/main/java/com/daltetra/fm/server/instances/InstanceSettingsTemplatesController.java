/*
 * Exposes the UI endpoints that list, create, read, save and delete the instance settings
 * templates of the caller's own tenant. Each handler resolves the authenticated user, requires
 * own-tenant admin rights, delegates to the CRUD service scoped by the caller's tenant id, and
 * writes the result as JSON. The create, get and save handlers also load the Tenant so that
 * secrets in the returned DTO can be decrypted with it. Only save opens an explicit read-write
 * transaction.
 */
package com.daltetra.fm.server.instances;

import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.published.InstanceSettingsTemplateDTO;
import com.daltetra.fm.model.published.UpdateInstanceSettingsTemplateResult;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.db.DatabaseAccessService.ReadWriteTransaction;
import com.daltetra.fm.server.security.FMPermissionsService;
import com.daltetra.fm.server.security.FMUIAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class InstanceSettingsTemplatesController extends DIPInternalControllerBase {
    @Autowired
    private FMUIAuthService uiAuthService;
    @Autowired
    private DatabaseAccessService dbService;
    @Autowired
    private FMPermissionsService permissionsService;
    /**
     * This service performs the persistence, while this controller handles authentication, tenant
     * scoping and response writing.
     */
    @Autowired
    private InstanceSettingsTemplateCRUDService instancesettingstemplateService;

    @RequestMapping("/api/ui/instance-settings-templates/list")
    public void listInstanceSettingsTemplatesInstances(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The tenant id used below always comes from the authenticated context, never from the
        // request, so one tenant cannot reach another tenant's templates through the id parameter.
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        writeJSON(resp, instancesettingstemplateService.list(authCtx.getTenantId()));
    }

    @RequestMapping("/api/ui/instance-settings-templates/create")
    public void createInstanceSettingsTemplate(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String instancesettingstemplate) throws Exception {
        // The DTO is parsed before the caller is authenticated.
        InstanceSettingsTemplateDTO dto = JSON.parse(instancesettingstemplate, InstanceSettingsTemplateDTO.class);
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, authCtx.getTenantId());
        // The assert runs only when assertions are enabled in the JVM. Otherwise a missing tenant
        // reaches decryptSecrets unchecked.
        assert (tenant != null);
        InstanceSettingsTemplateDTO instanceSettingsTemplateDTO = instancesettingstemplateService.create(authCtx, authCtx.getTenantId(), dto);
        // Secrets are decrypted on the DTO returned to the client after creation.
        instancesettingstemplateService.decryptSecrets(instanceSettingsTemplateDTO, tenant);
        writeJSON(resp, instanceSettingsTemplateDTO);
    }

    @RequestMapping("/api/ui/instance-settings-templates/get")
    public void getInstanceSettingsTemplate(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String instancesettingstemplateId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, authCtx.getTenantId());
        assert (tenant != null);
        InstanceSettingsTemplateDTO instanceSettingsTemplate = instancesettingstemplateService.get(authCtx.getTenantId(), instancesettingstemplateId);
        instancesettingstemplateService.decryptSecrets(instanceSettingsTemplate, tenant);
        writeJSON(resp, instanceSettingsTemplate);
    }

    @RequestMapping("/api/ui/instance-settings-templates/save")
    public void saveInstanceSettingsTemplate(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String instancesettingstemplate) throws Exception {
        InstanceSettingsTemplateDTO dto = JSON.parse(instancesettingstemplate, InstanceSettingsTemplateDTO.class);

        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, authCtx.getTenantId());
        assert (tenant != null);

        // Try-with-resources closes the transaction even when an exception skips the commit.
        try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
            UpdateInstanceSettingsTemplateResult update = instancesettingstemplateService.update(authCtx, authCtx.getTenantId(), dto);
            // The returned template is decrypted inside the transaction, after the update has been
            // applied.
            instancesettingstemplateService.decryptSecrets(update.ist, tenant);
            writeJSON(resp, update);
            // The commit happens only after the response has been written, so a failure while
            // serializing the result leaves the update uncommitted.
            rwt.commit();
        }
    }

    @RequestMapping("/api/ui/instance-settings-templates/delete")
    public void deleteInstanceSettingsTemplate(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String instancesettingstemplateId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        // Only the tenant id and template id are passed, and no Tenant is loaded since nothing is
        // decrypted.
        writeJSON(resp, instancesettingstemplateService.delete(authCtx.getTenantId(), instancesettingstemplateId));
    }

}
