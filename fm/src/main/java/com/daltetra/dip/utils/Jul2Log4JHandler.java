package com.daltetra.dip.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.annotation.Nullable;

/**
 * java.util.logging to log4j Handler.
 * Provides the same logging for Logger from java.util.logging with same filtering.
 * JUL Logger ->  JUL logger filtering -> Jul2log4J -> log4j loggers with log4j filtering -> log4j appenders
 *
 */
public class Jul2Log4JHandler extends Handler {
    static final int LEVEL_ERR = Level.SEVERE.intValue();
    static final int LEVEL_WARN = Level.WARNING.intValue();
    static final int LEVEL_INFO = Level.INFO.intValue();
    static final int LEVEL_DEBUG = Level.FINE.intValue();

    /**
     * Keeps strong references to bridged loggers. LogManager holds loggers only weakly, so a
     * bridged logger could otherwise be collected and recreated without this handler.
     */
    private final static List<Logger> bridgedLoggers = new ArrayList<Logger>();

    @Nullable
    private final org.apache.log4j.Logger log4jLogger;

    public Jul2Log4JHandler() {
        this(null);
    }

    public Jul2Log4JHandler(org.apache.log4j.Logger log4jLogger) {
        this.log4jLogger = log4jLogger;
    }

    @Override
    public void publish(LogRecord record) {
        int level = record.getLevel().intValue();
        // With no fixed log4j logger, each record goes to the log4j logger named after its JUL
        // logger.
        org.apache.log4j.Logger logger = log4jLogger != null
                                    ? log4jLogger
                                    : org.apache.log4j.Logger.getLogger(record.getLoggerName());
        // Mapping by threshold: SEVERE to error, WARNING to warn, INFO to info, and CONFIG and
        // FINE to debug. FINER and FINEST go to trace. The raw message is passed and its
        // parameters are not formatted.
        if (level >= LEVEL_ERR) {
            // our Error and Fatal cases
            logger.error(record.getMessage(), record.getThrown());
        } else if (level >= LEVEL_WARN) {
            // warn
            logger.warn(record.getMessage(), record.getThrown());
        } else if (level >= LEVEL_INFO) {
            // info
            logger.info(record.getMessage(), record.getThrown());
        } else if (level >= LEVEL_DEBUG) {
            // debug
            logger.debug(record.getMessage(), record.getThrown());
        } else {
            // trace
            logger.trace(record.getMessage(), record.getThrown());
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }

    /**
     * Replace all the handlers of the provided JUL logger by this instance of Jul2Log4JHandler
     */
    public void bridge(java.util.logging.Logger julLogger) {
        // Existing handlers are removed so records are not also written by them alongside log4j.
        java.util.logging.Handler[] handlers = julLogger.getHandlers();
        for (java.util.logging.Handler h : handlers) {
            julLogger.removeHandler(h);
        }
        julLogger.addHandler(this);
        bridgedLoggers.add(julLogger);
    }
}
