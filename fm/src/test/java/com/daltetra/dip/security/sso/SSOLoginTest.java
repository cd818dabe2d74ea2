/*
 * Signs in through SAMLHelper and OpenIDHelper against an identity-provider server started
 * in-process on a free port, signing with an RSA keystore that keytool generates during setup.
 * Each test follows the browser path by hand with redirects disabled: read the redirect URL, fetch
 * the provider's page or Location header, extract the response or code, and hand it back to the
 * helper. Both tests also check that a replayed, foreign or edited response is refused.
 */
package com.daltetra.dip.security.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.security.NoopPasswordEncryptionService;
import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.security.auth.UserIdentity;
import com.daltetra.dip.security.jwt.JwtVerificationService;
import com.daltetra.dip.utils.Pair;
import com.daltetra.fm.FMTestSupport;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.stubs.idp.IdentityProviderStub;
import com.dranenix.saml.SAMLException;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.util.LinkedMultiValueMap;

/**
 * SAML and OpenID sign-in through the helpers, against the identity-provider stand-in.
 */
class SSOLoginTest {
    private static String idp;

    @BeforeAll
    static void startIdentityProvider() throws Exception {
        // Configures the application from environment variables without a config file, before any
        // helper is created.
        DKUApp.configureNoConfig(System.getenv("DIP_HOME"), System.getenv("DKUINSTALLDIR"));
        File ks = File.createTempFile("idp", ".p12");
        // Only the unique path is kept; deleting the empty file leaves keytool to create the store
        // itself.
        ks.delete();
        Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "idp", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=idp",
                "-storetype", "pkcs12", "-keystore", ks.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        // Setup fails unless keytool exits with status 0.
        assertEquals(0, keytool.waitFor());
        int port = FMTestSupport.freePort();
        // The provider receives the port, the login it will issue, the keystore path and the store
        // password, in that order.
        IdentityProviderStub.main(new String[]{String.valueOf(port), "jane@example.com", ks.getPath(), "changeit"});
        idp = "http://localhost:" + port;
    }

    private static HttpURLConnection get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the tests can read the Location header or the provider's
        // page directly.
        c.setInstanceFollowRedirects(false);
        return c;
    }

    @Test
    void samlLogin() throws Exception {
        SSOSettings settings = new SSOSettings();
        settings.enabled = true;
        // Metadata is fetched live, so the helper validates with the key generated during setup.
        settings.samlIDPMetadata = new String(get(idp + "/saml/metadata").getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        settings.samlSPParams.entityId = "fm-sp";
        settings.samlSPParams.acsURL = "http://localhost/api/saml-callback";
        SAMLHelper saml = new SAMLHelper(FMAuthCtx.newNone(), settings, new NoopPasswordEncryptionService());

        // The relay target /home goes into the request. The fetched provider page is a form whose
        // fields carry SAMLResponse and RelayState.
        String redirect = saml.getRedirectURL(new LinkedMultiValueMap<>(), "/home").url;
        String page = new String(get(redirect).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String samlResponse = field(page, "SAMLResponse");
        String relayState = field(page, "RelayState");

        // Relay state is single-use: the first consume returns the original target, and a second
        // one throws SAMLException.
        assertEquals("/home", saml.consumeRelayState(relayState));
        assertThrows(SAMLException.class, () -> saml.consumeRelayState(relayState));
        // The validated response maps the provider's login to both the login and the email.
        UserIdentity identity = saml.getUserIdentity(saml.validateResponse(samlResponse));
        assertEquals("jane@example.com", identity.login);
        assertEquals("jane@example.com", identity.email);

        SAMLHelper otherSp = new SAMLHelper(FMAuthCtx.newNone(), settings, new NoopPasswordEncryptionService());
        // Changing only the entity id makes the same response fail validation, since it was issued
        // for fm-sp.
        otherSp.getClient().getSPConfig().setEntityId("another-sp");
        assertThrows(SAMLException.class, () -> otherSp.validateResponse(samlResponse));
        // Decodes the Base64 response, swaps the login inside the signed XML and re-encodes it;
        // the edited document must no longer validate.
        String tampered = java.util.Base64.getEncoder().encodeToString(new String(java.util.Base64.getDecoder().decode(samlResponse), StandardCharsets.UTF_8)
                .replace("jane@example.com", "root@example.com").getBytes(StandardCharsets.UTF_8));
        assertThrows(SAMLException.class, () -> saml.validateResponse(tampered));
    }

    @Test
    void openIdLogin() throws Exception {
        SSOSettings settings = new SSOSettings();
        settings.enabled = true;
        settings.protocol = SSOSettings.SSOProtocol.OPENID;
        settings.openIDParams.clientId = "fm";
        settings.openIDParams.clientSecret = "secret";
        settings.openIDParams.issuer = idp;
        settings.openIDParams.authorizationEndpoint = idp + "/oidc/authorize";
        settings.openIDParams.tokenEndpoint = idp + "/oidc/token";
        settings.openIDParams.jwksUri = idp + "/oidc/jwks";
        OpenIDHelper openid = new OpenIDHelper(settings, new JwtVerificationService(), new NoopPasswordEncryptionService(), new ProxySettings());

        // The pair holds the authorization URL with its state, plus a second value that
        // getUserIdentity takes back as its last argument.
        Pair<SSORedirectURL, String> redirect = openid.getRedirectURL("http://localhost");
        URI back = URI.create(get(redirect.first.url).getHeaderField("Location"));
        // The provider redirects straight back with a code query parameter. The regex keeps only
        // its value, which is then URL-decoded, so state=s&code=a%2Bb yields a+b.
        String code = URLDecoder.decode(back.getQuery().replaceAll(".*code=([^&]*).*", "$1"), StandardCharsets.UTF_8);
        // Exchanges the code, passing back the original state, the same redirect URI and the
        // second value from the pair.
        UserIdentity identity = openid.getUserIdentity(FMAuthCtx.newNone(), code, redirect.first.state, "http://localhost", redirect.second);
        assertEquals("jane@example.com", identity.login);
        // The callback query echoes the state that was sent.
        assertTrue(back.getQuery().contains("state=" + redirect.first.state));

        URI again = URI.create(get(openid.getRedirectURL("http://localhost").first.url).getHeaderField("Location"));
        String otherCode = URLDecoder.decode(again.getQuery().replaceAll(".*code=([^&]*).*", "$1"), StandardCharsets.UTF_8);
        // A fresh code with the wrong state and no second value must fail; any exception type is
        // accepted.
        assertThrows(Exception.class, () -> openid.getUserIdentity(FMAuthCtx.newNone(), otherCode, "not-the-nonce", "http://localhost", null));
    }

    private static String field(String page, String name) {
        // Requires name before value, both in double quotes. Any other attribute order on the page
        // fails the assertion, which reports the field name.
        Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(page);
        assertTrue(m.find(), name);
        return m.group(1);
    }
}
