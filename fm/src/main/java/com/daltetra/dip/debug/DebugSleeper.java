package com.daltetra.dip.debug;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.util.Map;

// This class helps to add sleeps at particular places in a DSS server to test/debug how other
// modules respond to slow responses.
// It only works when DSS_DEV is set, and works by looking for a specific file
// ($DIP_HOME/debugsleep.json, which is expected to be a JSON file with a map from a key (string)
// to a sleep time (number, in ms).
public class DebugSleeper {
    /**
     * The path is rebuilt on every call, so the file can be added, edited or removed while the
     * server runs.
     */
    private static File file() {
        return new File(System.getenv("DIP_HOME") + "/debugsleep.json");
    }

    private static boolean isEnabled() {
        // Both conditions are checked on every call; without DSS_DEV the file is never read.
        return System.getenv("DSS_DEV") != null && file().isFile();
    }

    public static void sleepUninterruptible(String condition) {
        if (!isEnabled())
            return;
        Map<String, Double> mapContent = null;
        try {
            mapContent = JSON.parseFile(file(), Map.class);
        } catch (IOException e) {
            logger.warn("Failed to sleep", e);
            return;
        }
        // A condition missing from the map means no sleep.
        Double x = mapContent.get(condition);
        if (x != null) {
            // Fractional values are truncated, e.g. 1500.7 sleeps 1500 ms.
            logger.infoV("Sleeping for %d ms (condition: %s)", x.longValue(), condition);
            DKUtils.unsafeSleep(x.longValue());
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.debug");
}
