package com.daltetra.dip.directory;

import org.eclipse.jgit.util.StringUtils;

public class NodeConnection {
    /** Base node URL as seen from a distant instance */
    public final String url;
    /** Base node URL as seen in the UI */
    public final String externalUrl;
    public final String adminAPIKey;
    public final boolean trustAllSSLCertificates;

    /**
     * With no external URL, url serves for both.
     */
    public NodeConnection(String url, String adminAPIKey, boolean trustAllSSLCertificates) {
        this(url, null, adminAPIKey, trustAllSSLCertificates);
    }

    public NodeConnection(String url, String externalUrl, String adminAPIKey, boolean trustAllSSLCertificates) {
        this.url = url;
        // A null or empty externalUrl falls back to url, so it is non-null whenever url is.
        this.externalUrl = StringUtils.isEmptyOrNull(externalUrl) ? url : externalUrl;
        this.adminAPIKey = adminAPIKey;
        this.trustAllSSLCertificates = trustAllSSLCertificates;
    }
}
