/*
 * Checks DKULogger's formatting calls against a log4j appender that records each event. Arguments
 * are formatted only for enabled levels, a throwable passes through unchanged, and the reported
 * caller location is the test rather than the wrapper.
 */
package com.daltetra.dip.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;

public class DKULoggerTest {
    @Test
    public void formatsOnlyEnabledLevelsAndKeepsCallerLocation() {
        List<LoggingEvent> events = new ArrayList<>();
        Logger real = DKULogger.getRealLogger("test.dkulogger");
        // The INFO threshold disables the debug call below, which is why its mismatched %d
        // argument never fails.
        real.setLevel(Level.INFO);
        real.addAppender(new AppenderSkeleton() {
            // Location is computed inside append, while the call stack still holds the caller.
            protected void append(LoggingEvent e) { e.getLocationInformation(); events.add(e); }
            public void close() {}
            public boolean requiresLayout() { return false; }
        });
        DKULogger logger = DKULogger.getLogger("test.dkulogger");
        Exception failure = new Exception("boom");

        logger.infoV("Starting on port %d after %s ms", 10000, "12");
        logger.debugV("not formatted when disabled: %d", "not a number");
        logger.warnV(failure, "Failed %s", "job");
        // With no arguments the message is not formatted, so the lone % survives instead of
        // causing a format error.
        logger.infoV("100% literal without arguments");

        // Three events, because the debug call was dropped.
        assertEquals(3, events.size());
        assertEquals("Starting on port 10000 after 12 ms", events.get(0).getRenderedMessage());
        assertEquals(DKULoggerTest.class.getName(), events.get(0).getLocationInformation().getClassName());
        assertEquals("Failed job", events.get(1).getRenderedMessage());
        assertSame(failure, events.get(1).getThrowableInformation().getThrowable());
        assertEquals("100% literal without arguments", events.get(2).getRenderedMessage());
    }
}
