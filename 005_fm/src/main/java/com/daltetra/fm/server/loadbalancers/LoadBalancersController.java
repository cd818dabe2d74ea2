/*
 * Serves the UI's HTTP endpoints for a tenant's load balancers: listing, creating, reading, saving
 * and deleting them, reporting their status, and starting provisioning operations on them. Each
 * handler runs the same steps in order. It resolves the logged-in user as an FMAuthCtx, requires
 * that user to be an admin of their own tenant, calls one of the injected services, and writes the
 * result back as JSON. No handler reads a tenant id from the request: the tenant-scoped calls take
 * it from the authenticated context.
 */
package com.daltetra.fm.server.loadbalancers;

import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.model.published.LoadBalancerDTO;
import com.daltetra.fm.model.published.ProtoLoadBalancer;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.security.FMPermissionsService;
import com.daltetra.fm.server.security.FMUIAuthService;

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
public class LoadBalancersController extends DIPInternalControllerBase {

	/**
	 * Every handler calls getMandatoryUserAs before any service is reached, so no service call
	 * happens without a resolved user.
	 */
	@Autowired
	private FMUIAuthService uiAuthService;

	@Autowired
	private FMPermissionsService permissionsService;

	/**
	 * Handles stored-record operations (list, create, get, save) and the logical status.
	 */
	@Autowired
	private LoadBalancersCRUDService loadBalancersCRUDService;

	/**
	 * Handles the physical status, deletion and the start-* lifecycle operations.
	 */
	@Autowired
	private LoadBalancerService loadBalancerService;

	@Autowired
	private CreationDataService creationDataService;

	/**
	 * There is no method attribute, so Spring maps this path for every HTTP method. The result
	 * covers only the tenant taken from authCtx.getTenantId().
	 */
	@RequestMapping("/api/ui/load-balancers/list")
	public void list(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		final FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		permissionsService.checkOwnTenantAdmin(authCtx);
		final List<LoadBalancerDTO> ret = loadBalancersCRUDService.list(authCtx.getTenantId());
		writeJSON(resp, ret);
	}

	/**
	 * The new load balancer arrives as a request parameter named loadBalancer that holds a JSON
	 * string. It is parsed into a ProtoLoadBalancer before the user is resolved, so malformed JSON
	 * fails before the authentication and permission checks run.
	 */
	@RequestMapping(value = "/api/ui/load-balancers/create", method = RequestMethod.POST)
	public void create(HttpServletRequest req, HttpServletResponse resp, @RequestParam String loadBalancer)
			throws Exception {
		final ProtoLoadBalancer plb = JSON.parse(loadBalancer, ProtoLoadBalancer.class);
		final FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		permissionsService.checkOwnTenantAdmin(authCtx);
		writeJSON(resp, loadBalancersCRUDService.create(authCtx.getTenantId(), plb));
	}

	/**
	 * Like list, this path accepts any HTTP method. It returns whatever CreationDataService
	 * produces for the caller's tenant.
	 */
	@RequestMapping("/api/ui/load-balancers/get-creation-data")
	public void getCreationData(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		final FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		permissionsService.checkOwnTenantAdmin(authCtx);
		writeJSON(resp, creationDataService.getCreationData(authCtx.getTenantId()));
	}

	/**
	 * The physical status comes from LoadBalancerService. The route below, without /physical,
	 * reads the logical status from the CRUD service instead. Both take the id from the path and
	 * the tenant from the auth context.
	 */
	@RequestMapping("/api/ui/load-balancers/{loadBalancerId}/physical/status")
	public void getPhysicalLoadBalancerStatus(HttpServletRequest req, HttpServletResponse resp,
			@PathVariable("loadBalancerId") String loadBalancerId) throws Exception {
		final FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		permissionsService.checkOwnTenantAdmin(authCtx);
		writeJSON(resp, loadBalancerService.getPhysicalLoadBalancerStatus(authCtx.getTenantId(), loadBalancerId));
	}

