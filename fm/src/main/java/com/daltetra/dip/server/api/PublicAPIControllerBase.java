/*
 * Base class for public API controllers. Spring sets two version headers before each handler runs,
 * and each write helper sets them again. Results go out as JSON (null becomes 204) or as streamed
 * file bytes. Argument helpers throw typed exceptions. resolveException catches anything a handler
 * throws, sendError turns it into a status code and an error body, and each uncommitted failure is
 * then published as a reflected event.
 */
package com.daltetra.dip.server.api;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.APIIllegalArgumentException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.reports.IReflectedEventsService;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.servlet.ModelAndView;

public class PublicAPIControllerBase  extends DKUControllerBase {

	@Autowired
	protected IReflectedEventsService reflectedEventsService;

	/**
	 * Wraps a bare text reply in an object, so a String handed to writeJSON is written as a
	 * structured body rather than a raw string.
	 */
	public static class ResponseMessage {
		String msg;
		public ResponseMessage(String msg) {
			this.msg = msg;
		}
	}

	public static class ResponseMessageWithId extends ResponseMessage {
		public String id;
		public ResponseMessageWithId(String id, String msg) {
			super(msg);
			this.id=id;
		}
	}

	/**
	 * Read once when the class is initialized, so every response reports the same value until
	 * restart.
	 */
	final static String dssVersion = DKUApp.getDSSVersion().product_version;

	@ModelAttribute
	public static void setHeader(HttpServletResponse resp) {
		resp.setHeader("DSS-Version",dssVersion);
		resp.setHeader("DSS-API-Version","1");
	}

	/**
	 * For example, format "Deleted %s" with argument "x" sends a message "Deleted x".
	 */
	public void writeMessage(HttpServletResponse resp, String format, Object...args) throws IOException {
		setHeader(resp);
		ResponseMessage rs = new ResponseMessage(String.format(format,args));
		DIPInternalControllerBase.writeJSON(resp,  rs);
	}

	/**
	 * A null result gives 204 with no body, a String is wrapped in ResponseMessage, and any other
	 * object is serialized as given.
	 */
	public static void writeJSON(HttpServletResponse resp, Object data) throws IOException {
		setHeader(resp);
		if (data == null) {
			resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
		} else {
			if (data instanceof String) data = new ResponseMessage((String)data);
			DIPInternalControllerBase.writeJSON(resp, data);
		}
	}

	@Override
	protected void writeFile(HttpServletResponse resp, File file, String contentType) throws IOException {
		setHeader(resp);
		resp.setContentType(contentType);
		// The content type is set before copying because headers must precede the body;
		// try-with-resources closes the file even if the client disconnects mid-copy.
		try(final FileInputStream fis = new FileInputStream(file)) {
			IOUtils.copy(fis, resp.getOutputStream());
		}
	}

	protected void writeFileWithAutoDecompress(HttpServletResponse resp, File file, String contentType) throws IOException {
		setHeader(resp);
		resp.setContentType(contentType);
		
		try (final InputStream is = DKUFileUtils.readWithAutoDecompress(file)) {
			// copyLarge counts bytes in a long, so decompressed content over 2 GB is copied
			// without its count overflowing.
			IOUtils.copyLarge(is, resp.getOutputStream());
		}

	}

	@Override
	protected void writeStream(HttpServletResponse resp, InputStream is, String mimeType, String filename) throws IOException {
		setHeader(resp);
		super.writeStream(resp, is, mimeType, filename);
	}

	/**
	 * A false test throws MalformedRequestException, which sendError maps to 400 without a stack
	 * trace.
	 */
	protected void require(boolean test, String msg) {
		if (!test) {
			throw new MalformedRequestException(msg);
		}
	}

	protected byte[] getRequestBodyData(HttpServletRequest req) throws IOException {
		// Reads the whole body into memory.
		return IOUtils.toByteArray(req.getInputStream());
	}

	@Deprecated
	protected Map<String, String> getRequestBody(HttpServletRequest req) throws IOException{
		String line = null;
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = req.getReader();
		// readLine drops line terminators; JSON treats them as whitespace outside strings, so the
		// joined text still parses as a flat object of string values.
		while((line = reader.readLine()) != null){
			sb.append(line);
		}
		String body = sb.toString();
		return JSON.parse(body, new TypeToken<HashMap<String,String>>(){});
	}

	@Deprecated
	protected String getMandatory(Map<String,String> params, String name) throws MissingServletRequestParameterException{
		String param = params.get(name);
		// Null, empty and whitespace-only values all count as missing, giving a 400 through
		// sendError.
		if (StringUtils.isBlank(param)){
			throw new MissingServletRequestParameterException(name, "String");
		}
		return param;
	}

	@Deprecated
	protected String getParam(Map<String,String> params, String name, String defaultValue) throws MissingServletRequestParameterException{
		String param = params.get(name);
		// Blank values are treated like absent ones, so " " also yields defaultValue.
		if (StringUtils.isBlank(param)){
			return defaultValue;
		}
		return param;
	}

