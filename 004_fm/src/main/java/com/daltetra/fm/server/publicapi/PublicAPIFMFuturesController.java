/*
 * Public REST endpoints, under a tenant path, that list, inspect and abort the futures held by the
 * shared FutureServiceBase. Every handler follows the same order. It resolves the caller with
 * getUserMandatory, requires tenant-admin rights on the path tenant, then keeps or rejects futures
 * through canAccess, which compares each future's own tenant with the caller's. Listing and the
 * access checks read futures through getProgress. get switches to getUpdate unless peek is set,
 * and abort hands the job id and caller context to the service.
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

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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
	
	/**
	 * A future is visible only when its tenantId is non-null and equal to the caller's tenant, so
	 * futures with a null tenantId are never accessible. The comparison uses the auth context's
	 * tenant, not the tenantId path variable, which only drives the admin check.
	 */
	private boolean canAccess(FMAuthCtx authCtx, FutureResponse<?> fr) throws UnauthorizedException, DKUSecurityException {
		return fr.tenantId != null && fr.tenantId.equals(authCtx.getTenantId());
	}
	
	@Autowired
	private FutureServiceBase futureService;
	
	@AuditedCall(value = {"msgType", "futures-list"})
	@RequestMapping(value = "/api/public/tenants/{tenantId}/futures", method = RequestMethod.GET)
	public void list(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId)
			throws Exception {
		List<FutureResponse<?>> updates = Lists.newArrayList();
		FMAuthCtx authCtx = (FMAuthCtx) authService.getUserMandatory(req);
		permissionsService.checkTenantAdmin(authCtx, tenantId);
		// Only the map keys, which are job ids, are used. Progress is fetched separately for each
		// key.
		Map<String, FutureThreadBase<?>> allFutures = futureService.getAllThreads();
		for (Map.Entry<String, FutureThreadBase<?>> running : allFutures.entrySet()) {
			@SuppressWarnings("unchecked")
			FutureResponse<Object> fr = (FutureResponse<Object>) futureService.getProgress(running.getKey());
			// A null progress result is skipped instead of failing the whole listing, and futures
			// of other tenants are skipped as well.
			if (fr != null && canAccess(authCtx, fr)) {
				updates.add(fr);
			}
		}
		Collections.sort(updates, new Comparator<FutureResponse<?>>() {
			@Override
			public int compare(FutureResponse<?> r1, FutureResponse<?> r2) {
				// The arguments are swapped, so the order is newest first: a future started at 200
				// comes before one started at 100.
				return Long.compare(r2.startTime, r1.startTime);
			}
		});
		writeJSON(resp, updates);
	}
	
	@AuditedCall(value={"msgType",  "future-get", "futureId" , "${jobId}"})
	@RequestMapping(value = "/api/public/tenants/{tenantId}/futures/{jobId}", method = RequestMethod.GET)
	public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, 
			@PathVariable String jobId, 
			@RequestParam(required=false, defaultValue="false") boolean peek)
			throws Exception {
		FMAuthCtx authCtx = (FMAuthCtx) authService.getUserMandatory(req);
		permissionsService.checkTenantAdmin(authCtx, tenantId);
		FutureResponse<?> fr = futureService.getProgress(jobId);
		// The existence check runs before the access check, so an unknown id fails with
		// IllegalArgumentException whatever the caller's tenant.
		if (fr == null) {
			throw new IllegalArgumentException("No future by that id");
		}
		if (!canAccess(authCtx, fr)) {
			throw new DKUSecurityException("Insufficient rights to inspect future");
		}
		// By default (peek=false) the response is replaced by getUpdate for the same job. With
		// peek=true, the progress object already fetched for the access check is returned as is.
		if (!peek) {
			fr = futureService.getUpdate(jobId);
		}
		writeJSON(resp, fr);
	}
	
    @AuditedCall(value = {"msgType",  "future-abort", "futureId" , "${jobId}"})
    @RequestMapping(value = "/api/public/tenants/{tenantId}/futures/{jobId}", method = RequestMethod.DELETE)
    public void abort(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId,
            @PathVariable String jobId)
            throws Exception {
    	FMAuthCtx authCtx = (FMAuthCtx) authService.getUserMandatory(req);
    	permissionsService.checkTenantAdmin(authCtx, tenantId);
    	FutureResponse<?> fr = futureService.getProgress(jobId);
		if (fr == null) {
			throw new IllegalArgumentException("No future by that id");
		}
		if (!canAccess(authCtx, fr)) {
			throw new DKUSecurityException("Insufficient rights to abort future");
		}
        // Abort is delegated together with the caller's context, and no response body is written.
        futureService.abort(jobId, authCtx);
    }

	static DKULogger logger = DKULogger.getLogger("dku.api.futures");
}
