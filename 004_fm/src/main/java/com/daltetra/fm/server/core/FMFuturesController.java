/*
 * Lets UI users poll, peek at and abort background futures. Each endpoint resolves the caller's
 * FMAuthCtx, requires them to be an admin of their own tenant, and checks the future's tenantId
 * against the caller's through checkFutureTenant. Only then is the future service called with the
 * futureId.
 */
package com.daltetra.fm.server.core;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureServiceBase;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.security.FMPermissionsService;
import com.daltetra.fm.server.security.FMUIAuthService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class FMFuturesController extends DIPInternalControllerBase {
    @Autowired private FutureServiceBase futureService;
    @Autowired private FMUIAuthService uiAuthService;
    @Autowired private FMPermissionsService permissionsService;

    @AuditNotNeeded
    @RequestMapping(value = "/api/ui/futures/get-update")
    public void getUpdate(HttpServletRequest req, HttpServletResponse resp, final String futureId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        // All three endpoints require the caller to be an admin of their own tenant, and a known
        // future to belong to that tenant.
        permissionsService.checkOwnTenantAdmin(authCtx);
        checkFutureTenant(authCtx, futureId);
        FutureResponse<Object> update = futureService.getUpdate(futureId);
        writeJSON(resp, update);
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/ui/futures/peek-update")
    public void peekUpdate(HttpServletRequest req, HttpServletResponse resp, final String futureId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        checkFutureTenant(authCtx, futureId);
        FutureResponse<Object> update = futureService.getProgress(futureId);
        // An unknown futureId gives a response flagged unknown rather than an empty body.
        if (update == null) {
            update = new FutureResponse<Object>();
            update.unknown = true;
        }
        writeJSON(resp, update);
    }

    /**
     * The audit entry records the futureId taken from the request.
     */
    @AuditedCall({"msgType", "future-abort", "futureId", "${futureId}"})
    @RequestMapping(value = "/api/ui/futures/abort")
    public void abort(HttpServletRequest req, HttpServletResponse resp, final String futureId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        checkFutureTenant(authCtx, futureId);
        // The caller's context is passed on along with the id.
        futureService.abort(futureId, authCtx);
    }

    /**
     * Uses getProgress to read the future's owning tenant. A future that getProgress does not know
     * returns null and passes; the next call decides the outcome.
     */
    private void checkFutureTenant(FMAuthCtx authCtx, String futureId) throws DKUSecurityException {
        FutureResponse<Object> future = futureService.getProgress(futureId);
        // For example, a caller of tenant t1 and a future of tenant t2 are rejected. A future with
        // a null tenantId is also rejected, since equals(null) is false.
        if (future != null && !authCtx.getTenantId().equals(future.tenantId)) {
            throw new DKUSecurityException("Insufficient rights to access future");
        }
    }

    static DKULogger logger = DKULogger.getLogger("dku.fm.futures");
}
