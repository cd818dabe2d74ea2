/*
 * Exposes the tenant's alerting configuration at one path, reading it on GET and replacing it on
 * PUT, with both methods limited to admins of the caller's own tenant via FMPermissionsService.
 * The tenant id is taken from the FMAuthCtx, never from the request, and AlertingUIService does
 * the loading and updating; each handler writes the resulting AlertingConfigurationDTO as JSON.
 */
package com.daltetra.fm.server.alerts;

import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.fm.model.published.AlertingConfigurationDTO;
import com.daltetra.fm.model.published.ProtoAlertingConfiguration;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.security.FMPermissionsService;
import com.daltetra.fm.server.security.FMUIAuthService;
import com.daltetra.fm.utils.APIInputValidator;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class AlertingController extends DIPInternalControllerBase {
    @Autowired
    private FMUIAuthService uiAuthService;
    @Autowired
    private FMPermissionsService permissionsService;
    @Autowired
    private AlertingUIService alertingUIService;

    @RequestMapping(value = "/api/ui/alerting", method = RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        String tenantId = authCtx.getTenantId();

        AlertingConfigurationDTO alertingDTO = alertingUIService.list(tenantId);

        writeJSON(resp, alertingDTO);
    }

    @RequestMapping(value = "/api/ui/alerting", method = RequestMethod.PUT)
    public void update(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The body is decoded into ProtoAlertingConfiguration before authentication, so a
        // malformed body fails ahead of the permission check.
        ProtoAlertingConfiguration protoAlerting = getRequestBodyAs(req, ProtoAlertingConfiguration.class);
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        // validate inputs
        APIInputValidator.checkCollectionNotEmpty(protoAlerting.messagingChannels, "At least one messaging channel expected");
        // Both messaging channels and check reporters must be non-empty; these checks follow the
        // permission check, so only callers who passed it reach these messages.
        APIInputValidator.checkCollectionNotEmpty(protoAlerting.checkReporters, "At least one check reporter expected");

        String tenantId = authCtx.getTenantId();
        // update receives the tenant id rather than a Tenant entity, and its returned DTO is what
        // goes back to the client.
        AlertingConfigurationDTO alertingDTO = alertingUIService.update(tenantId, protoAlerting);

        writeJSON(resp, alertingDTO);
    }
}
