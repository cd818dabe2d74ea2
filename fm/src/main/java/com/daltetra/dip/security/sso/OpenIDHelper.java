/*
 * Runs the OpenID Connect authorization-code login in two calls. getRedirectURL builds the IdP
 * authorization URL around a random value used as both state and nonce, plus an optional PKCE
 * verifier. getUserIdentity later exchanges the returned code at the token endpoint, checks the ID
 * token's signature and claims against keys fetched from the JWKS endpoint, and maps the claims
 * onto a UserIdentity. The caller must keep the state and verifier from the first call and pass
 * them to the second, because the state is checked as the token's nonce. A JWK source and its
 * retriever are cached in instance fields and rebuilt only when the JWKS URL or proxy flag
 * changes.
 */
package com.daltetra.dip.security.sso;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.security.auth.UserIdentity;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.security.jwt.BadTokenException;
import com.daltetra.dip.security.jwt.JWTClaimsSetVerifierFactory;
import com.daltetra.dip.security.jwt.JWTError;
import com.daltetra.dip.security.jwt.JwtVerificationService;
import com.daltetra.dip.security.jwt.OpenIDClaimsSetVerifierFactory;
import com.daltetra.dip.security.jwt.ProxyResourceRetriever;
import com.daltetra.dip.security.jwt.RemoteJWKException;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.com.nimbusds.jose.JOSEException;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.source.JWKSource;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.source.JWKSourceBuilder;
import com.daltetra.dss.shadelib.com.nimbusds.jose.proc.BadJOSEException;
import com.daltetra.dss.shadelib.com.nimbusds.jose.proc.SecurityContext;
import com.daltetra.dss.shadelib.com.nimbusds.jose.util.ResourceRetriever;
import com.daltetra.dss.shadelib.com.nimbusds.jwt.JWT;
import com.daltetra.dss.shadelib.com.nimbusds.jwt.JWTClaimsSet;
import com.daltetra.dss.shadelib.com.nimbusds.jwt.proc.ConfigurableJWTProcessor;
import com.daltetra.dss.shadelib.com.nimbusds.jwt.proc.DefaultJWTProcessor;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.ResponseType;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.Scope;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.TokenRequest;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.auth.ClientSecretPost;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.auth.Secret;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.id.ClientID;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.id.State;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.pkce.CodeVerifier;
import com.daltetra.dss.shadelib.com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.daltetra.dss.shadelib.com.nimbusds.openid.connect.sdk.Nonce;
import com.daltetra.dss.shadelib.com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.daltetra.dss.shadelib.com.nimbusds.openid.connect.sdk.Prompt;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * Reads all IdP settings from the SSOSettings given at construction, so later setting changes are
 * seen on the next call.
 */
public class OpenIDHelper {

    private static final DKULogger logger = DKULogger.getLogger("dku.auth.sso");

    /**
     * Name of the claim that, when configured as the login identifier, triggers the email_verified
     * check.
     */
    private static final String EMAIL_CLAIM = "email";
    private static final String EMAIL_VERIFIED_CLAIM = "email_verified";
    /**
     * Property read with default "true" through Boolean.parseBoolean, so the unverified-email
     * rejection stays on unless the value is set to something other than "true", compared
     * case-insensitively.
     */
    public static final String SSO_OPENID_EMAIL_VERIFIED_ENABLED = "dku.sso.openid.emailVerifiedCheckEnabled";

    /**
     * The three JWK URL property names are read on each rebuild of the JWK source, with defaults
     * 500, 500 and 50 * 1024 = 51200 passed to ProxyResourceRetriever.
     */
    public static final String JWK_URL_PROPERTY_HTTP_CONNECT_TIMEOUT = "dku.openid.jwkurl.defaultHttpConnectTimeout";
    public static final String JWK_URL_PROPERTY_HTTP_READ_TIMEOUT = "dku.openid.jwkurl.defaultHttpReadTimeout";
    public static final String JWK_URL_PROPERTY_HTTP_SIZE_LIMIT = "dku.openid.jwkurl.defaultHttpSizeLimit";

