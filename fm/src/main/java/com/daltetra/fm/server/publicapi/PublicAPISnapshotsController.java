/*
 * Serves tenant-scoped REST endpoints for one instance's data-volume snapshots: list, read,
 * create, delete and reprovision from a snapshot. Each handler resolves the caller from the
 * request, runs the tenant-admin check on the path tenant id, and only then delegates and writes
 * the returned value as JSON. Reads go to the snapshots CRUD service with tenant and instance ids,
 * while create, delete and reprovision go to the instance provisioning service. The controller
 * keeps no state beyond its injected services.
 */
package com.daltetra.fm.server.publicapi;

import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.fm.model.published.DataVolumeSnapshotDTO;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.instances.PhysicalInstanceProvisioningService;
import com.daltetra.fm.server.security.FMPermissionsService;
import com.daltetra.fm.server.security.FMPublicAPIAuthService;
import com.daltetra.fm.server.snapshots.SnapshotsCRUDService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class PublicAPISnapshotsController extends PublicAPIControllerBase {

    @Autowired
    private FMPublicAPIAuthService authService;
    @Autowired
    private FMPermissionsService permissionsService;
    @Autowired
    private SnapshotsCRUDService snapshotsService;
    @Autowired
    private PhysicalInstanceProvisioningService provisioningService;

    /**
     * Writes the service's list of snapshot DTOs for the instance, scoped by tenant and instance
     * id, as JSON.
     */
    @RequestMapping(value="/api/public/tenants/{tenantId}/instances/{instanceId}/snapshots", method = RequestMethod.GET)
    public void listSnapshots(HttpServletRequest req, HttpServletResponse resp,
    		@PathVariable String tenantId,
    		@PathVariable String instanceId) throws Exception {

        FMAuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);
        List<DataVolumeSnapshotDTO> ret = snapshotsService.list(tenantId, instanceId);
        writeJSON(resp, ret);
    }

    /**
     * Looks up one snapshot by tenant, instance and snapshot id and writes it as JSON.
     */
    @RequestMapping(value="/api/public/tenants/{tenantId}/instances/{instanceId}/snapshots/{snapshotId}", method = RequestMethod.GET)
    public void getSnapshot(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String tenantId,
            @PathVariable String instanceId,
            @PathVariable String snapshotId) throws Exception {

        FMAuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);
        DataVolumeSnapshotDTO ret = snapshotsService.get(tenantId, instanceId, snapshotId);
        writeJSON(resp, ret);
    }

    /**
     * Takes a snapshot of the instance; reasonForSnapshot is optional, is null when the query
     * omits it, and is passed on unchanged.
     */
    @RequestMapping(value="/api/public/tenants/{tenantId}/instances/{instanceId}/snapshots", method = RequestMethod.POST)
    public void createSnapshot(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String tenantId,
            @PathVariable String instanceId,
            @RequestParam(required = false) String reasonForSnapshot) throws Exception {
        FMAuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);
        DataVolumeSnapshotDTO ret = provisioningService.snapshot(tenantId, instanceId, reasonForSnapshot);
        writeJSON(resp, ret);
    }

    /**
     * Begins snapshot deletion: the provisioning call gets the auth context with the instance and
     * snapshot ids, while the path tenant id is used only for the admin check.
     */
    @RequestMapping(value="/api/public/tenants/{tenantId}/instances/{instanceId}/snapshots/{snapshotId}", method = RequestMethod.DELETE)
    public void deleteSnapshot(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String tenantId,
            @PathVariable String instanceId,
            @PathVariable String snapshotId) throws Exception {
        FMAuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);
        writeJSON(resp, provisioningService.startDeleteSnapshot(authCtx, instanceId, snapshotId));
    }

    /**
     * Begins reprovisioning the instance from an earlier snapshot, passing the same arguments as
     * the delete handler, and writes the returned value as JSON.
     */
    @RequestMapping(value="/api/public/tenants/{tenantId}/instances/{instanceId}/snapshots/{snapshotId}/reprovision", method = RequestMethod.POST)
    public void reprovisionFromSnapshot(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String tenantId,
            @PathVariable String instanceId,
            @PathVariable String snapshotId) throws Exception {
        FMAuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);
        writeJSON(resp, provisioningService.startReprovisionFromPreviousSnapshot(authCtx, instanceId, snapshotId));
    }
}
