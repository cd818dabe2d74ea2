/*
 * Around advice that wraps every method annotated with RequestMapping to trace the call. Before
 * the call it records the audit context and caller IP, starts a metrics timer, resolves the
 * caller's authentication context and puts the user and mapping into the logging MDC. After the
 * call, whether it returned or threw, it stops the timer, logs and audits the outcome, clears the
 * per-thread state and closes the DB connection.
 */
package com.daltetra.fm.server;

import com.codahale.metrics.Timer;
import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.CallTracingAspectBase;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.security.FMMetaAuthService;

import java.lang.reflect.Method;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.log4j.MDC;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Aspect
@Component
@Order(1)
public class FMCallTracingAspect extends CallTracingAspectBase {

    @Autowired
    private FMMetaAuthService authService;
    @Autowired
    private DatabaseAccessService dbService;

    @Around("traceRequestMapping()")
    public Object doCall(ProceedingJoinPoint joinpoint) throws Throwable {

        MethodSignature signature = (MethodSignature) joinpoint.getSignature();
        Method method = signature.getMethod();
        
        final String mapping = getMapping(method);
        setAuditContext(mapping);

        Timer timer = DSSMetrics.registry().timer("dku.api.internal.calltime" + mapping.replace('/', '.').replace('*', '_'));
        Timer.Context timerCtx = timer.time();
        long startTime = System.currentTimeMillis();
        
        AuthCtx authCtx = null;
        String displayedUserStr = null;
        HttpServletRequest request = null;

        // Failures here are only logged: the call still runs, with a null user string and auth
        // context.
        try {
            request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
            
			AuditContextBase.setIPInfo(request);

            authCtx = authService.getFromAnyNoXSRF(request);

            if (authCtx != null) {
                AuditContextBase.setAuthContext(authCtx);
                displayedUserStr = authCtx.getIdentifier();
            }

        } catch (Exception e) {
            logger.info("Failed to trace call info: ", e);
        }

        // Calls with no identified user get no user entry, only the mapping.
        if (displayedUserStr != null) {
            MDC.put("user", displayedUserStr);
        }

        MDC.put("apiCall", mapping);
        
        AllCallsLoggingContext aclc = buildAllCallsLoggingContext(joinpoint, signature);

        aclc.logStart(mapping, displayedUserStr, authCtx, request);
        Throwable thrown = null;
        try {
            // Any throwable is recorded for logging and auditing, then rethrown unchanged.
            return joinpoint.proceed();
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {


            // Wall-clock duration measured apart from the metrics timer, passed to the done log
            // and the audit event.
            long endTime = System.currentTimeMillis();
            long executeTime = endTime - startTime;



            // Each finalization step has its own try so one failure cannot skip the cleanup after
            // it or replace the call's own result or exception.
            try {
                timerCtx.stop();
            } catch (Throwable t) {
                logger.error("Error caught during API call finalization. Ignoring it.", t);
            }


            try {
                aclc.logDone(mapping, displayedUserStr, authCtx, executeTime, thrown, request);
                aclc.emitAudit(executeTime);
            } catch (Throwable t) {
                logger.error("Error caught during API call finalization. Ignoring it.", t);
            }

            try {
                // Gets the call's throwable, or null when the call returned normally.
                reportPossibleAuthenticationFailure(thrown, null);
            } catch (Throwable t) {
                logger.error("Error caught during API call finalization. Ignoring it.", t);
            }

            try {
                DKULogger.endCurrentCall();
            } catch (Throwable t) {
                logger.error("Error caught during API call finalization. Ignoring it.", t);
            }


            try {
                // MDC values are per thread, so clearing them and resetting the audit context
                // keeps this call's user and mapping from leaking into the next request handled on
                // the same thread.
                MDC.clear();
            } catch (Throwable t) {
                logger.error("Error caught during API call finalization. Ignoring it.", t);
            }

            try {
                AuditContextBase.reset();
            } catch (Throwable t) {
                logger.error("Error caught during API call finalization. Ignoring it.", t);
            }
            
            // Ensure the DB connection is closed, outside the timer.
            try {
                dbService.close();
            } catch (Throwable t) {
                logger.error("Error caught during API call finalization. Ignoring it.", t);
            }
            
        }

    }
    
    @Pointcut("@annotation(org.springframework.web.bind.annotation.RequestMapping)")
    public void traceRequestMapping() { }

    private static DKULogger logger = DKULogger.getLogger("dku.tracing");
}