    private final SSOSettings ssoSettings;
    private final JwtVerificationService jwtVerificationService;
    private final PasswordEncryptionService passwordEncryptionService;
    private final ProxySettings proxySettings;
    /**
     * Cache filled by getJWKSource; jwksUri and resourceRetriever stay null until the first build,
     * which the null check on jwkSource guards before they are dereferenced.
     */
    private JWKSource<SecurityContext> jwkSource;
    private ResourceRetriever resourceRetriever;
    private URL jwksUri;

    public OpenIDHelper(SSOSettings ssoSettings, JwtVerificationService jwtVerificationService, PasswordEncryptionService passwordEncryptionService, ProxySettings proxySettings) {
        this.ssoSettings = ssoSettings;
        this.jwtVerificationService = jwtVerificationService;
        this.passwordEncryptionService = passwordEncryptionService;
        this.proxySettings = proxySettings;
    }

    /**
     * Returns the redirection URL to which the user will be redirected for authentication with the OpenID IdP,
     * paired with the PKCE code verifier when PKCE is enabled (null otherwise).
     * The scope used is the one from the settings, with "openid" added if missing.
     * @param oidcClientURL the URL of the current session prefix, e.g. https://dss.example/prefix
     */
    public Pair<SSORedirectURL, String> getRedirectURL(String oidcClientURL) throws URISyntaxException {

        // Scope is split on single spaces, so "email profile" becomes "openid email profile",
        // while "profile openid" is left as is.
        String scope = ssoSettings.openIDParams.scope;
        if (!Arrays.asList(scope.split(" ")).contains("openid")) {
            scope = "openid " + scope;
        }
        // The random UUID serves as state and nonce and is returned inside SSORedirectURL so the
        // caller can pass it back to getUserIdentity.
        String state = UUID.randomUUID().toString();

        // A verifier is always generated, but it is only attached and returned when PKCE is
        // enabled.
        CodeVerifier codeVerifier = new CodeVerifier();
        // The redirect URI built here must match, character for character, the one getUserIdentity
        // sends with the code, since token endpoints compare them.
        AuthenticationRequest.Builder requestBuilder = new AuthenticationRequest.Builder(
                        new ResponseType("code"),
                        new Scope(scope.split(" ")),
                        new ClientID(ssoSettings.openIDParams.clientId),
                        new URI(oidcClientURL + "/login/openid-redirect-uri/"))
            .endpointURI(new URI(ssoSettings.openIDParams.authorizationEndpoint))
            .state(new State(state))
            .nonce(new Nonce(state));
        // A null prompt becomes "" and adds no prompt parameter; "login  consent" splits into an
        // empty middle entry that the blank filter drops, leaving ["login", "consent"].
        String prompt = Optional.ofNullable(ssoSettings.openIDParams.prompt).orElse("");
        if (StringUtils.isNotBlank(prompt)) {
            String[] promptList = Arrays.stream(prompt.split(" "))
                .map(String::trim)
                .filter(StringUtils::isNotBlank)
                .toArray(String[]::new);
            requestBuilder.prompt(new Prompt(promptList));
        }
        // With S256 the request carries only a hash of the verifier; the plain verifier goes back
        // as the pair's second element and must be sent later as codeVerifier.
        if (ssoSettings.openIDParams.usePKCE) {
            // setting PKCE with the S256 hashing method
            requestBuilder = requestBuilder.codeChallenge(codeVerifier, CodeChallengeMethod.S256);
            return new Pair<>(new SSORedirectURL(requestBuilder.build().toURI().toString(), state), codeVerifier.getValue());
        }
        else {
            return new Pair<>(new SSORedirectURL(requestBuilder.build().toURI().toString(), state), null);
        }
    }

