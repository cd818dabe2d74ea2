/*
 * Exposes the UI endpoints that list, create, delete and reprovision from the data volume
 * snapshots of an instance in the caller's own tenant. Every handler follows the same order. It
 * resolves the logged-in user as an FMAuthCtx and checks that the user is an admin of their own
 * tenant. It then delegates to SnapshotsCRUDService or PhysicalInstanceProvisioningService and
 * writes the result as JSON. The tenant always comes from the auth context and never from a
 * request parameter, so each call is limited to that tenant's instances.
 */
package com.daltetra.fm.server.snapshots;

import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.model.published.DataVolumeSnapshotDTO;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.instances.PhysicalInstanceProvisioningService;
import com.daltetra.fm.server.security.FMPermissionsService;
import com.daltetra.fm.server.security.FMUIAuthService;

import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class SnapshotsController extends DIPInternalControllerBase {
	@Autowired
	private FMUIAuthService uiAuthService;
	@Autowired
	private SnapshotsCRUDService snapshotsCRUDService;
	@Autowired
	private PhysicalInstanceProvisioningService provisioningService;
	@Autowired
	private FMPermissionsService permissionsService;

	 @RequestMapping(value = "/api/ui/snapshots/list")
	 public void listTenantInstances(HttpServletRequest req, HttpServletResponse resp, @RequestParam String instanceId) throws Exception{
		FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		// The permission check runs before any lookup, so a caller who is not a tenant admin
		// receives no data.
		permissionsService.checkOwnTenantAdmin(authCtx);

		List<DataVolumeSnapshotDTO> ret =  snapshotsCRUDService.list(authCtx.getTenantId(), instanceId);
		writeJSON(resp, ret);
	 }

	 @RequestMapping(value = "/api/ui/snapshots/create")
	 public void createSnapshot(HttpServletRequest req, HttpServletResponse resp, @RequestParam String instanceId, 
			 @RequestParam String reasonForSnapshot) throws Exception{
		FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		permissionsService.checkOwnTenantAdmin(authCtx);
		// The reason text is passed through to the provisioning service unchanged, and the
		// resulting snapshot DTO is returned.
		DataVolumeSnapshotDTO ret = provisioningService.snapshot(authCtx.getTenantId(), instanceId, reasonForSnapshot);
		writeJSON(resp, ret);
	 }

	 @RequestMapping(value = "/api/ui/snapshots/delete")
	 public void deleteSnapshot(HttpServletRequest req, HttpServletResponse resp, @RequestParam String instanceId, 
			 @RequestParam String snapshotId) throws Exception{
		 FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		 permissionsService.checkOwnTenantAdmin(authCtx);
		 // Only the tenant id is passed here, whereas the start-delete endpoints give the whole
		 // auth context to the provisioning service.
		 writeJSON(resp, provisioningService.deleteSnapshot(authCtx.getTenantId(), instanceId, snapshotId));
	}

	 @RequestMapping(value = "/api/ui/snapshots/start-delete")
	 public void startDelete(HttpServletRequest req, HttpServletResponse resp, @RequestParam String instanceId, 
			 @RequestParam String snapshotId) throws Exception{
		 FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		 permissionsService.checkOwnTenantAdmin(authCtx);
		 writeJSON(resp, provisioningService.startDeleteSnapshot(authCtx, instanceId, snapshotId));
	 }

	 @RequestMapping(value = "/api/ui/snapshots/start-deletes")
	 public void startDeletes(HttpServletRequest req, HttpServletResponse resp, @RequestParam String instanceId,
	 		@RequestParam String snapshots) throws Exception{
		FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		permissionsService.checkOwnTenantAdmin(authCtx);

		// The snapshots parameter is a JSON array of snapshot ids, such as ["a","b"]. The cast is
		// unchecked, so nothing here verifies that the elements are strings.
		List<String> ids = (List<String>)JSON.parse(snapshots, List.class);
		writeJSON(resp, provisioningService.startDeleteSnapshots(authCtx, instanceId, ids));
	 }

	@RequestMapping(value = "/api/ui/snapshots/reprovision-instance")
	public void reprovisionInstanceFromSnapshot(HttpServletRequest req,
												HttpServletResponse resp,
												@RequestParam String instanceId,
												@RequestParam String snapshotId) throws Exception {
		FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		permissionsService.checkOwnTenantAdmin(authCtx);
		// The instance is reprovisioned from the snapshot named by snapshotId, and the auth
		// context is passed along in full.
		writeJSON(resp, provisioningService.startReprovisionFromPreviousSnapshot(authCtx, instanceId, snapshotId));
	}
}
