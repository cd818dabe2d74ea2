/*
 * Launches the server main class in its own JVM against a fresh server home, twice. The first
 * launch has no port and must exit with status 1 within 60 s, logging that the port variable is
 * missing. The second goes through the shared start helper, which must return within 60 s.
 */
package com.daltetra.fm.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.fm.FMTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Starts FMServerMain in its own JVM on a DIP_HOME made by scripts/make-dip-home.sh, as scripts/fm-server.sh does. */
public class FMServerMainTest {

    @Test
    public void startsOnItsPortAndRefusesToStartWithoutOne() throws Exception {
        Path home = FMTestSupport.freshServerHome("main");
        File out = home.resolve("run/test-output.log").toFile();

        // The null argument is the case under test; stdout goes to a log file that is read only
        // after the process has exited.
        Process noPort = FMTestSupport.jvm(home, null, FMServerMain.class.getName()).redirectOutput(out).start();
        assertTrue(noPort.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, noPort.exitValue());
        assertTrue(Files.readString(out.toPath()).contains("Missing DKU_FMMAIN_PORT environment variable"));

        // The clock starts before startServer, so the measured time covers the whole launch and
        // the wait for the first answer.
        long start = System.nanoTime();
        // try-with-resources stops the child JVM even when the timing assertion fails.
        try (FMTestSupport.Server server = FMTestSupport.startServer(home)) {
            assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(60), "the server took more than 60 s to answer");
        }
    }
}