    /**
     * Given an authorization code, calls the IdP to get the JWT containing the user's identity, then validates & parses it.
     * @param  code the authorization code returned from the IdP
     * @param  state the state returned from the IdP
     * @param  oidcClientURL the URL of the current session prefix, e.g. https://dss.example/prefix
     * @param  codeVerifier the code verifier for PKCE request
     */
    public UserIdentity getUserIdentity(AuthCtx authCtx, String code, String state, String oidcClientURL, String codeVerifier) throws URISyntaxException, CodedException, MalformedURLException, ParseException {
        final SSOSettings.OpenIDParams openIDParams = ssoSettings.openIDParams;
        final ClientAuthentication clientAuthn;
        final AuthorizationCodeGrant authorizationCodeGrant;
        // A non-null verifier adds the PKCE proof to the grant; it must be the exact value
        // returned by getRedirectURL for this login.
        if (codeVerifier != null) {
            authorizationCodeGrant =
                new AuthorizationCodeGrant(new AuthorizationCode(code),
                    new URI(oidcClientURL + "/login/openid-redirect-uri/"), new CodeVerifier(codeVerifier));
        }
        else {
            authorizationCodeGrant =
                new AuthorizationCodeGrant(new AuthorizationCode(code),
                    new URI(oidcClientURL + "/login/openid-redirect-uri/"));
        }
        // Only CLIENT_SECRET_POST sends the credentials in the request body; any other method
        // value falls through to HTTP Basic authentication in the header. Both decrypt the stored
        // client secret.
        switch (openIDParams.tokenEndpointAuthMethod) {
        case CLIENT_SECRET_POST:
            clientAuthn = new ClientSecretPost(new ClientID(openIDParams.clientId), new Secret(openIDParams.getClientSecretDecrypted(passwordEncryptionService)));
            break;
        case CLIENT_SECRET_BASIC:
        default:
            clientAuthn = new ClientSecretBasic(new ClientID(openIDParams.clientId), new Secret(openIDParams.getClientSecretDecrypted(passwordEncryptionService)));
        }

        // Make the token request to the IdP
        final OIDCTokenResponse res;
        // Every failure of the exchange, including an error response turned into
        // DKUSecurityException by getTokens, becomes one coded error with a generic user message;
        // the cause is kept in the log.
        try {
            final TokenRequest tokenRequest = new TokenRequest(URI.create(openIDParams.tokenEndpoint), clientAuthn, authorizationCodeGrant);
            logger.debugV("Send token request to IDP token endpoint %s, with auth method %s and useGlobalProxy=%s",
                openIDParams.tokenEndpoint, openIDParams.tokenEndpointAuthMethod, openIDParams.useGlobalProxy
            );
            res = getTokens(tokenRequest);
        } catch (Exception e) {
            logger.errorV(e, "Couldn't exchange the authorisation code for an ID token.");
            throw new CodedException(OpenIDErrorCode.ERR_OPENID_IDP_EXCHANGE_CODE_FAILURE, "Couldn't exchange the authorization code. Please contact your administrator.", e);
        }

        // Verify the ID Token.
        final JWKSource<SecurityContext> jwkSource = getJWKSource(new URL(openIDParams.jwksUri), openIDParams.useGlobalProxy);
        try {
            // The state passed in is checked as the nonce, which works because getRedirectURL set
            // both to the same UUID.
            verifyIDToken(res.getOIDCTokens().getIDToken(), openIDParams, jwkSource, state);
        } catch (UnauthorizedException e) {
            logger.errorV(e, "Received an invalid ID Token '%s'", res.getOIDCTokens().getIDTokenString());
            throw new CodedException(OpenIDErrorCode.ERR_OPENID_IDP_INVALID_ID_TOKEN, "Invalid ID Token. Please contact your administrator.", e);
        }

        // Retrieve the user's identity from the ID Token
        final JWTClaimsSet jwtClaimsSet = res.getOIDCTokens().getIDToken().getJWTClaimsSet();

        if (logger.isInfoEnabled()) {
            logger.info("ID Token validated successfully. The user claims are : \n"  + JSON.pretty(jwtClaimsSet.toJSONObject()));
        }

        // If and only if the login is the email then check if it has been verified by the IdP
        if (EMAIL_CLAIM.equals(openIDParams.claimKeyIdentifier)) {
            final Boolean emailVerifiedClaim = jwtClaimsSet.getBooleanClaim(EMAIL_VERIFIED_CLAIM);
            if (emailVerifiedClaim != null && !emailVerifiedClaim) {
                boolean emailVerifiedEnabled = Boolean.parseBoolean(DKUApp.getProperty(SSO_OPENID_EMAIL_VERIFIED_ENABLED, "true"));
                if(emailVerifiedEnabled) {
                    logger.info("The email '" + jwtClaimsSet.getStringClaim(openIDParams.claimKeyEmail) +
                        "' is marked as unverified by the IDP and should not be trusted");
                    throw new CodedException(OpenIDErrorCode.ERR_OPENID_UNVERIFIED_EMAIL,
                        "Invalid ID Token. Your email is marked as unverified from the IDP. Verify your email or please contact your administrator.");
                }
                else {
                    logger.warn("The email '" + jwtClaimsSet.getStringClaim(openIDParams.claimKeyEmail) +
                        "' is marked as unverified by the IDP and should not be trusted according to the specification." +
                        " Although the dip property " + SSO_OPENID_EMAIL_VERIFIED_ENABLED + " is currently disabling this verification and exposing your DSS instance." +
                        " Please consider removing this property if not needed."
                    );
                }
            }
        }

        // If the configured identifier claim is missing or blank, the subject claim is used as the
        // login instead.
        String openidLogin = jwtClaimsSet.getStringClaim(openIDParams.claimKeyIdentifier);

        if (StringUtils.isBlank(openidLogin)) {
            logger.warn("The claim '" + openIDParams.claimKeyIdentifier + "' is blank, use 'sub' instead.");
            openidLogin = jwtClaimsSet.getSubject();
        }

        // The identity is marked LOCAL_NO_AUTH; email and display name may be null when their
        // claims are absent.
        final UserIdentity userIdentity = new UserIdentity(UserSourceType.LOCAL_NO_AUTH, openidLogin);
        userIdentity.email = jwtClaimsSet.getStringClaim(openIDParams.claimKeyEmail);
        userIdentity.displayName = jwtClaimsSet.getStringClaim(openIDParams.claimKeyDisplayName);
        // With groups enabled, a missing groups claim yields an empty set rather than null; with
        // groups disabled, groupNames is not set here.
        if (openIDParams.enableGroups) {
            userIdentity.groupNames =
                    Optional.ofNullable(jwtClaimsSet.getStringArrayClaim(openIDParams.claimKeyGroups))
                            .map(Arrays::asList)
                            .map(HashSet::new)
                            .orElse(new HashSet<>());
        }
        return userIdentity;
    }

