/*
 * Handles UI login and logout by password, by SAML and OpenID single sign-on, and by session
 * teardown. Each successful login obtains a DkuUser for the tenant, records a login event and
 * creates a session through FMUIAuthService, while failed logins record a login error instead.
 * Both SSO flows go through linkToDSSUser, which remaps the provider login and finds or provisions
 * the matching user. In monotenant mode the login handlers force the tenant to "main" whatever the
 * request sends. OpenID needs two calls in order: the redirect URL request stores a PKCE verifier
 * cookie, and the callback consumes it.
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
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.security.sso.FMSSOService;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.security.auth.FMUserAuthenticationFactory;
import com.dranenix.saml.AttributeSet;
import com.dranenix.saml.SAMLException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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
    /**
     * Property key read in login for the maximum accepted login length in characters;
     * DEFAULT_MAX_LOGIN_SIZE (241) applies when the property is not set.
     */
    private static final String DKU_MAX_LOGIN_SIZE = "dku.max.login.size";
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

    /* *****************************************************
        Services for login and logging out.
       ***************************************************** */
    @AuditInline
    @RequestMapping(value = "/api/ui/login", method = RequestMethod.POST)
    public void login(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam("tenantId") String tenantId,
            @RequestParam("login") String inputLogin,
            @RequestParam("password") String password) {

        // Taken before any work so that sleepConstantTime can pad each failure path to the same
        // total duration, measured from this instant.
        long loginStart = System.currentTimeMillis();

        try {
            // On a SAAS instance this throws IllegalArgumentException, which the outer catch turns
            // into a 500 after the constant-time sleep.
            assertNotSaasInstance();

            int maxLoginSize = DKUApp.getProperty(DKU_MAX_LOGIN_SIZE, DEFAULT_MAX_LOGIN_SIZE);

            // Oversized logins are refused before any user lookup. For example, a 300-character
            // login against the default limit of 241 gets a 401 with the same body as a bad
            // password. A null login skips this check.
            if(inputLogin != null && inputLogin.length() > maxLoginSize) {
                logger.warnV("Rejecting too long login input (" +
                        inputLogin.length() +" characters" +
                        " > limit " +
                        maxLoginSize +
                        "). Login size can be increased using the dip property '" + DKU_MAX_LOGIN_SIZE + "'");
                resp.setStatus(401);
                resp.getWriter().write("Authentication failed.");
                return;
            }

            logger.infoV("Start authentication of login '%s' with Login/Password method", inputLogin);

            // In monotenant mode the tenantId sent by the client is ignored and the password is
            // checked against tenant "main".
            if (FMApp.getFMSettingsUnsafe().tenancy == FMSettings.FMTenancy.MONOTENANT) {
                tenantId = "main";
            }

            try {
                // The tenant selects which authentication service checks the password; the success
                // event and the session are created only after it returns a user.
                DkuUser dkuUser = fmUserAuthenticationFactory.getUserAuthenticationService(tenantId).authenticateWithPassword(inputLogin, password);
                logger.infoV("Authentication success for login '%s'", dkuUser.getLogin());
                loginEventService.onPasswordBasedLoginSuccess(req, dkuUser);
                authService.createSession(resp, dkuUser);
            } catch (UserAuthenticationException | UnauthorizedException e) {
                logger.infoV("Authentication failed for login '%s': %s", inputLogin, e.getMessage());
                // Both failure branches pad to the target time before answering, so these failures
                // take about the same time whatever caused them.
                sleepConstantTime(loginStart);
                loginEventService.onLoginError(inputLogin);
                resp.setStatus(401);
                resp.getWriter().write("Authentication failed.");
            } catch (UserAuthenticationService.UserDisabledException e) {
                logger.infoV("Authentication failed for login '%s': %s", inputLogin, e.getMessage());
                sleepConstantTime(loginStart);
                loginEventService.onLoginError(inputLogin);
                resp.setStatus(401);
                // Unlike the other failures, a disabled account is reported to the client as such,
                // still with status 401.
                resp.getWriter().write("User is disabled");
            }
        }
        catch(Exception e) {
            // Any other exception, including the SAAS refusal, gives a 500 with no body, after the
            // same sleep and login-error event.
            logger.errorV(e, "Error while trying to log user '%s'", inputLogin);
            sleepConstantTime(loginStart);
            loginEventService.onLoginError(inputLogin);
            resp.setStatus(500);
        }
    }

    @RequestMapping(value = "/api/ui/get-saml-redirect-url", method = RequestMethod.POST)
    public void getSAMLRedirectURL(HttpServletRequest req, HttpServletResponse resp, @RequestParam(defaultValue = "main") String tenantId) throws SAMLException, IOException {
        // The tenant is passed to the SAML service only in multi-tenant mode; in monotenant mode
        // the parameter map stays empty.
        LinkedMultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        if (FMApp.getFMSettingsUnsafe().tenancy != FMSettings.FMTenancy.MONOTENANT) {
            params.add("tenantId", tenantId);
        }
        writeJSON(resp, ssoAssistants.saml().getRedirectURL(params));
    }

    @RequestMapping(value = "/api/saml-callback", method = RequestMethod.POST)
    public void samlLogin(HttpServletRequest req, HttpServletResponse resp, @RequestParam(defaultValue = "main") String tenantId) {
        logger.infoV("Start SSO SAML callback");

        if (FMApp.getFMSettingsUnsafe().tenancy == FMSettings.FMTenancy.MONOTENANT) {
            tenantId = "main";
        }

        try {
            // The assertion arrives as the SAMLResponse form field; validateResponse must succeed
            // before any identity is read from it, and any failure here falls to the catch below.
            String authResponse = req.getParameter("SAMLResponse");
            AttributeSet aset = ssoAssistants.saml().validateResponse(authResponse);
            logger.info("SAML response validated, Attribute Set:\n" + JSON.pretty(aset));

            UserIdentity userIdentity = ssoAssistants.saml().getUserIdentity(aset);
            logger.info("Extracted user identity from SSO before remapping: " + userIdentity);
            // A null result leads to a plain 401 with no redirect, whereas an exception from the
            // linking leads to the error redirect in the catch.
            DkuUser dkuUser = linkToDSSUser(userIdentity, tenantId);
            if (dkuUser != null) {
                logger.infoV("Authentication success for login '%s'", dkuUser.getLogin());
                loginEventService.onSSOLoginSuccess(dkuUser);
                authService.createSession(resp, dkuUser);
                // Success redirects the browser to "/" with 302, whereas the OpenID callback
                // answers 201 and sends no redirect.
                resp.setStatus(302);
                resp.setHeader("Location", "/");
            } else {
                logger.infoV("Authentication failed for login '%s'", userIdentity.login);
                loginEventService.onLoginError(userIdentity.login);
                resp.setStatus(HttpStatus.UNAUTHORIZED.value());
            }
        } catch (Exception e) {
            logger.error("SAML login failed", e);
            resp.setStatus(302);
            // The error description goes through the desensitizing helper before it is placed in
            // the redirect URL. A "login-failure" audit event of type saml is then emitted; this
            // path records no login-error event.
            resp.setHeader("Location", "/sso-error?error=SAML%20Login%20failed&errorDescription=" + UserAuthenticationService.getDesensitizedMessageForUserAuthenticationException(e));
            auditTrailService.generic("login-failure")
                    .with("type", "saml")
                    .emit();
        }
    }

    @RequestMapping(value = "/api/ui/get-openid-redirect-url", method = RequestMethod.GET)
    public void getOpenIDRedirectURL(HttpServletRequest req, HttpServletResponse resp, @RequestParam String dssUrl) throws IOException, URISyntaxException {
        try {
            // Spring already rejects a request that lacks a required parameter; this assertion
            // maps a null value to a 400 with no body.
            Assert.notNull(dssUrl, "Missing 'dssUrl' parameter");
        } catch (IllegalArgumentException e) {
            logger.warn(e.getMessage());
            resp.setStatus(HttpStatus.BAD_REQUEST.value());
            return;
        }

        // The pair holds the redirect URL to send back and the PKCE code verifier that
        // openidCallback will need later.
        Pair<SSORedirectURL, String> redirectURLAndCodeVerifier = ssoAssistants.openid().getRedirectURL(dssUrl);
        // The verifier travels in a cookie rather than in the JSON body. The cookie is set before
        // writeJSON writes the body, because headers cannot be added once the response is
        // committed.
        authService.createPKCECodeVerifierCookie(resp, redirectURLAndCodeVerifier.second);
        writeJSON(resp, redirectURLAndCodeVerifier.first);
    }

    @RequestMapping(value = "/api/ui/openid-callback", method = RequestMethod.POST)
    public void openidCallback(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String code,
            @RequestParam String state,
            @RequestParam String dssUrl,
            @RequestParam(defaultValue = "main") String tenantId) throws Exception {
        logger.infoV("Start SSO OpenID callback");

        if (FMApp.getFMSettingsUnsafe().tenancy == FMSettings.FMTenancy.MONOTENANT) {
            tenantId = "main";
        }

        UserIdentity userIdentity;
        // With PKCE enabled, a callback without the verifier cookie fails with
        // ERR_OPENID_PKCE_CODE_VERIFIER_MISSING before the authorization code is exchanged.
        if (ssoAssistants.openid().isPKCEEnabled()) {
            Optional<String> codeVerifier = authService.getCodeVerifierFromCookie(req);
            if (!codeVerifier.isPresent()) {
                throw new CodedException(
                        OpenIDErrorCode.ERR_OPENID_PKCE_CODE_VERIFIER_MISSING,
                        "Couldn't exchange the authorization code, the PKCE code verifier is missing. Please contact your administrator."
                );
            }

            // Code verifier has been used, we don't need it anymore
            authService.deletePKCECodeVerifierCookie(resp);

            userIdentity = ssoAssistants.openid().getUserIdentity(code, state, dssUrl, codeVerifier.get());
        } else {
            // Without PKCE the exchange uses a null verifier. Exceptions from either exchange
            // propagate unchanged, because the exchange happens outside the try below.
            userIdentity = ssoAssistants.openid().getUserIdentity(code, state, dssUrl, null);
        }

        logger.info("Extracted user identity from SSO before remapping: " + userIdentity);
        try {
            DkuUser dkuUser = linkToDSSUser(userIdentity, tenantId);
            if (dkuUser != null) {
                logger.infoV("Authentication success for login '%s'", dkuUser.getLogin());

                loginEventService.onSSOLoginSuccess(dkuUser);
                authService.createSession(resp, dkuUser);
                // Success answers 201 Created rather than the redirect the SAML callback uses.
                resp.setStatus(HttpStatus.CREATED.value());
            } else {
                logger.infoV("Authentication failed for login '%s'", userIdentity.login);
                loginEventService.onLoginError(userIdentity.login);
                resp.setStatus(HttpStatus.UNAUTHORIZED.value());
            }
        } catch (Exception e) {
            logger.warnV(e, "OpenID authentication failed for login '%s'", userIdentity.login);
            loginEventService.onLoginError(userIdentity.login);
            resp.setStatus(HttpStatus.UNAUTHORIZED.value());
            // The 401 status and the login-error event are set before a desensitized form of the
            // exception is rethrown, so the raw failure details are not what propagates out of the
            // handler.
            throw UserAuthenticationService.getDesensitizedExceptionForUserAuthenticationException(e);
        }
    }


    @AuditedCall({"msgType", "logout"})
    @RequestMapping(value = "/api/ui/logout", method = RequestMethod.POST)
    public void logout(HttpServletRequest req, HttpServletResponse resp) throws IOException, DKUSecurityException {
        assertNotSaasInstance();
        AuthCtx user;
        // The user is resolved inside a read transaction, before the session is destroyed, so the
        // logout event can still name who logged out. The user may be null, and then only the
        // session teardown runs.
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getUser(req);
        }
        authService.destroyCurrentSession(req, resp);
        if (user != null) {
            loginEventService.onLogout(user);
        }
    }

    /**
     * Rewrites userIdentity.login in place with the provider mapping, so the callers' later log
     * lines and events see the remapped login. The existing user is looked up under the
     * case-sensitiveness rule and handed with the identity to
     * syncOrProvisionFromTrustedSourceAtLoginTime, which may return null.
     */
    private DkuUser linkToDSSUser(UserIdentity userIdentity, String tenantId) throws ServerAuthenticationFailure, UserNotFoundException, UserAuthenticationService.UserDisabledException, UnauthorizedException {
        userIdentity.login = ssoAssistants.userMapper().remapProvidedLogin(userIdentity.login);
        logger.infoV("Finding a matching DSS user for login '%s' or provision it if possible", userIdentity.login);
        final UserAuthenticationService userAuthenticationService = fmUserAuthenticationFactory.getUserAuthenticationService(tenantId);
        try {
            return userAuthenticationService.syncOrProvisionFromTrustedSourceAtLoginTime(
                    userIdentity,
                    userAuthenticationService.getUserWithCaseSensitivenessRule(userIdentity.login));
        } catch (LimitsStatusComputer.LicenseLimitException e) {
            // A license quota hit during provisioning becomes an UnauthorizedException coded
            // "license-limit-quota", which both SSO callbacks handle as a failed login.
            logger.warnV(e, "Could not provision %s user '%s' due to quota limit: %s", userIdentity.sourceType, userIdentity.login, e.getMessage());
            throw new UnauthorizedException(String.format("Could not provision %s user '%s' due to quota limit", userIdentity.sourceType, userIdentity.login), "license-limit-quota", e);
        }
    }

    private void assertNotSaasInstance() {
        // The SAAS flag is read inside a read transaction; logout calls this first, and login
        // calls it first inside its try.
        try (Transaction t = transactionService.beginRead()) {
            if (DKUApp.isSAASAuth()) throw new IllegalArgumentException("Cannot login/logout on a SAAS instance");
        }
    }

    /** In order to reduce the risk of timing attacks (or just fishing expeditions from an enumerated
      * list of users), ensure that authentication always takes a constant time.
    */
    private void sleepConstantTime(long loginStart){
        // With the default target of 2000 ms, a failure detected after 300 ms sleeps 1700 ms. A
        // failure detected after 2500 ms does not sleep, and neither does one with a negative
        // elapsed time from a clock change. An interrupt during the sleep is rethrown as a
        // RuntimeException.
        long authFailureTargetTime = DKUApp.getParams().getLongParam("dku.security.login.authFailureTargetTime", 2000L); // ms
        long timeAlreadySpent = System.currentTimeMillis() - loginStart;
        if (timeAlreadySpent >= 0 && timeAlreadySpent < authFailureTargetTime) {
            try { Thread.sleep(authFailureTargetTime - timeAlreadySpent); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

}
