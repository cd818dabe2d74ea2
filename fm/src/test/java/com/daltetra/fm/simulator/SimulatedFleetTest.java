package com.daltetra.fm.simulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The FM server started as fmcli and fm-server.sh start it (fresh DIP_HOME, initial-setup, API key), with the cloud simulator,
 * driven over HTTP through the public, UI and agent APIs.
 */
public class SimulatedFleetTest {
    private static final String ROOT = System.getenv("DKUINSTALLDIR");
    private static String jdbc, base, apiAuth, xsrfCookie, vnId;
    private static Path home;
    private static Process server;
    private static final CookieManager cookies = new CookieManager();
    private static final HttpClient http = HttpClient.newBuilder().cookieHandler(cookies).build();

    record Resp(int status, JsonElement body) {
        JsonObject obj() { return body.getAsJsonObject(); }
        String str(String field) { return obj().get(field).getAsString(); }
    }

    @BeforeAll
    static void startServer() throws Exception {
        String url = System.getenv().getOrDefault("FM_TEST_DB_URL", "jdbc:postgresql://localhost:5432/fm_test");
        jdbc = url.contains("user=") ? url : url + (url.contains("?") ? "&" : "?") + "user=fm&password=fm";
        try (Connection c = DriverManager.getConnection(jdbc)) {
            c.createStatement().execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
        }
        home = Files.createTempDirectory(Path.of(ROOT, "fm", "target"), "fleet-home");
        Files.delete(home);
        run("bash", ROOT + "/scripts/make-dip-home.sh", home.toString());
        Path userData = home.resolve("config/user-data.json");
        Files.writeString(userData, Files.readString(userData).replaceFirst("jdbc:postgresql:[^\"]*", jdbc));
        Files.writeString(home.resolve("config/dip.properties"), "schedule.every.minute=true\n", StandardOpenOption.APPEND);
        fmcli("initial-setup", "admin@example.com", "adminpw");
        fmcli("create-personal-api-key", "admin@example.com", home.resolve("key.json").toString());
        JsonObject key = JsonParser.parseString(Files.readString(home.resolve("key.json"))).getAsJsonObject();
        apiAuth = "Basic " + Base64.getEncoder().encodeToString((key.get("id").getAsString() + ":" + key.get("secret").getAsString()).getBytes(StandardCharsets.UTF_8));

        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        base = "http://localhost:" + port;
        // As scripts/fm-server.sh starts it.
        server = process(Map.of("DKU_FMMAIN_PORT", String.valueOf(port)), "--add-opens", "java.base/java.lang=ALL-UNNAMED", "com.daltetra.fm.server.FMServerMain")
                .redirectOutput(home.resolve("server.log").toFile()).start();
        for (int i = 0; call("GET", "/api/ping", null, false).status != 200; i++) {
            assertTrue(i < 240 && server.isAlive(), "server did not start, see " + home.resolve("server.log"));
            Thread.sleep(500);
        }
        JsonObject variables = call("GET", "/api/public/simulator", null, false).obj().getAsJsonObject("variables");
        variables.keySet().stream().filter(k -> k.endsWith("/duration")).forEach(k -> variables.addProperty(k, "50"));
        assertEquals(200, call("PATCH", "/api/public/simulator/variables", variables.toString(), false).status);

        assertEquals(200, http.send(HttpRequest.newBuilder(URI.create(base + "/api/ui/login")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("tenantId=main&login=admin%40example.com&password=adminpw")).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
        xsrfCookie = call("GET", "/api/ui/get-configuration", null, false).str("xsrfCookieName");
        vnId = ok(call("POST", "/api/public/tenants/main/virtual-networks?useDefaultValues=true", "{\"label\":\"net\",\"mode\":\"EXISTING_MONOTENANT\"}", false)).str("id");
    }

    @AfterAll
    static void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
    }

    @Test
    public void networksAndTemplates() throws Exception {
        JsonObject vn = awaitFuture(ui("/api/ui/virtual-networks/start-create", "virtualNetwork", "{\"label\":\"net2\",\"mode\":\"EXISTING_MONOTENANT\",\"awsVpcId\":\"vpc-1\",\"awsSubnetId\":\"subnet-1\"}"));
        String id = vn.get("id").getAsString();
        vn.addProperty("label", "renamed");
        ok(call("PUT", "/api/public/tenants/main/virtual-networks/" + id, vn.toString(), false));
        assertEquals("renamed", ok(ui("/api/ui/virtual-networks/get", "virtualNetworkId", id)).str("label"));
        assertEquals(2, ok(call("GET", "/api/public/tenants/main/virtual-networks", null, false)).body.getAsJsonArray().size());
        assertTrue(awaitFuture(ui("/api/ui/virtual-networks/start-delete", "virtualNetworkId", id, "deleteAutogeneratedSecurityGroups", "false", "deleteAutogeneratedPeering", "false")).get("success").getAsBoolean());

        String ist = ok(ui("/api/ui/instance-settings-templates/create", "instancesettingstemplate", "{\"label\":\"t1\"}")).str("id");
        ok(call("PUT", "/api/public/tenants/main/instance-settings-templates/" + ist, "{\"id\":\"" + ist + "\",\"label\":\"t2\"}", false));
        assertEquals("t2", ok(call("GET", "/api/public/tenants/main/instance-settings-templates/" + ist, null, false)).str("label"));
        ok(call("DELETE", "/api/public/tenants/main/instance-settings-templates/" + ist, null, false));
        assertFalse(labels(ok(ui("/api/ui/instance-settings-templates/list"))).contains("t2"));
    }

    @Test
    public void instanceLifecycleWithSnapshots() throws Exception {
        String id = createInstance("life", "design", "ist-default");
        String other = createInstance("other", "design", "ist-default");
        JsonObject li = ok(call("GET", instance(id), null, false)).obj();
        li.addProperty("description", "first");
        ok(call("PUT", instance(id), li.toString(), false));
        assertEquals("first", ok(ui("/api/ui/instances/get", "instanceId", id)).str("description"));
        assertTrue(labels(ok(call("GET", "/api/public/tenants/main/instances", null, false))).containsAll(List.of("life", "other")));
        assertEquals("default", ok(ui("/api/ui/instances/get-creation-data")).str("defaultImageId"));
        assertEquals(List.of("Default image"), labels(ok(call("GET", "/api/public/tenants/main/images", null, false))));

        provision(id);
        JsonObject status = ok(call("GET", instance(id) + "/status", null, false)).obj();
        assertEquals("HEALTHY", status.getAsJsonObject("lastHeartbeatState").get("state").getAsString());
        assertTrue(status.get("lastHeartbeatTimestamp").getAsLong() > 0);

        awaitFuture(call("POST", instance(id) + "/actions/stop", null, false));
        assertFalse(ok(call("GET", instance(id) + "/status", null, false)).obj().get("cloudMachineIsUp").getAsBoolean());
        assertEquals("RUNNING", awaitFuture(call("POST", instance(id) + "/actions/start", null, false)).get("stage").getAsString());

        String snapshot = ok(call("POST", instance(id) + "/snapshots?reasonForSnapshot=before-upgrade", null, false)).str("id");
        assertEquals("RUNNING", awaitFuture(call("POST", instance(id) + "/snapshots/" + snapshot + "/reprovision", null, false)).get("stage").getAsString());
        provision(id);
        assertTrue(events(id).contains("pi-service-open"));

        // Both reprovisions left an automatic snapshot; the scheduled task (every minute here) keeps the instance's retention of one.
        for (int i = 0; !snapshotTypes(id).equals(List.of("automatic", "manual")); i++) {
            assertTrue(i < 150, "automatic snapshots were not pruned: " + snapshotTypes(id));
            Thread.sleep(500);
        }
        assertTrue(awaitFuture(call("DELETE", instance(id) + "/snapshots/" + snapshot, null, false)).get("success").getAsBoolean());
        assertEquals(List.of("automatic"), snapshotTypes(id));

        awaitFuture(call("POST", instance(id) + "/actions/deprovision", null, false));
        assertFalse(ok(call("GET", instance(id) + "/status", null, false)).obj().get("hasPhysicalInstance").getAsBoolean());
        assertTrue(awaitFuture(call("POST", instance(id) + "/actions/delete", null, false)).get("success").getAsBoolean());
        awaitFuture(ui("/api/ui/instances/start-delete", "instanceId", other));
        assertFalse(labels(ok(call("GET", "/api/public/tenants/main/instances", null, false))).contains("life"));
    }

    @Test
    public void agentCommandsAndAgentAPI() throws Exception {
        String id = createInstance("agent", "design", "ist-default");
        provision(id);
        awaitFuture(call("POST", instance(id) + "/actions/restart-dss", null, false));
        assertFalse(ok(call("POST", instance(id) + "/actions/get-initial-password", null, false)).str("password").isEmpty());
        assertTrue(call("POST", instance(id) + "/actions/get-initial-password", null, false).str("message").contains("no longer available"));
        awaitFuture(call("POST", instance(id) + "/actions/reset-user-password", "{\"userName\":\"admin\",\"password\":\"pw2\"}", false));
        awaitFuture(ui("/api/ui/instances/update-nodes-directory", "instanceId", id));
        assertTrue(awaitFuture(ui("/api/ui/instances/disable-user", "username", "bob", "instanceId", id)).getAsJsonObject("perInstanceResults").getAsJsonObject(id).get("success").getAsBoolean());
        awaitFuture(ui("/api/ui/instances/fetch-agent-logs", "instanceId", id));
        assertTrue(ok(ui("/api/ui/instances/read-agent-logs", "instanceId", id, "nbLines", "100")).body.toString().contains("Resetting user password"));

        String secret;
        try (Connection c = DriverManager.getConnection(jdbc);
             PreparedStatement ps = c.prepareStatement("SELECT coalesce(agentsecretenc, agentsecret) FROM logicalinstance WHERE id = ?")) {
            ps.setString(1, id);
            ResultSet rs = ps.executeQuery();
            rs.next();
            secret = rs.getString(1);
        }
        String agent = "/api/agent/tenants/main/instances/" + id;
        String vm = ok(call("GET", instance(id) + "/status", null, false)).str("awsInstanceId");
        // A nearly full disk, as the next heartbeat reports it, makes FM grow the data volume.
        String disk = ok(call("GET", "/api/public/simulator/vms/" + vm, null, false)).str("diskId");
        assertEquals(200, call("PATCH", "/api/public/simulator/disks/" + disk, "{\"usedGB\":48}", false).status);
        for (int i = 0; ok(call("GET", instance(id), null, false)).obj().get("dataVolumeSizeGB").getAsInt() == 50; i++) {
            assertTrue(i < 60, "the data volume did not grow");
            Thread.sleep(500);
        }
        assertEquals(200, call("POST", "/api/public/simulator/vms/" + vm + "/actions/stop-agent-heartbeat", null, false).status);
        assertEquals(200, agentCall(agent + "/actions/heartbeat", secret, "{\"state\":\"WARNING\",\"bytesUsed\":1,\"bytesTotal\":2}").status);
        assertEquals("WARNING", ok(call("GET", instance(id) + "/status", null, false)).obj().getAsJsonObject("lastHeartbeatState").get("state").getAsString());
        JsonObject directory = ok(agentCall(agent + "/nodes-directory", secret, null)).obj();
        assertEquals("RUNNING", directory.getAsJsonArray("nodes").get(0).getAsJsonObject().get("status").getAsString());
        assertFalse(ok(agentCall(agent + "/license", secret, null)).obj().get("hasLicense").getAsBoolean());
        assertTrue(agentCall(agent + "/license", "not-the-secret", null).body.toString().contains("Bad authentication"));

        awaitFuture(ui("/api/ui/instances/start-deprovision", "instanceId", id));
        awaitFuture(ui("/api/ui/instances/start-delete", "instanceId", id));
    }

    @Test
    public void simulatedStartupFailureFailsProvisioning() throws Exception {
        String id = createInstance("failing", "design", "ist-default");
        assertEquals(200, call("PATCH", "/api/public/simulator/variables", "{\"agent.start-dss/fail\":\"1\"}", false).status);
        Resp failed = awaitOutcome(ui("/api/ui/instances/start-reprovision", "instanceId", id));
        assertEquals(500, failed.status);
        assertTrue(failed.str("message").contains("DSS startup failed. Check events for more information"), failed.body.toString());
        assertTrue(events(id).contains("pi-initialization-failed"));
        String vm = ok(call("GET", instance(id) + "/status", null, false)).str("awsInstanceId");
        assertEquals("RUNNING", ok(call("GET", "/api/public/simulator/vms/" + vm, null, false)).str("state"));

        awaitFuture(call("POST", instance(id) + "/actions/deprovision", null, false));
        awaitFuture(call("POST", instance(id) + "/actions/delete", null, false));
    }

    @Test
    public void licenceLimitsProvisionedNodes() throws Exception {
        // A pasted licence of a discover offer allows no automation node (unverified licences are limited as well).
        String ist = ok(call("POST", "/api/public/tenants/main/instance-settings-templates",
                "{\"label\":\"discover\",\"license\":\"{\\\"content\\\":{\\\"properties\\\":{\\\"standardOffer\\\":\\\"discover-fy2023-1\\\"}}}\"}", false)).str("id");
        String id = createInstance("automation", "automation", ist);
        Resp refused = call("POST", instance(id) + "/actions/reprovision", null, false);
        assertEquals(500, refused.status);
        assertEquals("You have exceeded your max of 0 deployed automation nodes", refused.str("message"));
        assertFalse(ok(call("GET", instance(id) + "/status", null, false)).obj().get("hasPhysicalInstance").getAsBoolean());
        awaitFuture(call("POST", instance(id) + "/actions/delete", null, false));
    }

    private static String createInstance(String label, String nodeType, String ist) throws Exception {
        return ok(call("POST", "/api/public/tenants/main/instances", "{\"label\":\"" + label + "\",\"dssNodeType\":\"" + nodeType + "\",\"virtualNetworkId\":\"" + vnId
                + "\",\"instanceSettingsTemplateId\":\"" + ist + "\",\"imageId\":\"default\",\"cloudInstanceType\":\"m5.xlarge\",\"dataVolumeSizeGB\":50,\"automatedSnapshotRetention\":1}", false)).str("id");
    }

    private static void provision(String id) throws Exception {
        JsonObject status = awaitFuture(call("POST", instance(id) + "/actions/reprovision", null, false));
        assertEquals("RUNNING", status.get("stage").getAsString());
        assertTrue(status.get("cloudMachineIsUp").getAsBoolean());
    }

    private static String instance(String id) {
        return "/api/public/tenants/main/instances/" + id;
    }

    private static List<String> snapshotTypes(String id) throws Exception {
        List<String> types = new ArrayList<>();
        ok(call("GET", instance(id) + "/snapshots", null, false)).body.getAsJsonArray().forEach(s -> types.add(s.getAsJsonObject().get("snapshotType").getAsString()));
        return types.stream().sorted().collect(Collectors.toList());
    }

    private static String events(String id) throws Exception {
        return ok(ui("/api/ui/instances/get-events-log", "instanceId", id)).body.toString();
    }

    private static List<String> labels(Resp r) {
        List<String> labels = new ArrayList<>();
        r.body.getAsJsonArray().forEach(e -> labels.add(e.getAsJsonObject().get("label").getAsString()));
        return labels;
    }

    /** Follows a long job as the UI does (peek until done, then claim the outcome) and returns its result. */
    private static JsonObject awaitFuture(Resp started) throws Exception {
        Resp outcome = awaitOutcome(started);
        return ok(outcome).obj().getAsJsonObject("result");
    }

    private static Resp awaitOutcome(Resp started) throws Exception {
        String jobId = ok(started).str("jobId");
        for (int i = 0; ok(ui("/api/ui/futures/peek-update", "futureId", jobId)).obj().get("alive").getAsBoolean(); i++) {
            assertTrue(i < 600, "job " + jobId + " did not end");
            Thread.sleep(200);
        }
        return ui("/api/ui/futures/get-update", "futureId", jobId);
    }

    private static Resp ok(Resp r) {
        assertEquals(200, r.status, () -> r.body != null && r.body.isJsonObject() && r.body.getAsJsonObject().has("message") ? r.str("message") : String.valueOf(r.body));
        return r;
    }

    private static Resp ui(String path, String... params) throws Exception {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            query.append(i == 0 ? "?" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        return call("POST", path + query, null, true);
    }

    private static Resp agentCall(String path, String secret, String body) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base + path)).header("Authorization", "Bearer " + secret).header("Content-Type", "application/json")
                .POST(body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)));
    }

    private static Resp call(String method, String path, String body, boolean ui) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (ui) {
            b.header("X-XSRF-TOKEN", cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals(xsrfCookie)).map(HttpCookie::getValue).findFirst().orElse(""));
        } else if (path.startsWith("/api/public/tenants")) {
            b.header("Authorization", apiAuth);
        }
        return send(b);
    }

    private static Resp send(HttpRequest.Builder b) throws Exception {
        try {
            HttpResponse<String> r = http.send(b.build(), HttpResponse.BodyHandlers.ofString());
            String text = r.body();
            return new Resp(r.statusCode(), text.isEmpty() ? null : text.startsWith("{") || text.startsWith("[") ? JsonParser.parseString(text) : JsonParser.parseString("\"" + text + "\""));
        } catch (java.net.ConnectException e) {
            return new Resp(-1, null);
        }
    }

    private static ProcessBuilder process(Map<String, String> env, String... args) {
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
        command.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        pb.environment().putAll(Map.of("DIP_HOME", home.toString(), "DKUINSTALLDIR", ROOT, "DKU_CLOUD_SIMULATOR", "true"));
        pb.environment().putAll(env);
        return pb;
    }

    private static void fmcli(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("com.daltetra.fm.cli.FMInternalCLI"));
        command.addAll(List.of(args));
        Process p = process(Map.of(), command.toArray(new String[0])).redirectOutput(ProcessBuilder.Redirect.appendTo(home.resolve("cli.log").toFile())).start();
        assertEquals(0, p.waitFor(), "fmcli " + args[0] + " failed, see " + home.resolve("cli.log"));
    }

    private static void run(String... command) throws Exception {
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }
}
