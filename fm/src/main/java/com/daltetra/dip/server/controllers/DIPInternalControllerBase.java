/*
 * Base for internal controllers that turns any exception thrown by a handler into an HTTP error
 * response. Spring routes every Throwable to resolveException, which passes it to callFailed for
 * logging and then to sendError. There, the exception's type picks the status code and whether a
 * plain message, a message with stack, or a JSON error body is written. The check helpers give
 * subclasses one-line argument validation that throws DSSIllegalArgumentException with a formatted
 * message.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.DSSIllegalArgumentException;
import com.daltetra.dip.exceptions.ICodedException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.io.CustomPythonKernelException;
import com.daltetra.dip.security.auth.NotLoggedInException;
import com.daltetra.dip.utils.ExceptionUtils;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.TypeMismatchException;
import org.springframework.core.convert.ConversionFailedException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.ModelAndView;

public abstract class DIPInternalControllerBase extends DKUControllerBase {
	
	/**
	 * Applies to handler methods of every subclass; callFailed writes the response directly, so
	 * null is returned to tell Spring there is no view to render.
	 */
	@ExceptionHandler(Throwable.class)
	public ModelAndView resolveException (final HttpServletRequest req, final HttpServletResponse resp, Throwable e) {
		callFailed(e, req, resp);
		return null;
	}	

	public static void sendError(Throwable e, HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// A committed response has already sent its status and headers, so it can no longer be
		// given a new status or body; the error is only logged here.
		if (resp.isCommitted()) {
			logger.error("Response already committed, cannot send error", e);
			resp.sendError(-1);
			return;
		}
		resetResponse(resp);
		// When Spring fails to convert a request parameter, the real failure sits two causes deep.
		// Unwrapping it lets a conversion that threw, say, IllegalArgumentException reach the 400
		// branch below instead of the generic 500 one.
		if (e instanceof TypeMismatchException && e.getCause() instanceof ConversionFailedException) {
			e = e.getCause().getCause();
		}
		// Branches are tested in order and the first match wins. Authentication failures give 401
		// and authorization failures 403, both with messages only. IllegalArgumentException gives
		// 400 and NotFoundException gives 404, both with stack.
		if (e instanceof NotAuthenticatedException) {
			sendErrorFromThrowableNoStack(e, 401, resp); // Just the messages
		} else if (e instanceof NotLoggedInException) {
			sendErrorFromThrowableNoStack(e, 401, resp); // Just the messages
		} else if (e instanceof SecurityException) {
			sendErrorFromThrowableNoStack(e, 403, resp); // Just the messages
		} else if (e instanceof UnauthorizedException) {
			sendErrorFromThrowableNoStack(e, 403, resp); // Just the messages
		} else if (e instanceof DKUSecurityException) {
			sendErrorFromThrowableNoStack(e, 403, resp); // Just the messages
		} else if (e instanceof IllegalArgumentException) {
            sendErrorFromThrowableWithStack(e, 400, resp);
        } else if (e instanceof NotFoundException) {
			sendErrorFromThrowableWithStack(e, 404, resp);
		} else if (e instanceof APIError.APIErrorException) {
			logger.info("REFLECTED ERROR: " + ((APIError.APIErrorException) e).error);
			// Send error with JSON
			resp.setStatus(500);
			resp.setContentType("application/json");
			writeJsonToOutputStream(resp, ((APIError.APIErrorException) e).error);
		} else if (e instanceof ApplicativeException) {
			// Send error with JSON
			resp.setStatus(400);
			resp.setContentType("application/json");
			// Unlike the other JSON branches, this one is a 400 and carries no stack; the
			// exception's title, code and payload are copied into the body.
			APIError ae = new APIError("ApplicativeException", e.getMessage());
			ae.title = ((ApplicativeException)e).getTitle();
			ae.code = ((ApplicativeException)e).code;
			ae.payload = ((ApplicativeException)e).payload;
			writeJsonToOutputStream(resp, ae);
		} else if (e instanceof ICodedException) {
			// Send error with JSON
			APIError apiErr = new APIError(e, !DKUApp.hideErrorStacks());
			apiErr.unicizeStack();
			resp.setStatus(500);
			resp.setContentType("application/json");
			writeJsonToOutputStream(resp, apiErr);
		} else if (e instanceof CustomPythonKernelException) {
			// Send error with JSON
			APIError apiErr = new APIError(e, !DKUApp.hideErrorStacks());
			// Same as the ICodedException branch, with the kernel's log tail added as payload; in
			// both branches the stack goes into the body only when DKUApp.hideErrorStacks() is
			// false.
			apiErr.payload = ((CustomPythonKernelException) e).logTail;
			apiErr.unicizeStack();
			resp.setStatus(500);
			resp.setContentType("application/json");
			writeJsonToOutputStream(resp, apiErr);
		} else {
			logger.info("Err for " + req.getRequestURI());
			// Anything unmatched is a 500 with stack, except on the login endpoint, where only the
			// message is sent.
			if ("/dip/api/login".equals(req.getRequestURI())) {
				// Login failures are sent without the stack
				sendErrorFromThrowableNoStack(e, 500, resp);
			} else {
				sendErrorFromThrowableWithStack(e, 500, resp);
			}
		}
	}
	
    public static void callFailed(Throwable e, HttpServletRequest req, HttpServletResponse resp) {
    	// Authentication failures are logged with the chain of cause messages but no stack trace;
    	// all other failures are logged with the full trace.
    	boolean doNotLogStack = (e instanceof NotAuthenticatedException || e instanceof NotLoggedInException);
    	if (doNotLogStack) {
    		logger.error("API call '" + req.getRequestURI() + "' failed: " + ExceptionUtils.getMessageWithCauses(e));
    	} else {
    		logger.error("API call '" + req.getRequestURI() + "' failed", e);
    	}
        // Errors raised while writing the error response are logged and swallowed, so callFailed
        // itself never throws.
        try {
        	sendError(e, req, resp);
        } catch (Exception e2) {
        	logger.error("Additional exception while sending error", e2);
        }
    }
    
    /**
     * The message is formatted only on failure; checkArgument(n > 0, "bad count %s", n) with n =
     * -2 throws with message "bad count -2".
     */
    protected void checkArgument(boolean expression, String message, Object... arguments){
    	if (!expression) {
    		throw new DSSIllegalArgumentException(String.format(message, arguments));
    	}
    }

    protected void checkNotNull(Object o, String message, Object... arguments){
    	checkArgument(o != null, message, arguments);
    }
    
    /**
     * Fails on null or zero-length strings; checkNotBlank below also fails on whitespace-only
     * strings such as "  ".
     */
    protected void checkNotEmpty(String str, String message, Object... arguments){
    	checkArgument(StringUtils.isNotEmpty(str), message, arguments);
    }

    protected void checkNotBlank(String str, String message, Object... arguments){
    	checkArgument(StringUtils.isNotBlank(str), message, arguments);
    }

	/**
	 * Shared by all subclasses through inheritance; the static sendError and callFailed log
	 * through it as well.
	 */
	protected static Logger			logger	= Logger.getLogger("dip.controllers");
}
