/*
 * Public REST endpoints for background jobs ("futures") of a tenant: list them, read one, or abort
 * one. Every call authenticates the request and requires tenant-admin rights on the path tenant
 * id. canAccess then filters futures by the tenant id recorded on each future, compared with the
 * caller's auth tenant id. Status and control calls go to FutureServiceBase.
 */
package com.daltetra.fm.server.publicapi;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureServiceBase;
import com.daltetra.dip.futures.FutureThreadBase;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.security.FMPermissionsService;
import com.daltetra.fm.server.security.FMPublicAPIAuthService;
import com.google.common.collect.Lists;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class PublicAPIFMFuturesController extends PublicAPIControllerBase {

    @Autowired
    private FMPublicAPIAuthService authService;
    @Autowired
    private FMPermissionsService permissionsService;

    @Autowired
    private FutureServiceBase futureService;

    static DKULogger logger = DKULogger.getLogger("dku.api.futures");

    /**
     * A future is visible only when its recorded tenantId equals the caller's tenant id; futures
     * with a null tenantId are hidden from every caller of this API.
     */
    private boolean canAccess(FMAuthCtx auth, FutureResponse<?> fr) throws UnauthorizedException, DKUSecurityException {
        return fr.tenantId != null && fr.tenantId.equals(auth.getTenantId());
    }

    @AuditedCall({"msgType", "futures-list"})
    @RequestMapping(value = "/api/public/tenants/{tenantId}/futures", method = RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId) throws Exception {
        List<FutureResponse<?>> updates = Lists.newArrayList();
        FMAuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        // Each thread id is turned into a progress snapshot; ids for which getProgress returns
        // null, or that belong to another tenant, are left out.
        Map<String, FutureThreadBase<?>> allFutures = futureService.getAllThreads();

        for (Map.Entry<String, FutureThreadBase<?>> running : allFutures.entrySet()) {
            FutureResponse<Object> fr = futureService.getProgress(running.getKey());
            if (fr != null && canAccess(authCtx, fr)) {
                updates.add(fr);
            }
        }
        // Sorts newest first by negating the start-time difference: if o1 started at 2000 and o2
        // at 1000, the result is -1000, so o1 comes before o2.
        Collections.sort(updates, new Comparator<FutureResponse<?>>() {
            @Override
            public int compare(FutureResponse<?> o1, FutureResponse<?> o2) {
                return - (int)(o1.startTime - o2.startTime);
            }
        });

        writeJSON(resp, updates);
    }

    @AuditedCall({"msgType", "future-get", "futureId", "${jobId}"})
    @RequestMapping(path="/api/public/tenants/{tenantId}/futures/{jobId}", method=RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId,
                    @PathVariable String jobId, @RequestParam(required = false, defaultValue="false") boolean peek) throws Exception {

        FMAuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        FutureResponse<?> fr = futureService.getProgress(jobId);
        if (fr == null) {
            throw new IllegalArgumentException("No future by that id");
        }
        if (!canAccess(authCtx, fr)) {
            throw new DKUSecurityException("Insufficient rights to inspect future");
        }
        // With peek=true the snapshot already fetched by getProgress is returned; by default the
        // response comes from getUpdate instead.
        if (!peek) {
            fr = futureService.getUpdate(jobId);
        }
        writeJSON(resp, fr);
    }

    @AuditedCall({"msgType", "future-abort", "futureId", "${jobId}"})
    @RequestMapping(path="/api/public/tenants/{tenantId}/futures/{jobId}", method=RequestMethod.DELETE)
    public void abort(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId,
                      @PathVariable String jobId) throws Exception {

        FMAuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        // The future must exist and belong to the caller's tenant before abort is called, which
        // also receives the caller's auth context.
        FutureResponse<?> fr = futureService.getProgress(jobId);
        if (fr == null) {
            throw new IllegalArgumentException("No future by that id");
        }
        if (!canAccess(authCtx, fr)) {
            throw new DKUSecurityException("Insufficient rights to abort future");
        }
        futureService.abort(jobId, authCtx);
    }
}