	@Deprecated
	protected <T> T getMandatoryAs(Map<String,String> params, String name, Class<T> clazz) throws MissingServletRequestParameterException{
		final String param = params.get(name);
		if (StringUtils.isBlank(param)){
			throw new MissingServletRequestParameterException(name, "String");
		}
		// The parameter text is itself parsed as JSON into clazz; a parse failure becomes a 400
		// whose message names the parameter and keeps the cause.
		try {
			return JSON.parse(param,clazz);
		} catch (Exception e) {
			throw new MalformedRequestException("Invalid '" + name + "' parameter: " + e.getMessage(),e);
		}
	}
	
	/**
	 * Handles any Throwable from this controller's handlers. A failure while writing the error is
	 * only logged, and the null return tells Spring the response has already been dealt with here.
	 */
	@ExceptionHandler(Throwable.class)
	public ModelAndView resolveException(HttpServletRequest req, HttpServletResponse resp, Throwable e)  {
		logger.error("API call '" + req.getRequestURI() + "' failed", e);
		try {
			sendError(e,req, resp);
		} catch (Exception ex) {
			logger.error("Additional exception while sending error", ex);
		}
		return null;
	}

	/**
	 * Branches are tested in order and the first match wins, so an exception matching several
	 * types gets the earlier branch's status.
	 */
	private void sendError(Throwable e, HttpServletRequest req, HttpServletResponse resp) throws IOException {

		// Once the response is committed, its status and body can no longer be replaced, so this
		// path logs, returns early and publishes no event.
		if(resp.isCommitted()) {
			logger.error("Response already committed, cannot send error", e);
			resp.sendError(-1);
			return;
		}

		// Runs before any error status, header or body is set.
		resetResponse(resp);
		if(e instanceof NotAuthenticatedException) {
			// The Basic challenge header lets HTTP clients know to retry the 401 with credentials.
			resp.addHeader("WWW-Authenticate", "Basic realm=\"DSS API\"");
			sendErrorFromThrowableNoStack(e, 401, resp);
		} else if(e instanceof UnauthorizedException) {
			sendErrorFromThrowableNoStack(e, 403, resp);
		} else if(e instanceof SecurityException || e instanceof DKUSecurityException) {
			sendErrorFromThrowableNoStack(e, 403, resp);
		} else if(e instanceof MalformedRequestException) {
			sendErrorFromThrowableNoStack(e, 400, resp);
		} else if(e instanceof MissingServletRequestParameterException) {
			sendErrorFromThrowableNoStack(e, 400, resp);
		} else if(e instanceof HttpRequestMethodNotSupportedException) {
			sendErrorFromThrowableNoStack(e, 405, resp);
		} else if(e instanceof IllegalArgumentException) {
			// The remaining branches use the WithStack variant, which the authentication,
			// security, malformed-request and method-not-allowed branches above do not.
			sendErrorFromThrowableWithStack(e, 400, resp);
		} else if(e instanceof NotFoundException) {
			sendErrorFromThrowableWithStack(e, 404, resp);
		} else if(e instanceof APIError.APIErrorException) {
			// The exception's own APIError is sent as the JSON body with status 500.
			resp.setStatus(500);
			resp.setContentType("application/json");
			resp.getWriter().write(new Gson().toJson(((APIError.APIErrorException) e).error));
		} else if (e instanceof ApplicativeException) {
			// Title, code and payload are copied from the exception so the client gets a
			// structured 400 body.
			resp.setStatus(400);
			resp.setContentType("application/json");
			APIError ae = new APIError("ApplicativeException", e.getMessage());
			ae.title = ((ApplicativeException)e).getTitle();
			ae.code = ((ApplicativeException)e).code;
			ae.payload = ((ApplicativeException)e).payload;
			resp.getWriter().write(JSON.json(ae));
		} else {
			sendErrorFromThrowableWithStack(e, 500, resp);
		}

		// Published after the body is written, for every branch above.
		IReflectedEventsService.ReflectedEvent re = new IReflectedEventsService.ReflectedEvent("Public API call failure: " + req.getRequestURI(), e, true);
		reflectedEventsService.publish(re);
	}

	/**
	 * The message is built with String.format; for example checkArgument(n > 0, code, "Bad count
	 * %d", n) with n = 0 throws with "Bad count 0".
	 */
	protected void checkArgument(boolean expression, InfoMessage.MessageCode code, String message, Object... arguments) {
		if(!expression) {
			throw new APIIllegalArgumentException(code, String.format(message, arguments));
		}
	}

	protected void checkNotNull(Object o, String message, Object... arguments) {
		checkArgument(o != null, PublicAPICodes.ERR_PUBLICAPI_EMPTY_PARAMETER, message, arguments);
	}

	/**
	 * Unlike checkNotNull, this rejects "" as well as null.
	 */
	protected void checkNotEmpty(String str, String message, Object... arguments) {
		checkArgument(StringUtils.isNotEmpty(str), PublicAPICodes.ERR_PUBLICAPI_EMPTY_PARAMETER, message, arguments);
	}

	/**
	 * Also rejects whitespace-only strings such as "  ", which checkNotEmpty accepts.
	 */
	protected void checkNotBlank(String str, String message, Object... arguments) {
		checkArgument(StringUtils.isNotBlank(str), PublicAPICodes.ERR_PUBLICAPI_EMPTY_PARAMETER, message, arguments);
	}

	/**
	 * Public and static, so subclasses log under the same category as resolveException.
	 */
	public static DKULogger logger = DKULogger.getLogger("dip.publicapi");


}
