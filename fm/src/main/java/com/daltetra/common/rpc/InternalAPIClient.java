/*
 * Wraps a pooled Apache HttpClient to call a JSON-over-HTTP API, where a subclass turns each path
 * into a concrete request through the four abstract newGet/newPost/newPut/newDelete factories.
 * Every public call follows one path: build the request through those factories with an optional
 * JSON, url-encoded form or multipart body, execute it on the shared client, then hand the
 * response to HTTPClientUtils to map it to JSON, a string or a stream. Methods that return a
 * parsed value consume the response entity in a finally block, which returns the pooled
 * connection. Methods that return a stream or an entity leave that release to the caller. The
 * client, the extra-header map and the timeouts are shared by all calls, and close() shuts the
 * client down.
 */
package com.daltetra.common.rpc;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.util.HTTPClientUtils;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.HttpEntity;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.NameValuePair;
import com.daltetra.dss.shadelib.org.apache.http.client.ClientProtocolException;
import com.daltetra.dss.shadelib.org.apache.http.client.config.RequestConfig;
import com.daltetra.dss.shadelib.org.apache.http.client.entity.UrlEncodedFormEntity;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpDelete;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPut;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpRequestBase;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URIBuilder;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URLEncodedUtils;
import com.daltetra.dss.shadelib.org.apache.http.config.Registry;
import com.daltetra.dss.shadelib.org.apache.http.config.RegistryBuilder;
import com.daltetra.dss.shadelib.org.apache.http.conn.socket.ConnectionSocketFactory;
import com.daltetra.dss.shadelib.org.apache.http.conn.socket.PlainConnectionSocketFactory;
import com.daltetra.dss.shadelib.org.apache.http.conn.ssl.NoopHostnameVerifier;
import com.daltetra.dss.shadelib.org.apache.http.conn.ssl.SSLConnectionSocketFactory;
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
import com.daltetra.dss.shadelib.org.apache.http.ssl.SSLContexts;
import com.daltetra.dss.shadelib.org.apache.http.util.EntityUtils;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Subclasses decide how a path becomes a full request, including whether they use baseURI and
 * setAdditionalHeadersInRequest; every request built here goes through their factories, and any
 * exception a factory throws surfaces as an IOException with the message "Failed to create
 * request".
 */
public abstract class InternalAPIClient implements AutoCloseable {

    /**
     * Assigned once in the constructor and never read in this class; it is protected so that
     * subclass factories can build full URIs from it.
     */
    protected String baseURI;

    /**
     * Headers that setAdditionalHeadersInRequest copies onto a request; keys are unique, so adding
     * a key again replaces its earlier value.
     */
    private Map<String, String> additionalHeaders = new HashMap<>();

    /**
     * Single client built in the constructor and used by every call; its pool allows at most 10
     * leased connections, so entities left unconsumed reduce what other calls can get.
     */
    private CloseableHttpClient httpClient;
    /**
     * Milliseconds fed into the default RequestConfig; 0, which the short constructor passes,
     * means no timeout in Apache HttpClient.
     */
    private final int connectTimeout;
    private final int socketTimeout;

    /**
     * Delegates with no proxy settings and 0/0 timeouts, so requests that carry no timeout of
     * their own wait indefinitely to connect and to read.
     */
    protected InternalAPIClient(String pBaseURI, String serverCertPEM, boolean trustAllSSLCertificates) {
        this(pBaseURI, serverCertPEM, trustAllSSLCertificates, null, 0, 0);
    }