    /**
     * Reads the live setting, so it reflects any change made after getRedirectURL was called.
     */
    public boolean isPKCEEnabled() {
        return ssoSettings.openIDParams.usePKCE;
    }

    /**
     * Sends the token request as a raw HTTP call so the global proxy can be applied, returns the
     * parsed success response, and throws DKUSecurityException carrying the IdP's error JSON
     * otherwise.
     */
    private OIDCTokenResponse getTokens(TokenRequest tokenRequest) throws IOException, com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.ParseException, DKUSecurityException {
        final HTTPRequest httpRequest = tokenRequest.toHTTPRequest();
        // The proxy is applied only when the OpenID settings ask for the global proxy; otherwise
        // the request goes out directly.
        if (ssoSettings.openIDParams.useGlobalProxy) {
            ProxyUtils.applyProxySettings(proxySettings, httpRequest);
        }
        final HTTPResponse httpResponse = httpRequest.send();

        // The raw body is logged only for non-success responses; a successful body holds tokens.
        if (logger.isInfoEnabled() && !httpResponse.indicatesSuccess()) {
            logger.infoV("Authorization code grant flow failed to exchange the authorization code. Status %s: HTTP response content: %s", httpResponse.getStatusCode(), httpResponse.getContent());
        }

        // Parsing happens for both outcomes, and a body that is not a valid token or error
        // response raises the SDK's ParseException.
        final OIDCTokenResponse response = OIDCTokenResponse.parse(httpResponse);

        if (logger.isTraceEnabled()) {
            try {
                // Token values are credentials and are not written to the log
                logger.trace("Got token response, success=" + response.indicatesSuccess());
            } catch (Exception e) {
                logger.error("Couldn't print token response", e);
            }
        }

        // The success or error branch is picked from the parsed response rather than the HTTP
        // status alone.
        if (response.indicatesSuccess()) {
            return response.toSuccessResponse();
        } else {
            final TokenErrorResponse errorResponse = response.toErrorResponse();
            throw new DKUSecurityException("Failed to acquire a successful OAuth2 token response: " + errorResponse.toJSONObject().toJSONString());
        }
    }

