/*
 * Wraps a pooled Apache HTTP client for calling a remote JSON API under a fixed base URI, offering
 * GET, POST, PUT and DELETE helpers whose bodies are JSON, URL-encoded forms, multipart uploads or
 * caller-supplied entities. Each helper builds its request through the newX factories, which join
 * the base URI and path and copy the shared extra headers. Most helpers then run the request
 * through the retrying execute loop and decode the reply as JSON or text; the stream variants send
 * it once and hand the open entity back to the caller. The extra-header map and the connection
 * pool are shared by every request made through one instance, and close releases the pool.
 */
package com.daltetra.common.rpc;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.util.HTTPClientUtils;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.HttpEntity;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.NameValuePair;
import com.daltetra.dss.shadelib.org.apache.http.client.ClientProtocolException;
import com.daltetra.dss.shadelib.org.apache.http.client.ResponseHandler;
import com.daltetra.dss.shadelib.org.apache.http.client.config.RequestConfig;
import com.daltetra.dss.shadelib.org.apache.http.client.entity.UrlEncodedFormEntity;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpDelete;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPut;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpRequestBase;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpUriRequest;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URIBuilder;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URLEncodedUtils;
import com.daltetra.dss.shadelib.org.apache.http.entity.ContentType;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.HttpMultipartMode;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.MultipartEntityBuilder;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.content.ByteArrayBody;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.content.FileBody;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.content.InputStreamBody;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.content.StringBody;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.CloseableHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.HttpClientBuilder;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.HttpClients;
import com.daltetra.dss.shadelib.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import com.daltetra.dss.shadelib.org.apache.http.message.BasicNameValuePair;
import com.daltetra.dss.shadelib.org.apache.http.params.HttpConnectionParams;
import com.daltetra.dss.shadelib.org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * AutoCloseable so it can sit in try-with-resources; close shuts the underlying client and only
 * logs a failure instead of throwing.
 */
public class ExternalJSONAPIClient implements AutoCloseable {
    /**
     * Prefix of every request URL: the factories append "/" and then the path, so base "B" with
     * path "items" yields "B/items", and a base ending in "/" yields "B//items".
     */
    protected String baseURI;
    /**
     * Headers copied onto each request when it is created; a later addHeader does not reach
     * requests already built, and a repeated key keeps only its last value.
     */
    private Map<String, String> additionalHeaders = new HashMap<>();
    /**
     * Built once in the constructor and shared by all calls; its pool allows at most 10 open
     * connections in total and 10 per route.
     */
    private final CloseableHttpClient httpClient;
    /**
     * Consulted only by execute, after a response handler fails; the streaming methods never reach
     * it.
     */
    private final ResponseRetryStrategy responseRetryStrategy;

    /**
     * Raised for any status the response handlers do not accept; being an IOException it passes
     * through execute's retry check and the methods' throws clauses without wrapping.
     */
    public static class JSONAPIClientException extends IOException {
        private static final long serialVersionUID = 1L;

        public final int httpCode;
        public final String responseText;

        /**
         * The message joins both values, so code 404 with body "missing" reads "HTTP code: 404,
         * response: missing".
         */
        public JSONAPIClientException(int httpCode, String responseText) {
            super("HTTP code: " + httpCode + ", response: " + responseText);
            this.httpCode = httpCode;
            this.responseText = responseText;
        }


    }

    /**
     * Uses a retry strategy that never retries and applies no builder customization.
     */
    public ExternalJSONAPIClient(String baseURI, String serverCertPEM, boolean trustAllSSLCertificates, ProxySettings proxySettings) {
        this(baseURI, serverCertPEM, trustAllSSLCertificates, proxySettings, new NoOpResponseRetryStrategy(), null);
    }

