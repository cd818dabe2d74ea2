/*
 * HTTP client for internal APIs that authenticates each request with an API key sent as HTTP Basic
 * credentials. The constructors reject a blank key and pass null as the second argument to
 * InternalAPIClient. Each request factory builds the URL from baseURI and the path, adds the
 * Authorization header, then the additional headers. The response handlers turn 404 and 405 into
 * IOExceptions that carry the body, delegate other codes to the parent, and rewrap JSON syntax
 * errors from the plain and the shaded Gson as IOExceptions.
 */
package com.daltetra.common.rpc;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.util.HTTPClientUtils;
import com.daltetra.dip.utils.StringUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.HttpRequest;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.auth.AuthenticationException;
import com.daltetra.dss.shadelib.org.apache.http.auth.UsernamePasswordCredentials;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpDelete;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPut;
import com.daltetra.dss.shadelib.org.apache.http.impl.auth.BasicScheme;
import com.google.common.base.Preconditions;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * An API client that uses API keys
 */
public class APIKeyAuthAPIClient extends InternalAPIClient {

    private String apiKey;

    public APIKeyAuthAPIClient(String baseURI, String apiKey, boolean trustAllSSLCertificates) {
        super(baseURI, null, trustAllSSLCertificates);
        // nullIfBlank maps an empty or whitespace-only key to null, so blank and missing keys both
        // fail here with "API key is missing".
        this.apiKey = Preconditions.checkNotNull(StringUtils.nullIfBlank(apiKey), "API key is missing");
    }

    public APIKeyAuthAPIClient(String baseURI, String apiKey, boolean trustAllSSLCertificates, ProxySettings proxySettings, int connectTimeout, int socketTimeout) {
        super(baseURI, null, trustAllSSLCertificates, proxySettings, connectTimeout, socketTimeout);
        this.apiKey = Preconditions.checkNotNull(StringUtils.nullIfBlank(apiKey), "API key is missing");
    }

    /**
     * The key is the Basic username with an empty password, giving an Authorization header of
     * "Basic " plus the Base64 of the key followed by a colon.
     */
    private void setAuth(HttpRequest method) {
        try {
            method.setHeader(new BasicScheme().authenticate(new UsernamePasswordCredentials(apiKey, ""), method, null));
        } catch (AuthenticationException e) {
            // Basic authentication of username and password credentials does not raise
            // AuthenticationException, so this branch is treated as unreachable.
            throw new Error("impossible", e); // can't happen
        }
    }

    @Override
    protected HttpGet newGet(String path) {
        // A slash is always inserted, so baseURI B and path p give B/p; a path that already starts
        // with a slash yields a double slash.
        HttpGet get = new HttpGet(baseURI + "/" + path);
        setAuth(get);
        setAdditionalHeadersInRequest(get);
        return get;
    }

    @Override
    protected HttpPost newPost(String path) {
        HttpPost post = new HttpPost(baseURI + "/" + path);
        setAuth(post);
        setAdditionalHeadersInRequest(post);
        return post;
    }

    @Override
    protected HttpPut newPut(String path) {
        HttpPut post = new HttpPut(baseURI + "/" + path);
        setAuth(post);
        setAdditionalHeadersInRequest(post);
        return post;
    }

    @Override
    protected HttpDelete newDelete(String path) {
        HttpDelete post = new HttpDelete(baseURI + "/" + path);
        setAuth(post);
        setAdditionalHeadersInRequest(post);
        return post;
    }

    /**
     * Text appended to error messages. It is empty here, and because the method is protected a
     * subclass can supply a hint.
     */
    protected String getPossibleBadInfraHint() {
        return "";
    }

    /**
     * Reads the whole response body as UTF-8 into the message. The exception is returned, not
     * thrown, so callers write throw handle404or405(...).
     */
    private IOException handle404or405(HttpResponse resp, int code) throws IOException {
        logger.warn("Got response code " + code);
        String s = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
        return new IOException("Unexpected error " + code + " on command" + getPossibleBadInfraHint() + "\n---\nError :" + s);
    }

    /**
     * Follows the same pattern: the caller throws the returned exception, and the original parse
     * error is kept as its cause.
     */
    private IOException handleJsonParseException(Exception e, int code) {
        logger.error("Got response code " + code + " but incorrect JSON", e);
        return new IOException("Command returned unexpected JSON data" + getPossibleBadInfraHint(), e);
    }

    @Override
    public <T> T handleJSONResp(HttpResponse resp, Class<T> ofClazz) throws IOException {
        // Uses HTTPClientUtils.handleAPIError as the default handler for error statuses.
        return handleJSONResp(resp, ofClazz, HTTPClientUtils::handleAPIError);
    }

    @Override
    public <T> T handleJSONResp(HttpResponse resp, Class<T> ofClazz, HTTPClientUtils.ApiErrorHandler errorHandler) throws IOException {
        int code = resp.getStatusLine().getStatusCode();
        // Checked before delegating, so these two codes never reach the parent handler and always
        // surface with the raw body text.
        if (code == 404 || code == 405) {
            throw handle404or405(resp, code);
        }
        try {
            return super.handleJSONResp(resp, ofClazz, errorHandler);
        } catch (JsonSyntaxException | com.daltetra.dss.shadelib.com.google.gson.JsonSyntaxException e) {
            throw handleJsonParseException(e, code);
        }
    }

    @Override
    public <T> T handleJSONResp(HttpResponse resp, TypeToken<T> ofClazz) throws IOException {
        // Runs the same 404/405 and JSON checks, but leaves error handling to the parent's default
        // for TypeToken responses.
        int code = resp.getStatusLine().getStatusCode();
        if (code == 404 || code == 405) {
            throw handle404or405(resp, code);
        }
        try {
            return super.handleJSONResp(resp, ofClazz);
        } catch (JsonSyntaxException | com.daltetra.dss.shadelib.com.google.gson.JsonSyntaxException e) {
            throw handleJsonParseException(e, code);
        }
    }

    @Override
    public String handleStringResp(HttpResponse resp) throws IOException {
         // Applies only the 404/405 check; there is no JSON to parse, so all other outcomes come
         // from the parent.
         int code = resp.getStatusLine().getStatusCode();
         if (code == 404 || code == 405) {
            throw handle404or405(resp, code);
        }
        return super.handleStringResp(resp);
    }

    private static Logger logger = Logger.getLogger("dku.api.intercom.client");

}
