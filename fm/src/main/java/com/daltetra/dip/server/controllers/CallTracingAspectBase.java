/*
 * Shared helpers for aspects that trace request-mapped controller calls. They resolve a method's
 * full mapping path and reset per-thread logging and audit context when a call starts. Each call
 * gets its own AllCallsLoggingContext, which gathers short argument values into an "apicall" audit
 * object and a log summary, masking sensitive names. That context writes debug start and done
 * lines, and emits the audit with timing. Authentication and authorization failures are passed to
 * the audit trail.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.logging.LoggableAPIResource;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditObj;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.utils.DKULogger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.MDC;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.web.bind.annotation.RequestMapping;

public class CallTracingAspectBase {

	@Autowired
	protected AuditTrailService auditTrailService;

	/**
	 * find() matches anywhere in a parameter name, ignoring case, so names like "userPassword" or
	 * "apiKeyId" are masked.
	 */
	private final static Pattern sensitiveField = Pattern.compile("password|apikey|secret",Pattern.CASE_INSENSITIVE);

	/**
	 * Mappings listed here get no start or done debug lines; their audit events are still emitted.
	 */
	final static Set<String> ignoredForLogging = new HashSet<>();
	static {
		ignoredForLogging.add("/dip/api/futures/get-update");
		ignoredForLogging.add("/dip/api/exports/list");
	}

	/**
	 * Expects the method to carry a RequestMapping, directly or through a composed annotation such
	 * as GetMapping. Only the first value is used at each level, so class "/projects" with method
	 * "/list" gives "/projects/list".
	 */
	protected static String getMapping(Method method) {
		String mapping = AnnotatedElementUtils.findMergedAnnotation(method, RequestMapping.class).value()[0];
		RequestMapping classRequestMapping = AnnotatedElementUtils.findMergedAnnotation(method.getDeclaringClass(), RequestMapping.class);
		if(classRequestMapping != null)  {
			mapping = classRequestMapping.value()[0] + mapping;
		}
		return mapping;
	}

	/**
	 * An inner class, so emitAudit can reach the enclosing aspect's auditTrailService; shortParams
	 * must be set before logging, as buildAllCallsLoggingContext does.
	 */
	protected class AllCallsLoggingContext {
		AuditObj obj = new AuditObj("apicall");
		String[] parameterNames;
		Object[] parameterValues;
		List<String> shortParams;

		public void logStart(String mapping, String displayedUserStr, AuthCtx authCtx, HttpServletRequest request) {
			String httpMethod = (request == null) ? "" :  " ["+request.getMethod()+"]";
			if(logger.isDebugEnabled() && !ignoredForLogging.contains(mapping)) {
				// Auth details appear only when authCtx has at least one via entry, and the
				// argument list only when shortParams is non-empty.
				logger.debug("Start call: " + mapping + httpMethod + " user=" + (displayedUserStr != null ? displayedUserStr : "none") + ((authCtx != null && authCtx.getVia().size() > 0) ? " auth=" + authCtx.toString() : "") + (shortParams.size() > 0 ? " ["+StringUtils.join(shortParams, " ")+"]" : ""));
			}
		}

		public void logDone(String mapping, String displayedUserStr, AuthCtx authCtx, long executeTime, Throwable thrown, HttpServletRequest request) {
			String httpMethod = (request == null) ? "" :  " ["+request.getMethod()+"]";
			if(logger.isDebugEnabled() && !ignoredForLogging.contains(mapping)) {
				logger.debug("Done call: " + mapping + httpMethod + " time="+executeTime+"ms user=" + (displayedUserStr != null ? displayedUserStr : "none") + ((authCtx != null && authCtx.getVia().size() > 0) ? " auth=" + authCtx.toString() : "") + (shortParams.size() > 0 ? " ["+StringUtils.join(shortParams, " ")+"]" : "") + (thrown == null ? "" : " thrown="+thrown.getClass().getSimpleName() + ""));
			}
		}

		/**
		 * Unlike the log methods, this runs whatever the debug level or ignore list.
		 */
		public void emitAudit(long executeTime) {
			// Add perf statistics to event and emit it.
			obj.with("time", executeTime);
			auditTrailService.emit(obj);
		}
	}

	protected AllCallsLoggingContext buildAllCallsLoggingContext(ProceedingJoinPoint joinpoint, final MethodSignature signature) {
		AllCallsLoggingContext ret = new AllCallsLoggingContext();
		ret.shortParams = new ArrayList<>();
		ret.parameterNames = signature.getParameterNames();
		ret.parameterValues = joinpoint.getArgs();
		// With no names or values the context is returned with an empty shortParams list, so the
		// log methods still work.
		if(ret.parameterNames == null || ret.parameterValues == null) return ret;
		for(int i = 0; i < ret.parameterNames.length; i++) {
			if(sensitiveField.matcher(ret.parameterNames[i]).find()) {
				ret.obj.with(ret.parameterNames[i], "***");
				ret.shortParams.add(ret.parameterNames[i] + "=***");				
			}
			else if(ret.parameterValues[i] != null) {
				String pv = null;
				if(ret.parameterValues[i] instanceof String) {
					pv = (String) ret.parameterValues[i];
				}
				else if(ret.parameterValues[i] instanceof LoggableAPIResource) {
					pv = ((LoggableAPIResource) ret.parameterValues[i]).getFormattedLoggableIdentifer();
				}
				// Values of 100 characters or more are left out of both the audit object and the
				// log line; for example, a 150-character string is dropped.
				if(pv != null && pv.length()<100) {
					ret.obj.with(ret.parameterNames[i], pv);
					ret.shortParams.add(ret.parameterNames[i] + '=' + pv);				
				}
			}
		}
		return ret;
	}

	protected void setAuditContext(String mapping) {
		// Clears values left on this thread by an earlier call. An auth context still present at
		// this point is logged as a leak before reset.
		MDC.clear();
		if(AuditContextBase.getAuthContext() != null) logger.error("Leak of auth context at start of call");
		AuditContextBase.reset();
		AuditContextBase.setPath(mapping);
		DKULogger.startCurrentCall();
	}

	protected void reportPossibleAuthenticationFailure(Throwable thrown, String auditRoutingKey) {
		// A null thrown and any other exception type are ignored; only the two
		// authentication-related types are audited.
		if (thrown != null){
			if (thrown instanceof NotAuthenticatedException){
				auditTrailService.auditNotAuthenticatedException((NotAuthenticatedException) thrown, auditRoutingKey);
			} else if (thrown instanceof UnauthorizedException){
				auditTrailService.auditUnauthorizedException((UnauthorizedException) thrown, auditRoutingKey);
			}
		}
	}

	private static DKULogger logger = DKULogger.getLogger("dku.tracing");

}
