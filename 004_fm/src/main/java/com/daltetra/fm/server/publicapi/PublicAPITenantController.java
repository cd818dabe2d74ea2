/*
 * Exposes public API endpoints that read and replace one tenant's cloud credentials and cloud
 * tags. Each handler runs the same guard first: it resolves the caller from the request and
 * requires tenant-admin rights on the tenant in the path. Only then does it delegate to
 * TenantCredentialsService. GET handlers write JSON to the response, while PUT handlers parse the
 * request body and write no body back.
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

import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class PublicAPITenantController extends PublicAPIControllerBase {

    @Autowired
    private FMPublicAPIAuthService authService;

    @Autowired
    private FMPermissionsService permissionsService;

    @Autowired
    private TenantCredentialsService tenantCredentialsService;

    @RequestMapping(value = "/api/public/tenants/{tenantId}/cloud-credentials", method = RequestMethod.GET)
    public void getCloudCredentials(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId) throws Exception {
        // The caller is resolved before any tenant check or data access; every handler here opens
        // with this same two-step guard, so a new endpoint should copy it.
        AuthCtx authCtx = authService.getUserMandatory(req);
        // Runs before the service call, so a caller who is not admin of tenantId never reaches the
        // credentials or tags of that tenant.
        permissionsService.checkTenantAdmin(authCtx, tenantId);
        writeJSON(resp, tenantCredentialsService.getCloudCredentialsDTO(authCtx, tenantId));
    }

    @RequestMapping(value = "/api/public/tenants/{tenantId}/cloud-credentials", method = RequestMethod.PUT)
    public void updateCloudCredentials(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);
        // Credentials are bound to a DTO through the base class helper, whereas the tags handler
        // below reads the raw text and lets CloudTagList parse it.
        CloudCredentialsDTO credentials = getRequestBodyAs(req, CloudCredentialsDTO.class);
        tenantCredentialsService.updateCloudCredentials(authCtx, tenantId, credentials);
    }

    @RequestMapping(value = "/api/public/tenants/{tenantId}/cloud-tags", method = RequestMethod.GET)
    public void getCloudTags(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);
        writeJSON(resp, CloudTagList.toJSON(tenantCredentialsService.getCloudTags(tenantId)));
    }

    @RequestMapping(value = "/api/public/tenants/{tenantId}/cloud-tags", method = RequestMethod.PUT)
    public void updateCloudTags(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);
        // The whole body is read as UTF-8 text and handed to CloudTagList.fromJSON, the parsing
        // counterpart of the toJSON call used by the GET handler.
        String jsonTags = IOUtils.toString(req.getInputStream(), StandardCharsets.UTF_8);
        CloudTagList tags = CloudTagList.fromJSON(jsonTags);
        tenantCredentialsService.updateCloudTags(authCtx, tenantId, tags);
    }
}