    /**
     * Builds a processor that picks keys from the JWK source by key id or algorithm, then checks
     * expiry, issued-at, not-before, issuer against settings, audience against the client id, and
     * the nonce. Failures become UnauthorizedException.
     */
    private void verifyIDToken(
        JWT idToken,
        SSOSettings.OpenIDParams openIDParams,
        JWKSource<SecurityContext> keySource,
        String nonce
    ) throws UnauthorizedException {
        try {
            // Setup the JWT processor which will verify the token.
            ConfigurableJWTProcessor<SecurityContext> jwtProcessor = new DefaultJWTProcessor();

            // Picks the right keys for the current context.
            jwtProcessor.setJWSKeySelector(jwtVerificationService.selectKeysFromKidOrAlg(keySource));

            // Validates the claims: expiry, iat, nbf, iss, aud, nonce
            jwtProcessor.setJWTClaimsSetVerifier(
                JWTClaimsSetVerifierFactory.createJwtClaimsSetVerifierMulti()
                    .add(JWTClaimsSetVerifierFactory.createExpVerifier())
                    .add(JWTClaimsSetVerifierFactory.createIssueAtTimeVerifier())
                    .add(JWTClaimsSetVerifierFactory.createNotBeforeTimeVerifier())
                    .add(JWTClaimsSetVerifierFactory.createIssuerVerifier(openIDParams.issuer))
                    .add(JWTClaimsSetVerifierFactory.createAudienceVerifier(openIDParams.clientId))
                    .add(OpenIDClaimsSetVerifierFactory.createNonceVerifier(nonce))
            );

            // Process the token.
            jwtProcessor.process(idToken, null);
        } catch (BadTokenException e) {
            // BadTokenException and RemoteJWKException keep the code they carry, so callers can
            // tell claim failures from key fetch failures.
            throw new UnauthorizedException(e.getMessage(), e.getCode().getCode(), e);
        } catch (RemoteJWKException e) {
            throw new UnauthorizedException(e.getMessage(), e.getCode().getCode(), e);
        } catch (BadJOSEException e) {
            // Signature validation failed
            throw new UnauthorizedException(e.getMessage(), JWTError.ERR_JWT_INVALID_SIGNATURE.name(), e);
        } catch (JOSEException e) {
            // Any other error
            throw new UnauthorizedException(e.getMessage(), "UNKNOWN", e);
        }
    }

    /**
     * Returns the cached source unless none exists yet, the URL string differs, or the proxy flag
     * differs. For example, calls with (A, false), (A, false), (A, true) build, reuse, then
     * rebuild.
     */
    private JWKSource<SecurityContext> getJWKSource(final URL jwksUri, boolean useProxy) {
        if (jwkSource == null || !this.jwksUri.toString().equals(jwksUri.toString()) ||
            ((ProxyResourceRetriever) resourceRetriever).isUsingProxy() != useProxy) {
            final ResourceRetriever resourceRetriever = new ProxyResourceRetriever(
                DKUApp.getProperty(JWK_URL_PROPERTY_HTTP_CONNECT_TIMEOUT, 500),
                DKUApp.getProperty(JWK_URL_PROPERTY_HTTP_READ_TIMEOUT, 500),
                DKUApp.getProperty(JWK_URL_PROPERTY_HTTP_SIZE_LIMIT, 50 * 1024),
                proxySettings,
                useProxy);
            // The source builder takes the retriever so key downloads use its timeouts, size limit
            // and proxy choice.
            final JWKSourceBuilder<SecurityContext> jwkSourceBuilder = JWKSourceBuilder.create(jwksUri, resourceRetriever);
            // The three fields are assigned only after the builder returns, so an exception while
            // building leaves the previous cache untouched.
            this.jwkSource = jwkSourceBuilder.build();
            this.jwksUri = jwksUri;
            this.resourceRetriever = resourceRetriever;
        }

        // The same instance is returned across calls until one of the rebuild conditions is met,
        // letting the source keep whatever keys it has already loaded.
        return this.jwkSource;
    }
}
