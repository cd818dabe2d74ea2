/*
 * Manages browser sessions and the cookies that carry them. createSession stores a new
 * FMUserSession with a random access token and XSRF salt and returns the token in an HttpOnly
 * cookie; getUserInternal later turns that cookie, or a personal API key header, back into an auth
 * context; destroyCurrentSession revokes the session on logout. Each revocation here goes through
 * revokeSession_T inside a read-write transaction that the calling method commits. The XSRF cookie
 * value is computed from the same token and salt that the XSRF header is checked against. Separate
 * helpers set, read and clear the PKCE code verifier cookie used during OpenID sign-in.
 */
package com.daltetra.fm.server.security;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.DkuUser;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.SessionRevocationReasonRegistry;
import com.daltetra.dip.security.auth.SessionRevokedException;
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

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FMUIAuthService extends UIAuthServiceBase {
    /**
     * Parameter key, default false; when true, createSession first revokes all of the user's
     * existing sessions with reason SESSION_REPLACED, leaving only the new one.
     */
    public static final String DKU_FM_FORCE_SINGLE_SESSION_PER_USER = "dku.fm.forceSingleSessionPerUser";

    @Autowired
    private DatabaseAccessService dbService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private AuditTrailService auditTrailService;

    public static final String PKCE_CODE_VERIFIER_COOKIE_NAME = "pkce_code_verifier";
    private static final String SAME_SITE_ATTRIBUTE = "SameSite";
    private static final String NONE_VALUE = "None";

    /**
     * The session row is persisted and committed before the cookie is added, so the token sent to
     * the browser already refers to a stored session. The user must be an FMUser; any other
     * DkuUser fails the casts with ClassCastException.
     */
    public FMUserSession createSession(HttpServletResponse resp, DkuUser user) {
        if (DKUApp.getParams().getBoolParam(DKU_FM_FORCE_SINGLE_SESSION_PER_USER, false))
            removeExistingSessionsForUser((FMUser) user);

        FMUserSession ret = new FMUserSession();
        ret.setUser((FMUser) user);
        // The access token is both the cookie value and the key getLocalSession uses to find this
        // session again.
        ret.setAccessToken(SecretKeyGenerator.generate());
        // The salt is combined with the access token to derive the XSRF token, in both
        // setXSRFCookie and the checkXSRF call in getUserInternal.
        ret.setXsrfTokenSalt(SecretKeyGenerator.generate(8));
        ret.setGranted(System.currentTimeMillis());
        ret.setRefreshed(System.currentTimeMillis());
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            dbService.getThreadEM().persist(ret);
            rwt.commit();
        }

        // Path "/" sends the cookie with every request to the application; Secure and
        // SameSite=None follow the application-wide settings.
        Cookie c = new Cookie(getAccessCookieName(), ret.getAccessToken());
        c.setHttpOnly(true);
        c.setSecure(DKUApp.secureCookies());
        if (DKUApp.sameSiteNoneCookies()) {
            c.setAttribute(SAME_SITE_ATTRIBUTE, NONE_VALUE);
        }
        c.setPath("/");
        resp.addCookie(c);
        return ret;
    }

    private void removeExistingSessionsForUser(FMUser user) {
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            // The loop runs over a copy of the user's session list, so it is unaffected if
            // revocation changes that list. All revocations are committed together.
            for (FMUserSession session : new ArrayList<>(user.getSessions())) {
                revokeSession_T(session, SessionRevokedException.Reason.SESSION_REPLACED);
            }
            rwt.commit();
        }
    }

    /**
     * Without an access cookie there is nothing to revoke and the response is left untouched. With
     * one, the cookie is cleared even when no stored session matches it.
     */
    public void destroyCurrentSession(HttpServletRequest req, HttpServletResponse resp) throws DKUSecurityException {
        final Map<String, String> cookies = ServletUtils.parseCookies(req);

        String cookieAT = cookies.get(getAccessCookieName());
        if (cookieAT == null) {
            return; // no cookie -> no session -> ignore
        }

        FMUserSession session = dbService.getThreadEM().find(FMUserSession.class, cookieAT);
        if (session != null) {
            try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
                revokeSession_T(session, SessionRevokedException.Reason.LOGGED_OUT);
                rwt.commit();
            }
        }
        // Same name and path, empty value and max age 0 make the browser delete the access cookie.
        Cookie c = new Cookie(getAccessCookieName(), "");
        c.setPath("/");
        c.setMaxAge(0);
        c.setHttpOnly(true);
        resp.addCookie(c);

    }

    /**
     * Returns null when the cookie is absent or no session row has that access token; callers
     * treat null as "not logged in".
     */
    private FMUserSession getLocalSession(Map<String, String> cookies) {
        String cookieAT = cookies.get(getAccessCookieName());
        if (cookieAT == null) {
            logger.trace("No access_token cookie received");
            return null;
        }
        FMUserSession session = dbService.getSingleResult(
                FMUserSession.class, "SELECT u from fmusersession u where u.accessToken=?1", cookieAT);
        if (session == null) {
            logger.warn("Received access token does not correspond to any valid session");
        }

        return session;
    }

    /**
     * Gives the reason recorded for this token in SessionRevocationReasonRegistry, or the
     * registry's unknown reason when none was recorded.
     */
    @Override
    protected SessionRevokedException.@NonNull Reason getSessionRevocationReason(String accessToken) {
        return SessionRevocationReasonRegistry.getOrUnknown(accessToken);
    }

    /**
     * A valid API key header wins over the session cookie and skips the XSRF check. An invalid or
     * unmatched key falls through to the cookie, so a request with a bad key but a good cookie
     * still authenticates.
     */
    @Override
    public AuthCtx getUserInternal(final Map<String, String> cookies,
                                   String apiKeyHeader,
                                   String xsrfTokenHeader,
                                   boolean checkXSRF) {

        if (apiKeyHeader != null) {
            FMUser user = getUserFromApiKeyHeader(apiKeyHeader);
            if (user != null) {
                // API key contexts carry a null access token, since no session is involved.
                return FMAuthCtx.forUserFromUI(user, null);
            }
        }

        FMUserSession session = getLocalSession(cookies);
        if (session != null) {
            if (checkXSRF) {
                checkXSRF(session.getAccessToken(), session.getXsrfTokenSalt(), xsrfTokenHeader);
            }

            FMSettings fmSettings = FMApp.getFMSettingsUnsafe();
            final long now = System.currentTimeMillis();
            // Lifetime is counted from granted, not refreshed. Example: with 60 minutes the limit
            // is 60 * 60 * 1000 = 3,600,000 ms, so a session granted at t is revoked once now
            // exceeds t + 3,600,000. Zero or a negative setting disables the limit.
            if (fmSettings.sessionsMaxTotalTimeMinutes > 0 && (
                    session.getGranted() + fmSettings.sessionsMaxTotalTimeMinutes * 60L * 1000L < now)) {
                logger.info("Session for user '" + session.getUser().getLogin() + "' has expired.");
                try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
                    revokeSession_T(session, SessionRevokedException.Reason.SESSION_EXPIRED);
                    rwt.commit();
                }
                // The expired session is revoked with SESSION_EXPIRED and committed before
                // returning null.
                return null;
            }

            return FMAuthCtx.forUserFromUI(session.getUser(), session.getAccessToken());
        }
        return null;
    }

    /**
     * Accepts "keyId:secret", which looks up one key by ID, or a bare "secret", which is tried
     * against every stored key; returns null when nothing matches. A key whose secret check throws
     * CodedException is logged and treated as a non-match.
     */
    private FMUser getUserFromApiKeyHeader(String apiKeyHeader) {
        // String.split drops trailing empty strings: "abc:xyz" gives two parts, "abc:" gives just
        // ["abc"] and is handled as a bare secret, and "a:b:c" gives three parts and ends as
        // malformed.
        String parts[] = apiKeyHeader.trim().split(":");
        if (parts.length == 2) {
            FMPersonalAPIKey key = dbService.getSingleResult(FMPersonalAPIKey.class,
                    "SELECT pak from fmpersonalapikey pak WHERE pak.keyId = ?1", parts[0]);
            if (key != null) {
                try {
                    if (key.verifySecret(parts[1])) {
                        return key.getUser();
                    }
                } catch (CodedException e) {
                    logger.errorV(e, "Unable to validate API key. The personal API key with ID=%s might be corrupted in the database.",
                            key.getKeyId());
                }
            }
            // API key is invalid if no corresponding key is found in the database or the secret does not match
            return null;
        }
        // An empty or blank header trims to "" and splits to [""], which this length check
        // rejects.
        if (parts.length == 1 && parts[0].length() > 0) {
            List<FMPersonalAPIKey> keys = dbService.listResults(FMPersonalAPIKey.class, "SELECT pak from fmpersonalapikey pak");
            for (FMPersonalAPIKey key : keys) {
                try {
                    if (key.verifySecret(parts[0])) {
                        return key.getUser();
                    }
                } catch (CodedException e) {
                    logger.errorV(e, "Unable to validate API key. The personal API key with ID=%s might be corrupted in the database.",
                            key.getKeyId());
                }
            }
            return null;
        }
        // Malformed header
        return null;
    }

    /**
     * The request must carry an access cookie matching a stored session; otherwise session is null
     * and the dereference below fails.
     */
    public void setXSRFCookie(HttpServletRequest req, HttpServletResponse resp) {
        final Map<String, String> cookies = ServletUtils.parseCookies(req);

        final FMUserSession session = getLocalSession(cookies);
        assert session != null;

        // Unlike the access cookie this one is not HttpOnly, so page scripts can read it and echo
        // it back as the XSRF header.
        String xsrfValue = computeXSRFToken(session.getAccessToken(), session.getXsrfTokenSalt());
        Cookie c2 = new Cookie(getXSRFCookieName(), xsrfValue);
        c2.setPath("/");
        c2.setSecure(DKUApp.secureCookies());
        if (DKUApp.sameSiteNoneCookies()) {
            c2.setAttribute(SAME_SITE_ATTRIBUTE, NONE_VALUE);
        }
        resp.addCookie(c2);
    }

    /**
     * A null verifier deletes any existing PKCE cookie instead of setting one.
     */
    public void createPKCECodeVerifierCookie(HttpServletResponse resp, String codeVerifier) {
        if (codeVerifier != null) {
            Cookie ic = new Cookie(PKCE_CODE_VERIFIER_COOKIE_NAME, codeVerifier);
            ic.setHttpOnly(true);
            ic.setSecure(DKUApp.secureCookies());
            if (DKUApp.sameSiteNoneCookies()) {
                ic.setAttribute(SAME_SITE_ATTRIBUTE, NONE_VALUE);
            }
            ic.setPath("/");
            resp.addCookie(ic);
        } else {
            deletePKCECodeVerifierCookie(resp);
        }
    }

    /**
     * Matches the name and path used in createPKCECodeVerifierCookie, so the browser overwrites
     * and drops that cookie.
     */
    public void deletePKCECodeVerifierCookie(HttpServletResponse resp) {
        Cookie ic = new Cookie(PKCE_CODE_VERIFIER_COOKIE_NAME, "");
        ic.setPath("/");
        ic.setMaxAge(0);
        ic.setHttpOnly(true);
        resp.addCookie(ic);
    }

    /**
     * getCookies returns null when the request has no cookies, hence the check; if several cookies
     * share the name, any one of them is returned.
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

    /**
     * The caller must already hold an open read-write transaction and commit it afterwards, as
     * every caller in this class does.
     */
    void revokeSession_T(@NonNull FMUserSession session, SessionRevokedException.@NonNull Reason reason) {
        FMUserSessionRevocationHelper.revokeSession_T(dbService.getThreadEM(), auditTrailService, session, reason);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.fm.auth");
}
