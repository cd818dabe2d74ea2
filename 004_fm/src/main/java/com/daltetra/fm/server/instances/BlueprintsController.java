/*
 * Serves a UI endpoint that deploys a blueprint on behalf of the signed-in user. The caller is
 * resolved from the request and checked for tenant admin rights before anything else happens. Then
 * the JSON request parameter is parsed and deployed, and the result is written back as JSON.
 */
package com.daltetra.fm.server.instances;

import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.security.FMPermissionsService;
import com.daltetra.fm.server.security.FMUIAuthService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class BlueprintsController extends DIPInternalControllerBase {
    
    @Autowired
    private FMUIAuthService uiAuthService;
    
    @Autowired
    private FMPermissionsService permissionsService;
    
    @Autowired
    private BlueprintsService blueprintsService;
    
    /*
     * Blueprints
     */
    
    @RequestMapping(value = "/api/ui/blueprints/deploy")
    public void deployBlueprint(HttpServletRequest req, HttpServletResponse resp, @RequestParam String blueprintRequest) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        
        // This check runs before the request text is parsed, so a caller who fails it never
        // reaches the parsing or deployment step.
        permissionsService.checkOwnTenantAdmin(authCtx);
        // Malformed JSON in blueprintRequest fails here, before deploy is called.
        writeJSON(resp, blueprintsService.deploy(authCtx, JSON.parse(blueprintRequest, BlueprintsService.BlueprintDeploymentRequest.class)));
    }

}
