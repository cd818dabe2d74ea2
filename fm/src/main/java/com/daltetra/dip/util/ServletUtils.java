/*
 * Helpers for the HTTP layer. Two methods turn the cookies of a servlet request or of a WebSocket
 * upgrade request into a name-to-value map, with the same first-wins rule. The third builds a
 * servlet context without HTTP sessions, set up with a path and a form size limit.
 */
package com.daltetra.dip.util;

import com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.net.HttpCookie;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.websocket.api.UpgradeRequest;

public class ServletUtils {
    /** Cookies of the request by name; the first of several cookies with one name wins. */
    public static Map<String, String> parseCookies(HttpServletRequest req) {
        Map<String, String> ret = new HashMap<>();
        Cookie[] cookies = req.getCookies();
        // getCookies gives null when the request carries no cookies; the result is then an empty
        // map.
        if (cookies != null) {
            for (Cookie c : cookies) {
                // putIfAbsent keeps the first value: cookies a=1 then a=2 give a=1.
                ret.putIfAbsent(c.getName(), c.getValue());
            }
        }
        return ret;
    }

    /** Cookies of a WebSocket upgrade request by name; the first of several cookies with one name wins. */
    public static Map<String, String> parseCookies(UpgradeRequest req) {
        Map<String, String> ret = new HashMap<>();
        // A null cookie list is treated like no cookies and gives an empty map.
        if (req.getCookies() != null) {
            for (HttpCookie c : req.getCookies()) {
                ret.putIfAbsent(c.getName(), c.getValue());
            }
        }
        return ret;
    }

    /** A servlet context (no HTTP sessions) at contextPath, accepting form bodies up to maxFormContentSize bytes. */
    public static ServletContextHandler createServletContext(int maxFormContentSize, String contextPath) {
        ServletContextHandler sch = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        sch.setContextPath(contextPath);
        // A limit the context applies when it parses form bodies; it does not limit other request
        // bodies.
        sch.setMaxFormContentSize(maxFormContentSize);
        return sch;
    }
}
