/*
 * Resolves the authenticated user of an HTTP request or a WebSocket upgrade request and guards the
 * lookup against cross-site request forgery. Each public lookup parses the request's cookies,
 * picks up the API key and XSRF headers it needs, and hands them to the subclass's
 * getUserInternal, which does the actual resolution. The mandatory variants turn a null result
 * into NotLoggedInException. The expected XSRF token is a salted SHA-256 of the access token, and
 * checkXSRF compares it with the value the client sent.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.ServletUtils;

import java.io.IOException;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;
import org.eclipse.jetty.websocket.api.UpgradeRequest;

public abstract class UIAuthServiceBase {

    /**
     * Chooses where a WebSocket upgrade's XSRF token comes from: NONE turns the check off, while
     * SUBPROTOCOL reads the token from a subprotocol prefixed "xsrf-".
     */
    public static enum WebSocketXsrfStrategy {
        NONE, SUBPROTOCOL
    }

    public static final String ACCESS_TOKEN_COOKIE_PREFIX = "dss_access_token_";
    public static final String SAAS_ACCESS_TOKEN_COOKIE = "dss_saas_access_token";
    public static final String XSRF_TOKEN_HEADER = "X-XSRF-TOKEN";
    public static final String XSRF_TOKEN_COOKIE_PREFIX = "dss_xsrf_token_";

    /**
     * Appending the MD5 hex of the instance id gives each instance its own cookie name, so cookies
     * of different instances on one browser domain keep separate names.
     */
    public static String getAccessCookieName() {
        return ACCESS_TOKEN_COOKIE_PREFIX + DigestUtils.md5Hex(DKUApp.dipInstanceId());
    }

    public static String getXSRFCookieName() {
        return XSRF_TOKEN_COOKIE_PREFIX + DigestUtils.md5Hex(DKUApp.dipInstanceId());
    }

    /**
     * Hashes the salt, a colon and the token together: salt "s" and token "t" hash the string
     * "s:t". The same pair always yields the same 64-character hex string.
     */
    protected static String computeXSRFToken(String accessToken, String xsrfTokenSalt) {
        return DigestUtils.sha256Hex(xsrfTokenSalt + ":" + accessToken);
    }

    protected static void checkXSRF(String accessToken, String xsrfTokenSalt, String xsrfHeaderValue) {
        // When the DKU_NO_XSRF environment variable is set to any value, validation is skipped
        // entirely. A null header never equals the hex digest, so it fails.
        if (System.getenv("DKU_NO_XSRF") == null) {
            final String expectedXSRFToken = computeXSRFToken(accessToken, xsrfTokenSalt);
            if (!expectedXSRFToken.equals(xsrfHeaderValue)) {
                throw new SecurityException("XSRF validation failed, please refresh the page.");
            }
        }
    }

    protected abstract AuthCtx getUserInternal(Map<String, String> cookies, String apiKeyHeader, String xsrfToken,
                                      boolean checkXSRF) throws IOException;

    /**
     * Passes checkXSRF as true with whatever X-XSRF-TOKEN header is present, which may be null.
     */
    public AuthCtx getUser(HttpServletRequest req) throws IOException {
        final Map<String, String> cookies = ServletUtils.parseCookies(req);
        final String apiKeyHeader = req.getHeader("X-DKU-APIKey");
        final String xsrfTokenHeader = req.getHeader(XSRF_TOKEN_HEADER);
        return getUserInternal(cookies, apiKeyHeader, xsrfTokenHeader, true);
    }

    /**
     * The token is passed as null and checking is off, for requests that cannot carry the XSRF
     * header.
     */
    public AuthCtx getUserNoXSRF(HttpServletRequest req) throws IOException {
        final Map<String, String> cookies = ServletUtils.parseCookies(req);
        final String apiKeyHeader = req.getHeader("X-DKU-APIKey");
        return getUserInternal(cookies, apiKeyHeader, null, false);
    }

    public abstract void setXSRFCookie(HttpServletRequest req, HttpServletResponse resp) throws IOException;

    public AuthCtx getMandatoryUser(final UpgradeRequest req) throws IOException {
        final Map<String, String> cookies = ServletUtils.parseCookies(req);
        boolean checkXSRF = true;
        String xsrfToken = null;

        // The strategy comes from a property that defaults to SUBPROTOCOL. A value matching no
        // constant makes valueOf throw IllegalArgumentException.
        switch (WebSocketXsrfStrategy.valueOf(DKUApp.getProperty("dku.security.websocket.xsrfStrategy", WebSocketXsrfStrategy.SUBPROTOCOL.name()))) {
            case NONE:
                checkXSRF = false;
                break;
            case SUBPROTOCOL:
                if (req.getSubProtocols() != null) {
                    for (String proto : req.getSubProtocols()) {
                        // The first subprotocol starting with "xsrf-" wins, and its tail after the
                        // five-character prefix is the token, so "xsrf-abc" gives "abc". If no
                        // subprotocol matches, the token stays null while checking stays on.
                        if (proto != null && proto.startsWith("xsrf-")) {
                            xsrfToken = proto.substring(5);
                            break;
                        }
                    }
                }
                break;
        }

        // Upgrade requests are resolved from cookies only, and no API key is passed.
        final AuthCtx u = getUserInternal(cookies, null, xsrfToken, checkXSRF);
        if (u == null) throw new NotLoggedInException("Not logged-in");
        return u;
    }

    public AuthCtx getMandatoryUser(final HttpServletRequest req) throws IOException {
        final AuthCtx u = getUser(req);
        if (u == null) throw new NotLoggedInException("Not logged-in");
        return u;
    }

    /**
     * ClassCastException follows if the resolved user is not an instance of ofClazz.
     */
    public <T extends AuthCtx> T getMandatoryUserAs(final HttpServletRequest req, Class<T> ofClazz) throws IOException {
        final AuthCtx u = getUser(req);
        if (u == null) throw new NotLoggedInException("Not logged-in");
        return ofClazz.cast(u);
    }

    public <T extends AuthCtx> T getMandatoryUserNoXSRF(final HttpServletRequest req, Class<T> ofClazz) throws IOException {
        final AuthCtx u = getUserNoXSRF(req);
        if (u == null) throw new NotLoggedInException("Not logged-in");
        return ofClazz.cast(u);
    }

    public AuthCtx getMandatoryUserNoXSRF(final HttpServletRequest req) throws IOException {
        final AuthCtx u = getUserNoXSRF(req);
        if (u == null) throw new NotLoggedInException("Not logged-in");
        return u;
    }

}
