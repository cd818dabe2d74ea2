/*
 * Checks that CallTracingAspectBase.getMapping returns a controller method's full request path,
 * including path variables in braces, for both a UI controller and a public API controller.
 */
package com.daltetra.dip.server.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltetra.fm.server.core.FMFuturesController;
import com.daltetra.fm.server.publicapi.PublicAPIFMFuturesController;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

public class CallTracingAspectBaseTest {
    @Test
    public void mappingIsReadFromValueOrPath() throws Exception {
        // Methods are looked up by exact parameter types, so a signature change in either
        // controller fails with NoSuchMethodException rather than a failed assertion.
        assertEquals("/api/ui/futures/get-update", CallTracingAspectBase.getMapping(FMFuturesController.class
                .getMethod("getUpdate", HttpServletRequest.class, HttpServletResponse.class, String.class)));
        assertEquals("/api/public/tenants/{tenantId}/futures/{jobId}", CallTracingAspectBase.getMapping(PublicAPIFMFuturesController.class
                .getMethod("get", HttpServletRequest.class, HttpServletResponse.class, String.class, String.class, boolean.class)));
    }
}
