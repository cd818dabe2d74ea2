/*
 * Keeps per-thread audit details for the current call (client and proxy IPs, auth context, call
 * path and free-form custom entries) and copies them into JSON audit records. The data lives in a
 * ThreadLocal, so each thread sees only what was set on it. The setters create the holder on first
 * use, fillWithContext reads it, and reset clears it. A thread that runs several calls keeps its
 * data until reset is called.
 */
package com.daltetra.common.audit;

import com.daltetra.dip.security.AuthCtx;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public class AuditContextBase {
    /**
     * Mutable holder; fields left null are not written to the audit record.
     */
    public static class AuditContextData {
        public String path;
        public String clientIP;
        public String originalIP;
        public String xForwardedFor;
        public AuthCtx authCtx;

        public JsonObject custom = new JsonObject();
    }

    public static AuditContextData getContextData() {
        return threadLocalContext.get();
    }

    public static void setContextData(AuditContextData contextData) {
        threadLocalContext.set(contextData);
    }

    /**
     * Does nothing when no context was set on this thread. Custom entries are added last, so a
     * custom key such as "clientIP" replaces the value written above it.
     */
    public static void fillWithContext(JsonObject obj) {
        AuditContextData ctx = threadLocalContext.get();
        if (ctx == null) {
            return;
        }
        if (ctx.clientIP != null) {
            obj.addProperty("clientIP", ctx.clientIP);
        }
        if (ctx.originalIP != null) {
            obj.addProperty("originalIP", ctx.originalIP);
        }
        if (ctx.xForwardedFor != null) {
            obj.addProperty("xForwardedFor", ctx.xForwardedFor);
        }

        fillAuthCtx(ctx.authCtx, obj);

        if (ctx.path != null) {
            obj.addProperty("callPath", ctx.path);
        }
        for (Map.Entry<String, JsonElement> elt : ctx.custom.entrySet()) {
            obj.add(elt.getKey(), elt.getValue());
        }
    }

    /**
     * Writes nothing for a null auth context. authVia is added only when the via list has entries,
     * so an empty list leaves no empty array in the record.
     */
    public static void fillAuthCtx(AuthCtx authCtx, JsonObject obj) {
        if (authCtx != null) {
            obj.addProperty("authUser", authCtx.getIdentifier());
            obj.addProperty("authSource", authCtx.getAuthSource().toString());
            if (authCtx.getVia().size() > 0) {
                JsonArray arr = new JsonArray();
                for (String via : authCtx.getVia()) {
                    arr.add(new JsonPrimitive(via));
                }
                obj.add("authVia", arr);
            }
        }
    }

    /**
     * Needed at the end of each call, because on a reused thread the previous call's IPs and
     * identity would otherwise appear in the next call's audit records.
     */
    public static void reset() {
        threadLocalContext.set(null);
    }

    public static void setIPInfo(HttpServletRequest request) {
        if (threadLocalContext.get() == null)
            threadLocalContext.set(new AuditContextData());
        AuditContextData ctx = threadLocalContext.get();

        // The remote address is the default, replaced by the proxy-supplied client IP header when
        // that header is present.
        ctx.clientIP = request.getRemoteAddr();
        if (request.getHeader("x-dss-nginx-client-ip") != null) {
            ctx.clientIP = request.getHeader("x-dss-nginx-client-ip");
        }

        if (request.getHeader("X-Forwarded-For") != null) {
            String xff = request.getHeader("X-Forwarded-For");
            // For a header "a, b, c", originalIP becomes "a" and the full header text is kept.
            // split drops empty tokens, so a header made only of commas leaves originalIP null.
            String[] chunks = StringUtils.split(xff, ",");
            ctx.originalIP = chunks.length > 0 ? chunks[0].trim() : null;
            ctx.xForwardedFor = xff;
        } else if (request.getHeader("X-Real-IP") != null) {
            ctx.originalIP = request.getHeader("X-Real-IP");
        }
    }

    public static void setAuthContext(AuthCtx authCtx) {
        if (threadLocalContext.get() == null)
            threadLocalContext.set(new AuditContextData());
        AuditContextData ctx = threadLocalContext.get();
        // The holder is created before this check, so a null argument fails only after an empty
        // context exists on the thread.
        Validate.notNull(authCtx);
        ctx.authCtx = authCtx;
    }

    public static AuthCtx getAuthContext() {
        if (threadLocalContext.get() == null)
            threadLocalContext.set(new AuditContextData());
        AuditContextData ctx = threadLocalContext.get();
        return ctx.authCtx;
    }

    public static void setPath(String path) {
        if (threadLocalContext.get() == null)
            threadLocalContext.set(new AuditContextData());
        threadLocalContext.get().path = path;
    }

    public static void addCustom(String key, String value) {
        if (threadLocalContext.get() == null)
            threadLocalContext.set(new AuditContextData());
        threadLocalContext.get().custom.addProperty(key, value);
    }

    /**
     * Returns the live custom object, so changes made to it show up in later fillWithContext
     * output.
     */
    public static JsonObject getCustom(String key) {
        if (threadLocalContext.get() == null)
            threadLocalContext.set(new AuditContextData());
        return threadLocalContext.get().custom;
    }

    private static ThreadLocal<AuditContextData> threadLocalContext = new ThreadLocal<AuditContextData>();
}