    /**
     * Order matters here: proxy, pool and default timeouts go onto the builder first, so the
     * optional callback runs last and can override any of them before the client is built.
     * getSocketTimeout and getConnectTimeout are called during construction, so a subclass
     * override runs before that subclass's own fields are initialised and must not rely on them.
     */
    public ExternalJSONAPIClient(String baseURI, String serverCertPEM, boolean trustAllSSLCertificates, ProxySettings proxySettings, ResponseRetryStrategy responseRetryStrategy, @Nullable Consumer<HttpClientBuilder> customizeBuilderCallback) {
        this.baseURI = baseURI;
        HttpClientBuilder builder = HttpClients.custom();
        ProxyUtils.applyProxySettings(proxySettings, builder);
        PoolingHttpClientConnectionManager cm = HTTPClientUtils.buildPoolingHttpClientConnectionManager(serverCertPEM, trustAllSSLCertificates);
        // Because both limits are 10, a single route may use the whole pool; an entity returned by
        // a streaming method keeps its connection leased until the caller consumes it.
        cm.setMaxTotal(10);
        cm.setDefaultMaxPerRoute(10);
        // With the default getters both values are zero, which Apache treats as no time limit.
        RequestConfig config = RequestConfig.custom()
            .setSocketTimeout(getSocketTimeout())
            .setConnectTimeout(getConnectTimeout())
            .build();
        builder.setConnectionManager(cm).setDefaultRequestConfig(config);
        if (customizeBuilderCallback != null) {
            customizeBuilderCallback.accept(builder);
        }
        this.httpClient = builder.build();
        this.responseRetryStrategy = responseRetryStrategy;
    }

    @Override
    public void close() {
        // Errors are logged at warn level and swallowed, so close never throws.
        try {
            httpClient.close();;
        } catch (Exception err) {
            logger.warn("Failed to close API client", err);
        }
    }

    /**
     * The path may already carry a query string, as getToJSON and delete pass it; headers are
     * copied at this moment, so the request sees the header map as it is now.
     */
    protected HttpGet newGet(String path) throws Exception {
        HttpGet get = new HttpGet(baseURI + "/" + path);
        setAdditionalHeadersInRequest(get);
        return get;
    }

    protected HttpPost newPost(String path) throws Exception {
        HttpPost post = new HttpPost(baseURI + "/" + path);
        setAdditionalHeadersInRequest(post);
        return post;
    }

    protected HttpPut newPut(String path) throws Exception {
        HttpPut put = new HttpPut(baseURI + "/" + path);
        setAdditionalHeadersInRequest(put);
        return put;
    }

    protected HttpDelete newDelete(String path) throws Exception {
        HttpDelete del = new HttpDelete(baseURI + "/" + path);
        setAdditionalHeadersInRequest(del);
        return del;
    }

    /**
     * Uses addHeader rather than setHeader, so a name already present on the request gains a
     * second value instead of being replaced.
     */
    protected void setAdditionalHeadersInRequest(HttpRequestBase req) {
        for (Map.Entry<String, String> e: additionalHeaders.entrySet()) {
            req.addHeader(e.getKey(), e.getValue());
        }
    }

    /**
     * Takes effect only for requests created after this call.
     */
    public void addHeader(String key, String value) {
        additionalHeaders.put(key, value);
    }

    /**
     * Connect timeout in milliseconds for the default request config; overridable, but read only
     * once, in the constructor.
     */
    protected int getConnectTimeout() {
        return 0;
    }

    /**
     * Read timeout in milliseconds, likewise read only at construction.
     */
    protected int getSocketTimeout() {
        return 0;
    }

    /**
     * Serializes arg with JSON.toHttpEntity and sets Content-Type with setHeader, which replaces a
     * Content-Type copied from the extra headers instead of adding a second one.
     */
    protected HttpPost newJSONPost(String method, Object arg) throws Exception {
        HttpPost post = newPost(method);
        post.setHeader("Content-Type", "application/json");
        post.setEntity(JSON.toHttpEntity(arg));
        return post;
    }

    /**
     * Sets connect and read timeouts, in milliseconds, on this request's own parameters and leaves
     * the client-wide defaults untouched; it sets no Content-Type header of its own.
     */
    protected HttpPost newJSONPost(String method, int timeout, Object arg) throws Exception {
        HttpPost post = newPost(method);
        HttpConnectionParams.setConnectionTimeout(post.getParams(), timeout);
        HttpConnectionParams.setSoTimeout(post.getParams(), timeout);
        post.setEntity(JSON.toHttpEntity(arg));
        return post;
    }

