/*
 * Base class for Spring MVC controllers that gives them shared request and response plumbing. It
 * parses JSON request bodies into typed objects, writes JSON, HTML, files and streams, and sends
 * errors as serialized APIError JSON. Most writers first set the DKU-Call-BackendTime header from
 * a start time in the log4j MDC, then the content type, then the body. Writers use either
 * getWriter or getOutputStream, and a servlet response allows only one of these, so a single reply
 * should stick to one family.
 */
package com.daltetra.common.server;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.reports.IReflectedEventsService;
import com.daltetra.dip.security.MimeTypesSecurity;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.springframework.http.HttpStatus;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.servlet.HandlerMapping;

public abstract class DKUControllerBase {


    /**
     * Unchecked, so it can leave handlers without a throws clause. It is raised when a request
     * body cannot be parsed or parses to null.
     */
    public static class MalformedRequestException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public MalformedRequestException(String msg) {
            super(msg);
        }
        public MalformedRequestException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

    private static String buildMalformedRequestExceptionMessage(String name) {
        return String.format("Could not parse a %s from request body", name);
    }

    /* use this method to simplify your life when enumerating compulsory params of your endpoints */
    public void checkNotEmpty(String ... checked) throws MissingServletRequestParameterException {
        // Fails on the first null or empty value. The exception names a generic parameter, not the
        // one that was missing.
        for (String s: checked) {
            if (s == null || s.length() == 0) {
                throw new MissingServletRequestParameterException("a param", "String");
            }
        }
    }

    public static String extractPathFromRequest(HttpServletRequest req) {
        String fullPath = req.getServletPath();
        String bestMatchPattern = (String) req.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
        AntPathMatcher apm = new AntPathMatcher();
        return apm.extractPathWithinPattern(bestMatchPattern, fullPath);
    }

    /**
     * Turns a null parse result into MalformedRequestException, so callers get either an object or
     * an exception.
     */
    protected <T> T getRequestBodyAs(HttpServletRequest req, Class<T> clazz) throws IOException {
        T t = getRequestBodyAsOrNull(req, clazz);
        if(t == null) {
            throw new MalformedRequestException(buildMalformedRequestExceptionMessage(clazz.getSimpleName()));
        }
        return t;
    }

    protected <T> T getRequestBodyAs(HttpServletRequest req, TypeToken<T> clazz) {
        T t = getRequestBodyAsOrNull(req, clazz);
        if(t == null) {
            throw new MalformedRequestException(buildMalformedRequestExceptionMessage(clazz.getType().getTypeName()));
        }
        return t;
    }

    /**
     * Returns null only when JSON.parse itself returns null. Any read or parse failure becomes
     * MalformedRequestException with the original cause.
     */
    protected <T> T getRequestBodyAsOrNull(HttpServletRequest req, Class<T> clazz) throws IOException {
        try {
            return JSON.parse(req.getInputStream(), clazz);
        } catch(Exception e) {
            throw new MalformedRequestException(buildMalformedRequestExceptionMessage(clazz.getSimpleName()), e);
        }
    }

    protected <T> T getRequestBodyAsOrNull(HttpServletRequest req, TypeToken<T> clazz) {
        try {
            return JSON.parse(req.getInputStream(), clazz);
        } catch(Exception e) {
            throw new MalformedRequestException(buildMalformedRequestExceptionMessage(clazz.getType().getTypeName()), e);
        }
    }

    /**
     * reset clears status, headers and the buffered body, so the backend time header is read first
     * and restored afterwards.
     */
    protected static void resetResponse(HttpServletResponse resp) {
        // we need to keep BackendTime
        String backendTime = resp.getHeader("DKU-Call-BackendTime");
        resp.reset();
        if (backendTime != null)
            resp.setHeader("DKU-Call-BackendTime", backendTime);
    }

    public static void writeJSONString(HttpServletResponse resp, String json) throws IOException {
        setBackendTimeHeader(resp);
        setJsonContentType(resp);
        PrintWriter writer = resp.getWriter();
        writer.write(json);
    }

    /**
     * Elapsed time is now minus the start time stored in the MDC: a start of 1000 ms read at 1250
     * ms gives "250". Without a start time no header is written.
     */
    private static void setBackendTimeHeader(HttpServletResponse resp) {
        Long startTime = (Long) MDC.get("_apiCallStartTime");
        if (startTime != null) {
            resp.setHeader("DKU-Call-BackendTime", Long.toString( System.currentTimeMillis() - startTime));
        }
    }

    private static void setJsonContentType(HttpServletResponse resp) {
        resp.setContentType("application/json; charset=UTF-8");
    }
    
    public static void writeHTML(HttpServletResponse resp, String html) throws IOException {
        setBackendTimeHeader(resp);
        resp.setContentType("text/html; charset=UTF-8");
        PrintWriter writer = resp.getWriter();
        writer.write(html);
    }

    /**
     * If serialization raises IllegalArgumentException, a reflected event is published before the
     * exception is rethrown. The header and content type are already set by then.
     */
    public static void writeJSON(HttpServletResponse resp, Object o) throws IOException {
        setBackendTimeHeader(resp);
        setJsonContentType(resp);
        PrintWriter writer = resp.getWriter();
        try {
            JSON.json(o, writer);
        } catch (IllegalArgumentException e) {
            IReflectedEventsService.ReflectedEvent event = new IReflectedEventsService.ReflectedEvent(e.getMessage(), e, true);
            SpringUtils.getBean(IReflectedEventsService.class).publish(event);
            throw e;
        }
    }

