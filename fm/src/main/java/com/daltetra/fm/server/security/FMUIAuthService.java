/*
 * Handles browser authentication through cookies. createSession stores a new FMUserSession with a
 * random access token and XSRF salt and sets the HttpOnly access cookie. getUserInternal later
 * resolves either an API key header or that cookie back to an FMAuthCtx, and destroyCurrentSession
 * deletes the stored row and blanks the cookie. setXSRFCookie derives the XSRF cookie from the
 * session found in the request, so a session must exist first. The remaining methods set, clear
 * and read the PKCE code verifier cookie.
 */
package com.daltetra.fm.server.security;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.DkuUser;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UIAuthServiceBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.util.ServletUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.fm.model.db.FMPersonalAPIKey;
import com.daltetra.fm.model.db.FMUser;
import com.daltetra.fm.model.db.FMUserSession;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FMUIAuthService extends UIAuthServiceBase {
    @Autowired
    private DatabaseAccessService dbService;

    @Autowired
    private TransactionService transactionService;

    public static final String PKCE_CODE_VERIFIER_COOKIE_NAME = "pkce_code_verifier";
    /**
     * Set as the comment of every cookie this class issues while same-site-none cookies are
     * configured; the deletion cookies do not get it.
     */
    private static final String JETTY_SAME_SITE_NONE = "__SAME_SITE_NONE__";

    public FMUserSession createSession(HttpServletResponse resp, DkuUser user) {
        FMUserSession ret = new FMUserSession();
        ret.setUser((FMUser) user);
        ret.setAccessToken(SecretKeyGenerator.generate());
        ret.setXsrfTokenSalt(SecretKeyGenerator.generate(8));
        // Granted and refreshed start at the same instant; granted is the base for the
        // maximum-lifetime check in getUserInternal.
        ret.setGranted(System.currentTimeMillis());
        ret.setRefreshed(System.currentTimeMillis());
        // The cookie is added only after the session row is committed, so a failing commit sends
        // no token to the browser.
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            dbService.getThreadEM().persist(ret);
            rwt.commit();
        }

        Cookie c = new Cookie(UIAuthServiceBase.getAccessCookieName(), ret.getAccessToken());
        c.setHttpOnly(true);
        c.setSecure(DKUApp.secureCookies());
        if (DKUApp.sameSiteNoneCookies()) {
            c.setComment(JETTY_SAME_SITE_NONE);
        }
        c.setPath("/");
        resp.addCookie(c);
        return ret;
    }

    public void destroyCurrentSession(HttpServletRequest req, HttpServletResponse resp) throws DKUSecurityException {
        Map<String, String> cookies = ServletUtils.parseCookies(req);
        String cookieAT = cookies.get(UIAuthServiceBase.getAccessCookieName());
        if (cookieAT == null) {
            return;
        }

        // find treats the cookie value as the session's primary key, whereas getLocalSession
        // matches it against the accessToken column.
        FMUserSession session = dbService.getThreadEM().find(FMUserSession.class, cookieAT);
        if (session != null) {
            try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
                dbService.getThreadEM().remove(session);
                rwt.commit();
            }

        }

        // The cookie is blanked with max age zero even when no stored session matched, so the
        // browser drops a stale token.
        Cookie c = new Cookie(UIAuthServiceBase.getAccessCookieName(), "");
        c.setPath("/");
        c.setMaxAge(0);
        c.setHttpOnly(true);
        resp.addCookie(c);
    }

    private FMUserSession getLocalSession(Map<String, String> cookies) {
        String cookieAT = cookies.get(UIAuthServiceBase.getAccessCookieName());
        if (cookieAT == null) {
            logger.trace("No access_token cookie received");
            return null;
        }

        FMUserSession session = dbService.getSingleResult(FMUserSession.class, "SELECT u from fmusersession u where u.accessToken=?1", cookieAT);
        if (session == null) {
            logger.warn("Received access token does not correspond to any valid session");
        }
        return session;
    }

    /**
     * An API key header takes priority over the session cookie. If the key does not resolve to a
     * user, the lookup falls through to the cookie rather than failing.
     */
    public AuthCtx getUserInternal(Map<String, String> cookies, String apiKeyHeader, String xsrfTokenHeader, boolean checkXSRF) {
        if (apiKeyHeader != null) {
            FMUser user = getUserFromApiKeyHeader(apiKeyHeader);
            if (user != null) {
                return FMAuthCtx.forUserFromUI(user, null);
            }
        }

        FMUserSession session = getLocalSession(cookies);
        if (session != null) {
            if (checkXSRF) {
                this.checkXSRF(session.getAccessToken(), session.getXsrfTokenSalt(), xsrfTokenHeader);
            }

            FMSettings fmSettings = FMApp.getFMSettingsUnsafe();
            long now = System.currentTimeMillis();
            // A limit of 0 or less disables expiry. With a limit of 60 minutes (3,600,000 ms), a
            // session granted at time t is deleted and refused once now passes t + 3,600,000; the
            // refreshed time is not consulted.
            if (fmSettings.sessionsMaxTotalTimeMinutes > 0 && session.getGranted() + fmSettings.sessionsMaxTotalTimeMinutes * 60L * 1000L < now) {
                logger.info("Session for user '" + session.getUser().getLogin() + "' has expired.");
                try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
                    dbService.getThreadEM().remove(session);
                    rwt.commit();
                }
                return null;
            } else {
                return FMAuthCtx.forUserFromUI(session.getUser(), session.getAccessToken());
            }
        } else {
            return null;
        }
    }

    private FMUser getUserFromApiKeyHeader(String apiKeyHeader) {
        // Two formats are accepted. "keyId:secret" does a single lookup by key id, and a single
        // non-empty token is tried as a secret against every stored key. Input with more than one
        // colon, or an empty value, gives null.
        String[] parts = apiKeyHeader.trim().split(":");
        if (parts.length == 2) {
            FMPersonalAPIKey key = dbService.getSingleResult(FMPersonalAPIKey.class, "SELECT pak from fmpersonalapikey pak WHERE pak.keyId = ?1", parts[0]);
            if (key != null) {
                try {
                    if (key.verifySecret(parts[1])) {
                        FMUser ret = key.getUser();
                        return ret;
                    }
                } catch (CodedException e) {
                    logger.errorV(e, "Unable to validate API key. The personal API key with ID=%s might be corrupted in the database.", key.getKeyId());
                }
            }
        } else if (parts.length == 1 && parts[0].length() > 0) {
            Iterable<FMPersonalAPIKey> keys = dbService.listResults(FMPersonalAPIKey.class, "SELECT pak from fmpersonalapikey pak");
            // The first key whose secret verifies wins; a key whose verification throws is logged
            // and skipped.
            for (FMPersonalAPIKey key : keys) {
                try {
                    if (key.verifySecret(parts[0])) {
                        return key.getUser();
                    }
                } catch (CodedException e) {
                    logger.errorV(e, "Unable to validate API key. The personal API key with ID=%s might be corrupted in the database.", key.getKeyId());
                }
            }
        }
        return null;
    }

    /**
     * The XSRF value is computed from the access token and salt of the session named by the
     * request's access cookie. Unlike the access cookie, this cookie is not HttpOnly.
     */
    public void setXSRFCookie(HttpServletRequest req, HttpServletResponse resp) {
        // We need only to set a cookie with the XSRF and the service will refuse access when access is done without this header
        Map<String, String> cookies = ServletUtils.parseCookies(req);
        FMUserSession session = this.getLocalSession(cookies);
        // A matching session is a precondition, because getLocalSession returns null when the
        // cookie is absent or unknown.
        assert session != null;


        String xsrfValue = UIAuthServiceBase.computeXSRFToken(session.getAccessToken(), session.getXsrfTokenSalt());
        Cookie c2 = new Cookie(UIAuthServiceBase.getXSRFCookieName(), xsrfValue);
        c2.setPath("/");
        c2.setSecure(DKUApp.secureCookies());
        if (DKUApp.sameSiteNoneCookies()) {
            c2.setComment(JETTY_SAME_SITE_NONE);
        }
        resp.addCookie(c2);
    }

    /**
     * A null verifier clears any existing verifier cookie instead of setting one.
     */
    public void createPKCECodeVerifierCookie(HttpServletResponse resp, String codeVerifier) {
        if (codeVerifier != null) {
            Cookie ic = new Cookie(PKCE_CODE_VERIFIER_COOKIE_NAME, codeVerifier);
            ic.setHttpOnly(true);
            ic.setSecure(DKUApp.secureCookies());
            if (DKUApp.sameSiteNoneCookies()) {
                ic.setComment(JETTY_SAME_SITE_NONE);
            }
            ic.setPath("/");
            resp.addCookie(ic);
        } else {
            deletePKCECodeVerifierCookie(resp);
        }
    }

    public void deletePKCECodeVerifierCookie(HttpServletResponse resp) {
        // Deletion sends an empty value with max age zero on path "/", the same path used when the
        // cookie is set, so the browser replaces and expires it.
        Cookie ic = new Cookie(PKCE_CODE_VERIFIER_COOKIE_NAME, "");
        ic.setPath("/");
        ic.setMaxAge(0);
        ic.setHttpOnly(true);
        resp.addCookie(ic);
    }


    /**
     * Returns empty when the request carries no cookies at all; if several verifier cookies are
     * present, any one of them may be returned.
     */
    public Optional<String> getCodeVerifierFromCookie(HttpServletRequest req) {
        if (req.getCookies() == null) {
            return Optional.empty();
        }

        return Arrays.stream(req.getCookies())
            .filter(c -> PKCE_CODE_VERIFIER_COOKIE_NAME.equals(c.getName()))
            .map(Cookie::getValue)
            .findAny();
    }
    private static final DKULogger logger = DKULogger.getLogger("dku.fm.auth");
}
