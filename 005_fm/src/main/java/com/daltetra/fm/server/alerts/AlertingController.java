/*
 * Serves the alerting configuration of the caller's own tenant through two UI endpoints. GET
 * returns the channels, reporters and definitions, and PUT replaces them from a posted body. Both
 * handlers resolve the user from the request through FMUIAuthService and require own-tenant admin
 * rights through FMPermissionsService. They then take the tenant id from the auth context, hand
 * off to AlertingUIService and write its AlertingConfigurationDTO back as JSON.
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

/**
 * Controller to manage alerting configuration (empathize on configuration).
 */
@Controller
public class AlertingController extends DIPInternalControllerBase {

    @Autowired
    private FMUIAuthService uiAuthService;

    @Autowired
    private FMPermissionsService permissionsService;

    @Autowired
    private AlertingUIService alertingUIService;

    /**
     * Reads nothing from the request except the user, so the tenant listed is always the caller's
     * own.
     */
    @RequestMapping(value = "/api/ui/alerting", method = RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp) throws Exception {

        // Authorize/Check user
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        // This runs before tenantId is read, so the service lookup below happens only after the
        // permission call returns.
        permissionsService.checkOwnTenantAdmin(authCtx);

        // Validate input
        String tenantId = authCtx.getTenantId();

        // Process
        AlertingConfigurationDTO alertingDTO = alertingUIService.list(tenantId);

        // Return
        writeJSON(resp, alertingDTO);
    }

    /**
     * The body is parsed into ProtoAlertingConfiguration first, before the user is resolved and
     * checked.
     */
    @RequestMapping(value = "/api/ui/alerting", method = RequestMethod.PUT)
    public void update(HttpServletRequest req, HttpServletResponse resp) throws Exception {

        // Validate input
        ProtoAlertingConfiguration protoAlerting = getRequestBodyAs(req, ProtoAlertingConfiguration.class);

        // Authorize/Check user
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        // Validate input
        APIInputValidator.checkListNotEmpty(protoAlerting.messagingChannels, "At least one messaging channel expected");
        // Both lists must be non-empty because AlertingUIService.update reads element 0 of the
        // upserted channels and reporters. It binds every reporter and every check definition to
        // those first entries.
        APIInputValidator.checkListNotEmpty(protoAlerting.checkReporters, "At least one check reporter expected");
        // The tenant comes from the auth context and never from the body, so the update only
        // touches the caller's own tenant.
        String tenantId = authCtx.getTenantId();

        // Process
        AlertingConfigurationDTO alertingDTO = alertingUIService.update(tenantId, protoAlerting);

        // Return
        writeJSON(resp, alertingDTO);
    }
}
