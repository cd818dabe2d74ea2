/*
 * Exposes the public REST endpoints that list, create, read, update and delete a tenant's virtual
 * networks. Every handler resolves the caller with getUserMandatory and checks tenant-admin rights
 * for the path tenant first. On creation, the cloud-specific network settings can be filled from
 * service defaults, when the client asks for that and gave none for the current cloud. Read and
 * delete load the VirtualNetwork entity through the thread's EntityManager, to confirm it exists
 * and belongs to the path tenant, before calling VirtualNetworksService.
 */
package com.daltetra.fm.server.publicapi;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.ProtoVirtualNetworkDTO;
import com.daltetra.fm.model.published.VirtualNetworkSettingsDTO;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.core.VirtualNetworksService;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.security.FMPermissionsService;
import com.daltetra.fm.server.security.FMPublicAPIAuthService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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
     * Used only by the read and delete handlers, to fetch the entity for the existence and
     * ownership checks.
     */
    @Autowired private DatabaseAccessService dbService;
    @Autowired private FMPublicAPIAuthService authService;
    @Autowired private FMPermissionsService permissionsService;
    
    @Autowired private VirtualNetworksService virtualNetworksService;

    
    @RequestMapping(value="/api/public/tenants/{tenantId}/virtual-networks", method=RequestMethod.GET)
    public void getVirtualNetworks(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);
        writeJSON(resp, virtualNetworksService.list(tenantId));
    }
    
    @RequestMapping(value="/api/public/tenants/{tenantId}/virtual-networks", method=RequestMethod.POST)
    public void createVirtualNetwork(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId,
            @RequestParam(required=false, defaultValue="false") boolean useDefaultValues) throws Exception {
        FMAuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);
        ProtoVirtualNetworkDTO in = getRequestBodyAs(req, ProtoVirtualNetworkDTO.class);
        if (useDefaultValues) {
            // Defaults are only applied when neither the network nor the subnet was given for the current cloud
            boolean needValues = false;
            // The cloud comes from the global settings, not from the request, so only that cloud's
            // fields decide whether defaults are needed.
            FMSettings.Cloud cloud = FMApp.getFMSettingsUnsafe().cloud;
            switch (cloud) {
                case AWS:
                    // Example: on AWS with awsVpcId and awsSubnetId both blank, needValues becomes
                    // true. If either one is set, needValues stays false and the request is left
                    // as sent.
                    needValues = StringUtils.isBlank(in.awsVpcId) && StringUtils.isBlank(in.awsSubnetId);
                    break;
                case AZURE:
                    needValues = StringUtils.isBlank(in.azureVnId) && StringUtils.isBlank(in.azureSubnetId);
                    break;
                case GCP:
                    needValues = StringUtils.isBlank(in.gcpNetwork) && StringUtils.isBlank(in.gcpSubnetwork);
                    break;
                // Any other cloud value keeps needValues false, so no defaults are applied.
                default:
                    break;
            }
            if (needValues) {
                // All seven fields are overwritten, including other clouds' fields and
                // gcpProjectId, so any values the client sent for them are replaced by the
                // defaults.
                ProtoVirtualNetworkDTO defaultValues = virtualNetworksService.getDefaultCreationValues(authCtx);
                in.awsVpcId = defaultValues.awsVpcId;
                in.awsSubnetId = defaultValues.awsSubnetId;
                in.azureVnId = defaultValues.azureVnId;
                in.azureSubnetId = defaultValues.azureSubnetId;
                in.gcpProjectId = defaultValues.gcpProjectId;
                in.gcpNetwork = defaultValues.gcpNetwork;
                in.gcpSubnetwork = defaultValues.gcpSubnetwork;
            }
        }
        writeJSON(resp, virtualNetworksService.createVirtualNetwork(tenantId, in));
    }

    @RequestMapping(value="/api/public/tenants/{tenantId}/virtual-networks/{virtualNetworkId}", method=RequestMethod.GET)
    public void getVirtualNetwork(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String virtualNetworkId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        // JPA find returns null for an unknown id, and the next line turns that into an
        // IllegalArgumentException.
        VirtualNetwork vn = dbService.getThreadEM().find(VirtualNetwork.class, virtualNetworkId);
        if (vn == null) throw new IllegalArgumentException("Virtual network does not exists. It may have been deleted.");

        // Existence is checked before ownership. An unknown id gets the not-found message, while
        // an id that belongs to another tenant gets Forbidden.
        if (!vn.getTenant().getId().equals(tenantId)) {
            throw new UnauthorizedException("Forbidden", "forbidden");
        }

        writeJSON(resp, virtualNetworksService.getVirtualNetworkDTO(tenantId, virtualNetworkId));
    }

    @RequestMapping(value="/api/public/tenants/{tenantId}/virtual-networks/{virtualNetworkId}", method=RequestMethod.PUT)
    public void saveVirtualNetwork(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String virtualNetworkId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);
        VirtualNetworkSettingsDTO dto = getRequestBodyAs(req, VirtualNetworkSettingsDTO.class);
        // No entity lookup or ownership check happens in this handler; tenantId and the caller
        // context are handed to the service. No response body is written.
        virtualNetworksService.saveVirtualNetwork(authCtx, tenantId, virtualNetworkId, dto);
    }

    @RequestMapping(value="/api/public/tenants/{tenantId}/virtual-networks/{virtualNetworkId}", method=RequestMethod.DELETE)
    public void deleteVirtualNetwork(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String virtualNetworkId) throws Exception {
        FMAuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        // Runs the same existence-then-ownership checks as the read handler, before the delete is
        // started.
        VirtualNetwork vn = dbService.getThreadEM().find(VirtualNetwork.class, virtualNetworkId);
        if (vn == null) throw new IllegalArgumentException("Virtual network does not exists. It may have been deleted.");
        if (!vn.getTenant().getId().equals(tenantId)) {
            throw new UnauthorizedException("Forbidden", "forbidden");
        }

        writeJSON(resp, virtualNetworksService.startDelete(authCtx, virtualNetworkId, true));
    }


}
