/*
 * Wraps Apache HttpClient calls that fetch JSON, strings, streams and files, and builds connection
 * managers with custom certificate trust. The GET and download helpers each create a fresh
 * DefaultHttpClient, pass the optional proxy settings to ProxyUtils, execute the request and
 * always shut the connection manager down in finally. Downloads first probe Content-Length with a
 * HEAD request, then stream the body through ProgressOutputStream, which reports to
 * FutureProgress, while a DownloadAborter registered with FutureAborter can close the file stream
 * to stop the copy. The handle*Resp methods share one status rule: 204 gives null, 200 gives the
 * body, and any other code throws.
 */
package com.daltetra.dip.util;

import com.daltetra.common.rpc.PEMUtils;
import com.daltetra.common.server.APIError;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.util.StringUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpHead;
import com.daltetra.dss.shadelib.org.apache.http.config.Registry;
import com.daltetra.dss.shadelib.org.apache.http.config.RegistryBuilder;
import com.daltetra.dss.shadelib.org.apache.http.conn.socket.ConnectionSocketFactory;
import com.daltetra.dss.shadelib.org.apache.http.conn.socket.PlainConnectionSocketFactory;
import com.daltetra.dss.shadelib.org.apache.http.conn.ssl.NoopHostnameVerifier;
import com.daltetra.dss.shadelib.org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.DefaultHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import com.daltetra.dss.shadelib.org.apache.http.ssl.SSLContexts;
import com.daltetra.dss.shadelib.org.apache.http.ssl.TrustStrategy;
import com.daltetra.dss.shadelib.org.apache.http.util.EntityUtils;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.annotation.Nullable;
import javax.net.ssl.SSLContext;

import org.apache.log4j.Logger;

public class HTTPClientUtils extends HTTPClientBaseUtils {

    /**
     * Returns the exception instead of throwing it, so callers write `throw handler.apply(resp)`;
     * it may still throw its own IOException if reading the body fails.
     */
    public static interface ApiErrorHandler {
        IOException apply(HttpResponse resp) throws IOException;
    }

