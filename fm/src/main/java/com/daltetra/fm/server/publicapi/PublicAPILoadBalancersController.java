/*
 * Exposes tenant-scoped REST endpoints for load balancers: listing, creating, reading, updating
 * and deleting them, reading their physical status, and starting provision, deprovision and
 * reprovision actions. Every handler first resolves the caller from the request through the auth
 * service, then runs the tenant-admin check for the tenant in the path, and only then calls a
 * service. Listing, creation and single reads go to the CRUD service, while update, status,
 * deletion and the lifecycle actions go to the load balancer service. Each handler returns void
 * and writes the service result to the response as JSON through the inherited writeJSON.
 */
package com.daltetra.fm.server.publicapi;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.fm.model.published.LoadBalancerDTO;
import com.daltetra.fm.model.published.ProtoLoadBalancer;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.loadbalancers.LoadBalancerService;
import com.daltetra.fm.server.loadbalancers.LoadBalancersCRUDService;
import com.daltetra.fm.server.security.FMPermissionsService;
import com.daltetra.fm.server.security.FMPublicAPIAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class PublicAPILoadBalancersController extends PublicAPIControllerBase {

    /**
     * Spring injects these four collaborators by field, and the handlers keep no other state
     * between requests.
     */
    @Autowired
    private FMPublicAPIAuthService authService;
    
    @Autowired
    private FMPermissionsService permissionsService;

    @Autowired
    private LoadBalancersCRUDService loadBalancersCRUDService;
    
    @Autowired
    private LoadBalancerService loadBalancerService;

    /**
     * With no method given, this mapping matches any HTTP method on the collection path except
     * POST, which Spring routes to the more specific create mapping below.
     */
    @RequestMapping(value = "/api/public/tenants/{tenantId}/load-balancers")
    public void list(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        // The tenant check needs the context resolved on the line above, so the two steps must
        // stay in this order, and both come before the service call.
        permissionsService.checkTenantAdmin(authCtx, tenantId);
        
        List<LoadBalancerDTO> ret = loadBalancersCRUDService.list(tenantId);
        writeJSON(resp, ret);
    }

    @RequestMapping(value = "/api/public/tenants/{tenantId}/load-balancers", method = RequestMethod.POST)
    public void create(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId) throws Exception {
        
        // The body is bound to ProtoLoadBalancer, the creation shape, rather than the full DTO,
        // and the LoadBalancerDTO the service returns is written back.
        ProtoLoadBalancer plb = getRequestBodyAs(req, ProtoLoadBalancer.class);

        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        LoadBalancerDTO lbdto = loadBalancersCRUDService.create(tenantId, plb);
        writeJSON(resp, lbdto);
    }
    
    /**
     * Like list, this mapping names no HTTP method, so it answers any method on the status path.
     */
    @RequestMapping(value = "/api/public/tenants/{tenantId}/load-balancers/{loadBalancerId}/physical/status")
    public void getPhysicalLoadBalancerStatus(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String loadBalancerId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);
        
        writeJSON(resp, loadBalancerService.getPhysicalLoadBalancerStatus(tenantId, loadBalancerId));
    }

    @RequestMapping(method = RequestMethod.GET, value = "/api/public/tenants/{tenantId}/load-balancers/{loadBalancerId}")
    public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String loadBalancerId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        writeJSON(resp, loadBalancersCRUDService.get(tenantId, loadBalancerId));
    }

    @RequestMapping(method = RequestMethod.PUT, value = "/api/public/tenants/{tenantId}/load-balancers/{loadBalancerId}")
    public void update(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String loadBalancerId) throws Exception {
        LoadBalancerDTO dto = getRequestBodyAs(req, LoadBalancerDTO.class);
        // The path id overwrites any id sent in the body, so a PUT to .../load-balancers/lb-7
        // whose body carries id lb-3 saves lb-7.
        dto.id = loadBalancerId;

        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        // Updates go through LoadBalancerService.save rather than the CRUD service used by create
        // and get, and its return value becomes the response.
        writeJSON(resp, loadBalancerService.save(tenantId, dto));
    }

    @RequestMapping(method = RequestMethod.DELETE, value = "/api/public/tenants/{tenantId}/load-balancers/{loadBalancerId}")
    public void delete(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String loadBalancerId) throws Exception {
        // getUserMandatory's result is kept as FMAuthCtx here without a cast because the start
        // methods below take the caller's context, while the earlier handlers widen it to AuthCtx
        // for the permission check alone.
        FMAuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);
        
        // The service receives the caller's context and the load balancer id, and whatever
        // startDeleteLoadBalancer returns is written as the response.
        writeJSON(resp, loadBalancerService.startDeleteLoadBalancer(authCtx, loadBalancerId));
    }
    
    /**
     * Provision, deprovision and reprovision share one pattern: a POST to .../actions/<name> that
     * passes the caller's context and load balancer id to the matching start method.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/api/public/tenants/{tenantId}/load-balancers/{loadBalancerId}/actions/provision")
    public void provision(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String loadBalancerId) throws Exception {
        FMAuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);
        
        writeJSON(resp, loadBalancerService.startProvisionLoadBalancer(authCtx, loadBalancerId));
    }
    
    @RequestMapping(method = RequestMethod.POST, value = "/api/public/tenants/{tenantId}/load-balancers/{loadBalancerId}/actions/deprovision")
    public void deprovision(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String loadBalancerId) throws Exception {
        FMAuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);
        
        writeJSON(resp, loadBalancerService.startDeprovisionLoadBalancer(authCtx, loadBalancerId));
    }
    
    /**
     * Reprovision repeats the provision and deprovision steps, differing only in the service
     * method it starts.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/api/public/tenants/{tenantId}/load-balancers/{loadBalancerId}/actions/reprovision")
    public void reprovision(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String loadBalancerId) throws Exception {
        FMAuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        writeJSON(resp, loadBalancerService.startReprovisionLoadBalancer(authCtx, loadBalancerId));
    }
}