    /**
     * Builds a PUT whose body is arg serialized by JSON.toHttpEntity.
     */
    protected HttpPut newJSONPut(String method, Object arg) throws Exception {
        HttpPut put = newPut(method);
        put.setEntity(JSON.toHttpEntity(arg));
        return put;
    }

    /**
     * Timed variant of the above; the local is named post but holds the PUT.
     */
    protected HttpPut newJSONPut(String method, int timeout, Object arg) throws Exception {
        HttpPut post = newPut(method);
        HttpConnectionParams.setConnectionTimeout(post.getParams(), timeout);
        HttpConnectionParams.setSoTimeout(post.getParams(), timeout);
        post.setEntity(JSON.toHttpEntity(arg));
        return post;
    }

    /**
     * Attaches an already built entity as it is; callers set any Content-Type themselves, as
     * postFormAndMultipartToJSON does.
     */
    protected HttpPost newAnyPost(String method, HttpEntity entity) throws Exception {
        HttpPost post = newPost(method);
        post.setEntity(entity);
        return post;
    }

    /**
     * Public, unlike the other factories, so outside code can build a timed POST and run it
     * through executeToJSON.
     */
    public HttpPost newAnyPost(String method, int timeout, HttpEntity entity) throws Exception {
        HttpPost post = newPost(method);
        HttpConnectionParams.setConnectionTimeout(post.getParams(), timeout);
        HttpConnectionParams.setSoTimeout(post.getParams(), timeout);
        post.setEntity(entity);
        return post;
    }

