/*
 * Exposes the public REST endpoints for a tenant's logical instances. They list, create, read and
 * update instances, list the available images, read status, and start lifecycle actions and
 * in-instance commands. Every handler first resolves the caller from the request with
 * getUserMandatory and runs checkTenantAdmin for the path tenant, before any service is touched.
 * Results are then written back with writeJSON from the base class. Reads and edits go to
 * InstancesCRUDService, lifecycle actions to PhysicalInstanceProvisioningService, and commands to
 * PhysicalInstanceCommandService. When the service call receives only the instance id, the handler
 * first runs checkInstanceInTenant, so the path tenant is matched against the instance before the
 * action starts.
 */
package com.daltetra.fm.server.publicapi;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.fm.model.published.PublicLogicalInstance;
import com.daltetra.fm.model.published.PublicProtoLogicalInstance;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.instances.InstancesCRUDService;
import com.daltetra.fm.server.instances.InstancesController;
import com.daltetra.fm.server.instances.PhysicalInstanceCommandService;
import com.daltetra.fm.server.instances.PhysicalInstanceProvisioningService;
import com.daltetra.fm.server.security.FMPermissionsService;
import com.daltetra.fm.server.security.FMPublicAPIAuthService;

import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class PublicAPIInstancesController extends PublicAPIControllerBase {
    
    /**
     * Used only by updateLogicalInstance, to open the read-write transaction around the update.
     */
    @Autowired private DatabaseAccessService dbService;
    @Autowired private FMPublicAPIAuthService authService;
    @Autowired private FMPermissionsService permissionsService;
    
    @Autowired private InstancesCRUDService instancesService;
    /**
     * Serves status reads as well as the reprovision, deprovision, restart and delete actions, not
     * only reprovisioning.
     */
    @Autowired private PhysicalInstanceProvisioningService reprovisionService;
    @Autowired private PhysicalInstanceCommandService commandService;

    @RequestMapping(value="/api/public/tenants/{tenantId}/instances", method=RequestMethod.GET)
    public void listTenantInstances(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        // The listing is scoped by tenantId alone and is written back exactly as the service
        // returns it.
        List<PublicLogicalInstance> ret = instancesService.list(tenantId);
        writeJSON(resp, ret);
    }

    @RequestMapping(value="/api/public/tenants/{tenantId}/images", method=RequestMethod.GET)
    public void listInstanceImages(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        // The image catalogue comes from the global settings for the configured cloud, not from
        // the tenant. Here tenantId only gates access through the permission check above.
        FMSettings settings = FMApp.getFMSettingsUnsafe();
        // Each image is reduced to an id and label pair, so no other image fields reach the
        // client.
        List<InstancesController.IdAndLabel> dssImages = FMApp.getInstanceImagesSettings(settings.cloud).images.stream()
                .map(ii -> new InstancesController.IdAndLabel(ii.id, ii.label))
                .collect(Collectors.toList());

        writeJSON(resp, dssImages);
    }
    
    @RequestMapping(value="/api/public/tenants/{tenantId}/instances", method=RequestMethod.POST)
    public void createInstance(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        // The body is bound to the proto type, which holds the creation inputs. The response
        // carries the PublicLogicalInstance returned by create, not the request body.
        PublicProtoLogicalInstance ppli = getRequestBodyAs(req, PublicProtoLogicalInstance.class);

        // Label, virtual network id and settings template id each go through checkNotBlank, with
        // their own message, before create is called.
        checkNotBlank(ppli.label, "Instance label is null");
        checkNotBlank(ppli.virtualNetworkId, "Instance virtual network id is null");
        checkNotBlank(ppli.instanceSettingsTemplateId, "Instance settings template id is null");

        PublicLogicalInstance pli = instancesService.create(tenantId, ppli);
        writeJSON(resp, pli);
    }
    
    @RequestMapping(value="/api/public/tenants/{tenantId}/instances/{instanceId}", method=RequestMethod.GET)
    public void getLogicalInstance(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        // The lookup is scoped by both tenantId and instanceId, and the result is written back as
        // returned.
        writeJSON(resp, instancesService.get(tenantId, instanceId));
    }
    
    @RequestMapping(value="/api/public/tenants/{tenantId}/instances/{instanceId}", method=RequestMethod.PUT)
    public void updateLogicalInstance(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        // The body uses the same public instance type that list and get return.
        PublicLogicalInstance pli = getRequestBodyAs(req, PublicLogicalInstance.class);
        // The id from the path replaces any id in the body, so the update always targets the
        // instance named in the URL, whatever id the JSON holds.
        pli.id = instanceId;
        // This is the only handler here that opens its own read-write transaction. Commit runs
        // only after update returns, so if update throws, try-with-resources closes the
        // transaction without the commit. No response body is written on success.
        try(DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            instancesService.update(tenantId, pli);
            rwt.commit();
        }
    }

    @RequestMapping(value="/api/public/tenants/{tenantId}/instances/{instanceId}/status", method=RequestMethod.GET)
    public void getInstanceStatus(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);
        // tenantId is passed to getStatus together with the instance id, and checkInstanceInTenant
        // is not called here.
        writeJSON(resp, reprovisionService.getStatus(tenantId, instanceId));
    }
        
    /**
     * The mapping sets no method, so Spring routes any HTTP method on this path here. The same
     * holds for the other action endpoints below.
     */
    @RequestMapping("/api/public/tenants/{tenantId}/instances/{instanceId}/actions/reprovision")
    public void startReprovision(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId) throws Exception {
        FMAuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);
        // startReprovision receives only instanceId, so this tenant-scoped lookup is where the
        // instance is matched to the path tenant. If the lookup finds nothing,
        // IllegalArgumentException is thrown before the action starts.
        checkInstanceInTenant(tenantId, instanceId);
        writeJSON(resp, reprovisionService.startReprovision(authCtx, instanceId));
    }
    
    @RequestMapping("/api/public/tenants/{tenantId}/instances/{instanceId}/actions/deprovision")
    public void startDeprovision(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId) throws Exception {
        FMAuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);
        checkInstanceInTenant(tenantId, instanceId);
        writeJSON(resp, reprovisionService.startDeprovision(authCtx, instanceId));
    }
    
    @RequestMapping("/api/public/tenants/{tenantId}/instances/{instanceId}/actions/restart-dss")
    public void startRestartDSS(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId) throws Exception {
        FMAuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);
        checkInstanceInTenant(tenantId, instanceId);
        writeJSON(resp, reprovisionService.startDSSRestart(authCtx, instanceId));
    }
    
    @RequestMapping("/api/public/tenants/{tenantId}/instances/{instanceId}/actions/delete")
    public void startDelete(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId) throws Exception {
        FMAuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);
        checkInstanceInTenant(tenantId, instanceId);
        writeJSON(resp, reprovisionService.startDeleteInstance(authCtx, instanceId));
    }
    
    @RequestMapping("/api/public/tenants/{tenantId}/instances/{instanceId}/actions/get-initial-password")
    public void getInitialPassword(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId) throws Exception {
        FMAuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);
        // Unlike the actions, this read passes tenantId to the service itself and does not call
        // checkInstanceInTenant.
        writeJSON(resp, instancesService.getInitialAdminPassword(tenantId, instanceId));
    }

    /**
     * The path has no /actions/ segment, unlike the other per-instance operations, and the mapping
     * accepts any HTTP method.
     */
    @RequestMapping("/api/public/tenants/{tenantId}/instances/{instanceId}/admin-api-key")
    public void getAdminAPIKey(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId) throws Exception {
        FMAuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);
        writeJSON(resp, instancesService.getAdminAPIKey(tenantId, instanceId));
    }

    @RequestMapping("/api/public/tenants/{tenantId}/instances/{instanceId}/actions/replay-setup-actions")
    public void replaySetupActions(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId) throws Exception {
        FMAuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);
        checkInstanceInTenant(tenantId, instanceId);
        writeJSON(resp, commandService.replaySetupActions(authCtx, instanceId));
    }
    
    @RequestMapping("/api/public/tenants/{tenantId}/instances/{instanceId}/actions/reset-user-password")
    public void resetUserPassword(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId,
            @RequestParam String userName, @RequestParam String password) throws Exception {
        FMAuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);
        checkInstanceInTenant(tenantId, instanceId);
        // Both values go to the command service with the caller's context, and no further checks
        // on them are made here.
        writeJSON(resp, commandService.resetUserPassword(authCtx, instanceId, userName, password));
    }

    /**
     * Throws IllegalArgumentException when instancesService.get returns null for the tenant and
     * instance pair. On success it returns nothing, and the fetched instance is discarded.
     */
    private void checkInstanceInTenant(String tenantId, String instanceId) throws Exception {
        if (instancesService.get(tenantId, instanceId) == null) {
            throw new IllegalArgumentException("Instance does not exists. It may have been deleted.");
        }
    }

}
