/*
 * One server JVM, started once for the class, is shared by every test, so state such as deployed
 * instances stays between tests. Start-up builds a fresh home with auto-refresh of instance images
 * enabled and points the image download at a local HttpServer. It then creates the admin with
 * fmcli, starts the server and logs a Browser in. Long operations return a jobId that waitFuture
 * polls. The debug test changes the served image list and checks that the server picks up the
 * change.
 */
package com.daltetra.fm.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.fm.FMTestSupport;
import com.daltetra.fm.FMTestSupport.Browser;
import com.daltetra.fm.FMTestSupport.Server;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the server as a user does (DIP_HOME from scripts/make-dip-home.sh, admin from fmcli initial-setup, FMServerMain with the
 * simulator in its own JVM), with the image-list host served from this test, and drives the UI and debug API over HTTP.
 */
public class BlueprintsDiagnosesDebugTest {
    private static Path home;
    private static Server server;
    private static HttpServer imagesHost;
    /**
     * The HttpServer's handler thread reads this while the test thread replaces it, so it is
     * volatile.
     */
    private static volatile String servedImages;
    private static Browser browser;

    @BeforeAll
    public static void startServer() throws Exception {
        home = FMTestSupport.freshServerHome("server");
        Path settings = home.resolve("config/settings.json");
        // This turns on autoRefreshInstanceImages in the settings that make-dip-home.sh wrote. The
        // replace only works if that exact text is present.
        Files.writeString(settings, Files.readString(settings).replace("\"autoRefreshInstanceImages\": false", "\"autoRefreshInstanceImages\": true"));

        // The repository's image list is the first content served.
        servedImages = Files.readString(Path.of(FMTestSupport.ROOT, "resources/aws-instance-images.json"));
        // The host binds to loopback on a free port, and a backlog of 0 means the system default.
        imagesHost = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // servedImages is read on every request, so a later replacement is served without
        // restarting the host. The content length is the UTF-8 byte count.
        imagesHost.createContext("/aws-instance-images.json", ex -> {
            byte[] body = servedImages.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        imagesHost.start();
        // dip.properties is overwritten with only the download base URL of this host and a zero
        // initialFetchDelayS.
        Files.writeString(home.resolve("config/dip.properties"), "dku.fm.clouddata.baseurl=http://localhost:" + imagesHost.getAddress().getPort()
                + "\ndku.fm.clouddata.initialFetchDelayS=0\n");

        // The admin must exist before the server starts; ok() fails the setup if fmcli exits with
        // non-zero status.
        FMTestSupport.fmcli(home, "initial-setup", "admin@example.com", "pw1").ok();
        server = FMTestSupport.startServer(home);
        browser = new Browser(server.base());
        assertEquals(200, browser.login("admin@example.com", "pw1"));
    }

    @AfterAll
    public static void stopServer() throws Exception {
        // The null checks cover a start-up that failed before these were created.
        if (server != null) server.close();
        if (imagesHost != null) imagesHost.stop(0);
    }

    private static HttpResponse<String> deploy(String blueprint) throws Exception {
        // The blueprint JSON is sent URL-encoded as the blueprintRequest form field.
        return browser.post("/api/ui/blueprints/deploy", "blueprintRequest=" + URLEncoder.encode(blueprint, StandardCharsets.UTF_8));
    }

    /** Waits for the future of the response and returns its final update. */
    private static JSONObject waitFuture(HttpResponse<String> started) throws Exception {
        // The start response's jobId is polled as futureId.
        String jobId = new JSONObject(started.body()).getString("jobId");
        for (int i = 0; i < 60; i++) {
            JSONObject update = new JSONObject(browser.get("/api/ui/futures/get-update?futureId=" + jobId).body());
            // Polling ends when an update lacks alive or has it false. After 60 polls 500 ms
            // apart, about 30 seconds, it fails.
            if (!update.optBoolean("alive", false)) return update;
            Thread.sleep(500);
        }
        throw new AssertionError("future " + jobId + " did not end");
    }

    private static List<String> labels(String listPath, String key) throws Exception {
        List<String> ret = new ArrayList<>();
        // Collects the given key from each object in the listed JSON array.
        new JSONArray(browser.get(listPath).body()).forEach(o -> ret.add(((JSONObject) o).getString(key)));
        return ret;
    }

    @Test
    public void blueprintDeployDefinesNetworkTemplateAndInstances() throws Exception {
        // "My fleet" becomes My_fleet in every derived id: the network vn-My_fleet, the template
        // ist-main-My_fleet for tenant main, and the deployer, design-0 and execution-0 instances.
        JSONObject done = waitFuture(deploy("{\"name\": \"My fleet\", \"type\": \"ELASTIC_FLEET\", \"settings\": {\"dnsStrategy\": \"NONE\"}}"));
        assertTrue(done.getBoolean("hasResult"), done.toString());
        JSONObject vn = new JSONArray(browser.get("/api/ui/virtual-networks/list").body()).getJSONObject(0);
        assertEquals("vn-My_fleet", vn.getString("id"));
        assertEquals("NONE", vn.getString("dnsStrategy"));
        assertEquals("CENTRAL_DEPLOYER", vn.getString("nodesDirectoryDeployerMode"));
        assertEquals("design-My_fleet-0", vn.getString("eventServerNodeLabel"));
        assertTrue(labels("/api/ui/instance-settings-templates/list", "id").contains("ist-main-My_fleet"));
        // Sorting makes the check independent of the order in which the list returns instances.
        assertEquals(List.of("deployer-My_fleet", "design-My_fleet-0", "execution-My_fleet-0"),
                labels("/api/ui/instances/list", "label").stream().sorted().toList());

        // A fleet whose network id differs only in case, hostnames used twice, a network that already holds instances
        HttpResponse<String> again = deploy("{\"name\": \"MY FLEET\", \"type\": \"MINIMAL_DESIGN\", \"settings\": {}}");
        // "MY FLEET" would give a network id differing from vn-My_fleet only in case. It is
        // refused in the immediate response, before any future starts.
        assertEquals("ERR_FLEET_LABEL_DUPLICATE_RESOURCES", new JSONObject(again.body()).getString("code"));
        HttpResponse<String> hostnames = deploy("{\"name\": \"f2\", \"type\": \"FULL_FEATURED\", \"settings\": "
                + "{\"designHostnameMapping\": \"h1\", \"automationHostnameMapping\": \"h2\", \"adminHostnameMapping\": \"h1\"}}");
        // h1 is mapped to both design and admin, so the request is refused with 400 and the
        // message names h1.
        assertEquals(400, hostnames.statusCode());
        assertEquals("Can't use the same hostname(s) twice: 'h1'", new JSONObject(hostnames.body()).getString("message"));
        // Reusing a network that holds instances does start a future, and the refusal arrives as
        // that future's final message.
        JSONObject reuse = waitFuture(deploy("{\"name\": \"f3\", \"type\": \"MINIMAL_DESIGN\", \"settings\": {\"reuseVirtualNetwork\": \"vn-My_fleet\"}}"));
        assertTrue(reuse.getString("message").contains("Network 'vn-My_fleet' is already used by some instances."), reuse.toString());
        // The refused deploys left no trace: still one network and three instances.
        assertEquals(1, new JSONArray(browser.get("/api/ui/virtual-networks/list").body()).length());
        assertEquals(3, labels("/api/ui/instances/list", "label").size());
    }

    @Test
    public void diagnosisRunsListsDownloadsAndDeletes() throws Exception {
        // An empty POST starts a diagnosis as a future, and its result carries the name used
        // below.
        JSONObject done = waitFuture(browser.post("/api/ui/maintenance/diagnoses", ""));
        String name = done.getJSONObject("result").getString("name");
        assertTrue(labels("/api/ui/maintenance/diagnoses", "name").contains(name));

        // The raw client is used because Browser.send only returns text. request() still adds the
        // XSRF header.
        HttpResponse<byte[]> zip = browser.http.send(browser.request("/api/ui/maintenance/diagnoses/" + name + "/zip").build(), HttpResponse.BodyHandlers.ofByteArray());
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip.body()))) {
            // Collects every entry name in the downloaded zip.
            for (var e = zis.getNextEntry(); e != null; e = zis.getNextEntry()) entries.add(e.getName());
        }
        assertTrue(entries.contains("diagnosis/config/settings.json") && entries.contains("diagnosis/system.txt"), entries.toString());

