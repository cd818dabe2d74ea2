/*
 * Serves the UI HTTP endpoints for one tenant's load balancers: listing, creation, creation data,
 * logical and physical status, reading, saving, deleting, and starting provision, deprovision,
 * reprovision and update. Each handler resolves the mandatory user from the request as an
 * FMAuthCtx, runs the own-tenant-admin permission check, calls one of three services and writes
 * the service's return value as JSON through the inherited writeJSON. The tenant id given to the
 * services comes from the auth context and never from the request, while the load balancer id
 * comes from the URL path. Create and save take the entity as a JSON string request parameter.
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

/**
 * Controller to deal with the load balancer entities
 */
@Controller
public class LoadBalancersController extends DIPInternalControllerBase {

    /**
     * Resolves the calling user from the request, always as an FMAuthCtx.
     */
    @Autowired
    private FMUIAuthService uiAuthService;

    /**
     * Runs the own-tenant-admin check that every handler calls before reaching any service.
     */
    @Autowired
    private FMPermissionsService permissionsService;

    /**
     * Backs list, create, get and the logical status query.
     */
    @Autowired
    private LoadBalancersCRUDService loadBalancersCRUDService;

    /**
     * Backs physical status, save and the four start operations.
     */
    @Autowired
    private LoadBalancerService loadBalancerService;

    /**
     * Supplies the data returned by get-creation-data, built for the caller's tenant.
     */
    @Autowired
    private LoadBalancerCreationDataService loadBalancerCreationDataService;

    /**
     * No HTTP method is set, so Spring maps every method on this path, and the same holds for
     * create-data and both status paths.
     */
    @RequestMapping(value = "/api/ui/load-balancers/list")
    public void list(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        // The listing is requested for the tenant id taken from the auth context, not for any
        // value sent by the client.
        List<LoadBalancerDTO> ret = loadBalancersCRUDService.list(authCtx.getTenantId());

        writeJSON(resp, ret);
    }

    @RequestMapping(value = "/api/ui/load-balancers/create", method = RequestMethod.POST)
    public void create(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String loadBalancer) throws Exception {
        // The parameter is parsed into a ProtoLoadBalancer before the user and permission checks
        // run, so the body is read whoever the caller is.
        ProtoLoadBalancer plb = JSON.parse(loadBalancer, ProtoLoadBalancer.class);

        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        // The service's return value is written back as the response.
        writeJSON(resp, loadBalancersCRUDService.create(authCtx.getTenantId(), plb));
    }

    @RequestMapping(value = "/api/ui/load-balancers/get-creation-data")
    public void getCreationData(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        writeJSON(resp, loadBalancerCreationDataService.getCreationData(authCtx.getTenantId()));
    }

    /**
     * The physical status is served by LoadBalancerService, unlike the logical status below, which
     * goes through the CRUD service.
     */
    @RequestMapping(value = "/api/ui/load-balancers/{loadBalancerId}/physical/status")
    public void getPhysicalLoadBalancerStatus(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable("loadBalancerId") String loadBalancerId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        writeJSON(resp, loadBalancerService.getPhysicalLoadBalancerStatus(authCtx.getTenantId(), loadBalancerId));
    }

    @RequestMapping(value = "/api/ui/load-balancers/{loadBalancerId}/status")
    public void getLogicalLoadBalancerStatus(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable("loadBalancerId") String loadBalancerId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        writeJSON(resp, loadBalancersCRUDService.getLogicalLoadBalancerStatus(authCtx.getTenantId(), loadBalancerId));
    }

    /**
     * Limited to GET, so the PUT save and DELETE on the same path prefix reach their own handlers.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/api/ui/load-balancers/{loadBalancerId}")
    public void get(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable("loadBalancerId") String loadBalancerId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        writeJSON(resp, loadBalancersCRUDService.get(authCtx.getTenantId(), loadBalancerId));
    }

    /**
     * The path ends in a slash and holds no id, so which load balancer is saved depends only on
     * the parsed DTO.
     */
    @RequestMapping(method = RequestMethod.PUT, value = "/api/ui/load-balancers/")
    public void save(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String loadBalancer) throws Exception {
        // As in create, parsing happens before the user and permission checks.
        LoadBalancerDTO dto = JSON.parse(loadBalancer, LoadBalancerDTO.class);

        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        writeJSON(resp, loadBalancerService.save(authCtx.getTenantId(), dto));
    }

    /**
     * Same path as get but mapped to DELETE; the name of the service call shows that deletion is
     * started, and its result is what gets written back.
     */
    @RequestMapping(method = RequestMethod.DELETE, value = "/api/ui/load-balancers/{loadBalancerId}")
    public void delete(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable("loadBalancerId") String loadBalancerId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        // The start operations receive the whole auth context rather than only the tenant id,
        // unlike the CRUD and status calls.
        writeJSON(resp, loadBalancerService.startDeleteLoadBalancer(authCtx, loadBalancerId));
    }

    /**
     * Provisioning, deprovisioning, reprovisioning and updating are each started by a POST to
     * their own sub-path of the load balancer.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/api/ui/load-balancers/{loadBalancerId}/start-provision")
    public void provision(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable("loadBalancerId") String loadBalancerId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        // The service's result is written as JSON, as in every other handler.
        writeJSON(resp, loadBalancerService.startProvisionLoadBalancer(authCtx, loadBalancerId));
    }

    @RequestMapping(method = RequestMethod.POST, value = "/api/ui/load-balancers/{loadBalancerId}/start-deprovision")
    public void deprovision(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable("loadBalancerId") String loadBalancerId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        // Same sequence as provision, but starting deprovisioning.
        writeJSON(resp, loadBalancerService.startDeprovisionLoadBalancer(authCtx, loadBalancerId));
    }
    @RequestMapping(method = RequestMethod.POST, value = "/api/ui/load-balancers/{loadBalancerId}/start-reprovision")
    public void reprovision(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable("loadBalancerId") String loadBalancerId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        // Same sequence, but starting reprovisioning.
        writeJSON(resp, loadBalancerService.startReprovisionLoadBalancer(authCtx, loadBalancerId));
    }
    @RequestMapping(method = RequestMethod.POST, value = "/api/ui/load-balancers/{loadBalancerId}/start-update")
    public void update(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable("loadBalancerId") String loadBalancerId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        // Same sequence, but starting an update of the load balancer.
        writeJSON(resp, loadBalancerService.startUpdateLoadBalancer(authCtx, loadBalancerId));
    }
}
