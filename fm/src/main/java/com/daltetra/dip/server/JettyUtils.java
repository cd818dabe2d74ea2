/*
 * Jetty setup shared by the servers: an HTTP configuration that leaves out identifying response
 * headers, and the installation of a servlet context as a server's handler.
 */
package com.daltetra.dip.server;

import com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.HttpConfiguration;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.Server;

/**
 * Shared Jetty setup of the servers.
 */
public class JettyUtils {
    /**
     * The server does not announce its name and version in responses.
     */
    public static HttpConfiguration createHttpConfiguration() {
        HttpConfiguration config = new HttpConfiguration();
        // Leaves the Server header out of responses.
        config.setSendServerVersion(false);
        // Leaves the X-Powered-By header out of responses.
        config.setSendXPoweredBy(false);
        return config;
    }

    /**
     * The servlet context serves every request.
     */
    public static void addHandlers(Server server, ServletContextHandler sch) {
        // Replaces any handler already set, so the context is the server's only handler.
        server.setHandler(sch);
    }
}
