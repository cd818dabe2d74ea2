package com.daltetra.fm.server.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Log in and out, users, personal API keys and LDAP settings on the running server (started as BlueprintsDiagnosesDebugTest does:
 * DIP_HOME from scripts/make-dip-home.sh, admin and key from fmcli, FMServerMain in its own JVM).
 */
public class LoginUsersApiKeysTest {
    private static final String REPO = System.getenv("DKUINSTALLDIR");
    private static Path home;
    private static Process server;
    private static String base;
    private static String keySecret;

    private static String url() {
        String url = System.getenv().getOrDefault("FM_TEST_DB_URL", "jdbc:postgresql://localhost:5432/fm_test");
        return url.contains("user=") ? url : url + (url.contains("?") ? "&" : "?") + "user=fm&password=fm";
    }

    private static Process java(String logName, String main, List<String> args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "--add-opens",
                "java.base/java.lang=ALL-UNNAMED", "-Dfm.logname=" + logName, "-cp", System.getProperty("java.class.path"), main));
        cmd.addAll(args);
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(home.resolve("run/" + logName + ".out").toFile());
        pb.environment().put("DIP_HOME", home.toString());
        pb.environment().put("DKU_CLOUD_SIMULATOR", "true");
        pb.environment().put("DKU_FMMAIN_PORT", base.replaceAll(".*:", ""));
        return pb.start();
    }

    @BeforeAll
    public static void startServer() throws Exception {
        try (Connection c = DriverManager.getConnection(url()); Statement s = c.createStatement()) {
            s.execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
        }
        home = Path.of(System.getenv("DIP_HOME") + "-security");
        FileUtils.deleteDirectory(home.toFile());
        assertEquals(0, new ProcessBuilder("bash", REPO + "/scripts/make-dip-home.sh", home.toString()).inheritIO().start().waitFor());
        Path userData = home.resolve("config/user-data.json");
        Files.writeString(userData, Files.readString(userData).replace("jdbc:postgresql://localhost:5432/fm?user=fm&password=fm", url()));
        try (ServerSocket s = new ServerSocket(0)) {
            base = "http://localhost:" + s.getLocalPort();
        }
        String cli = "com.daltetra.fm.cli.FMInternalCLI";
        assertEquals(0, java("fmcli", cli, List.of("initial-setup", "admin@example.com", "pw1")).waitFor());
        assertEquals(0, java("fmcli", cli, List.of("create-named-personal-api-key", "admin@example.com", "k1")).waitFor());
        Matcher m = Pattern.compile("Key secret: (\\S+)").matcher(Files.readString(home.resolve("run/fmcli.out")));
        assertTrue(m.find());
        keySecret = m.group(1);
        server = java("fmmain", "com.daltetra.fm.server.FMServerMain", List.of());
        for (int i = 0; i < 120 && !ping(); i++) {
            Thread.sleep(1000);
        }
    }

    @AfterAll
    public static void stopServer() {
        if (server != null) server.destroy();
    }

    private static boolean ping() {
        try {
            return send(new CookieManager(), "/api/ping", null).statusCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    /** Sends as the browser does: its cookies, the XSRF header from its XSRF cookie, and a form body when one is given (POST). */
    private static HttpResponse<String> send(CookieManager browser, String path, String form) throws Exception {
        String xsrf = browser.getCookieStore().getCookies().stream().filter(c -> c.getName().startsWith("dss_xsrf_token_"))
                .map(HttpCookie::getValue).findFirst().orElse("");
        HttpRequest.Builder r = HttpRequest.newBuilder(URI.create(base + path)).header("X-XSRF-TOKEN", xsrf);
        if (form != null) r.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        return HttpClient.newBuilder().cookieHandler(browser).build().send(r.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static CookieManager login(String login, String password, int expectedStatus) throws Exception {
        CookieManager browser = new CookieManager();
        assertEquals(expectedStatus, send(browser, "/api/ui/login", "tenantId=main&login=" + login + "&password=" + password).statusCode());
        send(browser, "/api/ui/get-configuration", null);
        return browser;
    }

    private static HttpResponse<String> publicApi(String credentials, String path, String putBody) throws Exception {
        HttpRequest.Builder r = HttpRequest.newBuilder(URI.create(base + "/api/public/tenants/" + path));
        if (credentials != null) r.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        if (putBody != null) r.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(putBody));
        return HttpClient.newHttpClient().send(r.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    public void loginNeedsThePasswordAndTheXsrfTokenAndLogoutEndsTheSession() throws Exception {
        login("admin@example.com", "wrong", 401);
        CookieManager admin = login("admin@example.com", "pw1", 200);
        assertEquals(200, send(admin, "/api/ui/users/list", null).statusCode());
        CookieManager noXsrf = new CookieManager();
        admin.getCookieStore().getCookies().stream().filter(c -> c.getName().startsWith("dss_access_token_"))
                .forEach(c -> noXsrf.getCookieStore().add(URI.create(base), c));
        assertEquals(403, send(noXsrf, "/api/ui/users/list", null).statusCode());
        assertEquals(200, send(admin, "/api/ui/logout", "").statusCode());
        assertEquals(401, send(noXsrf, "/api/ui/users/list", null).statusCode());
    }

    @Test
    public void adminCreatesSavesAndDeletesUsers() throws Exception {
        CookieManager admin = login("admin@example.com", "pw1", 200);
        String bob = URLEncoder.encode("{\"emailAddress\": \"bob@example.com\", \"displayName\": \"Bob\", \"password\": \"bob-pw\"}", StandardCharsets.UTF_8);
        assertEquals(200, send(admin, "/api/ui/users/create", "user=" + bob).statusCode());
        CookieManager bobBrowser = login("bob@example.com", "bob-pw", 200);
        assertEquals(200, send(bobBrowser, "/api/ui/users/list", null).statusCode());
        assertTrue(send(admin, "/api/ui/users/save", "emailAddress=bob@example.com&user=" + bob.replace("Bob%22", "Bobby%22")).body().contains("\"Bobby\""));
        assertTrue(send(admin, "/api/ui/users/get", "emailAddress=bob@example.com").body().contains("\"Bobby\""));
        assertEquals(400, send(admin, "/api/ui/users/delete", "emailAddress=admin@example.com").statusCode());
        assertEquals(200, send(admin, "/api/ui/users/delete", "emailAddress=bob@example.com").statusCode());
        assertEquals(401, send(bobBrowser, "/api/ui/users/list", null).statusCode());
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
    public void ldapSettingsSavedThroughThePublicApiLetDirectoryUsersLogIn() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=admin,dc=example,dc=com", "admin-pw");
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
        ldap.importFromLDIF(true, REPO + "/stubs/ldap/directory.ldif");
        ldap.startListening();
        try {
            login("alice", "alice-pw", 401);
            String settings = "{\"enabled\": true, \"url\": \"ldap://localhost:" + ldap.getListenPort()
                    + "/dc=example,dc=com\", \"bindDN\": \"cn=admin,dc=example,dc=com\", \"bindPassword\": \"admin-pw\"}";
            assertEquals(200, publicApi("k1:" + keySecret, "main/iam/ldap-settings", settings).statusCode());
            assertTrue(publicApi("k1:" + keySecret, "main/iam/ldap-settings", null).body().contains("\"enabled\":true"));
            login("alice", "alice-pw", 200);
            login("alice", "bob-pw", 401);
        } finally {
            publicApi("k1:" + keySecret, "main/iam/ldap-settings", "{}");
            ldap.shutDown(true);
        }
    }
}
