/*
 * Serves the UI endpoints that start creation of, list, read, save and start deletion of the
 * caller's virtual networks, plus one that returns a network's cloud account. Each handler
 * resolves the caller into an FMAuthCtx and requires them to administer their own tenant before
 * doing anything else, then delegates to VirtualNetworksService. Handlers that need the Tenant
 * entity load it by the caller's tenant id through the thread's entity manager. The cloud-account
 * endpoint also looks up the VirtualNetwork entity directly and converts its account with
 * CloudAccountsService.
 */
package com.daltetra.fm.server.core;

import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.ProtoVirtualNetworkDTO;
import com.daltetra.fm.model.published.VirtualNetworkSettingsDTO;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.accounts.CloudAccountsService;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.security.FMPermissionsService;
import com.daltetra.fm.server.security.FMUIAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class VirtualNetworksController extends DIPInternalControllerBase {

	@Autowired
	private FMUIAuthService uiAuthService;

	@Autowired
	private FMPermissionsService permissionsService;

	@Autowired
	private VirtualNetworksService virtualNetworksService;
	
	@Autowired
	private DatabaseAccessService dbService;

	@Autowired
	private CloudAccountsService cloudAccountsService;


	@RequestMapping("/api/ui/virtual-networks/start-create")
	public void startCreate(HttpServletRequest req, HttpServletResponse resp, @RequestParam String virtualNetwork) throws Exception {
		FMAuthCtx authCtx = (FMAuthCtx) uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		permissionsService.checkOwnTenantAdmin(authCtx);
		ProtoVirtualNetworkDTO dto = JSON.parse(virtualNetwork, ProtoVirtualNetworkDTO.class);
		// startCreate gets only the auth context and the parsed DTO; no Tenant entity is loaded
		// for this route.
		writeJSON(resp, virtualNetworksService.startCreate(authCtx, dto));
	}

	@RequestMapping("/api/ui/virtual-networks/list")
	public void listVirtualNetworks(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		FMAuthCtx authCtx = (FMAuthCtx) uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		permissionsService.checkOwnTenantAdmin(authCtx);
		// Loads the tenant by primary key; the assert is checked only when JVM assertions are
		// enabled, otherwise a null tenant would reach the service call.
		Tenant tenant = dbService.getThreadEM().find(Tenant.class, authCtx.getTenantId());
		assert tenant != null;
		writeJSON(resp, virtualNetworksService.list(tenant));
	}
	
	@RequestMapping("/api/ui/virtual-networks/get-default-values")
	public void getDefaultCreationValues(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		FMAuthCtx authCtx = (FMAuthCtx) uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		permissionsService.checkOwnTenantAdmin(authCtx);
		Tenant tenant = dbService.getThreadEM().find(Tenant.class, authCtx.getTenantId());
		assert tenant != null;
		writeJSON(resp, virtualNetworksService.getDefaultCreationValues(tenant));
	}

	@RequestMapping("/api/ui/virtual-networks/get")
	public void getVirtualNetwork(HttpServletRequest req, HttpServletResponse resp, @RequestParam String virtualNetworkId) throws Exception {
		FMAuthCtx authCtx = (FMAuthCtx) uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		permissionsService.checkOwnTenantAdmin(authCtx);
		Tenant tenant = dbService.getThreadEM().find(Tenant.class, authCtx.getTenantId());
		assert tenant != null;
		writeJSON(resp, virtualNetworksService.getVirtualNetworkDTO(tenant, virtualNetworkId));
	}

	@RequestMapping("/api/ui/virtual-networks/cloud-account/get")
	public void getVirtualNetworkCloudAccount(HttpServletRequest req, HttpServletResponse resp, @RequestParam String virtualNetworkId) throws Exception {
		FMAuthCtx authCtx = (FMAuthCtx) uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		permissionsService.checkOwnTenantAdmin(authCtx);
		Tenant tenant = dbService.getThreadEM().find(Tenant.class, authCtx.getTenantId());
		assert tenant != null;
		// Existence is checked through the lookup that takes the tenant; a null result throws
		// IllegalArgumentException, so the unscoped find by id below only runs for ids that lookup
		// returned.
		if (virtualNetworksService.getVirtualNetworkDTO(tenant, virtualNetworkId) == null) {
			throw new IllegalArgumentException("Virtual network not found: " + virtualNetworkId);
		}
		VirtualNetwork vn = dbService.getThreadEM().find(VirtualNetwork.class, virtualNetworkId);
		// The network's account is converted to a DTO in the context of the caller's tenant before
		// being written.
		writeJSON(resp, cloudAccountsService.convertToDto(tenant, vn.getCloudAccountOrVirtualCloudAccount()));
	}
	
	@RequestMapping("/api/ui/virtual-networks/save")
	public void saveVirtualNetwork(HttpServletRequest req, HttpServletResponse resp, @RequestParam String virtualNetwork) throws Exception {
		FMAuthCtx authCtx = (FMAuthCtx) uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		permissionsService.checkOwnTenantAdmin(authCtx);
		Tenant tenant = dbService.getThreadEM().find(Tenant.class, authCtx.getTenantId());
		assert tenant != null;
		VirtualNetworkSettingsDTO dto = JSON.parse(virtualNetwork, VirtualNetworkSettingsDTO.class);
		// The network id is taken from the DTO body itself; there is no separate id parameter on
		// this route.
		writeJSON(resp, virtualNetworksService.saveVirtualNetwork(authCtx, tenant, dto.id, dto));
	}

	@RequestMapping("/api/ui/virtual-networks/start-delete")
	public void startDeleteVirtualNetwork(HttpServletRequest req, HttpServletResponse resp, @RequestParam String virtualNetworkId,
			@RequestParam boolean deleteAutogeneratedSecurityGroups, @RequestParam boolean deleteAutogeneratedPeering) throws Exception {
		FMAuthCtx authCtx = (FMAuthCtx) uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		permissionsService.checkOwnTenantAdmin(authCtx);
		// Both boolean flags are required request parameters, so Spring rejects a call missing
		// either; no Tenant is loaded here, and the service works from the auth context and id.
		writeJSON(resp, virtualNetworksService.startDelete(authCtx, virtualNetworkId, deleteAutogeneratedSecurityGroups, deleteAutogeneratedPeering));		
	}

}
