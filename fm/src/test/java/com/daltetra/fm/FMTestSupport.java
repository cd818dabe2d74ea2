/*
 * Shared helpers for tests that run FM against a PostgreSQL test database and start fmcli or
 * FMServerMain in separate JVMs. A home is prepared first with freshDipHome or freshServerHome,
 * both of which empty the schema. Commands then run through fmcli or startServer, both built on
 * jvm, and results are checked with query or over HTTP through publicApi and Browser. Every
 * database access goes through dbUrl, so FM_TEST_DB_URL picks the database both for the helpers
 * and for the config they write. startLdap serves an LDIF directory from memory.
 */
package com.daltetra.fm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.File;
import java.io.IOException;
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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** What the tests that run FM on PostgreSQL, fmcli or the server in its own JVM share. */
public final class FMTestSupport {
    /**
     * Install root used to find scripts/, stubs/ and resources/; it is null when DKUINSTALLDIR is
     * unset.
     */
    public static final String ROOT = System.getenv("DKUINSTALLDIR");
    /**
     * jvm compares the main class against this name to pick the fmmain log name, and startServer
     * launches it.
     */
    private static final String FMMAIN = "com.daltetra.fm.server.FMServerMain";

    private FMTestSupport() {}

    /** The test database: FM_TEST_DB_URL (default fm_test on this machine), as role fm. */
    private static String dbUrl() {
        String url = System.getenv().getOrDefault("FM_TEST_DB_URL", "jdbc:postgresql://localhost:5432/fm_test");
        // Credentials are appended only when the URL has no "user=". For example, the default URL
        // gains "?user=fm&password=fm", a URL ending in "?ssl=true" gains "&user=fm&password=fm",
        // and a URL that already has a user is returned unchanged.
        return url.contains("user=") ? url : url + (url.contains("?") ? "&" : "?") + "user=fm&password=fm";
    }

    private static void resetSchema() throws SQLException {
        try (Connection c = DriverManager.getConnection(dbUrl()); Statement s = c.createStatement()) {
            // CASCADE drops every table and sequence in public along with the schema. Both
            // statements go to the server in a single execute call.
            s.execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
        }
    }

