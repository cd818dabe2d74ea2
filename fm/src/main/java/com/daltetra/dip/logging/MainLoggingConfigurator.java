/*
 * Sets up log4j and java.util.logging for a process and registers the log limits taken from the
 * application parameters. configure loads the classpath log4j.properties first and then applies
 * the DIP_HOME files, so those files can override it.
 */
package com.daltetra.dip.logging;

import com.daltetra.dip.DKUApp;

import java.io.File;
import java.util.Properties;

/**
 * Logging setup of a process: log4j.properties from the classpath, then the optional overrides
 * $DIP_HOME/config/log4j.properties (log4j) and $DIP_HOME/config/logging.properties (java.util.logging).
 */
public class MainLoggingConfigurator extends MainLoggingConfiguratorBase {
    public enum ProcessType {
        FM, APIMAIN, BACKEND, DKU, UNKNOWN
    }

    public static void configure(ProcessType processType) {
        loadMainLog4JProperties();
        // Without DIP_HOME only the classpath configuration applies.
        String dipHome = System.getenv("DIP_HOME");
        if (dipHome != null) {
            loadFile(new File(dipHome, "config/log4j.properties"));
            loadJULFile(new File(dipHome, "config/logging.properties"));
        }
        // Logged after every file is loaded, so the message goes through the final configuration.
        org.apache.log4j.Logger.getLogger("dku.logging").info("Logging configured for process type " + processType);
    }

    /** Registers the limits of limited loggers, set in dip.properties as logging.limit.<id>=<count>. */
    public static void configureLimits() {
        Properties conf = new Properties();
        // All parameters are copied, not only the logging.limit ones, and LimitedLogFactory
        // receives the full set.
        conf.putAll(DKUApp.getParams().getAll());
        LimitedLogFactory.configure(conf);
    }
}
