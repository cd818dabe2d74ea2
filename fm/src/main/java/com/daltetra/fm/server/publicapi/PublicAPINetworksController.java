/*
 * Serves tenant-scoped REST endpoints under /api/public/tenants/{tenantId}/virtual-networks to
 * list, create, read, update and delete virtual networks. Every handler first resolves the caller
 * from the request through the public-API auth service, then runs the tenant-admin check on the
 * path tenant id, and only after that does any lookup or service call. Lists, single reads,
 * creation and deletion write the service result as JSON through the inherited writeJSON. The
 * single read and the delete also load the network entity themselves, rejecting unknown ids and
 * networks owned by another tenant. Creation can optionally replace the body's network identifiers
 * with server-side defaults before delegating.
 */
package com.daltetra.fm.server.publicapi;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.ProtoVirtualNetworkDTO;
import com.daltetra.fm.model.published.VirtualNetworkSettingsDTO;
import com.daltetra.fm.model.settings.Cloud;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.core.VirtualNetworksService;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.security.FMPermissionsService;
import com.daltetra.fm.server.security.FMPublicAPIAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class PublicAPINetworksController extends PublicAPIControllerBase {

    /**
     * Gives access to the per-thread entity manager through getThreadEM(), used here for direct
     * Tenant and VirtualNetwork lookups by id.
     */
    @Autowired
    private DatabaseAccessService dbService;
    @Autowired
    private FMPublicAPIAuthService authService;
    @Autowired
    private FMPermissionsService permissionsService;

    @Autowired
    private VirtualNetworksService virtualNetworksService;

    /**
     * Lists the tenant's virtual networks: the service receives the Tenant entity, and its result
     * is written as JSON.
     */
    @RequestMapping(value="/api/public/tenants/{tenantId}/virtual-networks", method = RequestMethod.GET)
	public void getVirtualNetworks(HttpServletRequest req, HttpServletResponse resp,@PathVariable String tenantId) throws Exception {
        FMAuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);
        // The Tenant is loaded by the id held in the auth context, not by the path variable; the
        // handlers below that load a tenant do the same.
        Tenant tenant = this.dbService.getThreadEM().find(Tenant.class, authCtx.getTenantId());
        // Evaluated only when the JVM runs with assertions enabled (-ea), so otherwise a missing
        // tenant is not caught on this line.
        assert(tenant != null);
        writeJSON(resp, virtualNetworksService.list(tenant));
    }

    /**
     * Creates a virtual network for the path tenant; useDefaultValues is false unless the query
     * string sets it, and only when it is true can the body's network identifiers be replaced by
     * defaults.
     */
    @RequestMapping(value="/api/public/tenants/{tenantId}/virtual-networks", method = RequestMethod.POST)
	public void createVirtualNetwork(HttpServletRequest req, HttpServletResponse resp,
			@PathVariable String tenantId, @RequestParam(required = false, defaultValue = "false") boolean useDefaultValues) throws Exception {
        FMAuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);
        Tenant tenant = this.dbService.getThreadEM().find(Tenant.class, authCtx.getTenantId());
        assert(tenant != null);
        // Parses the request body into the DTO that is passed to the service, after any default
        // filling below.
        ProtoVirtualNetworkDTO in = (ProtoVirtualNetworkDTO) getRequestBodyAs(req, ProtoVirtualNetworkDTO.class);

        if (useDefaultValues) {
            // The cloud comes from the global FM settings, and only that cloud's pair of
            // identifiers decides whether defaults are needed; a cloud value not named in the
            // switch leaves needValues false.
            Cloud cloud = FMApp.getFMSettingsUnsafe().cloud;
            boolean needValues = false;
            switch(cloud) {
            case AWS:
                // Both must be blank, meaning null, empty or whitespace only: for example, a blank
                // awsVpcId with awsSubnetId set gives false, so the caller's values are kept as
                // sent.
                needValues = StringUtils.isBlank(in.awsVpcId) && StringUtils.isBlank(in.awsSubnetId);
                break;
            case AZURE:
                needValues = StringUtils.isBlank(in.azureVnId) && StringUtils.isBlank(in.azureSubnetId);
                break;
            case GCP:
                needValues = StringUtils.isBlank(in.gcpNetwork) && StringUtils.isBlank(in.gcpSubnetwork);
                break;
            }
            if (needValues) {
                // When defaults apply, all seven identifier fields for every cloud, including
                // gcpProjectId, are overwritten from the tenant's default creation values, not
                // only those of the configured cloud.
                ProtoVirtualNetworkDTO defaultValues = virtualNetworksService.getDefaultCreationValues(tenant);
                in.awsVpcId = defaultValues.awsVpcId;
                in.awsSubnetId = defaultValues.awsSubnetId;
                in.azureVnId = defaultValues.azureVnId;
                in.azureSubnetId = defaultValues.azureSubnetId;
                in.gcpProjectId = defaultValues.gcpProjectId;
                in.gcpNetwork = defaultValues.gcpNetwork;
                in.gcpSubnetwork = defaultValues.gcpSubnetwork;
            }
        }
        // The service gets the path tenant id rather than the Tenant entity, plus a fresh
        // SmartLogTailBuilder, and its return value becomes the JSON response.
        writeJSON(resp, virtualNetworksService.createVirtualNetwork(tenantId, in, new DKUtils.SmartLogTailBuilder()));

    }

    /**
     * Returns one virtual network, but only after checking that it exists and belongs to the path
     * tenant.
     */
    @RequestMapping(value="/api/public/tenants/{tenantId}/virtual-networks/{virtualNetworkId}", method = RequestMethod.GET)
	public void getVirtualNetwork(HttpServletRequest req, HttpServletResponse resp,@PathVariable String tenantId, @PathVariable String virtualNetworkId) throws Exception {
        FMAuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);
        Tenant tenant = this.dbService.getThreadEM().find(Tenant.class, authCtx.getTenantId());
        assert(tenant != null);

        VirtualNetwork vn = this.dbService.getThreadEM().find(VirtualNetwork.class, virtualNetworkId);
        // An unknown or already-deleted id fails here, before the service is asked for the DTO.
        if (vn == null) {
            throw new IllegalArgumentException("Virtual network does not exists. It may have been deleted.");
        }
        // A network whose owning tenant id differs from the path tenant id is answered with
        // Forbidden, even though the admin check on the path tenant passed.
        if (!vn.getTenant().getId().equals(tenantId)) {
            throw new UnauthorizedException("Forbidden", "forbidden");
        }
        writeJSON(resp, virtualNetworksService.getVirtualNetworkDTO(tenant, virtualNetworkId));
    }

    /**
     * Updates a network's settings from a VirtualNetworkSettingsDTO body by passing the auth
     * context, Tenant, id and DTO to the service; nothing is written to the response body.
     */
    @RequestMapping(value="/api/public/tenants/{tenantId}/virtual-networks/{virtualNetworkId}", method = RequestMethod.PUT)
	public void saveVirtualNetwork(HttpServletRequest req, HttpServletResponse resp,@PathVariable String tenantId, @PathVariable String virtualNetworkId) throws Exception {
        FMAuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);
        Tenant tenant = this.dbService.getThreadEM().find(Tenant.class, authCtx.getTenantId());
        assert(tenant != null);
        VirtualNetworkSettingsDTO dto = (VirtualNetworkSettingsDTO) getRequestBodyAs(req, VirtualNetworkSettingsDTO.class);
        virtualNetworksService.saveVirtualNetwork(authCtx, tenant, virtualNetworkId, dto);
    }

    /**
     * Starts deletion of a network; no Tenant is loaded here, but the same existence and ownership
     * checks as the single read run before the service call.
     */
    @RequestMapping(value="/api/public/tenants/{tenantId}/virtual-networks/{virtualNetworkId}", method = RequestMethod.DELETE)
	public void deleteVirtualNetwork(HttpServletRequest req, HttpServletResponse resp,@PathVariable String tenantId, @PathVariable String virtualNetworkId) throws Exception {

        FMAuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        VirtualNetwork vn = this.dbService.getThreadEM().find(VirtualNetwork.class, virtualNetworkId);
        if (vn == null) {
            throw new IllegalArgumentException("Virtual network does not exists. It may have been deleted.");
        }
        if (!vn.getTenant().getId().equals(tenantId)) {
            throw new UnauthorizedException("Forbidden", "forbidden");
        }

        // startDelete receives the auth context, the network id and two true flags, and whatever
        // it returns is written as JSON.
        writeJSON(resp, virtualNetworksService.startDelete(authCtx, virtualNetworkId, true, true));
    }
}
