/*
 * Builds GET, POST, PUT and DELETE requests for the InternalAPIClient base and passes null where
 * the base takes credentials. Each request URL is baseURI, then a slash, then the path. Every
 * request gets the base's additional headers before it is returned.
 */
package com.daltetra.common.rpc;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpDelete;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPut;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpRequestBase;

/**
 * An API client that sends requests without credentials.
 */
public class NoAuthAPIClient extends InternalAPIClient {

    public NoAuthAPIClient(String baseURI, boolean trustAllSSLCertificates) {
        super(baseURI, null, trustAllSSLCertificates);
    }

    public NoAuthAPIClient(String baseURI, boolean trustAllSSLCertificates, ProxySettings proxySettings, int connectTimeout, int socketTimeout) {
        super(baseURI, null, trustAllSSLCertificates, proxySettings, connectTimeout, socketTimeout);
    }

    /**
     * All four builders share this, so each request type gets the same extra headers. The generic
     * type lets each override return its own request class without a cast.
     */
    private <R extends HttpRequestBase> R prepare(R req) {
        setAdditionalHeadersInRequest(req);
        return req;
    }

    @Override
    protected HttpGet newGet(String path) {
        return prepare(new HttpGet(baseURI + "/" + path));
    }

    @Override
    protected HttpPost newPost(String path) {
        return prepare(new HttpPost(baseURI + "/" + path));
    }

    @Override
    protected HttpPut newPut(String path) {
        return prepare(new HttpPut(baseURI + "/" + path));
    }

    @Override
    protected HttpDelete newDelete(String path) {
        return prepare(new HttpDelete(baseURI + "/" + path));
    }
}
