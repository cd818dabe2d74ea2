/*
 * Exposes the public REST endpoints to list, read, create and delete data volume snapshots of a
 * tenant's instance, and to reprovision an instance from a snapshot. Every handler first resolves
 * the caller and checks tenant-admin rights for the path tenant. Reads go to SnapshotsCRUDService
 * with the tenant and instance ids, while creation, deletion and reprovisioning go to
 * PhysicalInstanceProvisioningService. Delete and reprovision first confirm through
 * checkSnapshotInTenant that the snapshot is found under the path tenant and instance, because the
 * provisioning calls receive only the instance and snapshot ids.
 */
package com.daltetra.fm.server.publicapi;

import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.fm.model.published.DataVolumeSnapshotDTO;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.instances.PhysicalInstanceProvisioningService;
import com.daltetra.fm.server.security.FMPermissionsService;
import com.daltetra.fm.server.security.FMPublicAPIAuthService;
import com.daltetra.fm.server.snapshots.SnapshotsCRUDService;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class PublicAPISnapshotsController extends PublicAPIControllerBase {

    
    @Autowired private FMPublicAPIAuthService authService;
    @Autowired private FMPermissionsService permissionsService;
    
    @Autowired private SnapshotsCRUDService snapshotsService;
    @Autowired private PhysicalInstanceProvisioningService provisioningService;

    
    @RequestMapping(value="/api/public/tenants/{tenantId}/instances/{instanceId}/snapshots", method=RequestMethod.GET)
    public void listSnapshots(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId) throws Exception {
        FMAuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        // The service receives both tenantId and instanceId, so scoping the listing is left to it.
        List<DataVolumeSnapshotDTO> ret = snapshotsService.list(tenantId, instanceId);
        writeJSON(resp, ret);
    }
    
    @RequestMapping(value="/api/public/tenants/{tenantId}/instances/{instanceId}/snapshots/{snapshotId}", method=RequestMethod.GET)
    public void getSnapshot(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId, @PathVariable String snapshotId) throws Exception {
        FMAuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        // The snapshot DTO is written back exactly as the service returns it.
        DataVolumeSnapshotDTO ret = snapshotsService.get(tenantId, instanceId, snapshotId);
        writeJSON(resp, ret);
    }
    
    @RequestMapping(value="/api/public/tenants/{tenantId}/instances/{instanceId}/snapshots", method=RequestMethod.POST)
    public void createSnapshot(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId,
            @RequestParam(required=false) String reasonForSnapshot) throws Exception {
        FMAuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);
        // Unlike delete and reprovision, this passes tenantId to the service and runs no
        // checkSnapshotInTenant first. The DataVolumeSnapshotDTO that snapshot returns is what
        // gets written back.
        DataVolumeSnapshotDTO ret = provisioningService.snapshot(tenantId, instanceId, reasonForSnapshot);
        writeJSON(resp, ret);
    }

    @RequestMapping(value="/api/public/tenants/{tenantId}/instances/{instanceId}/snapshots/{snapshotId}", method=RequestMethod.DELETE)
    public void deleteSnapshot(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId, @PathVariable String snapshotId) throws Exception {
        FMAuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);
        checkSnapshotInTenant(tenantId, instanceId, snapshotId);
        // startDeleteSnapshot receives no tenantId, so the check on the line above must stay
        // before this call.
        writeJSON(resp, provisioningService.startDeleteSnapshot(authCtx, instanceId, snapshotId));
    }
    
    @RequestMapping(value="/api/public/tenants/{tenantId}/instances/{instanceId}/snapshots/{snapshotId}/reprovision", method=RequestMethod.POST)
    public void reprovisionFromSnapshot(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId, @PathVariable String snapshotId) throws Exception {
        FMAuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);
        checkSnapshotInTenant(tenantId, instanceId, snapshotId);
        // Uses the same order as delete: the tenant and instance check runs before the reprovision
        // starts with only instanceId and snapshotId.
        writeJSON(resp, provisioningService.startReprovisionFromPreviousSnapshot(authCtx, instanceId, snapshotId));
    }

    /**
     * Throws IllegalArgumentException when the lookup by tenant, instance and snapshot id returns
     * null. Otherwise the fetched DTO is unused.
     */
    private void checkSnapshotInTenant(String tenantId, String instanceId, String snapshotId) throws Exception {
        if (snapshotsService.get(tenantId, instanceId, snapshotId) == null) {
            throw new IllegalArgumentException("Snapshot does not exists. It may have been deleted.");
        }
    }

}
