/*
 * Public REST endpoints for a tenant's instance settings templates: list, create, read, update and
 * delete. Each handler authenticates the request and requires tenant-admin rights for the path
 * tenant id. Unlike the cloud account endpoints, it passes that path tenant id straight to
 * InstanceSettingsTemplateCRUDService rather than loading a Tenant entity. Only create and update
 * also pass the caller's auth context. Only update opens an explicit database transaction in this
 * controller.
 */
package com.daltetra.fm.server.publicapi;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.fm.model.published.InstanceSettingsTemplateDTO;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.instances.InstanceSettingsTemplateCRUDService;
import com.daltetra.fm.server.security.FMPermissionsService;
import com.daltetra.fm.server.security.FMPublicAPIAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class PublicAPIInstanceSettingsTemplatesController extends PublicAPIControllerBase {
    @Autowired
    private DatabaseAccessService dbService;
    @Autowired
    private FMPublicAPIAuthService authService;
    @Autowired
    private FMPermissionsService permissionsService;
    @Autowired
    private InstanceSettingsTemplateCRUDService crudService;


    @RequestMapping(value = "/api/public/tenants/{tenantId}/instance-settings-templates", method = RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        // Writes the service's list for the path tenant id as JSON.
        writeJSON(resp, crudService.list(tenantId));
    }

    @RequestMapping(value = "/api/public/tenants/{tenantId}/instance-settings-templates", method = RequestMethod.POST)
    public void create(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        InstanceSettingsTemplateDTO dto = getRequestBodyAs(req, InstanceSettingsTemplateDTO.class);
        // The caller's auth context goes to create together with the parsed body, and the client
        // receives what create returns.
        writeJSON(resp, crudService.create(authCtx, tenantId, dto));
    }

    @RequestMapping(value = "/api/public/tenants/{tenantId}/instance-settings-templates/{istId}", method = RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String istId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        // Tenant id and template id go to the service together, so the lookup is made within the
        // tenant.
        writeJSON(resp, crudService.get(tenantId, istId));
    }

    @RequestMapping(value = "/api/public/tenants/{tenantId}/instance-settings-templates/{istId}", method = RequestMethod.PUT)
    public void update(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String istId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        InstanceSettingsTemplateDTO dto = getRequestBodyAs(req, InstanceSettingsTemplateDTO.class);
        // The template id from the URL replaces any id in the request body.
        dto.id = istId;

        // The update is committed only if crudService.update returns normally. If it throws,
        // commit is skipped while the try-with-resources closes the transaction. No response body
        // is written.
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            crudService.update(authCtx, tenantId, dto);
            rwt.commit();
        }
    }

    @RequestMapping(value = "/api/public/tenants/{tenantId}/instance-settings-templates/{istId}", method = RequestMethod.DELETE)
    public void delete(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String istId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        // The client receives whatever crudService.delete returns for the tenant and template ids.
        writeJSON(resp, crudService.delete(tenantId, istId));
    }
}
