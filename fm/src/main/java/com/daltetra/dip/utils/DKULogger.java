/*
 * Wraps a log4j Logger and hands it this class's name as the caller boundary, so location info
 * points at the code calling the wrapper. Plain methods pass the message object straight to log4j,
 * which filters by level. The V variants check the level first and only then run String.format. A
 * separate per-thread clock times a call: startCurrentCall, then endCurrentCall on the same
 * thread.
 */
package com.daltetra.dip.utils;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Thin wrapper over a log4j logger. The ...V methods take a String.format pattern and its arguments,
 * formatted only when the level is enabled.
 */
public class DKULogger {
    /**
     * log4j treats the stack frame just above this class as the caller when it records location
     * info.
     */
    private static final String FQCN = DKULogger.class.getName();
    /**
     * Per thread, so calls running on different threads each keep their own start time.
     */
    private static final ThreadLocal<Long> currentCallStart = new ThreadLocal<>();

    private final Logger logger;

    private DKULogger(Logger logger) {
        this.logger = logger;
    }

    public static DKULogger getLogger(String name) {
        // Creates a new wrapper per call, but Logger.getLogger returns the one log4j logger for a
        // name, so all wrappers with that name share level and appenders.
        return new DKULogger(Logger.getLogger(name));
    }

    public static DKULogger getLogger(Class<?> clazz) {
        return getLogger(clazz.getName());
    }

    public static Logger getRealLogger(String name) {
        return Logger.getLogger(name);
    }

    /** Marks the start of a call (API call, future, event dispatch) on this thread. */
    public static void startCurrentCall() {
        currentCallStart.set(System.currentTimeMillis());
    }

    /** Ends the call started on this thread and returns its duration in ms (0 if none was started). */
    public static long endCurrentCall() {
        Long start = currentCallStart.get();
        // Clearing the value makes a second end return 0 and leaves nothing behind on a reused
        // thread. Example: start at 1000 ms and end at 1250 ms give 250.
        currentCallStart.remove();
        return start == null ? 0 : System.currentTimeMillis() - start;
    }

    private void logV(Level level, Throwable t, String format, Object... args) {
        if (logger.isEnabledFor(level)) {
            // With no arguments the pattern is logged as is, so a literal % needs no escaping.
            // With arguments, String.format's rules apply, and a malformed pattern throws.
            logger.log(FQCN, level, args.length == 0 ? format : String.format(format, args), t);
        }
    }

    public boolean isTraceEnabled() { return logger.isTraceEnabled(); }
    public boolean isDebugEnabled() { return logger.isDebugEnabled(); }
    public boolean isInfoEnabled() { return logger.isInfoEnabled(); }
    public boolean isEnabledFor(Priority level) { return logger.isEnabledFor(level); }

    public void log(Priority level, Object message) { logger.log(FQCN, level, message, null); }
    public void log(Priority level, Object message, Throwable t) { logger.log(FQCN, level, message, t); }

    public void trace(Object message) { logger.log(FQCN, Level.TRACE, message, null); }
    public void trace(Object message, Throwable t) { logger.log(FQCN, Level.TRACE, message, t); }
    public void traceV(String format, Object... args) { logV(Level.TRACE, null, format, args); }

    public void debug(Object message) { logger.log(FQCN, Level.DEBUG, message, null); }
    public void debugV(String format, Object... args) { logV(Level.DEBUG, null, format, args); }
    public void debugV(Throwable t, String format, Object... args) { logV(Level.DEBUG, t, format, args); }

    public void info(Object message) { logger.log(FQCN, Level.INFO, message, null); }
    public void info(Object message, Throwable t) { logger.log(FQCN, Level.INFO, message, t); }
    public void infoV(String format, Object... args) { logV(Level.INFO, null, format, args); }

    public void warn(Object message) { logger.log(FQCN, Level.WARN, message, null); }
    public void warn(Object message, Throwable t) { logger.log(FQCN, Level.WARN, message, t); }
    public void warnV(String format, Object... args) { logV(Level.WARN, null, format, args); }
    public void warnV(Throwable t, String format, Object... args) { logV(Level.WARN, t, format, args); }

    public void error(Object message) { logger.log(FQCN, Level.ERROR, message, null); }
    public void error(Object message, Throwable t) { logger.log(FQCN, Level.ERROR, message, t); }
    public void errorV(String format, Object... args) { logV(Level.ERROR, null, format, args); }
    public void errorV(Throwable t, String format, Object... args) { logV(Level.ERROR, t, format, args); }

    public void fatal(Object message, Throwable t) { logger.log(FQCN, Level.FATAL, message, t); }
}