    /**
     * A non-blank serverCertPEM takes precedence over trustAllSSLCertificates; with neither, the
     * pool uses HttpClient's default socket factories. Any failure while building the SSL setup is
     * rethrown as a RuntimeException, so the constructor either returns a working client or
     * throws.
     */
    protected InternalAPIClient(String pBaseURI, String serverCertPEM, boolean trustAllSSLCertificates,
            ProxySettings proxySettings, int connectTimeout, int socketTimeout) {
        baseURI = pBaseURI;

        // Both fields must be set before the RequestConfig below is built, because the config
        // reads them through the overridable getters; a subclass override of those getters runs
        // here, before the subclass's own fields are initialised.
        this.connectTimeout = connectTimeout;
        this.socketTimeout = socketTimeout;

        RequestConfig config = RequestConfig.custom()
                .setSocketTimeout(getSocketTimeout())
                .setConnectTimeout(getConnectTimeout())
                .build();

        HttpClientBuilder builder = HttpClients.custom();

        // Proxy settings must go onto the builder before builder.build() at the end, since only
        // what is set on the builder reaches the client.
        ProxyUtils.applyProxySettings(proxySettings, builder);

        PoolingHttpClientConnectionManager cm;
        // isNotBlank treats null, empty and whitespace-only PEM text as absent, so such input
        // falls through to the trust-all flag.
        if (StringUtils.isNotBlank(serverCertPEM)) {
            logger.info("Enabling manual trust of server cert");
            try {
                // The trust store holds only the certificates parsed from the PEM, so an https
                // peer is accepted when its chain validates against them; the null second argument
                // means no custom trust strategy is added.
                SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(
                        PEMUtils.createTrustStoreFromPEM(serverCertPEM), null).build();
                // NoopHostnameVerifier turns off hostname checks, so the certificate subject need
                // not match the host being called; plain http keeps the default plain socket
                // factory.
                Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.INSTANCE)
                        .register("https", new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE))
                        .build();
                cm = new PoolingHttpClientConnectionManager(registry);
            } catch (Exception e) {
                // The cause is kept, so the underlying PEM-parsing or SSLContext failure stays
                // visible in the stack trace.
                throw new RuntimeException("Failed to trust certificates", e);
            }
        } else if (trustAllSSLCertificates) {
            logger.info("Enabling trust of all certificates");
            try {
                // The trust strategy returns true for every chain and auth type, so any server
                // certificate is accepted without chain validation.
                SSLContext sslContext = SSLContexts.custom().loadTrustMaterial((chain, authType) -> true).build();
                Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.INSTANCE)
                        .register("https", new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE))
                        .build();
                cm = new PoolingHttpClientConnectionManager(registry);
            } catch (Exception e) {
                throw new RuntimeException("Failed to trust certificates", e);
            }
        } else {
            // The default pool uses HttpClient's standard http and https socket factories together
            // with the JVM's default trust.
            cm = new PoolingHttpClientConnectionManager();
        }

        // The config becomes the default for any request that carries no RequestConfig of its own.
        builder.setConnectionManager(cm).setDefaultRequestConfig(config);
        // Both limits are 10, and all calls to one server share one route, so at most 10 requests
        // to it run at once; an eleventh execute waits until a connection is returned by consuming
        // or closing an entity.
        cm.setMaxTotal(10);
        cm.setDefaultMaxPerRoute(10);
        httpClient = builder.build();
    }

    /**
     * Exceptions from closing are logged at warn level and swallowed, so close() does not throw.
     */
    @Override
    public void close() {
        try {
            httpClient.close();
        } catch (Exception e) {
            logger.warn("Failed to close API client", e);
        }
    }

    /**
     * Implemented by subclasses; every request method here calls one of these factories with the
     * path, with the query already appended for the form GET and DELETE variants, and wraps
     * whatever they throw in an IOException.
     */
    protected abstract HttpGet newGet(String path) throws Exception;

    protected abstract HttpPost newPost(String path) throws Exception;

    protected abstract HttpPut newPut(String method) throws Exception;

    protected abstract HttpDelete newDelete(String method) throws Exception;

    /**
     * setHeader replaces any header of the same name already on the request, so map entries
     * override earlier values, and the call-origin header, set last, overrides a map entry with
     * that key.
     */
    protected void setAdditionalHeadersInRequest(HttpRequestBase req) {
        for (Map.Entry<String, String> e : additionalHeaders.entrySet()) {
            req.setHeader(e.getKey(), e.getValue());
        }
        // The origin header is added only when the process type is known; otherwise the request
        // goes out without it.
        MainLoggingConfigurator.ProcessType processType = DKUApp.getProcessType();
        if (processType != null) {
            req.setHeader("X-DKU-CallOrigin", processType.name());
        }
    }

    /**
     * A later call with the same key overwrites the earlier value; headers only reach requests
     * that go through setAdditionalHeadersInRequest.
     */
    public void addHeader(String key, String value) {
        additionalHeaders.put(key, value);
    }

    /**
     * Merges into the existing map rather than replacing it, so previously added keys that are
     * absent from map are kept.
     */
    public void addHeaders(Map<String, String> map) {
        for (Map.Entry<String, String> e : map.entrySet()) {
            additionalHeaders.put(e.getKey(), e.getValue());
        }
    }

    protected int getConnectTimeout() {
        return connectTimeout;
    }

    protected int getSocketTimeout() {
        return socketTimeout;
    }

    /**
     * Creates a POST request with a JSON payload
     *
     * @param method The path to send the POST
     * @param arg A JSON Serializable object
     * @return HttpPost object
     */
    protected HttpPost newJSONPost(String method, Object arg) throws Exception {
        HttpPost post = newPost(method);
        // Set as an explicit header, in addition to whatever content type the entity from
        // JSON.toHttpEntity carries.
        post.setHeader("Content-Type", "application/json");
        post.setEntity(JSON.toHttpEntity(arg));
        return post;
    }

    /**
     * Creates a POST request with a JSON payload
     *
     * @param method The path to send the POST
     * @param arg A JSON Serializable object
     * @return HttpPost object
     */
    protected HttpPost newJSONPost(String method, int timeout, Object arg) throws Exception {
        HttpPost post = newPost(method);
        post.setHeader("Content-Type", "application/json");
        // The same value in milliseconds bounds both connecting and each socket read; for example,
        // 5000 allows up to 5 s for each of them, not 5 s in total.
        HttpConnectionParams.setConnectionTimeout(post.getParams(), timeout);
        HttpConnectionParams.setSoTimeout(post.getParams(), timeout);
        post.setEntity(JSON.toHttpEntity(arg));
        return post;
    }

    /**
     * Creates a PUT request with a JSON payload
     *
     * @param method The path to send the PUT
     * @param arg A JSON Serializable object
     * @return HttpPut object
     */
    protected HttpPut newJSONPut(String method, Object arg) throws Exception {
        // Unlike the POST builders, no Content-Type header is set here, so the request carries
        // only what the entity itself declares.
        HttpPut put = newPut(method);
        put.setEntity(JSON.toHttpEntity(arg));
        return put;
    }

    /**
     * Creates a PUT request with a JSON payload
     *
     * @param method The path to send the PUT
     * @param arg A JSON Serializable object
     * @return HttpPut object
     */
    protected HttpPut newJSONPut(String method, int timeout, Object arg) throws Exception {
        HttpPut post = newPut(method);
        HttpConnectionParams.setConnectionTimeout(post.getParams(), timeout);
        HttpConnectionParams.setSoTimeout(post.getParams(), timeout);
        post.setEntity(JSON.toHttpEntity(arg));
        return post;
    }

    /**
     * Creates a POST request with a given entity
     *
     * @param method The path to send the POST
     * @param entity An HttpEntity to send
     * @return HttpPost object
     */
    protected HttpPost newAnyPost(String method, HttpEntity entity) throws Exception {
        // Adds no headers and no timeouts; the entity's own content type, such as that of the
        // url-encoded or multipart entities built by the form methods, describes the body.
        HttpPost post = newPost(method);
        post.setEntity(entity);
        return post;
    }

    /**
     * Creates a POST request with a given entity
     *
     * @param method The path to send the POST
     * @param entity An HttpEntity to send
     * @return HttpPost object
     */
    protected HttpPost newAnyPost(String method, int timeout, HttpEntity entity) throws Exception {
        HttpPost post = newPost(method);
        HttpConnectionParams.setConnectionTimeout(post.getParams(), timeout);
        HttpConnectionParams.setSoTimeout(post.getParams(), timeout);
        post.setEntity(entity);
        return post;
    }

    /**
     * Performs a GET request, expecting a JSON response
     *
     * @param method The path to send the GET
     * @param <T> The type of the response
     * @param ofClazz The class representing the response
     * @return An instance of the response
     * @throws IOException Any network-related problem
     */
    public <T> T get(String method, Class<T> ofClazz) throws IOException {
        HttpResponse resp = doSimpleGet(method);
        return handleJSONRespAndConsume(resp, ofClazz);
    }

    public <T> T get(String method, TypeToken<T> ofClazz) throws IOException {
        HttpResponse resp = doSimpleGet(method);
        return handleJSONRespAndConsume(resp, ofClazz);
    }

    /**
     * Shared by both get overloads; the response comes back unconsumed, so the callers pass it
     * through handleJSONRespAndConsume to free the connection.
     */
    private HttpResponse doSimpleGet(String method) throws IOException, ClientProtocolException {
        HttpGet get;
        try {
            get = newGet(method);
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        return httpClient.execute(get);
    }

    /**
     * Performs a GET request, with a form payload, expecting a JSON response
     *
     * @param method The path to send the GET
     * @param ofClazz The class representing the response
     * @param args Arguments as a sequence of key,value. Keys must be strings
     * @return An instance of the response
     * @throws IOException Any network-related problem
     */
    public <T> T getForm(String method, Class<T> ofClazz, Object... args) throws IOException {
        HttpResponse resp = doGetWithForm(method, args);
        return handleJSONRespAndConsume(resp, ofClazz);
    }

    /**
     * Performs a GET request, with a form payload, expecting a JSON response
     *
     * @param method The path to send the GET
     * @param ofClazz The class representing the response
     * @param args Arguments as a sequence of key,value. Keys must be strings
     * @return An instance of the response
     * @throws IOException Any network-related problem
     */
    public <T> T getForm(String method, TypeToken<T> ofClazz, Object... args) throws IOException {
        HttpResponse resp = doGetWithForm(method, args);
        return handleJSONRespAndConsume(resp, ofClazz);
    }

    private HttpResponse doGetWithForm(String method, Object... args) throws IOException, ClientProtocolException {
        HttpGet get = prepareGetWithForm(method, args);
        return httpClient.execute(get);
    }

    /**
     * args alternate key and value. Keys must be Strings, or the cast throws ClassCastException,
     * and an odd count throws ArrayIndexOutOfBoundsException when args[i + 1] is read. Values go
     * through String.valueOf, so null becomes "null" and numbers become their decimal text.
     */
    private HttpGet prepareGetWithForm(String method, Object... args) throws IOException {
        List<NameValuePair> nvps = new ArrayList<>();
        for (int i = 0; i < args.length; i += 2) {
            nvps.add(new BasicNameValuePair((String) args[i], String.valueOf(args[i + 1])));
        }
        try {
            // The query is form-encoded in UTF-8 and appended after a literal '?': args "q","a
            // b","n",3 give method + "?q=a+b&n=3". With no args the path ends in a bare '?', and a
            // method that already has a query gets a second '?'.
            return newGet(method + "?" + URLEncodedUtils.format(nvps, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
    }

    /**
     * Performs a GET request, returning a stream for any response
     *
     * @param method The path to send the GET
     * @return An instance of the response
     * @throws IOException Any network-related problem
     */
    public InputStream getToInputStream(String method) throws IOException {
        // The stream is returned without consuming the entity, so the connection stays leased
        // until the caller closes or drains it.
        HttpGet get;
        try {
            get = newGet(method);
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        return handleInputStreamResp(httpClient.execute(get));
    }

    /**
     * Performs a GET request, returning a stream for any response, with form payload.
     *
     * @param method The path to send the GET
     * @return An instance of the response
     * @throws IOException Any network-related problem
     */
    public InputStream getFormToInputStream(String method, Object... args) throws IOException {
        // Uses the same query encoding as getForm; the caller takes ownership of the returned
        // stream.
        HttpGet get = prepareGetWithForm(method, args);
        return handleInputStreamResp(httpClient.execute(get));
    }

    /**
     * Performs a POST request with a JSON payload, expecting a JSON response
     *
     * @param method The path to send the POST
     * @param <T> The type of the response
     * @param ofClazz The class representing the response
     * @param arg A JSON Serializable object
     * @return An instance of the response
     * @throws IOException Any network-related problem
     */
    public <T> T postObject(String method, Class<T> ofClazz, Object arg) throws IOException {
        HttpPost pm;
        try {
            pm = newJSONPost(method, arg);
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        // The pushed runnable calls pm.abort(), which makes a blocked execute fail with an
        // IOException; try-with-resources closes the hook whether the call returns or throws, and
        // it does so before the catch clauses run.
        try (FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(new Runnable() {
            @Override
            public void run() {
                pm.abort();
            }
        })) {
            HttpResponse resp = httpClient.execute(pm);
            return handleJSONRespAndConsume(resp, ofClazz);
        } catch (APIError.APIErrorException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
    
    /**
     * Performs a PUT request with a JSON payload, expecting a JSON response
     *
     * @param method The path to send the PUT
     * @param <T> The type of the response
     * @param ofClazz The class representing the response
     * @param arg A JSON Serializable object
     * @return An instance of the response
     * @throws IOException Any network-related problem
     */
    public <T> T putObject(String method, Class<T> ofClazz, Object arg) throws IOException {
        HttpPut pm;
        try {
            pm = newJSONPut(method, arg);
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        // Uses the same abort-hook and exception-narrowing pattern as postObject, here for a JSON
        // PUT.
        try (FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(new Runnable() {
            @Override
            public void run() {
                pm.abort();
            }
        })) {
            HttpResponse resp = httpClient.execute(pm);
            return handleJSONRespAndConsume(resp, ofClazz);
        } catch (APIError.APIErrorException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Performs a POST request with a JSON payload, expecting a JSON response
     *
     * @param method The path to send the POST
     * @param timeout Time out in milli seconds
     * @param <T> The type of the response
     * @param ofClazz The class representing the response
     * @param arg A JSON Serializable object
     * @return An instance of the response
     * @throws IOException Any network-related problem
     */
    public <T> T postObject(String method, int timeout, Class<T> ofClazz, Object arg) throws IOException {
        // No abort hook is pushed for this overload, and the timeout applies only to this one
        // request.
        HttpPost pm;
        try {
            pm = newJSONPost(method, timeout, arg);
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        HttpResponse resp = httpClient.execute(pm);
        return handleJSONRespAndConsume(resp, ofClazz);
    }

    /**
     * Performs a POST request with a JSON payload, expecting a JSON response
     *
     * @param method The path to send the POST
     * @param <T> The type of the response
     * @param ofClazz The class representing the response
     * @param arg A JSON Serializable object
     * @return An instance of the response
     * @throws IOException Any network-related problem
     */
    public <T> T postObject(String method, TypeToken<T> ofClazz, Object arg) throws IOException {
        // Follows the same flow as the Class overload but without an abort hook; the Gson
        // TypeToken keeps generic arguments, such as List<Foo>, for the JSON mapping.
        HttpPost pm;
        try {
            pm = newJSONPost(method, arg);
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        HttpResponse resp = httpClient.execute(pm);
        return handleJSONRespAndConsume(resp, ofClazz);
    }

    /**
     * Performs a PUT request with a JSON payload, expecting a JSON response
     *
     * @param method The path to send the PUT
     * @param <T> The type of the response
     * @param ofClazz The class representing the response
     * @param arg A JSON Serializable object
     * @return An instance of the response
     * @throws IOException Any network-related problem
     */
    public <T> T putObject(String method, TypeToken<T> ofClazz, Object arg) throws IOException {
        HttpPut pm;
        try {
            pm = newJSONPut(method, arg);
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        HttpResponse resp = httpClient.execute(pm);
        return handleJSONRespAndConsume(resp, ofClazz);
    }

    /**
     * Performs a POST request with a JSON payload, expecting a JSON response
     *
     * @param method The path to send the POST
     * @param timeout Time out in milli seconds
     * @param <T> The type of the response
     * @param ofClazz The class representing the response
     * @param arg A JSON Serializable object
     * @return An instance of the response
     * @throws IOException Any network-related problem
     */
    public <T> T postObject(String method, int timeout, TypeToken<T> ofClazz, Object arg) throws IOException {
        HttpPost pm;
        try {
            pm = newJSONPost(method, timeout, arg);
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        HttpResponse resp = httpClient.execute(pm);
        return handleJSONRespAndConsume(resp, ofClazz);
    }

    /**
     * Performs a POST request with a form payload, expecting a JSON response
     *
     * @param method The path to send the POST
     * @param ofClazz The class representing the response
     * @param args Arguments as a sequence of key,value. Keys must be strings
     * @return An instance of the response
     * @throws IOException Any network-related problem
     */
    public <T> T postFormToJSON(String method, Class<T> ofClazz, Object... args) throws IOException {
        // Pairs are built as in prepareGetWithForm, with the same even-count and String-key rules,
        // but they are sent as a UTF-8 application/x-www-form-urlencoded body instead of in the
        // query string.
        List<NameValuePair> nvps = new ArrayList<>();
        for (int i = 0; i < args.length; i += 2) {
            nvps.add(new BasicNameValuePair((String) args[i], String.valueOf(args[i + 1])));
        }

        HttpPost post;
        try {
            post = newAnyPost(method, new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        HttpResponse resp = httpClient.execute(post);
        return handleJSONRespAndConsume(resp, ofClazz);
    }

    /**
     * Performs a POST request with a form payload containing a file, expecting a JSON response
     *
     * @param method The path to send the POST
     * @param ofClazz The class representing the response
     * @param file content to upload as "file"
     * @param fileName filename to use
     * @param args Arguments as a sequence of key,value. Keys must be strings
     * @return An instance of the response
     * @throws IOException Any network-related problem
     */
    public <T> T postFormAndFileToJSON(String method, Class<T> ofClazz, File file, String fileName, Object... args) throws IOException {
        // The uploaded content always goes under the field name "file", and fileName, not the
        // file's own name, is what the part declares as its filename.
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addPart("file", new FileBody(file, ContentType.DEFAULT_BINARY, fileName));
        return postFormAndMultipartToJSON(method, ofClazz, builder, args);
    }

    public <T> T postFormAndFileToJSON(String method, Class<T> ofClazz, InputStream file, String fileName, Object... args) throws IOException {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // The stream is only read when execute writes the entity, so it must stay open until this
        // call returns, and the entity does not know its length in advance.
        builder.addPart("file", new InputStreamBody(file, ContentType.DEFAULT_BINARY, fileName));
        return postFormAndMultipartToJSON(method, ofClazz, builder, args);
    }

    public <T> T postFormAndFileToJSON(String method, Class<T> ofClazz, byte[] file, String fileName, Object... args) throws IOException {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // The whole array is held in memory, so the part's length is known before sending.
        builder.addPart("file", new ByteArrayBody(file, ContentType.DEFAULT_BINARY, fileName));
        return postFormAndMultipartToJSON(method, ofClazz, builder, args);
    }

    /**
     * Common tail of the three file uploads: it appends each key/value pair as a text part after
     * the file part, builds the entity and posts it, with the same String-key and even-count rules
     * as the url-encoded forms.
     */
    private <T> T postFormAndMultipartToJSON(String method, Class<T> ofClazz, MultipartEntityBuilder builder, Object... args)
            throws IOException, ClientProtocolException {
        logger.info("postFormAndMultiPart");
        // Logs the arguments, values included, at info level, joined by spaces.
        logger.info("ARGS " + StringUtils.join(args, " "));
        for (int i = 0; i < args.length; i += 2) {
            // Each value is turned into text with String.valueOf and tagged with the
            // multipart/form-data content type.
            builder.addPart((String) args[i],
                    new StringBody(String.valueOf(args[i + 1]), ContentType.MULTIPART_FORM_DATA));
        }
        HttpPost post;
        try {
            HttpEntity entity = builder.build();
            post = newAnyPost(method, entity);
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }

        HttpResponse resp = httpClient.execute(post);
        return handleJSONRespAndConsume(resp, ofClazz);
    }

    /**
     * Performs a POST request with a form payload, expecting a JSON response
     *
     * @param method The path to send the POST
     * @param ofClazz The class representing the response
     * @param args Arguments as a sequence of key,value. Keys must be strings
     * @return An instance of the response
     * @throws IOException Any network-related problem
     */
    public <T> T postFormToJSON(String method, TypeToken<T> ofClazz, Object... args) throws IOException {
        List<NameValuePair> nvps = new ArrayList<>();
        for (int i = 0; i < args.length; i += 2) {
            nvps.add(new BasicNameValuePair((String) args[i], String.valueOf(args[i + 1])));
        }

        HttpPost post;
        try {
            post = newAnyPost(method, new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }

        HttpResponse resp = httpClient.execute(post);
        return handleJSONRespAndConsume(resp, ofClazz);
    }

    /**
     * Performs a POST request with a form payload, expecting a JSON response
     *
     * @param method The path to send the POST
     * @param timeout TImeout in milliseconds
     * @param ofClazz The class representing the response
     * @param args Arguments as a sequence of key,value. Keys must be strings
     * @return An instance of the response
     * @throws IOException Any network-related problem
     */
    public <T> T postFormToJSON(String method, int timeout, Class<T> ofClazz, Object... args) throws IOException {
        // The timeout variants pass the milliseconds to newAnyPost, which applies them to both the
        // connect and the socket waits for this request only.
        List<NameValuePair> nvps = new ArrayList<>();
        for (int i = 0; i < args.length; i += 2) {
            nvps.add(new BasicNameValuePair((String) args[i], String.valueOf(args[i + 1])));
        }

        HttpPost post;
        try {
            post = newAnyPost(method, timeout, new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }

        HttpResponse resp = httpClient.execute(post);
        return handleJSONRespAndConsume(resp, ofClazz);
    }

    /**
     * Performs a POST request with a form payload, expecting a JSON response
     *
     * @param method The path to send the POST
     * @param timeout TImeout in milliseconds
     * @param ofClazz The class representing the response
     * @param args Arguments as a sequence of key,value. Keys must be strings
     * @return An instance of the response
     * @throws IOException Any network-related problem
     */
    public <T> T postFormToJSON(String method, int timeout, TypeToken<T> ofClazz, Object... args) throws IOException {
        List<NameValuePair> nvps = new ArrayList<>();
        for (int i = 0; i < args.length; i += 2) {
            nvps.add(new BasicNameValuePair((String) args[i], String.valueOf(args[i + 1])));
        }

        HttpPost post;
        try {
            post = newAnyPost(method, timeout, new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }

        HttpResponse resp = httpClient.execute(post);
        return handleJSONRespAndConsume(resp, ofClazz);
    }

    /**
     * Performs a POST request with a form payload, expecting a string response
     *
     * @param method The path to send the POST
     * @param args Arguments as a sequence of key,value. Keys must be strings
     * @return An instance of the response
     * @throws IOException Any network-related problem
     */
    public String postFormToStringV(String method, Object... args) throws IOException {
        // Returns the body as a string through handleStringRespAndConsume, so the connection is
        // freed whether or not handleStringResp throws.
        List<NameValuePair> nvps = new ArrayList<>();
        for (int i = 0; i < args.length; i += 2) {
            nvps.add(new BasicNameValuePair((String) args[i], String.valueOf(args[i + 1])));
        }

        HttpPost post;
        try {
            post = newAnyPost(method, new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }

        HttpResponse resp = httpClient.execute(post);
        return handleStringRespAndConsume(resp);
    }

    /**
     * Does the same as postFormToStringV but takes the key/value sequence as a List; an odd size
     * fails at args.get(i + 1) with IndexOutOfBoundsException.
     */
    public String postFormToString(String method, List<Object> args) throws IOException {
        List<NameValuePair> nvps = new ArrayList<>();
        for (int i = 0; i < args.size(); i += 2) {
            nvps.add(new BasicNameValuePair((String) args.get(i), String.valueOf(args.get(i + 1))));
        }

        HttpPost post;
        try {
            post = newAnyPost(method, new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        HttpResponse resp = httpClient.execute(post);
        return handleStringRespAndConsume(resp);
    }

    public String postJSONToString(String method, Object body) throws IOException {
        HttpPost post;
        try {
            // Sends a JSON body and returns the response as a string; the POST carries the
            // explicit application/json header from newJSONPost.
            post = newJSONPost(method, body);
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        HttpResponse resp = httpClient.execute(post);
        return handleStringRespAndConsume(resp);
    }

    /**
     * Performs a POST request with any HttpEntity, expecting a JSON response
     *
     * @param method The path to send the POST
     * @param ofClazz The class representing the response
     * @param entity content
     * @return An instance of the response
     * @throws IOException Any network-related problem
     */
    public <T> T postAnyToJSON(String method, Class<T> ofClazz, HttpEntity entity) throws IOException {
        HttpPost pm;
        try {
            // Posts a caller-built entity unchanged, wrapped in the same abort hook and exception
            // narrowing as postObject.
            pm = newAnyPost(method, entity);
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        try (FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(new Runnable() {
            @Override
            public void run() {
                pm.abort();
            }
        })) {
            HttpResponse resp = httpClient.execute(pm);
            return handleJSONRespAndConsume(resp, ofClazz);
        } catch (APIError.APIErrorException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Performs a POST request with a JSON payload, returning a stream for any response
     *
     * @param method The path to send the POST
     * @param arg A JSON Serializable object
     * @return An instance of the response
     * @throws IOException Any network-related problem
     */
    public HttpEntity postJSONToStream(String method, Object arg) throws IOException {
        EntityAndRequest entityAndRequest = postJSONToStreamAndRequest(method, arg);
        // A 204 response yields no entity
        return entityAndRequest == null ? null : entityAndRequest.entity;
    }

    /**
     * Only status 200 returns data, and 204 yields null; every other status, including other 2xx
     * codes such as 201, becomes an exception after the body has been read and consumed.
     */
    public EntityAndRequest postJSONToStreamAndRequest(String method, Object arg) throws IOException {
        HttpPost pm;
        try {
            pm = newJSONPost(method, arg);
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        // No abort hook and no consume here, because on 200 the entity is handed out still open.
        HttpResponse resp = httpClient.execute(pm);

        int code = resp.getStatusLine().getStatusCode();
        // A 204 has nothing to read, but its entity is still consumed so the connection goes back
        // to the pool before null is returned.
        if (code == 204) {
            EntityUtils.consume(resp.getEntity());
            return null;
        } else if (code == 200) {
            // The request is returned alongside the entity, so the caller can either abort it
            // instead of reading to the end or consume the entity; either one ends the lease on
            // the pooled connection.
            return new EntityAndRequest(resp.getEntity(), pm);
        } else {
            // A JSON error body is parsed into an APIError and thrown; the finally block drains
            // the entity before the exception leaves, so the connection is released.
            if (resp.getEntity().getContentType() != null && resp.getEntity().getContentType().getValue().contains("application/json")) {
                try {
                    APIError apiError = JSON.parse(resp.getEntity().getContent(), APIError.class);
                    throw new APIError.APIErrorException(apiError);
                } finally {
                    EntityUtils.consume(resp.getEntity());
                }
            }

            // A non-JSON error body is read as UTF-8 text into the IOException message, and the
            // finally block consumes the entity even if the read fails.
            try {
                String s = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
                throw new IOException("Unknown error on command: " + s);
            } finally {
                EntityUtils.consume(resp.getEntity());
            }

        }
    }

    /**
     * Perform a POST request with a FORM payload, returning a stream for any response
     *
     * @param method The path to send the POST
     * @param args Arguments as a sequence of key,value. Keys must be strings
     * @return An instance of the response
     * @throws IOException Any network-related problem
     */
    public HttpEntity postFormToStream(String method, Object... args) throws IOException {
        // Handles status codes the same way as postJSONToStreamAndRequest but does not return the
        // request, so a 200 entity can only be released by consuming or closing it.
        List<NameValuePair> nvps = new ArrayList<>();
        for (int i = 0; i < args.length; i += 2) {
            nvps.add(new BasicNameValuePair((String) args[i], String.valueOf(args[i + 1])));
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
        } else if (code == 200) {
            return resp.getEntity();
        } else {
            if (resp.getEntity().getContentType() != null && resp.getEntity().getContentType().getValue().contains("application/json")) {
                try {
                    // Unlike the JSON variant, this one logs the status code before parsing the
                    // JSON error.
                    logger.error("received error code " + code);
                    APIError apiError = JSON.parse(resp.getEntity().getContent(), APIError.class);
                    throw new APIError.APIErrorException(apiError);
                } finally {
                    EntityUtils.consume(resp.getEntity());
                }
            }

            try {
                String s = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
                throw new IOException("Unknown error on command: " + s);
            } finally {
                EntityUtils.consume(resp.getEntity());
            }
        }
    }

    /**
     * Performs a DELETE request, with a form payload, expecting a JSON response
     *
     * @param method The path to send the DELETE
     * @param ofClazz The class representing the response
     * @param args Arguments as a sequence of key,value. Keys must be strings
     * @return An instance of the response
     * @throws IOException Any network-related problem
     */
    public <T> T delete(String method, Class<T> ofClazz, Object... args) throws IOException {
        // URIBuilder form-encodes each parameter: path "/items" with args "id",7,"force",true
        // gives "/items?id=7&force=true", and with no args just "/items"; the result reaches
        // newDelete as a single string.
        URIBuilder builder = new URIBuilder().setPath(method);
        for (int i = 0; i < args.length; i += 2) {
            builder.addParameter((String) args[i], String.valueOf(args[i + 1]));
        }
        String pathAndQuery = builder.toString();

        // The full path and query are logged at info level before the request is built.
        logger.info("DELETE PATH " + pathAndQuery);

        HttpDelete pm;
        try {
            pm = newDelete(pathAndQuery);
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }

        HttpResponse resp = httpClient.execute(pm);
        return handleJSONRespAndConsume(resp, ofClazz);
    }

    /**
     * Valids the response as a JSON Response. If the response is an error, throws an APIErrorException. Throws an
     * IOException for any non-Json response.
     *
     * @param resp The response
     * @param <T> The JSON-mapped type
     * @param ofClazz The class to which mapping happens
     * @return The mapped response
     * @throws IOException Any network-related problem, or non-json problems
     */
    public <T> T handleJSONResp(HttpResponse resp, Class<T> ofClazz) throws IOException {
        // Fills in HTTPClientUtils::handleAPIError as the handler, so the calls with and without a
        // handler end in the same utility method.
        return handleJSONResp(resp, ofClazz, HTTPClientUtils::handleAPIError);
    }

    /**
     * Valids the response as a JSON Response. If the response is an error, throws an APIErrorException. Throws an
     * IOException for any non-Json response.
     *
     * @param resp The response
     * @param <T> The JSON-mapped type
     * @param ofClazz The class to which mapping happens
     * @param apiErrorHandle Optionnal handler for Api Error responses
     * @return The mapped response
     * @throws IOException Any network-related problem, or non-json problems
     */
    public <T> T handleJSONResp(HttpResponse resp, Class<T> ofClazz, HTTPClientUtils.ApiErrorHandler apiErrorHandle) throws IOException {
        // Public so that callers who execute requests themselves can reuse the mapping; unlike the
        // private AndConsume wrappers, it leaves the entity for the caller to release.
        return HTTPClientUtils.handleJSONResp(resp, ofClazz, apiErrorHandle);
    }

    /**
     * Valids the response as a JSON Response. If the response is an error, throws an APIErrorException. Throws an
     * IOException for any non-Json response.
     *
     * @param resp The response
     * @param <T> The JSON-mapped type
     * @param ofClazz The class to which mapping happens
     * @return The mapped response
     * @throws IOException Any network-related problem, or non-json problems
     */
    public <T> T handleJSONResp(HttpResponse resp, TypeToken<T> ofClazz) throws IOException {
        return handleJSONResp(resp, ofClazz, HTTPClientUtils::handleAPIError);
    }

    /**
     * Valids the response as a JSON Response. If the response is an error, throws an APIErrorException. Throws an
     * IOException for any non-Json response.
     *
     * @param resp The response
     * @param <T> The JSON-mapped type
     * @param ofClazz The class to which mapping happens
     * @param apiErrorHandle Optionnal handler for Api Error responses
     * @return The mapped response
     * @throws IOException Any network-related problem, or non-json problems
     */
    public <T> T handleJSONResp(HttpResponse resp, TypeToken<T> ofClazz, HTTPClientUtils.ApiErrorHandler apiErrorHandle) throws IOException {
        return HTTPClientUtils.handleJSONResp(resp, ofClazz, apiErrorHandle);
    }

    /**
     * The finally block consumes the entity both on success and on any exception, which returns
     * the connection to the 10-connection pool; every JSON-returning request method here ends
     * through this method or its TypeToken twin.
     */
    private <T> T handleJSONRespAndConsume(HttpResponse resp, Class<T> ofClazz) throws IOException {
        try {
            return handleJSONResp(resp, ofClazz);
        } finally {
            EntityUtils.consume(resp.getEntity());
        }
    }

    private <T> T handleJSONRespAndConsume(HttpResponse resp, TypeToken<T> ofClazz) throws IOException {
        try {
            return handleJSONResp(resp, ofClazz);
        } finally {
            EntityUtils.consume(resp.getEntity());
        }
    }

    /**
     * Transforms the response into a string. If the response is an error, throws an APIErrorException. Throws an
     * IOException for any non-Json response.
     *
     * @param resp The response
     * @return The response, as a string
     * @throws IOException Any network-related problem
     */
    public String handleStringResp(HttpResponse resp) throws IOException {
        return HTTPClientUtils.handleStringResp(resp);
    }

    /**
     * String counterpart of handleJSONRespAndConsume; the entity is consumed in finally even when
     * handleStringResp throws.
     */
    private String handleStringRespAndConsume(HttpResponse resp) throws IOException {
        try {
            return handleStringResp(resp);
        } finally {
            EntityUtils.consume(resp.getEntity());
        }
    }

    /**
     * The stream is returned as is, so the connection stays leased until the stream is closed or
     * read to the end.
     */
    public InputStream handleInputStreamResp(HttpResponse resp) throws IOException {
        return HTTPClientUtils.handleInputStreamResp(resp);
    }

    /**
     * Public mutable pair returned by postJSONToStreamAndRequest: entity is the still-open body of
     * a 200 response, and request is the HttpPost that produced it.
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
     * Re-reads a job's state by sending a GET to /dip/publicapi/futures/<jobId>; the type token
     * decides how the result payload is mapped.
     */
    public <T> FutureResponse<T> getFuture(FutureResponse<T> fr, TypeToken<FutureResponse<T>> clazz) throws Exception {
        return get("/dip/publicapi/futures/" + fr.jobId, clazz);
    }

    /**
     * Convenience form that polls with no log sink and no prefix and discards the final response.
     */
    public <T> void waitCompletion(FutureResponse<T> initialFutureResponse) throws Exception {
        waitCompletion(initialFutureResponse, new TypeToken<FutureResponse<T>>() {
        }, null, null);
    }

    public <T> FutureResponse<T> waitCompletion(FutureResponse<T> fr, TypeToken<FutureResponse<T>> clazz,
            @Nullable DKUtils.SmartLogTailBuilder logTailBuilder, @Nullable String prefix) throws Exception {
        // A blank prefix, null included, becomes the empty string, so log lines are appended
        // exactly as received.
        String finalPrefix = StringUtils.isBlank(prefix) ? "" : prefix;
        // Polling delay in milliseconds. The loop sleeps 25, 50, 75 and so on, adding 25 each
        // round until it caps at 500 on the twentieth sleep. The first 20 waits total 5250 ms,
        // after which the loop polls every 0.5 s.
        int delay = 25;
        while (true) {
            // Checked before sleeping, so a response that already has its result returns at once
            // with no extra request; its log lines are still appended first.
            if (fr.hasResult) {
                if (logTailBuilder != null && fr.log != null) {
                    fr.log.lines.forEach(l -> logTailBuilder.appendLine(finalPrefix + l));
                }
                break;
            }
            // Each intermediate response's log lines are appended before the next poll, with the
            // prefix in front of each line.
            if (logTailBuilder != null && fr.log != null) {
                fr.log.lines.forEach(l -> logTailBuilder.appendLine(finalPrefix + l));
            }
            // An interrupt makes Thread.sleep throw InterruptedException, which leaves the loop
            // and propagates out of this method.
            Thread.sleep(delay);
            delay = Math.min((delay + 25), 500);
            // fr is replaced by the fresh response, so the loop ends only once the server reports
            // hasResult; there is no limit on attempts or on total time, and an IOException from
            // get ends the wait.
            fr = getFuture(fr, clazz);
        }
        return fr;
    }


    /**
     * Static, so it is initialised when the class loads and is already available to the
     * constructor's log calls.
     */
    private static Logger logger = Logger.getLogger("dku.api.client");
}