    /**
     * Null specialHeaders means no extra headers. Each call builds and shuts down its own client,
     * so no connections are reused across calls. A 204 response yields null through
     * handleJSONResp.
     */
    public static <T> T getFromJSON_GET(String url, Class<T> ofClass, Map<String, String> specialHeaders, @Nullable ProxySettings proxySettings) throws IOException, APIError.APIErrorException {
        HttpGet get = new HttpGet(url);
        if (specialHeaders != null) {
            for (Map.Entry<String, String> specialHeader : specialHeaders.entrySet()) {
                get.setHeader(specialHeader.getKey(), specialHeader.getValue());
            }
        }
        DefaultHttpClient client = new DefaultHttpClient();
        ProxyUtils.applyProxySettings(proxySettings, client);
        try {
            HttpResponse resp = client.execute(get);
            try {
                // The body is parsed before the finally runs; consuming the entity afterwards
                // drains whatever remains, such as the rest of a body after an error, before the
                // connection manager is shut down.
                return handleJSONResp(resp, ofClass, HTTPClientUtils::handleAPIError);
            } finally {
                EntityUtils.consume(resp.getEntity());
            }
        } catch(APIError.APIErrorException e) {
            throw e;
        } catch(Exception e) {
            throw new IOException("Error while trying to GET url", e);
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
    
    /**
     * Counts the bytes written to the underlying stream and reports progress after every write, so
     * the copy loop drives progress updates without knowing about them.
     */
    private static class ProgressOutputStream extends OutputStream {
        private OutputStream underlying;
        private long count;
        private long expectedLength;

        public ProgressOutputStream(OutputStream underlying, long expectedLength) {
            this.underlying = underlying;
            this.expectedLength = expectedLength;
            count = 0;
        }

        /**
         * With expectedLength 2000 and count 500 this reports 25.0 (a percentage). If the length
         * is unknown (-1) or 0, it reports the raw byte count instead. This matches the state
         * pushed in downloadToFile, which uses unit NONE for percentages and SIZE for byte counts.
         */
        private void incrementCount(int amount) throws IOException {
            count += amount;
            try {
                if (expectedLength > 0) {
                    FutureProgress.updateState(100.0 * count / expectedLength);
                } else {
                    FutureProgress.updateState(count);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                close();
                throw new IOException(e);
            }
        }

        @Override
        public void close() throws IOException {
            underlying.close();
        }

        @Override
        public void flush() throws IOException {
            underlying.flush();
        }

        @Override
        public void write(int b) throws IOException {
            underlying.write(b);
            incrementCount(1);
        }

        @Override
        public void write(byte[] b) throws IOException {
            underlying.write(b);
            incrementCount(b.length);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            underlying.write(b, off, len);
            incrementCount(len);
        }
    }

    /**
     * Only the GET carries specialHeaders. The target file is created or overwritten only when the
     * GET returns 200.
     */
    public static void downloadToFile(String url, File target, Map<String, String> specialHeaders, @Nullable ProxySettings proxySettings) throws IOException, APIError.APIErrorException {
        HttpHead head = new HttpHead(url);
        HttpGet get = new HttpGet(url);
        if (specialHeaders != null) {
            for (Map.Entry<String, String> specialHeader : specialHeaders.entrySet()) {
                get.setHeader(specialHeader.getKey(), specialHeader.getValue());
            }
        }
        DefaultHttpClient client = new DefaultHttpClient();
        ProxyUtils.applyProxySettings(proxySettings, client);
        try {
            long expectedLength;
            // Any HEAD failure, including a status without the header or an unparsable value,
            // falls back to -1, which puts the progress reporting into byte-count mode rather than
            // failing the download.
            try {
                HttpResponse headResp = client.execute(head);
                if (headResp.containsHeader("Content-Length")) {
                    expectedLength = Long.parseLong(headResp.getFirstHeader("Content-Length").getValue());
                } else {
                    expectedLength = -1;
                }
            } catch (Exception e) {
                logger.info("HEAD request not supported, assuming unbounded content", e);
                expectedLength = -1;
            }
            HttpResponse resp = client.execute(get);
            try {
                int code = resp.getStatusLine().getStatusCode();
                if (code == 200) {
                    InputStream stream = resp.getEntity().getContent();
                    // try-with-resources closes these in reverse order: the abort hook first, then
                    // the progress state, and finally the file stream, so the aborter can no
                    // longer fire on a stream that is already finished.
                    try (OutputStream os = new ProgressOutputStream(new FileOutputStream(target), expectedLength);
                        FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState(
                                "Downloading", expectedLength > 0 ? 1.0 : 0.0, expectedLength > 0 ? FutureProgressState.StateUnit.NONE : FutureProgressState.StateUnit.SIZE);
                        FutureAborter.AutoCloseableAbortHook aborting = FutureAborter.pushAutoCloseableHook(new DownloadAborter(os))) {
                        IOUtils.copy(stream, os);
                    }
                } else {
                    // A non-200 body is read only to build the error message; it is decoded as
                    // UTF-8 whatever the response declares.
                    String s = IOUtils.toString(resp.getEntity().getContent(), "utf8");
                    throw new IOException("Unknown error while GETting: " + s);
                }
            } catch (Exception e) {
                // Aborting the GET drops the underlying connection, so the consume in finally does
                // not have to read the rest of a large body that will be thrown away.
                get.abort();
                throw e;
            } finally {
                EntityUtils.consume(resp.getEntity());
            }
        } catch(Exception e) {
            throw new IOException("Error while trying to download URL", e);
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
    
    /**
     * Runs when the future is aborted: closing the output stream makes the next write in
     * IOUtils.copy fail, which ends the download. Close errors are ignored because the copy is
     * being torn down anyway.
     */
    private static class DownloadAborter implements Runnable {
        private OutputStream os;
        
        public DownloadAborter(OutputStream os) {
            this.os = os;
        }
        @Override
        public void run() {
            try {
                os.close();
            } catch (IOException e) {
            }
        }
        
    }

    private HTTPClientUtils() {
    }
    
    /**
     * A non-blank PEM takes precedence over trustAllSSLCertificates. Both custom branches register
     * plain http plus https with NoopHostnameVerifier, so the host name is not checked against the
     * certificate. With neither option set, the default manager is returned.
     */
    public static PoolingHttpClientConnectionManager buildPoolingHttpClientConnectionManager(String serverCertPEM, boolean trustAllSSLCertificates) {
        if (StringUtils.isNotBlank(serverCertPEM)) {
            logger.info("Enabling manual trust of server cert");
            try {
                // The trust store built from the PEM is the only trust material, so only chains it
                // accepts pass the handshake. The null argument means no extra TrustStrategy is
                // used.
                SSLContext sslContext = SSLContexts.custom()
                        .loadTrustMaterial(PEMUtils.createTrustStoreFromPEM(serverCertPEM), null)
                        .build();
                Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.INSTANCE)
                        .register("https", new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE))
                        .build();
                return new PoolingHttpClientConnectionManager(registry);
            } catch (Exception e) {
                throw new RuntimeException("Failed to trust certificates", e);
            }
        } else if (trustAllSSLCertificates) {
            logger.info("Enabling trust of all certificates");
            try {
                SSLContext sslContext = SSLContexts.custom()
                        .loadTrustMaterial(new TrustStrategy() {
                            @Override
                            public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                                return true;
                            }
                        })
                        .build();
                Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.INSTANCE)
                        .register("https", new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE))
                        .build();
                return new PoolingHttpClientConnectionManager(registry);
            } catch (Exception e) {
                throw new RuntimeException("Failed to trust certificates", e);
            }
        } else {
            return new PoolingHttpClientConnectionManager();
        }
    }

