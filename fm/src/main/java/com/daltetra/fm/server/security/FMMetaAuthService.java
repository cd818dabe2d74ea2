/*
 * Chooses how a request is authenticated, without any XSRF check. HTTP Basic credentials go to the
 * public API service, and anything else goes to the UI service's API-key or session-cookie lookup.
 * verifyDebugAccess_NT builds on this and lets the request through only when the resolved context
 * is an admin.
 */
package com.daltetra.fm.server.security;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

public class FMMetaAuthService {
    @Autowired
    private FMPublicAPIAuthService publicApi;

    @Autowired
    private FMUIAuthService ui;

    public AuthCtx getFromAnyNoXSRF(HttpServletRequest req) throws DKUSecurityException, CodedException {
        try {
            // Servlet header names match case-insensitively, but the "Basic " prefix test is
            // case-sensitive, so any other casing falls to the UI path.
            if (req.getHeader("authorization") != null && req.getHeader("authorization").startsWith("Basic ")) {
                return publicApi.getUserMandatory(req);
            } else {
                return ui.getUserNoXSRF(req);
            }
        } catch (IOException e) {
            logger.error("Failed to read authentication info ", e);
            throw new DKUSecurityException("Failed to read authentication info");
        }
    }

    public void verifyDebugAccess_NT(HttpServletRequest req) throws DKUSecurityException, CodedException {
        AuthCtx authCtx = getFromAnyNoXSRF(req);
        // The UI path yields null when neither an API key nor a session matches; that case is
        // refused just like a non-admin.
        if (authCtx == null) {
            throw new DKUSecurityException("You are not allowed to call this");
        } else {
            if (authCtx.isAdmin()) {
                logger.debug("Debug call allowed via AuthCtx");
            } else {
                throw new DKUSecurityException("You are not allowed to call this");
            }
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.security.auth");
}
