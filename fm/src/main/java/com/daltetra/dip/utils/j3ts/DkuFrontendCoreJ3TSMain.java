/*
 * Command-line entry point that translates UIModel classes into TypeScript under the install
 * directory's generated-sources folder. It reads DKUINSTALLDIR and J3TS_MODE from the environment
 * and configures the application with a fresh temporary directory. It then registers two root
 * mappings, from build output directories or from jars, before running the translator.
 */
package com.daltetra.dip.utils.j3ts;

import com.daltetra.dip.DKUApp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class DkuFrontendCoreJ3TSMain {

    public static void main(String[] args) throws Exception {
        File installDir = initAndGetInstallDir();
        File outDir = new File(installDir,"dku-frontend-core/projects/dku-frontend-core/src/generated-sources");
        Translator translator = new Translator();
        // Each mode pairs a compiled-class root with the same repository-relative source path, so
        // only the input location differs between modes.
        if ("INTELLIJ".equals(System.getenv("J3TS_MODE"))) {
            translator.addRootMapping(new File(installDir, "out/production/app-platform/"), "app-platform/src/main/java");
            translator.addRootMapping(new File(installDir, "out/production/dku-core/"), "dku-core/src/main/java");
        } else if ("JARS".equals(System.getenv("J3TS_MODE"))) {
            translator.addRootMapping(new File(installDir, "dist/daltetra-app-platform.jar"), "app-platform/src/main/java");
            translator.addRootMapping(new File(installDir,"dist/daltetra-core.jar"), "dku-core/src/main/java");
        } else {
            throw new RuntimeException("Please set env J3TS_MODE to INTELLIJ or JARS");
        }
        translator.translateInto(outDir, true);
    }

    /**
     * Fails fast unless the variable names a directory that contains app-platform/src/main/java.
     */
    public static File initAndGetInstallDir() throws IOException {
        Path dir = Files.createTempDirectory("j3ts");

        String installDirStr = System.getenv("DKUINSTALLDIR");
        if (installDirStr == null)
            throw new RuntimeException("DKUINSTALLDIR is not set");
        File installDir = new File(installDirStr).getCanonicalFile();
        if (!(new File(installDirStr, "app-platform/src/main/java")).isDirectory())
            throw new RuntimeException("DKUINSTALLDIR is not set to the root of the DSS git repository");
        // Hands the new temporary directory and the canonical install path to
        // DKUApp.configureNoConfig.
        DKUApp.configureNoConfig(dir.toAbsolutePath().toString(), installDir.toString());
        return installDir;
    }

}