    /**
     * Status 204 gives null and 200 parses the body into ofClazz. For other codes, a Content-Type
     * containing "application/json" (which also matches "application/json; charset=utf-8") is
     * handed to handleAPIError; any other body is read as UTF-8 and included in the IOException
     * along with the code.
     */
    public static <T> T handleJSONResp(HttpResponse resp, Class<T> ofClazz, ApiErrorHandler handleAPIError) throws IOException {
        int code = resp.getStatusLine().getStatusCode();
        if (code == 204) {
            return null; // avoid trying to parse empty stuff
        }
        if (code == 200) {
            T ret = JSON.parse(resp.getEntity().getContent(), ofClazz);
            return ret;
        } else {
            if (resp.getEntity().getContentType() != null && resp.getEntity().getContentType().getValue().contains("application/json")) {
                logger.warn("Got response code " + code);
                throw handleAPIError.apply(resp);
            } else {
                logger.warn("Got response code " + code);
                String s = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
                throw new IOException("Unknown error on command (HTTP code:" + code + "):" + s);
            }
        }
    }
    
    /**
     * Parses the error body as an APIError and returns the exception without throwing it, to match
     * the ApiErrorHandler contract.
     */
    public static IOException handleAPIError(HttpResponse resp) throws IOException {
        APIError apiError = JSON.parse(resp.getEntity().getContent(), APIError.class);
        return new APIError.APIErrorException(apiError);
    }
    
    /**
     * Same status handling as the Class overload, but uses a TypeToken so generic types such as
     * lists can be parsed; its non-JSON error message omits the HTTP code.
     */
    public static <T> T handleJSONResp(HttpResponse resp, TypeToken<T> ofClazz, ApiErrorHandler handleAPIError) throws IOException {
        int code = resp.getStatusLine().getStatusCode();
        if (code == 204) {
            return null; // avoid trying to parse empty stuff
        }
        if (code == 200) {
            T ret = JSON.parse(resp.getEntity().getContent(), ofClazz);
            return ret;
        } else {
            if (resp.getEntity().getContentType() != null && resp.getEntity().getContentType().getValue().contains("application/json")) {
                logger.warn("Got response code " + code);
                throw handleAPIError.apply(resp);
            } else {
                String s = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
                throw new IOException("Unknown error on command: " + s);
            }
        }
    }
    
    /**
     * Reads a 200 body as UTF-8 text. On a JSON error, a body of exactly
     * {"error":"X","message":"Y"} becomes APIError("API call failed", "X: Y"). Any other JSON
     * object is serialized again and parsed as an APIError, and a null parse result gives an
     * IOException that quotes the raw text.
     */
    public static String handleStringResp(HttpResponse resp) throws IOException {
        int code = resp.getStatusLine().getStatusCode();
        if (code == 204) {
            return null; // avoid trying to parse empty stuff
        }
        if (code == 200) {
            return IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
        } else {
            if (resp.getEntity().getContentType() != null && resp.getEntity().getContentType().getValue().contains("application/json")) {
                String s = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
                JsonObject jsonObject = JSON.parse(s, JsonObject.class);
                if (jsonObject != null) {
                    if (jsonObject.entrySet().size() == 2 && jsonObject.has("error") && jsonObject.has("message")) {
                        APIError apiErr = new APIError("API call failed", jsonObject.get("error").getAsString() + ": " + jsonObject.get("message").getAsString());
                        throw new APIError.APIErrorException(apiErr);
                    } else {
                        APIError apiErr = JSON.parse(JSON.json(jsonObject), APIError.class);
                        throw new APIError.APIErrorException(apiErr);
                    }
                } else {
                    throw new IOException("Call failed - could not get error details: " + s);
                }
            } else {
                String s = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
                throw new IOException("Unknown error on command: " + s);
            }
        }
    }

    /**
     * Returns the live entity stream on 200 without reading it, so the caller must consume or
     * close it to release the connection. Error handling is the same as in handleStringResp.
     */
    public static InputStream handleInputStreamResp(HttpResponse resp) throws IOException {
        int code = resp.getStatusLine().getStatusCode();
        if (code == 204) {
            return null; // avoid trying to parse empty stuff
        }
        if (code == 200) {
            return resp.getEntity().getContent();
        } else {
            if (resp.getEntity().getContentType() != null && resp.getEntity().getContentType().getValue().contains("application/json")) {
                String s = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
                JsonObject jsonObject = JSON.parse(s, JsonObject.class);
                if (jsonObject != null) {
                    if (jsonObject.entrySet().size() == 2 && jsonObject.has("error") && jsonObject.has("message")) {
                        APIError apiErr = new APIError("API call failed", jsonObject.get("error").getAsString() + ": " + jsonObject.get("message").getAsString());
                        throw new APIError.APIErrorException(apiErr);
                    } else {
                        APIError apiErr = JSON.parse(JSON.json(jsonObject), APIError.class);
                        throw new APIError.APIErrorException(apiErr);
                    }
                } else {
                    throw new IOException("Call failed - could not get error details: " + s);
                }
            } else {
                String s = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
                throw new IOException("Unknown error on command: " + s);
            }
        }
    }

    /**
     * Shared by all the static helpers; the category name is fixed rather than derived from the
     * class.
     */
    private static Logger logger = Logger.getLogger("dip.http.utils");

}
