/*
 * Serves the tenant-scoped public HTTP API for instances: listing, creating, reading and updating
 * them, listing images, reading status, starting lifecycle actions, fetching credentials and
 * resetting user passwords. Every handler first resolves the caller with
 * authService.getUserMandatory and then requires tenant-admin rights on the path tenant, before
 * any other work. Handlers that pass only the instance id to a service first run
 * checkInstanceInTenant, which ties the path instance to the path tenant. Every handler except the
 * update returns its result by writing JSON to the response through the base class's writeJSON.
 * The update runs inside a read-write transaction that it commits itself.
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
import com.daltetra.fm.server.instances.InstanceService;
import com.daltetra.fm.server.instances.InstancesCRUDService;
import com.daltetra.fm.server.instances.InstancesController;
import com.daltetra.fm.server.instances.PhysicalInstanceCommandService;
import com.daltetra.fm.server.instances.PhysicalInstanceProvisioningService;
import com.daltetra.fm.server.security.FMPermissionsService;
import com.daltetra.fm.server.security.FMPublicAPIAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class PublicAPIInstancesController extends PublicAPIControllerBase {

	/**
	 * Used only to open the read-write transaction around the logical-instance update.
	 */
	@Autowired private DatabaseAccessService dbService;	
	@Autowired private FMPublicAPIAuthService authService;
	@Autowired private FMPermissionsService permissionsService;
	@Autowired private InstancesCRUDService instancesCRUDService;
	/**
	 * Serves status reads and the lifecycle actions (reprovision, deprovision, restart, delete,
	 * start and stop). Of these, only the status read takes the tenant id.
	 */
	@Autowired private PhysicalInstanceProvisioningService reprovisionService;
	/**
	 * Runs the instance-level commands: replaying setup actions and resetting a user's password.
	 */
	@Autowired private PhysicalInstanceCommandService commandService;
	@Autowired private InstanceService instanceService;

	/**
	 * Looks the instance up under the given tenant and throws IllegalArgumentException, naming
	 * both ids, when the lookup returns null. The action services called after it take only the
	 * instance id, so this is the one place where those calls are tied to the path tenant.
	 */
	private void checkInstanceInTenant(String tenantId, String instanceId) throws Exception {
		if (instanceService.get(tenantId, instanceId) == null) {
			throw new IllegalArgumentException("Instance " + instanceId + " not found in tenant " + tenantId);
		}
	}
		
    /*
     * List instances
     */
	@RequestMapping(value="/api/public/tenants/{tenantId}/instances", method=RequestMethod.GET)
	public void listTenantInstances(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId) throws Exception {

		// Authentication comes first and the admin check second, so an unauthenticated or
		// non-admin caller is turned away before any instance data is read.
		AuthCtx auth = authService.getUserMandatory(req);
		permissionsService.checkTenantAdmin(auth, tenantId);
		
		// Returns every logical instance of the tenant in one list, with no paging.
		List<PublicLogicalInstance> ret = instanceService.list(tenantId);
		writeJSON(resp, ret);
	}


	/*
	 * List available DSS images 
	 */
	@RequestMapping(value="/api/public/tenants/{tenantId}/images", method=RequestMethod.GET)
	public void listInstanceImages(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId) throws Exception {
		AuthCtx auth = authService.getUserMandatory(req);
		permissionsService.checkTenantAdmin(auth, tenantId);
		
		// The settings' cloud field selects which image settings apply, and each configured image
		// is then reduced to just its id and label for the response.
		FMSettings settings = FMApp.getFMSettingsUnsafe();
		List<InstancesController.IdAndLabel> dssImages = FMApp.getInstanceImagesSettings(settings.cloud).images.stream().map(ii -> new InstancesController.IdAndLabel(ii.id, ii.label)).collect(Collectors.toList());
		writeJSON(resp, dssImages);
	}
	
	/*
	 * Create instance
	 */
	@RequestMapping(value="/api/public/tenants/{tenantId}/instances", method=RequestMethod.POST)
	public void createInstance(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId) throws Exception {
		AuthCtx auth = authService.getUserMandatory(req);
		permissionsService.checkTenantAdmin(auth, tenantId);
		
		// The body is read as a proto instance. Label, virtual network id and settings template id
		// are each checked with checkNotBlank before anything is created, so a missing field stops
		// the request with no instance made.
		PublicProtoLogicalInstance ppli = getRequestBodyAs(req, PublicProtoLogicalInstance.class);
		checkNotBlank(ppli.label, "Instance label is null");
		checkNotBlank(ppli.virtualNetworkId, "Instance virtual network id is null");
		checkNotBlank(ppli.instanceSettingsTemplateId, "Instance settings template id is null");
		
		// The created instance returned by the service is echoed back, so the caller learns the
		// instance's server-side form.
		PublicLogicalInstance pli = instanceService.create(tenantId, ppli);
		writeJSON(resp, pli);
	}

	
	/*
	 * Get logical instance
	 */
	@RequestMapping(value="/api/public/tenants/{tenantId}/instances/{instanceId}", method=RequestMethod.GET)
	public void getLogicalInstance(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId) throws Exception {
		AuthCtx auth = authService.getUserMandatory(req);
		permissionsService.checkTenantAdmin(auth, tenantId);
		
		// The lookup is scoped by tenant id, and whatever it returns is written out directly.
		writeJSON(resp, instanceService.get(tenantId, instanceId));
	}
	
	/*
	 * Update logical instance
	 */
	@RequestMapping(value="/api/public/tenants/{tenantId}/instances/{instanceId}", method=RequestMethod.PUT)
	public void updateLogicalInstance(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId) throws Exception {
		// The auth context is typed as AuthCtx here, as in the read handlers, because the services
		// called below do not take it.
		AuthCtx authCtx = authService.getUserMandatory(req);
		permissionsService.checkTenantAdmin(authCtx, tenantId);
		
		// The instance settings come from the body. The instance to update is the one in the path.
		PublicLogicalInstance pli = getRequestBodyAs(req, PublicLogicalInstance.class);
		// Overwrites any id in the body with the path id. The update therefore always targets the
		// instance named in the URL, whatever the body claims.
		pli.id = instanceId;
		// The update commits only if instanceService.update returns normally. If it throws, commit
		// is skipped and try-with-resources still closes the transaction. Nothing is written to
		// the response on success.
		try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
			instanceService.update(tenantId, pli);
			rwt.commit();
		}
	}

	/*
	 * Get instance status
	 */
	@RequestMapping(value="/api/public/tenants/{tenantId}/instances/{instanceId}/status", method=RequestMethod.GET)
	public void getInstanceStatus(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId) throws Exception {
		AuthCtx auth = authService.getUserMandatory(req);
		permissionsService.checkTenantAdmin(auth, tenantId);
		
		// Status is fetched by tenant and instance id from the provisioning service rather than
		// from instanceService.
		writeJSON(resp, reprovisionService.getStatus(tenantId, instanceId));
	}
	
	/*
	 * Start reprovision
	 */
	@RequestMapping(value="/api/public/tenants/{tenantId}/instances/{instanceId}/actions/reprovision")
	public void startReprovision(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId) throws Exception {
		// With no method set on the mapping, Spring routes every HTTP method on this path here.
		// getUserMandatory's result is held as FMAuthCtx because the provisioning service's start
		// methods take that type.
		FMAuthCtx authCtx = authService.getUserMandatory(req);
		permissionsService.checkTenantAdmin(authCtx, tenantId);
		
		// Fails with IllegalArgumentException if the instance is not in the tenant. Only after
		// this passes is the reprovision started by instance id, and its result written as JSON.
		checkInstanceInTenant(tenantId, instanceId);
		writeJSON(resp, reprovisionService.startReprovision(authCtx, instanceId));
	}
	
	/*
	 * Start deprovision
	 */
	@RequestMapping(value="/api/public/tenants/{tenantId}/instances/{instanceId}/actions/deprovision")
	public void startDeprovision(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId) throws Exception {
		FMAuthCtx authCtx = authService.getUserMandatory(req);
		permissionsService.checkTenantAdmin(authCtx, tenantId);
		
		checkInstanceInTenant(tenantId, instanceId);
		// Deprovision follows the same order as reprovision: admin check, tenant-membership check,
		// then the start call by instance id.
		writeJSON(resp, reprovisionService.startDeprovision(authCtx, instanceId));
	}
	
	/*
	 * Start DSS restart
	 */
	@RequestMapping(value="/api/public/tenants/{tenantId}/instances/{instanceId}/actions/restart-dss")
	public void startRestartDSS(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId) throws Exception {
		FMAuthCtx authCtx = authService.getUserMandatory(req);
		permissionsService.checkTenantAdmin(authCtx, tenantId);
		
		checkInstanceInTenant(tenantId, instanceId);
		// Asks the provisioning service to start a DSS restart for the instance once it is
		// confirmed in the tenant.
		writeJSON(resp, reprovisionService.startDSSRestart(authCtx, instanceId));
	}
	
	/*
	 * Start delete instance
	 */
	@RequestMapping(value="/api/public/tenants/{tenantId}/instances/{instanceId}/actions/delete")
	public void startDelete(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId) throws Exception {
		FMAuthCtx authCtx = authService.getUserMandatory(req);
		permissionsService.checkTenantAdmin(authCtx, tenantId);
		
		checkInstanceInTenant(tenantId, instanceId);
		// Deletion is only started here, and the service's result for the started action is what
		// the caller receives.
		writeJSON(resp, reprovisionService.startDeleteInstance(authCtx, instanceId));
	}



	/*
	 * Start physical start
	 */
	@RequestMapping(value="/api/public/tenants/{tenantId}/instances/{instanceId}/actions/start")
	public void startInstance(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId) throws Exception {
		FMAuthCtx authCtx = authService.getUserMandatory(req);
		permissionsService.checkTenantAdmin(authCtx, tenantId);
		
		checkInstanceInTenant(tenantId, instanceId);
		// Starts the physical machine of the instance, after the same tenant-membership check as
		// the other actions.
		writeJSON(resp, reprovisionService.startPhysicalStart(authCtx, instanceId));
	}
	
	
	/*
	 * Start physical stop
	 */
	@RequestMapping(value="/api/public/tenants/{tenantId}/instances/{instanceId}/actions/stop")
	public void stopInstance(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId) throws Exception {
		FMAuthCtx authCtx = authService.getUserMandatory(req);
		permissionsService.checkTenantAdmin(authCtx, tenantId);
		
		checkInstanceInTenant(tenantId, instanceId);
		// Stops the physical machine of the instance. Like the other actions, this path accepts
		// any HTTP method.
		writeJSON(resp, reprovisionService.startPhysicalStop(authCtx, instanceId));
	}
	
	/*
	 * Get initial password
	 */
	@RequestMapping(value="/api/public/tenants/{tenantId}/instances/{instanceId}/actions/get-initial-password")
	public void getInitialPassword(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId) throws Exception {
		FMAuthCtx authCtx = authService.getUserMandatory(req);
		permissionsService.checkTenantAdmin(authCtx, tenantId);
		
		// The service receives both tenant and instance id, so this handler does no separate
		// membership check.
		writeJSON(resp, instanceService.getInitialAdminPassword(tenantId, instanceId));
	}
	
	/*
	 * Get admin API Key
	 */
	@RequestMapping(value="/api/public/tenants/{tenantId}/instances/{instanceId}/admin-api-key")
	public void getAdminAPIKey(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId) throws Exception {
		FMAuthCtx authCtx = authService.getUserMandatory(req);
		permissionsService.checkTenantAdmin(authCtx, tenantId);
		
		// The key comes from the CRUD service, keyed by tenant and instance, and is written out as
		// returned.
		writeJSON(resp, instancesCRUDService.getAdminAPIKey(tenantId, instanceId));
	}
	
	/*
	 * Replay setup actions
	 */
	@RequestMapping(value="/api/public/tenants/{tenantId}/instances/{instanceId}/actions/replay-setup-actions")
	public void replaySetupActions(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId) throws Exception {
		FMAuthCtx authCtx = authService.getUserMandatory(req);
		permissionsService.checkTenantAdmin(authCtx, tenantId);
		
		checkInstanceInTenant(tenantId, instanceId);
		// Setup actions are replayed through the command service, not the provisioning service,
		// once the instance is confirmed in the tenant.
		writeJSON(resp, commandService.replaySetupActions(authCtx, instanceId));
	}
	
	
	/*
	 * Reset password of a DSS user
	 */
	@Deprecated // Contains the password in the URL
	@RequestMapping(value="/api/public/tenants/{tenantId}/instances/{instanceId}/actions/reset-user-password", method=RequestMethod.GET)
	public void resetUserPassword(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId, @RequestParam String userName, @RequestParam String password) throws Exception {
		// userName and password are required query parameters, since @RequestParam is required by
		// default, so Spring rejects the request if either is absent.
		FMAuthCtx authCtx = authService.getUserMandatory(req);
		permissionsService.checkTenantAdmin(authCtx, tenantId);
		
		checkInstanceInTenant(tenantId, instanceId);
		writeJSON(resp, commandService.resetUserPassword(authCtx, instanceId, userName, password));
	}

	/**
	 * JSON body shape for the POST reset. Both fields are public so the body can be bound straight
	 * onto them.
	 */
	public static class ResetPasswordRequest {
		public String userName;
		public String password;
	}
	
	/*
	 * Reset password of a DSS user - POST
	 */
	@RequestMapping(value="/api/public/tenants/{tenantId}/instances/{instanceId}/actions/reset-user-password", method=RequestMethod.POST)
	public void resetUserPasswordPOST(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId) throws Exception {
		FMAuthCtx authCtx = authService.getUserMandatory(req);
		permissionsService.checkTenantAdmin(authCtx, tenantId);
		
		// The tenant-membership check runs before the body is parsed, so a request for an unknown
		// instance fails without reading the body.
		checkInstanceInTenant(tenantId, instanceId);
		ResetPasswordRequest resetRequest = getRequestBodyAs(req, ResetPasswordRequest.class);
		// Calls the same command as the GET variant, with the user name and password taken from
		// the body instead of the query string.
		writeJSON(resp, commandService.resetUserPassword(authCtx, instanceId, resetRequest.userName, resetRequest.password));
	}
	

}
