/*
 * Around advice for methods annotated with AuditedCall. The method runs first, and a finally block
 * then emits exactly one audit event, whether the call returns or throws. The event's entries come
 * from the annotation's key/value strings, with ${name} placeholders filled from the call's
 * arguments. An optional transformer may rewrite the event, and error details are added when the
 * call threw.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.security.audit.AuditObj;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.text.StrLookup;
import org.apache.commons.lang.text.StrSubstitutor;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Aspect
@Component
@Order(2)
public class AuditedCallAspect {

	@Autowired
	private AuditTrailService auditTrailService;
	
	/**
	 * argNames binds the matched annotation to the auditedCall parameter, so each method's own
	 * annotation values are available.
	 */
	@Around(value="execution(* *(..)) && @annotation(auditedcall)", argNames="pjp,auditedcall")
	public Object doCall(final ProceedingJoinPoint pjp, final AuditedCall auditedCall) throws Throwable {
		final MethodSignature signature = (MethodSignature) pjp.getSignature();
		final String[] parameterNames = signature.getParameterNames();
		final Object[] parameterValues = pjp.getArgs();
		
		// Create an evaluation context in order to perform variable injection in message codes
		final Map<String, Object> map = new HashMap<>();
		for(int i = 0; i < parameterNames.length; i++) {
			map.put(parameterNames[i], parameterValues[i]);
		}
		// StrSubstitutor replaces ${name} with the argument of that name; for example "project
		// ${projectKey}" with projectKey = "P1" becomes "project P1". Null arguments and names not
		// in the map both become "null".
		final StrSubstitutor substitutor = new StrSubstitutor(new StrLookup() {
			@Override
			public String lookup(String key) {
				Object value = map.get(key);
				return value == null ? "null"
									 : getStringRepresentation(value);
			}

			private String getStringRepresentation(Object object) {
				// Types the JSON helper accepts are rendered as JSON; if that throws, the error is
				// logged and toString is used instead.
				if(DkuJsonForSpring.isJsonifiable(object.getClass())) {
					try {
						return JSON.json(object);
					} catch (Exception e) {
						logger.error(e);
					}
				}
				return object.toString();
			}
		});
		
		// thrown records the outcome for the finally block; rethrowing the same object leaves the
		// caller's exception unchanged.
		Throwable thrown = null;
		try {
			return pjp.proceed();
		} catch(Throwable t) {
			thrown = t;
			throw t;
		} finally {
			// Emit event with message code of the annotation and its attached parameters.
			AuditObj obj = new AuditObj("generic");
			// value() is read as alternating key and template entries; for example {"action",
			// "delete", "project", "${projectKey}"} adds two entries.
			for(int i = 0; i < auditedCall.value().length; i+=2) {
				final String key = auditedCall.value()[i];
				final String bval = auditedCall.value()[i+1];
				final String eval = substitutor.replace(bval); // Evaluates the value depending on provided variables.
				obj.with(key, eval);
			}
			// A new transformer is created with its no-arg constructor on each call, and it runs
			// before the error fields are added.
			if(!auditedCall.transformer().equals(AuditTransformer.NoopTransformer.class)) {
				final AuditTransformer t = auditedCall.transformer().newInstance();
				t.transform(obj);
			}
			
			if(thrown != null) {
				// The canonical class name and the message chain including causes are recorded.
				obj.with("errorType", thrown.getClass().getCanonicalName())
				   .with("errorMsg", ExceptionUtils.getMessageWithCauses(thrown));
				auditTrailService.emit(obj);
			} else {
				auditTrailService.emit(obj);
			}
		}
	}
	
	private static DKULogger logger = DKULogger.getLogger("dku.internal.audit.aspect");
}
