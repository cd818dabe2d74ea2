/*
 * Exposes two tenant-scoped resources, cloud credentials and cloud tags, through the public API.
 * Each resource has a GET that writes JSON to the response and a PUT that reads the request body
 * and stores it. Every handler resolves the caller, hands that context and the path tenant id to
 * the permission check, and only then calls the tenant credentials service. Credentials pass
 * through the base class's JSON helpers as a CloudCredentialsDTO, while tags use CloudTagList's
 * own string conversion.
 */
package com.daltetra.fm.server.publicapi;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.fm.model.published.CloudCredentialsDTO;
import com.daltetra.fm.model.published.CloudTagList;
import com.daltetra.fm.server.core.TenantCredentialsService;
import com.daltetra.fm.server.security.FMPermissionsService;
import com.daltetra.fm.server.security.FMPublicAPIAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Tenant-level cloud credentials and cloud tags. Each handler authenticates and then requires
 * tenant admin on the path tenant.
 */
@Controller
public class PublicAPITenantController extends PublicAPIControllerBase {

    /**
     * Every handler calls this first, and the AuthCtx it returns feeds both the permission check
     * and, for writes, the service call.
     */
    @Autowired
    private FMPublicAPIAuthService authService;
    @Autowired
    private FMPermissionsService permissionsService;

    @Autowired
    private TenantCredentialsService tenantCredentialsService;

    /**
     * The GET and PUT handlers for each resource share one path and differ only by HTTP method.
     */
    @RequestMapping(value="/api/public/tenants/{tenantId}/cloud-credentials", method = RequestMethod.GET)
	public void getCloudCredentials(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        // The check comes before any service call or body parsing, so those steps run only once
        // the check has returned.
        permissionsService.checkTenantAdmin(authCtx, tenantId);
        // The DTO is handed to the base class's writeJSON, whereas the tags GET writes a string it
        // has already built.
        writeJSON(resp, tenantCredentialsService.getCloudCredentialsDTO(tenantId));
    }

    @RequestMapping(value="/api/public/tenants/{tenantId}/cloud-credentials", method = RequestMethod.PUT)
	public void updateCloudCredentials(HttpServletRequest req, HttpServletResponse resp,@PathVariable String tenantId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);
        // The PUT handlers write no response body.
        CloudCredentialsDTO credentials = (CloudCredentialsDTO) getRequestBodyAs(req, CloudCredentialsDTO.class);
        // Writes pass the caller's AuthCtx to the service, while reads pass only the tenant id.
        tenantCredentialsService.updateCloudCredentials(authCtx, tenantId, credentials);
    }

    @RequestMapping(value="/api/public/tenants/{tenantId}/cloud-tags", method = RequestMethod.GET)
	public void getCloudTags(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);
        // Tags are serialized with CloudTagList.toJSON and parsed back with CloudTagList.fromJSON
        // in the PUT handler, so both directions use the same format.
        writeJSONString(resp, CloudTagList.toJSON(tenantCredentialsService.getCloudTags(tenantId)));
    }

    @RequestMapping(value="/api/public/tenants/{tenantId}/cloud-tags", method = RequestMethod.PUT)
	public void updateCloudTags(HttpServletRequest req, HttpServletResponse resp,@PathVariable String tenantId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);
        // The raw body is read as UTF-8 text and handed to CloudTagList.fromJSON instead of going
        // through getRequestBodyAs.
        String tagsString = IOUtils.toString(req.getInputStream(), StandardCharsets.UTF_8);
        CloudTagList tags = CloudTagList.fromJSON(tagsString);
        tenantCredentialsService.updateCloudTags(authCtx, tenantId, tags);
    }
}
