/*
 * Exposes two debug endpoints, and each one first checks debug access on the request. One writes
 * the stack of every JVM thread to the response; the other wakes the instance images fetch thread.
 */
package com.daltetra.fm.server.core;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.util.DKUDebugUtils;
import com.daltetra.fm.server.security.FMMetaAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class FMDebugController extends DIPInternalControllerBase {
    @Autowired
    private FMMetaAuthService metaAuthService;

    @RequestMapping("/api/debug/dump-stacks")
    @AuditNotNeeded
    public void dumpStacks(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        DKUDebugUtils.printAllStacks(resp.getWriter());
    }

    @RequestMapping("/api/debug/force-instance-images-refresh")
    @AuditNotNeeded
    public void refreshInstanceImages(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        // Has no visible effect when auto refresh is disabled, because the fetch thread was never
        // started and nothing waits on its monitor.
        SpringUtils.getBean(CloudDataSyncService.class).forceImmediateRefresh();
    }
}
