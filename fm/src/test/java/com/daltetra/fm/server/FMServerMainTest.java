package com.daltetra.fm.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Starts FMServerMain in its own JVM on a DIP_HOME made by scripts/make-dip-home.sh, as scripts/fm-server.sh does. */
public class FMServerMainTest {

    private Process start(Path home, Integer port, File out) throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        ProcessBuilder pb = new ProcessBuilder(java, "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", cp,
                "com.daltetra.fm.server.FMServerMain").redirectErrorStream(true).redirectOutput(out);
        pb.environment().put("DIP_HOME", home.toString());
        pb.environment().put("DKU_CLOUD_SIMULATOR", "true");
        pb.environment().remove("DKU_FMMAIN_PORT");
        if (port != null) pb.environment().put("DKU_FMMAIN_PORT", port.toString());
        return pb.start();
    }

    @Test
    public void startsOnItsPortAndRefusesToStartWithoutOne() throws Exception {
        String root = System.getenv("DKUINSTALLDIR");
        Path home = Files.createTempDirectory(Path.of(System.getenv("DIP_HOME")).getParent(), "fm-dip-home").resolve("home");
        assertEquals(0, new ProcessBuilder("bash", root + "/scripts/make-dip-home.sh", home.toString()).inheritIO().start().waitFor());
        String url = System.getenv().getOrDefault("FM_TEST_DB_URL", "jdbc:postgresql://localhost:5432/fm_test");
        if (!url.contains("user=")) url += (url.contains("?") ? "&" : "?") + "user=fm&password=fm";
        Path userData = home.resolve("config/user-data.json");
        Files.writeString(userData, Files.readString(userData).replace("jdbc:postgresql://localhost:5432/fm?user=fm&password=fm", url));
        File out = home.resolve("run/test-output.log").toFile();

        Process noPort = start(home, null, out);
        assertTrue(noPort.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, noPort.exitValue());
        assertTrue(Files.readString(out.toPath()).contains("Missing DKU_FMMAIN_PORT environment variable"));

        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Process server = start(home, port, out);
        try {
            HttpClient client = HttpClient.newHttpClient();
            HttpRequest ping = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/ping")).build();
            String body = null;
            for (int i = 0; i < 120 && body == null && server.isAlive(); i++) {
                try {
                    body = client.send(ping, HttpResponse.BodyHandlers.ofString()).body();
                } catch (java.io.IOException e) {
                    Thread.sleep(500);
                }
            }
            assertEquals("{\"pong\":true}", body, () -> "server output: " + out);
        } finally {
            server.destroy();
            if (!server.waitFor(30, TimeUnit.SECONDS)) server.destroyForcibly();
        }
    }
}