    /**
     * args alternates name and value: names must be Strings and the count even, and values go
     * through String.valueOf, so null becomes "null". With method "items" and args ("limit", 5,
     * "tag", "x") the path becomes "items?limit=5&tag=x"; with no args no "?" is added.
     */
    public <T> T getToJSON(String method, Class<T> ofClazz, Object... args) throws IOException {
        List <NameValuePair> nvps = new ArrayList <NameValuePair>();
        for (int i = 0; i < args.length; i+=2) {
            nvps.add(new BasicNameValuePair((String)args[i], String.valueOf(args[i+1])));
        }
        HttpGet get;
        try {
            get = newGet(method + (args.length > 0 ? "?" + URLEncodedUtils.format(nvps, StandardCharsets.UTF_8) : ""));
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        logger.info("Sending get to " + get.getURI());
        // The handler maps 200 and 201 to a parsed object and 204 to null; rethrow lets its
        // IOException leave the lambda unwrapped so execute can decide on a retry.
        return execute(get, resp -> {
            try {
                return handleJSONResp(resp, ofClazz);
            } catch (Throwable t) {
                rethrow(t);
                // Never reached, since rethrow always throws; the compiler still needs a return
                // after what it sees as an ordinary call.
                return null;
            }
        });
    }

    /**
     * While the call runs, pm.abort() is registered with FutureAborter so an abort raised there
     * cancels the request in flight; try-with-resources closes the hook on every exit path.
     */
    public <T> T postObjectToJSON(String method, Class<T> ofClazz, Object arg) throws IOException {
        HttpPost pm;
        try {
            pm = newJSONPost(method, arg);
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        try (FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(new Runnable() {
            public void run() {
                pm.abort();
            }
        })) {
            return execute(pm, resp -> {
                try {
                    return handleJSONResp(resp, ofClazz);
                } catch (Throwable t) {
                    rethrow(t);
                    return null;
                }
            });
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * PUT counterpart of postObjectToJSON, with the same abort hook and exception wrapping.
     */
    public <T> T putObjectToJSON(String method, Class<T> ofClazz, Object arg) throws IOException {
        HttpPut pm;
        try {
            pm = newJSONPut(method, arg);
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        try (FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(new Runnable() {
            public void run() {
                pm.abort();
            }
        })) {
            return execute(pm, resp -> {
                try {
                    return handleJSONResp(resp, ofClazz);
                } catch (Throwable t) {
                    rethrow(t);
                    return null;
                }
            });
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Timed variant; it registers no abort hook, so only the per-request timeouts bound the wait.
     */
    public <T> T postObjectToJSON(String method, int timeout, Class<T> ofClazz, Object arg) throws IOException {
        HttpPost pm;
        try {
            pm = newJSONPost(method, timeout, arg);
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        return execute(pm, resp -> {
            try {
                return handleJSONResp(resp, ofClazz);
            } catch (Throwable t) {
                rethrow(t);
                return null;
            }
        });
    }

    /**
     * Executes the request and handles the response, re-executing it as long as the retry strategy allows it.
     */
    private <T> T execute(HttpUriRequest httpUriRequest, ResponseHandler<T> responseHandler) throws IOException {
        // Counts executions made so far, so the strategy first sees 1 after the first failed
        // handling.
        int executionCount = 1;

        while (true) {
            // An IOException from sending the request itself, such as a refused connection, is
            // thrown from here and is never offered to the retry strategy.
            HttpResponse resp = httpClient.execute(httpUriRequest);
            try {
                return responseHandler.handleResponse(resp);
            } catch (IOException e) {
                // With a strategy allowing up to three executions, failures at counts 1 and 2 loop
                // again and the failure at count 3 is thrown.
                if (responseRetryStrategy.canRetry(e, resp, executionCount)) {
                    executionCount++;
                    continue;
                }
                throw e;
            } finally {
                // Runs on return, on continue and on throw, so the entity is drained and its
                // connection returned to the pool before a retry or exit; response handlers must
                // therefore finish reading before they return.
                EntityUtils.consume(resp.getEntity());
            }
        }
    }


    /**
     * Sends args as a UTF-8 URL-encoded form body, paired as in getToJSON: ("a", 1, "b", true)
     * becomes a=1&b=true.
     */
    public <T> T postFormToJSON(String method, Class<T> ofClazz, Object ...args) throws IOException {
        List <NameValuePair> nvps = new ArrayList <NameValuePair>();
        for (int i = 0; i < args.length; i+=2) {
            nvps.add(new BasicNameValuePair((String)args[i], String.valueOf(args[i+1])));
        }
        HttpPost post;
        try {
            post = newAnyPost(method, new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        return execute(post, resp -> {
            try {
                return handleJSONResp(resp, ofClazz);
            } catch (Throwable t) {
                rethrow(t);
                return null;
            }
        });
    }

    /**
     * Uploads a file from disk as the part named "file" with a generic binary type and the given
     * fileName; the remaining args become text parts.
     */
    public <T> T postFormAndFileToJSON(String method, Class<T> ofClazz, final File file, String fileName, Object ...args) throws IOException {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addPart("file", new FileBody(file, ContentType.DEFAULT_BINARY, fileName));
        return postFormAndMultipartToJSON(method, ofClazz, builder, args);
    }

    /**
     * Stream variant; the stream is read when the request is sent, not here.
     */
    public <T> T postFormAndFileToJSON(String method, Class<T> ofClazz, final InputStream file, String fileName, Object ...args) throws IOException {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addPart("file", new InputStreamBody(file, ContentType.DEFAULT_BINARY, fileName));
        return postFormAndMultipartToJSON(method, ofClazz, builder, args);
    }

    /**
     * In-memory variant of the same upload.
     */
    public <T> T postFormAndFileToJSON(String method, Class<T> ofClazz, final byte[] file, String fileName, Object ...args) throws IOException {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addPart("file", new ByteArrayBody(file, ContentType.DEFAULT_BINARY, fileName));
        return postFormAndMultipartToJSON(method, ofClazz, builder, args);
    }

    /**
     * Each pair of args becomes a text part added after the file part. Both log lines write at
     * info level, the second with all arg values joined with no separator.
     */
    private <T> T postFormAndMultipartToJSON(String method, Class<T> ofClazz, MultipartEntityBuilder builder, Object ...args)
            throws IOException, ClientProtocolException {
        logger.info("postFormAndMultiPart");
        logger.info("ARGS " + StringUtils.join(args));

        for (int i = 0; i < args.length; i += 2) {
            builder.addPart((String) args[i], new StringBody(String.valueOf(args[i + 1]), ContentType.MULTIPART_FORM_DATA));
        }

        HttpPost post;
        try {
            HttpEntity entity = builder.build();
            post = newAnyPost(method, entity);
            // The header is copied from the built entity because its value carries the multipart
            // boundary the server needs to split the parts.
            post.setHeader(entity.getContentType());
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        return execute(post, resp -> {
            try {
                return handleJSONResp(resp, ofClazz);
            } catch (Throwable t) {
                rethrow(t);
                return null;
            }
        });
    }

    /**
     * Timed form variant, with the same pairing rules as postFormToJSON.
     */
    public <T> T postFormToJSON(String method, int timeout, Class<T> ofClazz, Object ...args) throws IOException {
        List <NameValuePair> nvps = new ArrayList <NameValuePair>();
        for (int i = 0; i < args.length; i+=2) {
            nvps.add(new BasicNameValuePair((String)args[i], String.valueOf(args[i+1])));
        }
        HttpPost post;
        try {
            post = newAnyPost(method, timeout, new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        return execute(post, resp -> {
            try {
                return handleJSONResp(resp, ofClazz);
            } catch (Throwable t) {
                rethrow(t);
                return null;
            }
        });
    }

    /**
     * Sends a caller-built entity with per-request timeouts and decodes a JSON reply through the
     * retry loop.
     */
    public <T> T postEntityToJSON(String method, int timeout, Class<T> ofClazz, HttpEntity entity) throws IOException {
        HttpPost post;
        try {
            post = newAnyPost(method, timeout, entity);
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        return execute(post, resp -> {
            try {
                return handleJSONResp(resp, ofClazz);
            } catch (Throwable t) {
                rethrow(t);
                return null;
            }
        });
    }


    /**
     * Runs a request the caller built, for example through the public newAnyPost, through the same
     * retry loop and JSON decoding; no extra headers are added here, so they must already be on
     * the request.
     */
    public <T> T executeToJSON(HttpUriRequest method, Class<T> ofClazz) throws IOException {
        return execute(method, resp -> {
            try {
                return handleJSONResp(resp, ofClazz);
            } catch (Throwable t) {
                rethrow(t);
                return null;
            }
        });
    }

    /**
     * Form POST whose 200 reply is returned as UTF-8 text; 204 gives null and, unlike the JSON
     * helpers, 201 counts as an error.
     */
    public String postFormToStringV(String method, Object ... args) throws IOException {
        List <NameValuePair> nvps = new ArrayList <NameValuePair>();
        for (int i = 0; i < args.length; i+=2) {
            nvps.add(new BasicNameValuePair((String)args[i], String.valueOf(args[i+1])));
        }
        HttpPost post;
        try {
            post = newAnyPost(method, new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        return execute(post, resp -> {
            try {
                return handleStringResp(resp);
            } catch (Throwable t) {
                rethrow(t);
                return null;
            }
        });
    }

    /**
     * List form of postFormToStringV with the same pairing: an even size, with String names at
     * even indexes.
     */
    public String postFormToString(String method, List<Object> args) throws IOException {
        List <NameValuePair> nvps = new ArrayList <NameValuePair>();
        for (int i = 0; i < args.size(); i+=2) {
            nvps.add(new BasicNameValuePair((String)args.get(i), String.valueOf(args.get(i+1))));
        }
        HttpPost post;
        try {
            post = newAnyPost(method, new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        return execute(post, resp -> {
            try {
                return handleStringResp(resp);
            } catch (Throwable t) {
                rethrow(t);
                return null;
            }
        });
    }

    /**
     * Posts body as JSON and returns the reply as text under the same status rules as
     * handleStringResp.
     */
    public String postJSONToString(String method, Object body) throws IOException {
        HttpPost post;
        try {
            post = newJSONPost(method, body);
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        return execute(post, resp -> {
            try {
                return handleStringResp(resp);
            } catch (Throwable t) {
                rethrow(t);
                return null;
            }
        });
    }

    /**
     * Posts a caller-built entity with the FutureAborter hook and exception wrapping of
     * postObjectToJSON.
     */
    public <T> T postAnyToJSON(String method, Class<T> ofClazz, HttpEntity entity) throws IOException {
        HttpPost pm;
        try {
            pm = newAnyPost(method, entity);
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        try (FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(new Runnable() {
            public void run() {
                pm.abort();
            }
        })) {
            return execute(pm, resp -> {
                try {
                    return handleJSONResp(resp, ofClazz);
                } catch (Throwable t) {
                    rethrow(t);
                    return null;
                }
            });
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }


    /**
     * Returns only the entity; null means the server answered 204. The caller owns the entity and
     * must consume it to free the pooled connection.
     */
    public HttpEntity postJSONToStream(String method, int timeout, Object arg) throws IOException {
        EntityAndRequest entityAndRequest = postJSONToStreamAndRequest(method, timeout, arg);
        return entityAndRequest == null ? null : entityAndRequest.entity;
    }

    /**
     * GET counterpart, with the same null and ownership rules.
     */
    public HttpEntity getToStream(String method, int timeout) throws IOException {
        EntityAndRequest entityAndRequest = getToStreamAndRequest(method, timeout);
        return entityAndRequest == null ? null : entityAndRequest.entity;
    }

    /**
     * Sends once, bypassing execute and the retry strategy, because on 200 the entity is handed
     * back unread.
     */
    public EntityAndRequest postJSONToStreamAndRequest(String method, int timeout, Object arg) throws IOException {
        HttpPost pm;
        try {
            pm = newJSONPost(method, timeout, arg);
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }

        HttpResponse resp = httpClient.execute(pm);
        int code = resp.getStatusLine().getStatusCode();
        // A 204 has no useful body, so it is drained here and null returned.
        if (code == 204) {
            EntityUtils.consume(resp.getEntity());
            return null;
        } else if (code == 200){
            // Returned unconsumed together with the request, so the caller keeps a handle it can
            // abort while reading.
            return new EntityAndRequest(resp.getEntity(), pm);
        } else {
            // The check uses contains, so a header such as "application/json; charset=utf-8" also
            // takes the APIError path; the body is consumed in finally whether parsing succeeds or
            // throws.
            if (resp.getEntity().getContentType() != null && resp.getEntity().getContentType().getValue().contains("application/json")) {
                try {
                    APIError apiError = JSON.parse(resp.getEntity().getContent(), APIError.class);
                    throw new APIError.APIErrorException(apiError);
                } finally {
                    EntityUtils.consume(resp.getEntity());
                }
            } else {
                try {
                    // A non-JSON body is read whole as UTF-8 into the exception message.
                    String s = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
                    throw new IOException("Unknown error on command: " + s);
                } finally {
                    EntityUtils.consume(resp.getEntity());
                }
            }
        }
    }

    /**
     * GET variant of the above; the timeouts are set inside the try, so a failure there is
     * reported as a request-creation error.
     */
    public EntityAndRequest getToStreamAndRequest(String method, int timeout) throws IOException {
        HttpGet pm;
        try {
            pm = newGet(method);
            HttpConnectionParams.setConnectionTimeout(pm.getParams(), timeout);
            HttpConnectionParams.setSoTimeout(pm.getParams(), timeout);
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }

        HttpResponse resp = httpClient.execute(pm);
        int code = resp.getStatusLine().getStatusCode();
        if (code == 204) {
            EntityUtils.consume(resp.getEntity());
            return null;
        } else if (code == 200){
            return new EntityAndRequest(resp.getEntity(), pm);
        } else {
            if (resp.getEntity().getContentType() != null && resp.getEntity().getContentType().getValue().contains("application/json")) {
                try {
                    APIError apiError = JSON.parse(resp.getEntity().getContent(), APIError.class);
                    throw new APIError.APIErrorException(apiError);
                } finally {
                    EntityUtils.consume(resp.getEntity());
                }
            } else {
                try {
                    String s = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
                    throw new IOException("Unknown error on command: " + s);
                } finally {
                    EntityUtils.consume(resp.getEntity());
                }
            }
        }
    }

    /**
     * Pairs a live entity with the request that produced it; both fields are public and mutable.
     */
    public static class EntityAndRequest {
        public HttpRequestBase request;
        public HttpEntity entity;
        EntityAndRequest(HttpEntity entity, HttpRequestBase request) {
            this.entity = entity;
            this.request = request;
        }
    }

    /**
     * Form POST returning the live entity on 200 and null on 204, with the same error mapping as
     * the other stream methods and no retry.
     */
    public HttpEntity postFormToStream(String method, Object ...args) throws IOException {
        List <NameValuePair> nvps = new ArrayList <NameValuePair>();
        for (int i = 0; i < args.length; i+=2) {
            nvps.add(new BasicNameValuePair((String)args[i], String.valueOf(args[i+1])));
        }
        HttpPost post;
        try {
            post = newAnyPost(method, new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }

        HttpResponse resp = httpClient.execute(post);
        int code = resp.getStatusLine().getStatusCode();
        if (code == 204) {
            EntityUtils.consume(resp.getEntity());
            return null;
        } else if (code == 200){
            return resp.getEntity();
        } else {
            if (resp.getEntity().getContentType() != null && resp.getEntity().getContentType().getValue().contains("application/json")) {
                try {
                    // Only the JSON error branch logs the status code.
                    logger.error("received error code " + code);
                    APIError apiError = JSON.parse(resp.getEntity().getContent(), APIError.class);
                    throw new APIError.APIErrorException(apiError);
                } finally {
                    EntityUtils.consume(resp.getEntity());
                }
            } else {
                try {
                    String s = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
                    throw new IOException("Unknown error on command: " + s);
                } finally {
                    EntityUtils.consume(resp.getEntity());
                }
            }
        }
    }

    /**
     * URIBuilder adds and encodes the query, so method "jobs/3" with args ("force", true) becomes
     * "jobs/3?force=true", which newDelete appends to the base URI after a slash.
     */
    public <T> T delete(String method, Class<T> ofClazz, Object ...args) throws IOException {
        URIBuilder builder = new URIBuilder().setPath(method);
        for (int i = 0; i < args.length; i+=2) {
            builder.addParameter((String)args[i], String.valueOf(args[i+1]));
        }
        String pathAndQuery = builder.toString();
        logger.info("DELETE PATH " + pathAndQuery);
        HttpDelete pm;

        try {
            pm = newDelete(pathAndQuery);
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        return execute(pm, resp -> {
            try {
                return handleJSONResp(resp, ofClazz);
            } catch (Throwable t) {
                rethrow(t);
                return null;
            }
        });

    }


    /**
     * Shared JSON decoder for execute: 204 yields null, 200 and 201 are parsed into ofClazz, and
     * any other code throws JSONAPIClientException carrying the body read as UTF-8. The entity is
     * left for execute's finally to drain.
     */
    private <T> T handleJSONResp(HttpResponse resp, Class<T> ofClazz) throws IOException {
        int code = resp.getStatusLine().getStatusCode();
        if (code == 204) {
            return null;
        } else if (code == 200 || code == 201) {
            return JSON.parse(resp.getEntity().getContent(), ofClazz);
        } else {
            String s = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
            throw new JSONAPIClientException(code, s);
        }
    }


    /**
     * Like handleJSONResp, but returns the body as UTF-8 text and accepts only 200 as success.
     */
    private String handleStringResp(HttpResponse resp) throws IOException {
        int code = resp.getStatusLine().getStatusCode();
        if (code == 204) {
            return null;
        } else if (code == 200) {
            return IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
        } else {
            String s = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
            throw new JSONAPIClientException(code, s);
        }
    }

    /**
     * Rethrows any throwable, checked or not, without having to declare it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unwrapped; at
        // the call sites T is inferred as RuntimeException, which is why callers need not declare
        // checked exceptions.
        throw (T) thrown;
    }

    /**
     * Shared by all instances; used for request tracing and close failures.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.api.client");

    /**
     * Default strategy: every failure is final, so execute makes exactly one attempt.
     */
    public static class NoOpResponseRetryStrategy implements ResponseRetryStrategy {
        @Override
        public boolean canRetry(IOException e, HttpResponse resp, int executionCount) {
            return false;
        }
    }

    /**
     * Called only by execute, after the response handler threw; resp is the response whose
     * handling failed and executionCount starts at 1. Returning true re-executes the same request
     * object.
     */
    public interface ResponseRetryStrategy {
        boolean canRetry(IOException e, HttpResponse resp, int executionCount);
    }
}