    /** The first column of the first row the query gives on the test database, or null. */
    public static String query(String sql, String... params) throws SQLException {
        try (Connection c = DriverManager.getConnection(dbUrl()); PreparedStatement ps = c.prepareStatement(sql)) {
            // JDBC parameter indexes start at 1, hence i + 1. Every value is bound as a string
            // with setString.
            for (int i = 0; i < params.length; i++) ps.setString(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first column of the first row is read, and null is returned when there
                // are no rows.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * Empties the test schema and writes $DIP_HOME/config: user-data.json on the test database (with moreFields, e.g.
     * "\"cloud\": \"AWS\""), an empty dip.properties. Returns the config folder.
     */
    public static File freshDipHome(String moreFields) throws Exception {
        resetSchema();
        File config = new File(System.getenv("DIP_HOME"), "config");
        config.mkdirs();
        // Files.writeString truncates an existing file, so properties written by an earlier test
        // do not carry over.
        Files.writeString(new File(config, "dip.properties").toPath(), "");
        // The JSON is assembled as text. moreFields follows databaseSettings after a comma and is
        // left out when empty, so "\"cloud\": \"AWS\"" yields {"databaseSettings": {...}, "cloud":
        // "AWS"}.
        Files.writeString(new File(config, "user-data.json").toPath(), "{\"databaseSettings\": {"
                + "\"dbDialect\": \"org.hibernate.dialect.PostgreSQLDialect\", \"dbDriver\": \"org.postgresql.Driver\", "
                + "\"dbURL\": \"" + dbUrl() + "\"}" + (moreFields.isEmpty() ? "" : ", " + moreFields) + "}");
        return config;
    }

    /** Empties the test schema and makes $DIP_HOME-name anew with scripts/make-dip-home.sh, on the test database. */
    public static Path freshServerHome(String name) throws Exception {
        resetSchema();
        // The home is a sibling of DIP_HOME: with DIP_HOME /tmp/dh and name server it is
        // /tmp/dh-server. It is deleted first so the script builds it from scratch.
        Path home = Path.of(System.getenv("DIP_HOME") + "-" + name);
        FileUtils.deleteDirectory(home.toFile());
        // inheritIO sends the script's output to the test log, and any non-zero exit fails the
        // test.
        assertEquals(0, new ProcessBuilder("bash", ROOT + "/scripts/make-dip-home.sh", home.toString()).inheritIO().start().waitFor());
        Path userData = home.resolve("config/user-data.json");
        // This points the server at the test database. The replacement only takes effect if the
        // script wrote exactly this default URL.
        Files.writeString(userData, Files.readString(userData).replace("jdbc:postgresql://localhost:5432/fm?user=fm&password=fm", dbUrl()));
        return home;
    }

    /** PubSubService registers this gauge JVM-wide: an earlier test's context leaves it behind. */
    public static void removePubSubGauge() {
        DSSMetrics.registry().remove("dku.notifications.dispatcher.alive");
    }

    /**
     * Port 0 lets the operating system choose a free port. The socket is closed before the number
     * is returned, so the caller can bind it.
     */
    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** A main class in its own JVM on home, as scripts/fm-server.sh and scripts/fmcli.sh run them (port: DKU_FMMAIN_PORT, or none). */
    public static ProcessBuilder jvm(Path home, Integer port, String mainClass, String... args) {
        // The child uses the test's own JDK and opens java.lang to unnamed modules. fm.logname is
        // fmmain for the server and fmcli for everything else. Under Surefire the class path comes
        // from surefire.test.class.path, and otherwise from java.class.path.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "-Dfm.logname=" + (mainClass.equals(FMMAIN) ? "fmmain" : "fmcli"),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), mainClass));
        cmd.addAll(List.of(args));
        // The arguments follow the main class. Stderr is merged so one stream carries all output.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().put("DIP_HOME", home.toString());
        pb.environment().put("DKU_CLOUD_SIMULATOR", "true");
        // The variable is removed first, so a value inherited from the test's environment never
        // reaches a child started with a null port.
        pb.environment().remove("DKU_FMMAIN_PORT");
        if (port != null) pb.environment().put("DKU_FMMAIN_PORT", port.toString());
        return pb;
    }

    public record Run(int status, String output) {
        /** Checks that the command succeeded; returns its output. */
        public String ok() {
            // The command's output is the failure message, so a failing run shows what it printed.
            assertEquals(0, status, output);
            return output;
        }
    }

    /** Runs fmcli (FMInternalCLI.main, which ends with System.exit) in its own JVM on home. */
    public static Run fmcli(Path home, String... args) throws Exception {
        // A null port means fmcli gets no DKU_FMMAIN_PORT.
        Process p = jvm(home, null, "com.daltetra.fm.cli.FMInternalCLI", args).start();
        // Output is read to the end as UTF-8 before waitFor, so the child cannot stall on a full
        // pipe.
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(p.waitFor(), output);
    }

    /** FMServerMain in its own JVM, its output in output. */
    public record Server(Process process, String base, Path output) implements AutoCloseable {
        @Override
        public void close() throws InterruptedException {
            // destroy asks the process to stop. After 30 seconds without an exit it is killed with
            // destroyForcibly.
            process.destroy();
            if (!process.waitFor(30, TimeUnit.SECONDS)) process.destroyForcibly();
        }
    }

    /** Starts FMServerMain on home and a free port, and waits until it answers /api/ping. */
    public static Server startServer(Path home) throws Exception {
        int port = freePort();
        Path output = home.resolve("run/fmmain.out");
        // Both streams of the server go to run/fmmain.out under home, so the log survives the test
        // and the failure message can point to it.
        Server server = new Server(jvm(home, port, FMMAIN).redirectOutput(output.toFile()).start(), "http://localhost:" + port, output);
        HttpRequest ping = HttpRequest.newBuilder(URI.create(server.base() + "/api/ping")).build();
        // Polls /api/ping every 500 ms with a new client each time. An IOException or any status
        // other than 200 counts as not ready.
        for (int i = 0; ; i++) {
            try {
                if (HttpClient.newHttpClient().send(ping, HttpResponse.BodyHandlers.ofString()).statusCode() == 200) return server;
            } catch (IOException e) {
                // not listening yet
            }
            // Polling gives up after 241 attempts, i from 0 to 240, which is about 120 seconds, or
            // sooner once the process has exited. The server is closed before fail so no JVM is
            // left running.
            if (i == 240 || !server.process().isAlive()) {
                server.close();
                fail("server did not start, see " + output);
            }
            Thread.sleep(500);
        }
    }

    public static String basic(String credentials) {
        // Builds an HTTP Basic header: the "id:secret" text encoded as UTF-8 bytes, then Base64.
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    /** The Authorization header of the personal API key that fmcli wrote to keyFile. */
    public static String keyAuth(Path keyFile) throws IOException {
        // The key file is a JSON object with id and secret; org.json's getString throws if either
        // is missing.
        JSONObject key = new JSONObject(Files.readString(keyFile));
        return basic(key.getString("id") + ":" + key.getString("secret"));
    }

    /** A public API call with the given Authorization header (none if null) and JSON body (none if null). */
    public static HttpResponse<String> publicApi(String base, String auth, String method, String path, String json) throws Exception {
        // The path is appended after /api/public/tenants/, so a path "main/users" targets base +
        // "/api/public/tenants/main/users".
        HttpRequest.Builder r = HttpRequest.newBuilder(URI.create(base + "/api/public/tenants/" + path));
        if (auth != null) r.header("Authorization", auth);
        if (json != null) r.header("Content-Type", "application/json");
        // The method string is passed through unchecked. Without JSON, no body is sent.
        r.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        return HttpClient.newHttpClient().send(r.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** A browser on the UI API: its own cookies, and the XSRF header from its XSRF cookie on each request. */
    public static class Browser {
        /**
         * The cookie manager is shared with the client below, so session and XSRF cookies persist
         * between calls. Both fields are public so tests can send requests that need other body
         * handlers.
         */
        public final CookieManager cookies = new CookieManager();
        public final HttpClient http = HttpClient.newBuilder().cookieHandler(cookies).build();
        private final String base;

        public Browser(String base) {
            this.base = base;
        }

        public HttpRequest.Builder request(String path) {
            // Takes the first cookie whose name starts with dss_xsrf_token_. Before the server has
            // set one, an empty header is sent.
            String xsrf = cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().startsWith("dss_xsrf_token_"))
                    .map(HttpCookie::getValue).findFirst().orElse("");
            // The XSRF header goes on every request, GETs included.
            return HttpRequest.newBuilder(URI.create(base + path)).header("X-XSRF-TOKEN", xsrf);
        }

        public HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
            return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        }

        public HttpResponse<String> get(String path) throws Exception {
            return send(request(path));
        }

        /** POSTs an url-encoded form. */
        public HttpResponse<String> post(String path, String form) throws Exception {
            // The form must already be URL-encoded by the caller.
            return send(request(path).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)));
        }

        /** Logs in on tenant main and reads the configuration, as the UI does; returns the login's status. */
        public int login(String login, String password) throws Exception {
            // The tenant is fixed to main and both values are URL-encoded. The configuration GET
            // runs whatever the login status was, and its response is ignored.
            int status = post("/api/ui/login", "tenantId=main&login=" + URLEncoder.encode(login, StandardCharsets.UTF_8)
                    + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8)).statusCode();
            get("/api/ui/get-configuration");
            return status;
        }
    }

    /** The directory stand-in (stubs/ldap/directory.ldif) on a free loopback port; binds as cn=admin,dc=example,dc=com / admin-pw. */
    public static InMemoryDirectoryServer startLdap() throws Exception {
        // dc=example,dc=com is the base DN for every entry the server holds.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=admin,dc=example,dc=com", "admin-pw");
        // A null schema turns off schema checking, so the LDIF entries are not validated against
        // any schema.
        config.setSchema(null);
        // The server listens on loopback only. Port 0 picks a free port when listening starts, and
        // the null factory means no StartTLS.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
        // true clears any existing entries before the LDIF is imported.
        ldap.importFromLDIF(true, ROOT + "/stubs/ldap/directory.ldif");
        ldap.startListening();
        return ldap;
    }
}