        // The DELETE goes through the Browser so the session and XSRF header go with it.
        assertEquals(200, browser.send(browser.request("/api/ui/maintenance/diagnoses/" + name).DELETE()).statusCode());
        assertFalse(labels("/api/ui/maintenance/diagnoses", "name").contains(name));
        // Deleting also removes the zip under home/diagnoses.
        assertFalse(new File(home.toFile(), "diagnoses/" + name + ".zip").exists());
    }

    @Test
    public void debugDumpsStacksAndRefreshesImagesFromTheDownloadHost() throws Exception {
        // The logged-in browser gets a stack dump that includes the main thread.
        assertTrue(browser.get("/api/debug/dump-stacks").body().contains("Thread \"main\""));
        // A new client without the session cookie is refused with 403.
        assertEquals(403, HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(server.base() + "/api/debug/dump-stacks")).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());

        Path stored = home.resolve("resources/auto-updated-images/fm-Unknown/aws-instance-images.json");
        // Waits up to 60 × 500 ms for the first fetch to write the list.
        for (int i = 0; i < 60 && !Files.isRegularFile(stored); i++) Thread.sleep(500);
        assertTrue(Files.readString(stored).contains("ami-00000000000000001"));
        // From the next request on, the host serves the changed image id.
        servedImages = servedImages.replace("ami-00000000000000001", "ami-0000000000000000f");
        // The refresh wakes the fetch thread only while it waits between fetches, so it is asked again until it is seen.
        for (int i = 0; i < 30 && !Files.readString(stored).contains("ami-0000000000000000f"); i++) {
            // Each refresh must be accepted with 200. At most 30 attempts are made, a second
            // apart.
            assertEquals(200, browser.get("/api/debug/force-instance-images-refresh").statusCode());
            Thread.sleep(1000);
        }
        // The stored list finally holds the new id, which proves the refresh fetched again from
        // this host.
        assertTrue(Files.readString(stored).contains("ami-0000000000000000f"));
    }
}
