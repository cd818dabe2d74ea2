/*
 * Fetches remote resources such as key sets through Nimbus's DefaultResourceRetriever with the
 * configured timeouts and size limit. When useProxy is on, the proxy is set once at construction,
 * and proxy credentials are applied to each new HTTP connection.
 */
package com.daltetra.dip.security.jwt;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dss.shadelib.com.nimbusds.jose.util.DefaultResourceRetriever;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches remote key sets, through the proxy when useProxy is set and a proxy is configured.
 */
public class ProxyResourceRetriever extends DefaultResourceRetriever {
    private final ProxySettings proxySettings;
    private final boolean useProxy;

    public ProxyResourceRetriever(int connectTimeout, int readTimeout, int sizeLimit, ProxySettings proxySettings, boolean useProxy) {
        super(connectTimeout, readTimeout, sizeLimit);
        this.proxySettings = proxySettings;
        this.useProxy = useProxy;
        // The proxy is set only when useProxy is on and the settings exist and define a proxy;
        // otherwise connections go direct.
        if (useProxy && proxySettings != null && proxySettings.hasProxy()) {
            setProxy(proxySettings.getProxy());
        }
    }

    /**
     * Reports the requested flag, not whether a proxy was actually set.
     */
    public boolean isUsingProxy() {
        return useProxy;
    }

    @Override
    protected HttpURLConnection openHTTPConnection(URL url) throws IOException {
        HttpURLConnection connection = super.openHTTPConnection(url);
        // Depends on useProxy alone, not on whether the constructor set a proxy.
        if (useProxy) {
            ProxyUtils.applyProxyAuthentication(proxySettings, connection);
        }
        return connection;
    }
}
