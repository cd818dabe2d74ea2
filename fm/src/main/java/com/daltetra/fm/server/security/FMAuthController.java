/*
 * Exposes the HTTP endpoints for signing in and out: password login, SAML and OpenID single
 * sign-on (a redirect URL endpoint plus a callback each) and logout. Each successful sign-in
 * resolves a DkuUser through the tenant's UserAuthenticationService from
 * FMUserAuthenticationFactory, reports it to DkuLoginEventService and then has FMUIAuthService
 * create the session cookie. Failures are reported as login errors and answered with an error
 * status. In a single-tenant setup, password login and both callbacks replace the tenant id with
 * "main". Password login and logout are refused on a SAAS instance, and failed password logins are
 * padded to a minimum duration by sleepConstantTime.
 */
package com.daltetra.fm.server.security;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.DkuUser;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.DkuLoginEventService;
import com.daltetra.dip.security.auth.ServerAuthenticationFailure;
import com.daltetra.dip.security.auth.UserAuthenticationException;
import com.daltetra.dip.security.auth.UserAuthenticationService;
import com.daltetra.dip.security.auth.UserIdentity;
import com.daltetra.dip.security.auth.UserNotFoundException;
import com.daltetra.dip.security.sso.OpenIDErrorCode;
import com.daltetra.dip.security.sso.SSORedirectURL;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.fm.model.settings.FMTenancy;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.security.sso.FMSSOService;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.security.auth.FMUserAuthenticationFactory;
import com.dranenix.saml.AttributeSet;
import com.dranenix.saml.SAMLException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.util.Assert;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class FMAuthController extends DIPInternalControllerBase {
    private static final DKULogger logger = DKULogger.getLogger("dku.auth");

    private static final String DKU_MAX_LOGIN_SIZE = "dku.max.login.size";
    /**
     * Default upper bound on login length, overridable through the dku.max.login.size property.
     */
    private static final int DEFAULT_MAX_LOGIN_SIZE = 241;

    @Autowired
    private FMUIAuthService authService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private FMSSOService ssoAssistants;

    @Autowired
    private DkuLoginEventService loginEventService;

    @Autowired
    private FMUserAuthenticationFactory fmUserAuthenticationFactory;

    /**
     * Success leaves the default status with a session cookie set; bad credentials and disabled
     * users get 401 with a short text body; any other exception gets 500. Each failure path
     * reports a login error.
     */
    @AuditInline
    @RequestMapping(value = "/api/ui/login", method = RequestMethod.POST)
    public void login(HttpServletRequest req,
                      HttpServletResponse resp,
                      @RequestParam("tenantId") String tenantId,
                      @RequestParam("login") String inputLogin,
                      @RequestParam("password") String password) {
        final long loginStart = System.currentTimeMillis();
        try {
            // On a SAAS instance this throws IllegalArgumentException, which the outer catch turns
            // into a 500.
            assertNotSaasInstance();
            int maxLoginSize = DKUApp.getProperty(DKU_MAX_LOGIN_SIZE, DEFAULT_MAX_LOGIN_SIZE);
            // Example: a 300-character login exceeds the default 241 and gets 401 at once, without
            // the constant-time delay or a login error event. A null login skips this check.
            if (inputLogin != null && inputLogin.length() > maxLoginSize) {
                logger.warnV("Rejecting too long login input (" + inputLogin.length() + " characters > limit " + maxLoginSize + "). Login size can be increased using the dip property '" + DKU_MAX_LOGIN_SIZE + "'");
                resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                resp.getWriter().write("Authentication failed.");
                return;
            }
            logger.infoV("Start authentication of login '%s' with Login/Password method", inputLogin);
            final FMTenancy tenancy = FMApp.getFMSettingsUnsafe().tenancy;
            if (tenancy == FMTenancy.MONOTENANT) {
                tenantId = "main";
            }
            try {
                // The auth context passed here is FMAuthCtx.newNone(), since no user is
                // authenticated yet.
                DkuUser dkuUser = fmUserAuthenticationFactory.getUserAuthenticationService(tenantId).authenticateWithPassword(FMAuthCtx.newNone(), inputLogin, password);
                logger.infoV("Authentication success for login '%s'", dkuUser.getLogin());
                loginEventService.onPasswordBasedLoginSuccess(req, dkuUser);
                authService.createSession(resp, dkuUser);
            } catch (UserAuthenticationException | UnauthorizedException e) {
                logger.infoV("Authentication failed for login '%s': %s", inputLogin, e.getMessage());
                sleepConstantTime(loginStart);
                loginEventService.onLoginError(inputLogin);
                resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                resp.getWriter().write("Authentication failed.");
            } catch (UserAuthenticationService.UserDisabledException e) {
                logger.infoV("Authentication failed for login '%s': %s", inputLogin, e.getMessage());
                sleepConstantTime(loginStart);
                loginEventService.onLoginError(inputLogin);
                resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                resp.getWriter().write("User is disabled");
            }
        } catch (Exception e) {
            logger.errorV(e, "Error while trying to log user '%s'", inputLogin);
            sleepConstantTime(loginStart);
            loginEventService.onLoginError(inputLogin);
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Outside single-tenant mode the tenant id is passed through the SAML parameters so it comes
     * back on the callback; in single-tenant mode it is left out.
     */
    @RequestMapping(value = "/api/ui/get-saml-redirect-url", method = RequestMethod.POST)
    public void getSAMLRedirectURL(HttpServletRequest req,
                                   HttpServletResponse resp,
                                   @RequestParam(defaultValue = "main") String tenantId,
                                   @RequestParam String redirectTo) throws SAMLException, IOException {
        LinkedMultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        if (FMApp.getFMSettingsUnsafe().tenancy != FMTenancy.MONOTENANT) {
            params.add("tenantId", tenantId);
        }
        writeJSON(resp, ssoAssistants.saml().getRedirectURL(params, redirectTo));
    }

    /**
     * Success answers 302 to the address stored in the relay state; an unmatched user gets 401;
     * any exception redirects to /sso-error.
     */
    @RequestMapping(value = "/api/saml-callback", method = RequestMethod.POST)
    public void samlLogin(HttpServletRequest req, HttpServletResponse resp, @RequestParam(defaultValue = "main") String tenantId) {
        logger.infoV("Start SSO SAML callback");

        final FMTenancy tenancy = FMApp.getFMSettingsUnsafe().tenancy;
        if (tenancy == FMTenancy.MONOTENANT) {
            tenantId = "main";
        }

        UserIdentity userIdentity = null;
        try {
            // The RelayState parameter is exchanged for the redirect target recorded when the SAML
            // redirect URL was built.
            String redirectTo = ssoAssistants.saml().consumeRelayState(req.getParameter("RelayState"));
            String authResponse = req.getParameter("SAMLResponse");
            AttributeSet aset = ssoAssistants.saml().validateResponse(authResponse);
            logger.info("SAML response validated, Attribute Set:\n" + JSON.prettyLog(aset));

            userIdentity = ssoAssistants.saml().getUserIdentity(aset);
            logger.info("Extracted user identity from SSO before remapping: " + userIdentity);

            // Returns null when no user can be matched or provisioned, which leads to the 401
            // branch.
            DkuUser dkuUser = linkToDSSUser(userIdentity, tenantId);
            if (dkuUser != null) {
                logger.infoV("Authentication success for login '%s'", dkuUser.getLogin());
                loginEventService.onSSOLoginSuccess(dkuUser);
                authService.createSession(resp, dkuUser);
                resp.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
                resp.setHeader("Location", redirectTo);
            } else {
                logger.infoV("Authentication failed for login '%s'", userIdentity.login);
                loginEventService.onLoginError(userIdentity.login);
                resp.setStatus(HttpStatus.UNAUTHORIZED.value());
            }
        } catch (Exception e) {
            // userIdentity is still null if the failure happened before the identity was
            // extracted, so "<unknown>" is reported as the login. The error page gets the
            // desensitized message, not the raw exception text.
            logger.error("SAML login failed", e);
            resp.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
            resp.setHeader("Location", "/sso-error?error=SAML%20Login%20failed&errorDescription=" + UserAuthenticationService.getDesensitizedMessageForUserAuthenticationException(e));
            loginEventService.onLoginError(userIdentity != null ? userIdentity.login : "<unknown>");
        }
    }


    /**
     * A null dssUrl is answered with 400. The PKCE code verifier returned with the URL is stored
     * in an HttpOnly cookie for the callback to read; a null verifier clears that cookie instead.
     */
    @RequestMapping(value = "/api/ui/get-openid-redirect-url", method = RequestMethod.GET)
    public void getOpenIDRedirectURL(HttpServletRequest req,
                                     HttpServletResponse resp,
                                     @RequestParam String dssUrl) throws IOException, URISyntaxException {

        try {
            Assert.notNull(dssUrl, "Missing 'dssUrl' parameter");
        } catch (IllegalArgumentException e) {
            logger.warn(e.getMessage());
            resp.setStatus(HttpStatus.BAD_REQUEST.value());
            return;
        }

        Pair<SSORedirectURL, String> redirectURLAndCodeVerifier = ssoAssistants.openid().getRedirectURL(dssUrl);
        authService.createPKCECodeVerifierCookie(resp, redirectURLAndCodeVerifier.second);
        writeJSON(resp, redirectURLAndCodeVerifier.first);
    }

    /**
     * Unlike the SAML callback this one answers 201 on success rather than redirecting. Exceptions
     * from the code exchange propagate unchanged; those from user linking give 401 and are
     * rethrown as a desensitized exception.
     */
    @RequestMapping(value = "/api/ui/openid-callback", method = RequestMethod.POST)
    public void openidCallback( 
        HttpServletRequest req,
        HttpServletResponse resp,
        @RequestParam String code,
        @RequestParam String state,
        @RequestParam String dssUrl,
        @RequestParam(defaultValue = "main") String tenantId
    ) throws Exception {
        logger.infoV("Start SSO OpenID callback");

        final FMTenancy tenancy = FMApp.getFMSettingsUnsafe().tenancy;
        if (tenancy == FMTenancy.MONOTENANT) {
            tenantId = "main";
        }

        UserIdentity userIdentity;
        // With PKCE enabled the verifier cookie set by getOpenIDRedirectURL is required; without
        // it the call fails with ERR_OPENID_PKCE_CODE_VERIFIER_MISSING before any exchange.
        if (ssoAssistants.openid().isPKCEEnabled()) {
            Optional<String> codeVerifier = authService.getCodeVerifierFromCookie(req);
            if (!codeVerifier.isPresent()) {
                throw new CodedException(OpenIDErrorCode.ERR_OPENID_PKCE_CODE_VERIFIER_MISSING, "Couldn't exchange the authorization code, the PKCE code verifier is missing. Please contact your administrator.");
            }
            // The cookie is cleared in this response whatever the exchange's outcome, so a retry
            // needs a fresh verifier from getOpenIDRedirectURL.
            authService.deletePKCECodeVerifierCookie(resp);
            userIdentity = ssoAssistants.openid().getUserIdentity(FMAuthCtx.newNone(), code, state, dssUrl, codeVerifier.get());
        } else {
            userIdentity = ssoAssistants.openid().getUserIdentity(FMAuthCtx.newNone(), code, state, dssUrl, null);
        }
        logger.info("Extracted user identity from SSO before remapping: " + userIdentity);

        try {
            DkuUser dkuUser = linkToDSSUser(userIdentity, tenantId);
            if (dkuUser != null) {
                logger.infoV("Authentication success for login '%s'", dkuUser.getLogin());
                loginEventService.onSSOLoginSuccess(dkuUser);
                authService.createSession(resp, dkuUser);
                resp.setStatus(HttpStatus.CREATED.value());
            } else {
                logger.infoV("Authentication failed for login '%s'", userIdentity.login);
                loginEventService.onLoginError(userIdentity.login);
                resp.setStatus(HttpStatus.UNAUTHORIZED.value());
            }
        } catch (Exception e) {
            // userIdentity.login is the remapped login here, since linkToDSSUser overwrote it
            // before failing.
            logger.warnV(e, "OpenID authentication failed for login '%s'", userIdentity.login);
            loginEventService.onLoginError(userIdentity.login);
            resp.setStatus(HttpStatus.UNAUTHORIZED.value());
            throw UserAuthenticationService.getDesensitizedExceptionForUserAuthenticationException(e);
        }
    }

    @AuditedCall({"msgType", "logout"})
    @RequestMapping(value = "/api/ui/logout", method = RequestMethod.POST)
    public void logout(HttpServletRequest req, HttpServletResponse resp) throws IOException, DKUSecurityException {
        assertNotSaasInstance();
        // Obtain user before destroying session
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getUser(req);
        }

        authService.destroyCurrentSession(req, resp);
        if (user != null) {
            loginEventService.onLogout(user);
        }
    }

    /**
     * The login is remapped in place, so callers that log userIdentity.login afterwards see the
     * remapped value. The matching user found under the tenant's case-sensitivity rule is then
     * synced, or a new one provisioned when none matches.
     */
    private DkuUser linkToDSSUser(UserIdentity userIdentity, String tenantId) throws ServerAuthenticationFailure, UserNotFoundException, UserAuthenticationService.UserDisabledException, UnauthorizedException {
        userIdentity.login = ssoAssistants.userMapper().remapProvidedLogin(userIdentity.login);
        logger.infoV("Finding a matching DSS user for login '%s' or provision it if possible", userIdentity.login);
        UserAuthenticationService userAuthenticationService = fmUserAuthenticationFactory.getUserAuthenticationService(tenantId);
        return userAuthenticationService.syncOrProvisionFromTrustedSourceAtLoginTime(
            FMAuthCtx.newNone(),
            userIdentity,
            userAuthenticationService.getUserWithCaseSensitivenessRule(userIdentity.login));
    }

    /**
     * The SAAS flag is read inside a read transaction, which is closed again before the exception
     * propagates.
     */
    private void assertNotSaasInstance() {
        try (Transaction t = transactionService.beginRead()) {
            if (DKUApp.isSAASAuth()) {
                throw new IllegalArgumentException("Cannot login/logout on a SAAS instance");
            }
        }
    }

    /**
     * Sleeps so that a failed login takes at least the configured target time.
     *
     * @param loginStart Start of the login attempt, as extracted from System.currentTimeMillis()
     */
    private void sleepConstantTime(long loginStart) {
        // Example: with the default 2000 ms target and 300 ms already spent, the thread sleeps
        // 1700 ms.
        long authFailureTargetTime = DKUApp.getParams().getLongParam("dku.security.login.authFailureTargetTime", 2000);
        long timeAlreadySpent = System.currentTimeMillis() - loginStart;
        // No sleep when the target is already reached, or when the elapsed time is negative
        // because the clock moved backwards.
        if (timeAlreadySpent >= 0 && timeAlreadySpent < authFailureTargetTime) {
            try {
                Thread.sleep(authFailureTargetTime - timeAlreadySpent);
            } catch (InterruptedException e) {
                // An interrupt aborts the wait and surfaces as an unchecked exception, ending the
                // request with an error.
                throw new RuntimeException(e);
            }
        }
    }
}