	@RequestMapping("/api/ui/load-balancers/{loadBalancerId}/status")
	public void getLogicalLoadBalancerStatus(HttpServletRequest req, HttpServletResponse resp,
			@PathVariable("loadBalancerId") String loadBalancerId) throws Exception {
		final FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		permissionsService.checkOwnTenantAdmin(authCtx);
		writeJSON(resp, loadBalancersCRUDService.getLogicalLoadBalancerStatus(authCtx.getTenantId(), loadBalancerId));
	}

	/**
	 * This handler shares its path with the DELETE handler below, so only the HTTP method decides
	 * whether the record is read or deletion is started.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/api/ui/load-balancers/{loadBalancerId}")
	public void get(HttpServletRequest req, HttpServletResponse resp,
			@PathVariable("loadBalancerId") String loadBalancerId) throws Exception {
		final FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		permissionsService.checkOwnTenantAdmin(authCtx);
		writeJSON(resp, loadBalancersCRUDService.get(authCtx.getTenantId(), loadBalancerId));
	}

	/**
	 * The PUT path keeps its trailing slash and has no id segment. The whole record arrives
	 * JSON-encoded in the loadBalancer parameter, and as in create it is parsed before
	 * authentication.
	 */
	@RequestMapping(method = RequestMethod.PUT, value = "/api/ui/load-balancers/")
	public void save(HttpServletRequest req, HttpServletResponse resp, @RequestParam String loadBalancer)
			throws Exception {
		final LoadBalancerDTO dto = JSON.parse(loadBalancer, LoadBalancerDTO.class);
		final FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		permissionsService.checkOwnTenantAdmin(authCtx);
		writeJSON(resp, loadBalancersCRUDService.save(authCtx.getTenantId(), dto));
	}

	/**
	 * Unlike the CRUD calls, deletion and the start-* operations below receive the whole FMAuthCtx
	 * rather than only its tenant id.
	 */
	@RequestMapping(method = RequestMethod.DELETE, value = "/api/ui/load-balancers/{loadBalancerId}")
	public void delete(HttpServletRequest req, HttpServletResponse resp,
			@PathVariable("loadBalancerId") String loadBalancerId) throws Exception {
		final FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		permissionsService.checkOwnTenantAdmin(authCtx);
		writeJSON(resp, loadBalancerService.startDeleteLoadBalancer(authCtx, loadBalancerId));
	}

	/**
	 * Each of the four POST start-* routes maps to exactly one LoadBalancerService start method
	 * and passes the path id and the auth context through unchanged.
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/api/ui/load-balancers/{loadBalancerId}/start-provision")
	public void provision(HttpServletRequest req, HttpServletResponse resp,
			@PathVariable("loadBalancerId") String loadBalancerId) throws Exception {
		final FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		permissionsService.checkOwnTenantAdmin(authCtx);
		writeJSON(resp, loadBalancerService.startProvisionLoadBalancer(authCtx, loadBalancerId));
	}

	@RequestMapping(method = RequestMethod.POST, value = "/api/ui/load-balancers/{loadBalancerId}/start-deprovision")
	public void deprovision(HttpServletRequest req, HttpServletResponse resp,
			@PathVariable("loadBalancerId") String loadBalancerId) throws Exception {
		final FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		permissionsService.checkOwnTenantAdmin(authCtx);
		writeJSON(resp, loadBalancerService.startDeprovisionLoadBalancer(authCtx, loadBalancerId));
	}

	@RequestMapping(method = RequestMethod.POST, value = "/api/ui/load-balancers/{loadBalancerId}/start-reprovision")
	public void reprovision(HttpServletRequest req, HttpServletResponse resp,
			@PathVariable("loadBalancerId") String loadBalancerId) throws Exception {
		final FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		permissionsService.checkOwnTenantAdmin(authCtx);
		writeJSON(resp, loadBalancerService.startReprovisionLoadBalancer(authCtx, loadBalancerId));
	}

	@RequestMapping(method = RequestMethod.POST, value = "/api/ui/load-balancers/{loadBalancerId}/start-update")
	public void update(HttpServletRequest req, HttpServletResponse resp,
			@PathVariable("loadBalancerId") String loadBalancerId) throws Exception {
		final FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		permissionsService.checkOwnTenantAdmin(authCtx);
		writeJSON(resp, loadBalancerService.startUpdateLoadBalancer(authCtx, loadBalancerId));
	}

}
