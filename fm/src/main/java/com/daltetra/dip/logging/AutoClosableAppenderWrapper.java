/*
 * Detaches the wrapped log4j appender from the root logger on close, so try-with-resources can
 * scope how long an appender stays attached.
 */
package com.daltetra.dip.logging;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;

public class AutoClosableAppenderWrapper implements AutoCloseable {
    Appender appender;

    public AutoClosableAppenderWrapper(Appender appender) {
        this.appender = appender;
    }

    @Override
    public void close() throws Exception {
        if (null != appender) {
            Logger rootLogger = Logger.getRootLogger();
            // Removal is skipped when the appender is not attached, so closing twice does nothing.
            if (null != rootLogger && rootLogger.isAttached(appender))
                rootLogger.removeAppender(appender);
        }
    }

}
