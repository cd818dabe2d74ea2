/*
 * Checks that getWithin keeps paths inside a base folder, and exercises the log rotation helpers
 * on JUnit temporary folders.
 */
package com.daltetra.dip.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DKUFileUtilsTest {
    @Test
    public void pathsCannotLeaveTheBaseFolder(@TempDir File base) {
        // Nested names resolve to the absolute path under base.
        assertEquals(new File(base, "config/dip.properties").getAbsolutePath(), DKUFileUtils.getWithin(base, "config", "dip.properties").getPath());
        // A part that climbs above base through .. is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> DKUFileUtils.getWithin(base, "config/../../etc/passwd"));
    }

    @Test
    public void agentLogsAreCompressedAndPurgedOldestFirst(@TempDir Path dir) throws Exception {
        for (long ts = 1000; ts <= 1003; ts++) {
            DKUFileUtils.writeFileUTF8(dir.resolve("agent_logs_" + ts + ".log").toFile(), "x".repeat(10000));
        }
        // Four files of 10000 bytes against a 10100-byte budget. The named current file 1003 stays
        // uncompressed, older ones are gzipped newest first, and the oldest, 1000, does not
        // survive even as a gz.
        DKUFileUtils.compressAndKeepLastFilesUpToSize(dir.toFile(), "agent_logs_", ".log", 10100, "agent_logs_1003.log");

        assertTrue(dir.resolve("agent_logs_1003.log").toFile().isFile());
        assertTrue(dir.resolve("agent_logs_1002.log.gz").toFile().isFile());
        assertFalse(dir.resolve("agent_logs_1002.log").toFile().exists());
        assertFalse(dir.resolve("agent_logs_1000.log.gz").toFile().exists());
        // newestByNameFile chooses by name; the timestamps have equal width, so 1003 sorts last.
        assertEquals("agent_logs_1003.log", DKUFileUtils.newestByNameFile(dir.toFile(), "^agent_logs_.*\\.log$").getName());
    }
}
