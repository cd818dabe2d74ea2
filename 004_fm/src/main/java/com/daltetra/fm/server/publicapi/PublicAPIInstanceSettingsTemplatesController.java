/*
 * Public CRUD endpoints for a tenant's instance settings templates, with storage delegated to
 * InstanceSettingsTemplateCRUDService. Every handler authenticates the caller, requires
 * tenant-admin rights on the path tenant, and passes that same tenantId to the service. List,
 * create, get and delete write the service's return value as JSON, while update writes no body.
 * Only update opens a database read-write transaction in this controller and commits it after the
 * service call.
 */
package com.daltetra.fm.server.publicapi;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.fm.model.published.InstanceSettingsTemplateDTO;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.instances.InstanceSettingsTemplateCRUDService;
import com.daltetra.fm.server.security.FMPermissionsService;
import com.daltetra.fm.server.security.FMPublicAPIAuthService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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

    /* List */

    @RequestMapping(value = "/api/public/tenants/{tenantId}/instance-settings-templates", method = RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        // The list is scoped to the path tenant, which has just passed the admin check.
        writeJSON(resp, crudService.list(tenantId));
    }

    /* Create */

    @RequestMapping(value = "/api/public/tenants/{tenantId}/instance-settings-templates", method = RequestMethod.POST)
    public void create(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        InstanceSettingsTemplateDTO dto = getRequestBodyAs(req, InstanceSettingsTemplateDTO.class);

        // create receives the caller's context, the tenant and the parsed body, and the response
        // is whatever the service returns for the new template.
        writeJSON(resp, crudService.create(authCtx, tenantId, dto));
    }

    /* Get */

    @RequestMapping(value = "/api/public/tenants/{tenantId}/instance-settings-templates/{istId}", method = RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String istId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        // The lookup is keyed by both tenantId and istId, so the service receives the tenant that
        // passed the admin check along with the template id.
        writeJSON(resp, crudService.get(tenantId, istId));
    }

    /* Update */

    @RequestMapping(value = "/api/public/tenants/{tenantId}/instance-settings-templates/{istId}", method = RequestMethod.PUT)
    public void update(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String istId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        InstanceSettingsTemplateDTO dto = getRequestBodyAs(req, InstanceSettingsTemplateDTO.class);
        // The URL id overwrites any id in the body, so the path decides which template is updated;
        // a body naming another id still updates istId.
        dto.id = istId;

        // The update runs inside a read-write transaction opened here, and if update throws, the
        // block exits before commit.
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            crudService.update(authCtx, tenantId, dto);

            // Commit follows a successful update, and the handler then returns without writing a
            // response body.
            rwt.commit();
        }
    }

    /* Delete */

    @RequestMapping(value = "/api/public/tenants/{tenantId}/instance-settings-templates/{istId}", method = RequestMethod.DELETE)
    public void delete(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String istId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        // Unlike update, delete opens no transaction here and passes the service only the tenant
        // and template id, not the auth context; its return value is sent back as JSON.
        writeJSON(resp, crudService.delete(tenantId, istId));
    }
}
