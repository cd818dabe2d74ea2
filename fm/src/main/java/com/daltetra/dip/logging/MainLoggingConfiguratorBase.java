/*
 * Applies logging configuration from files and the classpath: extra log4j properties, extra
 * java.util.logging settings, or the main log4j.properties resource, with a basic fallback when
 * that resource is absent.
 */
package com.daltetra.dip.logging;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.logging.LogManager;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.helpers.Loader;

public class MainLoggingConfiguratorBase {
  
    public static void loadFile(File f) {
        Logger logger = Logger.getLogger("dku.logging");
        // Missing paths and directories are skipped quietly, and any failure while reading or
        // applying the file is printed to stderr instead of thrown, so startup continues.
        if (f.isFile()) {
            logger.info("Configuring additional logging settings from " + f);
            try (FileInputStream is = new FileInputStream(f)) {
                PropertyConfigurator.configure(is);
            } catch (Throwable t) {
                System.err.println("Failed to configure logging from: " + f);
                t.printStackTrace();
            }
        }
    }

    public static void loadJULFile(File f) {
        Logger logger = Logger.getLogger("dku.logging");
        if (f.isFile()) {
            logger.info("Configuring additional JUL logging settings from " + f);
            try (FileInputStream is = new FileInputStream(f)) {
                // readConfiguration reinitializes the JUL logging properties from this stream.
                LogManager.getLogManager().readConfiguration(is);
            } catch (Throwable t) {
                System.err.println("Failed to configure logging from: " + f);
                t.printStackTrace();
            }
        }
    }
    
    public static void loadMainLog4JProperties() {
        URL u = Loader.getResource("log4j.properties");
        // Without the resource, BasicConfigurator adds a console appender to the root logger so
        // output still appears.
        if (u == null) {
            System.err.println("Logging resource not found ...");
            BasicConfigurator.configure();
        } else {
            PropertyConfigurator.configure(Loader.getResource("log4j.properties"));
        }
    }
}