    /**
     * Serializes the whole object to a string first, then writes it through writeJSONString.
     */
    public static void writeJSONPretty(HttpServletResponse resp, Object o) throws IOException {
        String json = JSON.pretty(o);
        writeJSONString(resp, json);
    }

    public static void writeJSONNoNaN(HttpServletResponse resp, Object o) throws IOException {
        setBackendTimeHeader(resp);
        setJsonContentType(resp);
        PrintWriter writer = resp.getWriter();
        JSON.jsonNoNaN(o, writer);
    }

    public static void writeJSONWithNoNaNAndNull(HttpServletResponse resp, Object o) throws IOException {
        setBackendTimeHeader(resp);
        setJsonContentType(resp);
        PrintWriter writer = resp.getWriter();
        JSON.jsonWithNoNaNAndNull(o, writer);
    }
    
    public static void writeEmptyJSONObj(HttpServletResponse resp) throws IOException {
        writeJSONString(resp, "{}");
    }

    /**
     * Uses a fresh Gson instead of the JSON helper and writes through the output stream. The
     * OutputStreamWriter uses the platform default charset, and callers set the content type.
     */
    protected static void writeJsonToOutputStream(HttpServletResponse resp, Object o) throws IOException
    {
        setBackendTimeHeader(resp);
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(resp.getOutputStream()));
        writer.write(new Gson().toJson(o));
        writer.flush();
    }

    protected void writeFileForDownload(HttpServletResponse resp, File file, String mimeType, String filename) throws IOException {
        writeFile(resp, file, mimeType, filename);
    }

    protected void writeFile(HttpServletResponse resp, File file, String mimeType) throws IOException {
        writeFile(resp, file, mimeType, null);
    }

    /**
     * A missing file raises IllegalArgumentException before any header is set. A blank MIME type
     * becomes text/plain, and Content-Disposition is sent only for a non-blank filename.
     */
    private void writeFile(HttpServletResponse resp, File file, String mimeType, String filename) throws IOException {
        if (!file.exists()) {
            logger.error("File does not exist: " + file.getAbsolutePath());
            throw ErrorContext.iae("File does not exist");
        }
        resp.setContentType(StringUtils.isNotBlank(mimeType) ? mimeType : "text/plain");
        if (StringUtils.isNotBlank(filename)) {
            resp.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
        }
        setBackendTimeHeader(resp);
        resp.setStatus(HttpStatus.OK.value());
        // Only the file input is closed here; the response output stream is flushed but not
        // closed.
        try (FileInputStream input = new FileInputStream(file)) {
            BufferedOutputStream bos = new BufferedOutputStream(resp.getOutputStream());
            IOUtils.copy(input, bos);
            bos.flush();
        }
    }

    /**
     * The caller owns the input stream and this method does not close it, but the response output
     * stream is closed when the copy ends.
     */
    protected void writeStream(HttpServletResponse resp, InputStream is, String mimeType, String filename) throws IOException {
        resp.setContentType(mimeType);

        // Only types that are safe to display are served inline, others as attachment
        String contentDisposition = MimeTypesSecurity.isSafeForInlineContentDisposition(mimeType) ? "inline" : "attachment";
        
        resp.setHeader("Content-Disposition", contentDisposition + "; filename=\"" + filename + "\"");
        resp.setStatus(HttpStatus.OK.value());

        try(BufferedOutputStream bos = new BufferedOutputStream(resp.getOutputStream())) {
            IOUtils.copy(is, bos);
            bos.flush();
        }
    }

    /**
     * The stack is stored unless DKUApp.hideErrorStacks() returns true, and the stored trace then
     * goes through unicizeStack. Status and content type are set before the body is written.
     */
    public static void sendErrorFromThrowableWithStack(Throwable e, int httpCode, HttpServletResponse resp) throws IOException {
        APIError apiErr = new APIError(e, !DKUApp.hideErrorStacks());
        apiErr.unicizeStack();

        resp.setStatus(httpCode);
        resp.setContentType("application/json");

        writeJsonToOutputStream(resp, apiErr);
    }

    /**
     * Same flow as the method above, except the stack trace is never stored.
     */
    public static void sendErrorFromThrowableNoStack(Throwable e, int httpCode, HttpServletResponse resp) throws IOException {
        APIError apiErr = new APIError(e, false);

        resp.setStatus(httpCode);
        resp.setContentType("application/json");

        writeJsonToOutputStream(resp, apiErr);
    }

    /**
     * The caller chooses the error type and message, and the body goes out through the same Gson
     * output-stream path as the other error senders.
     */
    public static void sendErrorExplicit(int httpCode, String errorType, String message, HttpServletResponse resp) throws IOException {
        APIError apiErr = new APIError(errorType, message);

        resp.setStatus(httpCode);
        resp.setContentType("application/json");

        writeJsonToOutputStream(resp, apiErr);
    }
    
    /**
     * Shortcut for a 404 status with error type "NotFoundException".
     */
    public static void send404(String message, HttpServletResponse resp) throws IOException {
        APIError apiErr = new APIError("NotFoundException", message);
        resp.setStatus(HttpStatus.NOT_FOUND.value());
        resp.setContentType("application/json");
        writeJsonToOutputStream(resp, apiErr);
    }
    
    private static Logger logger = Logger.getLogger("dku.server.common");

}
