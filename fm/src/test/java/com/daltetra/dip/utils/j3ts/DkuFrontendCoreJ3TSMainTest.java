/*
 * Builds the jar that JARS mode reads from the generator's own compiled classes, then runs
 * DkuFrontendCoreJ3TSMain twice in child JVMs on a throwaway install folder. The first run must
 * write known TypeScript exports and interfaces under generated-sources. The second run must
 * report that it wrote nothing and left every file unchanged.
 */
package com.daltetra.dip.utils.j3ts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Runs the TypeScript generator as the README shows: J3TS_MODE=JARS on an install folder whose dist/daltetra-app-platform.jar
 * is the built classes, twice; the second run finds every file unchanged.
 */
public class DkuFrontendCoreJ3TSMainTest {
    /**
     * Stderr is merged into stdout, and all output is read before waitFor so the child cannot
     * block on a full pipe. A non-zero exit fails the test and shows the child's output as the
     * message.
     */
    private static String run(ProcessBuilder pb) throws Exception {
        Process p = pb.redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    @Test
    public void writesTypeScriptForTheModelClassesAndRewritesOnlyChanges() throws Exception {
        // The install folder is DIP_HOME with "-j3ts" appended, and it is deleted first. The first
        // run therefore starts with no generated files, which is what makes the second run's count
        // of 0 written meaningful.
        Path install = Path.of(System.getenv("DIP_HOME") + "-j3ts");
        FileUtils.deleteDirectory(install.toFile());
        Files.createDirectories(install.resolve("app-platform/src/main/java"));
        Files.createDirectories(install.resolve("dist"));
        String jar = install.resolve("dist/daltetra-app-platform.jar").toString();
        // This is the folder or jar from which the generator class was loaded. The jar tool packs
        // its whole content, with -C ... ".", at the jar path that JARS mode expects.
        String classes = new File(DkuFrontendCoreJ3TSMain.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        String javaBin = System.getProperty("java.home") + "/bin/";
        run(new ProcessBuilder(javaBin + "jar", "--create", "--file", jar, "-C", classes, "."));

        // The built jar comes first on the class path. The test's own class path follows and
        // supplies the dependencies.
        ProcessBuilder pb = new ProcessBuilder(javaBin + "java", "-cp", jar + File.pathSeparator + System.getProperty("java.class.path"),
                DkuFrontendCoreJ3TSMain.class.getName());
        pb.environment().put("J3TS_MODE", "JARS");
        pb.environment().put("DKUINSTALLDIR", install.toString());
        String first = run(pb);
        Path out = install.resolve("dku-frontend-core/projects/dku-frontend-core/src/generated-sources");
        assertTrue(Files.readString(out.resolve("index.ts")).contains("export { FutureResponse } from './app-platform/src/main/java/com/daltetra/dip/futures/future-response';"), first);
        assertTrue(Files.readString(out.resolve("app-platform/src/main/java/com/daltetra/common/server/apierror.ts"))
                .contains("export interface _APIError extends _SerializedError {"));
        // The (?s) flag lets .* span the output's lines. The second run must report 0 written and
        // at least one unchanged file, and its exit status is still checked by run.
        assertTrue(run(pb).matches("(?s).*Sync files on disk: .* \\(0 written, [1-9][0-9]* unchanged\\).*"));
    }
}
