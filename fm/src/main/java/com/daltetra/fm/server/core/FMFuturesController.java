/*
 * Serves the UI endpoints that poll, peek at and abort background jobs kept by FMFutureService.
 * Each handler first resolves the logged-in user, checks that they are admin of their own tenant,
 * then calls checkFutureTenant before touching the job. get-update reads through getUpdate, which
 * rethrows a failed job's error, while peek-update reads through getProgress, which reports it
 * inside the response.
 */
package com.daltetra.fm.server.core;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.security.FMPermissionsService;
import com.daltetra.fm.server.security.FMUIAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class FMFuturesController extends DIPInternalControllerBase {
    @Autowired
    private FMFutureService futureService;

    @Autowired
    private FMUIAuthService uiAuthService;

    @Autowired
    private FMPermissionsService permissionsService;

    @SuppressWarnings("unused")
    @RequestMapping("/api/ui/futures/get-update")
    @AuditNotNeeded
    public void getUpdate(HttpServletRequest req, HttpServletResponse resp, String futureId) throws Exception {
        // Every endpoint here requires a logged-in UI user who is admin of their own tenant, and a
        // known future that belongs to that tenant.
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        // The tenant check runs before the job is read, so another tenant's result or failure is
        // never written to this caller.
        checkFutureTenant(authCtx, futureId);
        // This throws for unknown ids and for failed jobs. peek-update instead returns failures
        // inside the response.
        FutureResponse<Object> update = futureService.getUpdate(futureId);
        writeJSON(resp, update);
    }

    @SuppressWarnings("unused")
    @RequestMapping("/api/ui/futures/peek-update")
    @AuditNotNeeded
    public void peekUpdate(HttpServletRequest req, HttpServletResponse resp, String futureId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        checkFutureTenant(authCtx, futureId);

        // This is the second getProgress lookup for the same id, after the one in
        // checkFutureTenant; the job can finish between the two calls.
        FutureResponse<Object> update = futureService.getProgress(futureId);
        // An unknown id gives a response flagged unknown instead of an error.
        if (update == null) {
            update = new FutureResponse<>();
            update.unknown = true;
        }
        writeJSON(resp, update);
    }

    @SuppressWarnings("unused")
    @RequestMapping("/api/ui/futures/abort")
    @AuditedCall({"msgType", "future-abort", "futureId", "${futureId}"})
    public void abort(HttpServletRequest req, HttpServletResponse resp, String futureId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        // As in the other handlers, the tenant check must come before the abort so one tenant
        // cannot stop another tenant's job.
        checkFutureTenant(authCtx, futureId);
        // The caller's auth context is passed on with the abort request.
        futureService.abort(futureId, authCtx);
    }

    /**
     * An unknown id gives a null future and passes this check, so each endpoint decides how to
     * treat it: get-update throws, and peek-update answers with unknown.
     */
    private void checkFutureTenant(FMAuthCtx authCtx, String futureId) throws DKUSecurityException {
        FutureResponse<Object> future = futureService.getProgress(futureId);
        // Equality is tested from the caller's tenant id, so a job whose tenantId is null fails
        // the check and is refused.
        if (future != null && !authCtx.getTenantId().equals(future.tenantId)) {
            throw new DKUSecurityException("Insufficient rights to access future");
        }
    }

    static DKULogger logger = DKULogger.getLogger("dku.fm.futures");
}
