/*
 * Caps how many messages a logger writes at one level. Each enabled log call counts itself, and
 * only the first limit calls are written. Closing reports how many calls were clipped, then
 * detaches the logger so later calls are dropped.
 */
package com.daltetra.dip.logging;

import com.daltetra.dip.utils.DKULogger;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Level;

public class LimitedLogContext implements AutoCloseable {
    private volatile DKULogger logger;
    public final Level level;
    protected final AtomicLong count = new AtomicLong();
    public final long limit;

    LimitedLogContext(DKULogger logger, long limit) {
        this(logger, limit, Level.DEBUG);
    }

    LimitedLogContext(DKULogger logger, long limit, Level level) {
        this.logger = logger;
        this.limit = limit;
        this.level = level;
    }

    public boolean isEnabled() {
        return logger != null && logger.isEnabledFor(level);
    }

    public void log(String message) {
        if (!isEnabled()) return;
        // Every enabled call is counted, whether written or not, so with limit 100 the 101st call
        // increments the count to 101 and is dropped.
        if (count.incrementAndGet() <= limit) {
            logger.log(level, message);
        }
    }

    public void log(String message, Throwable t) {
        if (!isEnabled()) return;
        if (count.incrementAndGet() <= limit) {
            logger.log(level, message, t);
        }
    }

    public void logV(String message, Object... format) {
        log(String.format(message, format));
    }

    public long getCount() {
        return count.get();
    }

    @Override
    public synchronized void close() {
        if (logger != null) {
            if (getCount() > limit) {
                logger.log(level, getCount() + " log messages, clipped after " + limit);
            }
            // A null logger makes isEnabled false, so a second close or any later log call does
            // nothing.
            logger = null;
        }
    }
}
