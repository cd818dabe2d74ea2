package com.daltetra.fm.server.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.fm.FMTestSupport;
import com.daltetra.fm.FMTestSupport.Browser;
import com.daltetra.fm.FMTestSupport.Server;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Log in and out, users, personal API keys, LDAP settings and the Azure AD settings test on the running server (started as BlueprintsDiagnosesDebugTest does:
 * DIP_HOME from scripts/make-dip-home.sh, admin and key from fmcli, FMServerMain in its own JVM).
 */
public class LoginUsersApiKeysTest {
    private static Server server;
    private static String keySecret;

    @BeforeAll
    public static void startServer() throws Exception {
        Path home = FMTestSupport.freshServerHome("security");
        FMTestSupport.fmcli(home, "initial-setup", "admin@example.com", "pw1").ok();
        Matcher m = Pattern.compile("Key secret: (\\S+)").matcher(FMTestSupport.fmcli(home, "create-named-personal-api-key", "admin@example.com", "k1").ok());
        assertTrue(m.find());
        keySecret = m.group(1);
        server = FMTestSupport.startServer(home);
    }

    @AfterAll
    public static void stopServer() throws Exception {
        if (server != null) server.close();
    }

    private static Browser login(String login, String password, int expectedStatus) throws Exception {
        Browser browser = new Browser(server.base());
        assertEquals(expectedStatus, browser.login(login, password));
        return browser;
    }

    private static HttpResponse<String> publicApi(String credentials, String path, String putBody) throws Exception {
        return FMTestSupport.publicApi(server.base(), credentials == null ? null : FMTestSupport.basic(credentials), putBody == null ? "GET" : "PUT", path, putBody);
    }

    @Test
    public void loginNeedsThePasswordAndTheXsrfTokenAndLogoutEndsTheSession() throws Exception {
        login("admin@example.com", "wrong", 401);
        Browser admin = login("admin@example.com", "pw1", 200);
        assertEquals(200, admin.get("/api/ui/users/list").statusCode());
        Browser noXsrf = new Browser(server.base());
        admin.cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().startsWith("dss_access_token_"))
                .forEach(c -> noXsrf.cookies.getCookieStore().add(URI.create(server.base()), c));
        assertEquals(403, noXsrf.get("/api/ui/users/list").statusCode());
        assertEquals(200, admin.post("/api/ui/logout", "").statusCode());
        assertEquals(401, noXsrf.get("/api/ui/users/list").statusCode());
    }

    @Test
    public void adminCreatesSavesAndDeletesUsers() throws Exception {
        Browser admin = login("admin@example.com", "pw1", 200);
        String bob = URLEncoder.encode("{\"emailAddress\": \"bob@example.com\", \"displayName\": \"Bob\", \"password\": \"bob-pw\"}", StandardCharsets.UTF_8);
        assertEquals(200, admin.post("/api/ui/users/create", "user=" + bob).statusCode());
        Browser bobBrowser = login("bob@example.com", "bob-pw", 200);
        assertEquals(200, bobBrowser.get("/api/ui/users/list").statusCode());
        assertTrue(admin.post("/api/ui/users/save", "emailAddress=bob@example.com&user=" + bob.replace("Bob%22", "Bobby%22")).body().contains("\"Bobby\""));
        assertTrue(admin.post("/api/ui/users/get", "emailAddress=bob@example.com").body().contains("\"Bobby\""));
        assertEquals(400, admin.post("/api/ui/users/delete", "emailAddress=admin@example.com").statusCode());
        assertEquals(200, admin.post("/api/ui/users/delete", "emailAddress=bob@example.com").statusCode());
        assertEquals(401, bobBrowser.get("/api/ui/users/list").statusCode());
        login("bob@example.com", "bob-pw", 401);
    }

    @Test
    public void personalApiKeyOpensThePublicApiAndAWrongSecretIsRefused() throws Exception {
        assertEquals(200, publicApi("k1:" + keySecret, "main/iam/sso-settings", null).statusCode());
        assertEquals(403, publicApi(null, "main/iam/sso-settings", null).statusCode());
        assertEquals(403, publicApi("k1:wrong", "main/iam/sso-settings", null).statusCode());
        assertEquals(403, publicApi("k1:" + keySecret, "other/iam/sso-settings", null).statusCode());
    }

    @Test
    public void azureAdSettingsTestAnswersWithTheConnectionError() throws Exception {
        String data = URLEncoder.encode("{\"azureADSettings\": {\"enabled\": true, \"credentialsClientId\": \"c\", \"credentialsTenantId\": \"t\","
                + " \"credentialsClientSecret\": \"s\"}, \"userIdentity\": {\"login\": \"bob\"}}", StandardCharsets.UTF_8);
        HttpResponse<String> tested = login("admin@example.com", "pw1", 200).post("/api/ui/security/test-azure-ad-settings", "data=" + data);
        assertEquals(200, tested.statusCode(), tested.body());
        assertTrue(tested.body().contains("\"connectionOK\":false"), tested.body());
    }

    @Test
    public void ldapSettingsSavedThroughThePublicApiLetDirectoryUsersLogIn() throws Exception {
        InMemoryDirectoryServer ldap = FMTestSupport.startLdap();
        try {
            login("alice", "alice-pw", 401);
            String settings = "{\"enabled\": true, \"url\": \"ldap://localhost:" + ldap.getListenPort()
                    + "/dc=example,dc=com\", \"bindDN\": \"cn=admin,dc=example,dc=com\", \"bindPassword\": \"admin-pw\"}";
            assertEquals(200, publicApi("k1:" + keySecret, "main/iam/ldap-settings", settings).statusCode());
            assertTrue(publicApi("k1:" + keySecret, "main/iam/ldap-settings", null).body().contains("\"enabled\":true"));
            login("alice", "alice-pw", 200);
            login("alice", "bob-pw", 401);
            login("alice*", "alice-pw", 401);
        } finally {
            publicApi("k1:" + keySecret, "main/iam/ldap-settings", "{}");
            ldap.shutDown(true);
        }
    }
}
