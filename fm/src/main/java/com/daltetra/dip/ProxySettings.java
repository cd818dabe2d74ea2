/*
 * Plain proxy settings with helpers that test for a proxy or for credentials and render them as
 * text.
 */
package com.daltetra.dip;

import org.apache.commons.lang3.StringUtils;

import java.net.InetSocketAddress;
import java.net.Proxy;

/** HTTP proxy used for outgoing calls; no host means no proxy. */
public class ProxySettings {
    public String host;
    public int port;
    public String username;
    public String password;

    public boolean hasProxy() {
        return StringUtils.isNotBlank(host);
    }

    public boolean hasAuthentication() {
        return StringUtils.isNotBlank(username);
    }

    public Proxy getProxy() {
        // Call this only when hasProxy is true, because InetSocketAddress refuses a null host and
        // a port outside 0 to 65535.
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
    }

    /** [user:password@]host:port, as in http_proxy variables. */
    public String getAsString() {
        // With username "u", no password, host "p" and port 3128, this gives "u:@p:3128". Without
        // a username it gives "p:3128".
        return (hasAuthentication() ? username + ":" + StringUtils.defaultString(password) + "@" : "") + host + ":" + port;
    }
}
