/*
 * Offers two debug endpoints, each gated by verifyDebugAccess_NT before it does anything. One
 * writes every thread's stack trace into the response; the other wakes the instance-images fetch
 * thread.
 */
package com.daltetra.fm.server.core;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.util.DKUDebugUtils;
import com.daltetra.fm.server.security.FMMetaAuthService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class FMDebugController extends DIPInternalControllerBase {
    @Autowired private FMMetaAuthService metaAuthService;

    @AuditNotNeeded
    @RequestMapping(value =  "/api/debug/dump-stacks")
    public void dumpStacks(final HttpServletRequest req, final HttpServletResponse resp) throws Exception {
        // The access check runs before anything is written to the response.
        metaAuthService.verifyDebugAccess_NT(req);
        DKUDebugUtils.printAllStacks(resp.getWriter());
    }

    @AuditNotNeeded
    @RequestMapping(value =  "/api/debug/force-instance-images-refresh")
    public void refreshInstanceImages(final HttpServletRequest req, final HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        final CloudDataSyncService svc = SpringUtils.getBean(CloudDataSyncService.class);
        // Has an effect only if the fetch thread was started and is waiting at that moment; the
        // response has no body.
        svc.forceImmediateRefresh();
    }

}
