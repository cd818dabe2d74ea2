/*
 * Base class for Google Cloud REST API clients. Subclasses supply the API root; the protected send
 * methods build project-scoped URLs, send GET, POST or DELETE requests that retry on I/O errors,
 * and parse JSON responses into a requested class. Failed HTTP statuses become GCPException, with
 * 404 and 409 mapped to not-found and conflict subclasses. The request factory is built from the
 * credentials and proxy settings on first use and then reused. The listAny helpers either fetch
 * one page with size and token arguments or walk all pages by following nextPageToken.
 */
package com.daltetra.fm.cloud.gcp;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.daltetra.dss.shadelib.com.google.api.client.http.AbstractHttpContent;
import com.daltetra.dss.shadelib.com.google.api.client.http.GenericUrl;
import com.daltetra.dss.shadelib.com.google.api.client.http.HttpBackOffIOExceptionHandler;
import com.daltetra.dss.shadelib.com.google.api.client.http.HttpHeaders;
import com.daltetra.dss.shadelib.com.google.api.client.http.HttpRequest;
import com.daltetra.dss.shadelib.com.google.api.client.http.HttpRequestFactory;
import com.daltetra.dss.shadelib.com.google.api.client.http.HttpResponse;
import com.daltetra.dss.shadelib.com.google.api.client.util.ExponentialBackOff;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.daltetra.dss.shadelib.com.google.common.collect.Maps;
import com.daltetra.dss.shadelib.com.google.gson.Gson;
import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class GCPClient {
    /**
     * Null on purpose: buildUrl adds query parameters only for a non-null map, so the short
     * overloads send no query parameters.
     */
    private static final Map<String, String> EMPTY_MAP = null;

    protected final String userAgent;
    protected final GoogleCredential credentials;
    protected final ProxySettings proxySettings;
    /**
     * Stays null until the first request builds it in getRequestFactory.
     */
    protected HttpRequestFactory requestFactory;

    public GCPClient(GoogleCredential credentials, ProxySettings proxySettings, String userAgent) {
        // Only credentials are required; a null userAgent just means no User-Agent header is set
        // in sendRequest.
        Preconditions.checkNotNull(credentials, "credentials");
        this.credentials = credentials;
        this.proxySettings = proxySettings;
        this.userAgent = userAgent;
    }

    public abstract String getApiRoot();

    private HttpRequestFactory getRequestFactory() throws GCPException, IOException, GeneralSecurityException {
        // Built on the first call and stored in the field, so later requests share the same
        // factory.
        if (requestFactory == null) {
            synchronized (this) {
                requestFactory = GoogleCloudUtils.buildRequestFactory(proxySettings, credentials, false);
            }
        }
        return requestFactory;
    }

    protected <T> T sendGet(String projectId, String path, Class<T> clazz) throws IOException, GCPException, GeneralSecurityException {
        return sendGet(projectId, path, EMPTY_MAP, clazz);
    }

    protected <T> T sendGet(String projectId, String path, Map<String,String> map, Class<T> clazz) throws IOException, GCPException, GeneralSecurityException {
        // getApiRoot's value is joined to "projects/" with no separator, so root "R/", project "p"
        // and path "zones" give "R/projects/p/zones".
        HttpRequest request = getRequestFactory().buildGetRequest(buildUrlInProject(projectId, path, map));
        return sendRequest(request, clazz);
    }

    protected <T> T sendPost(String projectId, String path, Object body, Class<T> clazz) throws IOException, GCPException, GeneralSecurityException {
        return sendPost(projectId, path, EMPTY_MAP, body, clazz);
    }

    protected <T> T sendPost(String projectId, String path, Map<String,String> map, Object body, Class<T> clazz) throws IOException, GCPException, GeneralSecurityException {
        // The body is serialized to JSON with Gson; a null body sends empty content.
        HttpRequest request = getRequestFactory().buildPostRequest(buildUrlInProject(projectId, path, map), new JsonHttpContent(body));
        return sendRequest(request,clazz);
    }

    protected <T> T sendDelete(String projectId, String path, Class<T> clazz) throws IOException, GCPException, GeneralSecurityException {
        return sendDelete(projectId, path, EMPTY_MAP, clazz);
    }

    protected <T> T sendDelete(String projectId, String path, Map<String,String> map, Class<T> clazz) throws IOException, GCPException, GeneralSecurityException {
        HttpRequest request = getRequestFactory().buildDeleteRequest(buildUrlInProject(projectId, path, map));
        return sendRequest(request,clazz);
    }

    protected <T> T sendRequest(HttpRequest request,Class<T> clazz) throws GCPException, IOException {
        logger.debug(request.getRequestMethod() + " " + request.getUrl());
        // Error statuses then come back as a response instead of an exception, so the body can be
        // decoded below.
        request.setThrowExceptionOnExecuteError(false);
        // Only I/O failures are retried, with exponential backoff; an error status is returned to
        // the code below without a retry.
        request.setIOExceptionHandler(new HttpBackOffIOExceptionHandler(new ExponentialBackOff()));
        if (userAgent != null) request.setHeaders(new HttpHeaders().setUserAgent(userAgent));
        HttpResponse response = request.execute();
        try {
            // The body is read before the status check so that failures can report the server's
            // message.
            String responseBody = response.parseAsString();
            if (!response.isSuccessStatusCode()) {
                if (responseBody != null && responseBody.startsWith("{")) {
                    try {
                        logger.error("GCP error "+responseBody);
                        GoogleCloudUtils.GoogleCloudErrorResponse errorResponse = JSON.parse(responseBody, GoogleCloudUtils.GoogleCloudErrorResponse.class);
                        GoogleCloudUtils.GoogleCloudError error = errorResponse != null ? errorResponse.error : null;
                        // A JSON error without an error object gets code 0, which newGCPException
                        // maps to a plain GCPException.
                        int errorCode = error == null ? 0 : errorResponse.error.code;
                        throw newGCPException(errorCode, GoogleCloudUtils.extractMessage(errorResponse), error);
                    } catch (RuntimeException e) {
                        logger.info("Failed to decode JSON error", e);
                    }
                }
                // The fallback exception uses the HTTP status code, such as 404 for a missing
                // resource.
                throw newGCPException(response.getStatusCode(), GoogleCloudUtils.extractErrorMessage(response, responseBody),null);
            }

            // A null class skips parsing and returns null, which suits calls whose response body
            // is not needed.
            return clazz != null ? JSON.parse(responseBody, clazz) : null;
        } finally {
            // The connection is released on every path, including the throws above.
            response.disconnect();
        }
    }

    private static GCPException newGCPException(int errorCode, String errorMesssage, GoogleCloudUtils.GoogleCloudError error) {
        // For example, 404 gives GCPNotFoundException, 409 gives GCPConflictException, and 500 or
        // 0 give GCPException carrying the decoded error object.
        switch (errorCode) {
            case 404:
                return new GCPNotFoundException(errorCode, errorMesssage);
            case 409:
                return new GCPConflictException(errorCode, errorMesssage);
            default:
                return new GCPException(errorCode, errorMesssage, error);
        }
    }

    private static GenericUrl buildUrl(String apiRoot, String query, Map<String, String> map) {
        String uri = apiRoot + query;
        GenericUrl url = new GenericUrl(uri);
        // Map entries become query parameters of the URL.
        if (map != null) url.putAll(map);
        return url;
    }

    private GenericUrl buildUrlInProject(String projectId, String query, Map<String, String> map) {
        return buildUrl(getApiRoot(), "projects/" + projectId + "/" + query, map);
    }

    /**
     * URL-encodes each item and joins them with "/"; ("a b", "c") gives "a+b/c", because
     * URLEncoder turns spaces into plus signs.
     */
    private static String encodePath(String... items) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) result.append("/");
            result.append(urlEncode(items[i]));
        }
        return result.toString();
    }

    /**
     * Gives "?k1=v1&k2=v2" in the map's iteration order, and an empty string for an empty map.
     */
    private static String encodeQueryString(Map<String, String> items) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> e : items.entrySet()) {
            result.append(result.length() == 0 ? "?" : "&");
            result.append(urlEncode(e.getKey()));
            result.append("=");
            result.append(urlEncode(e.getValue()));
        }
        return result.toString();
    }

    private static String urlEncode(String item) throws UnsupportedEncodingException {
        return URLEncoder.encode(item, "UTF-8");
    }

    protected static void checkArgumentNotBlank(String paramValue, String paramName) {
        Preconditions.checkArgument(StringUtils.isNotBlank(paramValue), paramName + " cannot be null or empty.");
    }

    protected static <T> void checkArgumentNotEmpty(List<T> paramValue, String paramName) {
        Preconditions.checkArgument(paramValue != null && !paramValue.isEmpty(), paramName + " cannot be null or empty.");
    }

    protected static void checkArgumentGcsUris(List<String> gcsUris, String parameterName) {
        for(int i = 0; i < gcsUris.size(); i++) {
            String uri = gcsUris.get(i);
            checkArgumentNotBlank(uri, parameterName + "[" + i + "]");
            Preconditions.checkArgument(uri.startsWith("gs://"),  parameterName + "[" + i + "] must start with 'gs://'");
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.gcp.client");

    private static class JsonHttpContent extends AbstractHttpContent {
        private final String data;

        public JsonHttpContent(Object data) {
            super("application/json; charset=UTF-8");
            // Serialized once when constructed, so the same bytes are written on every retry.
            this.data = data != null ? new Gson().toJson(data) : null;
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            if (data != null) out.write(data.getBytes(Charsets.UTF_8));
        }
    }


    /**
     * Base for page response types; a null nextPageToken marks the last page.
     */
    public static class PagedList {
        public String nextPageToken;
    }

    public <T> T listAny(String projectId, String objectDisplayName, String path, int pageSize, String pageToken, Class<T> clazz) throws GCPException {
        Map<String, String> arguments = Maps.newHashMap();
        // A page size of zero or less and a blank token are left out, so the server defaults
        // apply.
        if (pageSize > 0) {
            arguments.put("pageSize", String.valueOf(pageSize));
        }
        if (StringUtils.isNotBlank(pageToken)) {
            arguments.put("pageToken", pageToken);
        }
        try {
            return sendGet(projectId, path, arguments, clazz);
        } catch(GCPException e) {
            throw e;
        } catch (Exception e) {
            String errorMessage = String.format("Could not list %s. Reason: %s", objectDisplayName, ExceptionUtils.getMessageWithCauses(e));
            logger.error(errorMessage, e);
            throw new GCPException(errorMessage, e);
        }
    }

    public interface GetPage<T extends PagedList> {
        T get(String pageToken) throws GCPException;
    }

    public <T, P extends PagedList> List<T> listAny(final GetPage<P> getPage, final Function<P, List<T>> getItems) throws GCPException {
        // Starts with a null token; pages with tokens "t1" and then null lead to get(null) and
        // get("t1"), and their items are combined in order.
        P page = null;
        List<T> ret = Lists.newArrayList();
        do {
            page = getPage.get(page == null ? null : page.nextPageToken);
            ret.addAll(getItems.apply(page));
        } while (page != null && page.nextPageToken != null);
        return ret;
    }
}
