/*
 * Helpers for talking to Google Cloud over HTTP. Nested holder classes take the shape of a JSON
 * error body: an error with a code, a message, a status and a list of sub-errors.
 * buildRequestFactory builds an HTTP transport, either Apache or java.net, that trusts Google's
 * certificate store and optionally routes through a proxy. When a proxy is set, the credentials
 * are rebound to that transport before the request factory is created. Two extractors turn an
 * error body or an HTTP response into a readable message.
 */
package com.daltetra.fm.cloud.gcp;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.PrettyString;
import com.daltetra.dss.shadelib.com.google.api.client.googleapis.GoogleUtils;
import com.daltetra.dss.shadelib.com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.daltetra.dss.shadelib.com.google.api.client.http.HttpRequestFactory;
import com.daltetra.dss.shadelib.com.google.api.client.http.HttpResponse;
import com.daltetra.dss.shadelib.com.google.api.client.http.HttpTransport;
import com.daltetra.dss.shadelib.com.google.api.client.http.apache.ApacheHttpTransport;
import com.daltetra.dss.shadelib.com.google.api.client.http.javanet.NetHttpTransport;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class GoogleCloudUtils {
    
    private static Logger logger = Logger.getLogger("dku.utils.googlecloud");
    private static final String NEW_LINE = PrettyString.eol();
    
    
    public static class GoogleCloudErrorResponse {
        public GoogleCloudError error;
    }
    
    public static class GoogleCloudError {
        public int code;
        public String message;
        /**
         * Starts as an empty list so that a freshly built object can be iterated. extractMessage
         * still checks for null, in case the list was replaced.
         */
        public List<GoogleCloudSubError> errors = new ArrayList<>();
        public String status;
    }
    
    public static class GoogleCloudSubError {
        public String domain;
        public String reason;
        public String message;
    }
    
    
    /**
     * Set the transport on the credentials so that their calls also go through the proxy
     */
    public static GoogleCredential setupCredentialsForProxy(GoogleCredential credentials, HttpTransport httpTransport) {
        // If rebuilding fails, the warning is logged and the original credentials are returned
        // unchanged, so callers always get a usable object back.
        try {
            credentials = credentials
                    .toBuilder()
                    .setTransport(httpTransport)
                    .build();
        } catch (Exception e) {
            logger.warn("Unable to set transport on credentials, proxying might fail", e);
        }
        return credentials;
    }
    
    /**
     * Get a request factory with our proxy settings
     */
    public static HttpRequestFactory buildRequestFactory(ProxySettings proxySettings, GoogleCredential credentials, boolean useApache) throws GeneralSecurityException, IOException  {
        try {
            // A null settings object counts as "no proxy".
            final boolean hasProxy = proxySettings != null && proxySettings.hasProxy();
            
            logger.info("Setup httpTransport hasProxy=" + hasProxy + " useApache=" + useApache);
            
            HttpTransport httpTransport;
            if (useApache) {
                ApacheHttpTransport.Builder builder = new ApacheHttpTransport.Builder().trustCertificates(GoogleUtils.getCertificateTrustStore());
                if (hasProxy) {
                    // The selector returns the one configured proxy for every URI. Failed
                    // connections are not reported back to it.
                    builder.setProxySelector(new ProxySelector() {
                        
                        @Override
                        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                            
                        }

                        @Override
                        public List<Proxy> select(URI uri) {
                            return Lists.newArrayList(proxySettings.getProxy());
                        }
                    });
                }
                httpTransport = builder.build();
            } else {
                NetHttpTransport.Builder builder = new NetHttpTransport.Builder().trustCertificates(GoogleUtils.getCertificateTrustStore());
                // Proxy handling for the java.net transport is delegated entirely to ProxyUtils,
                // which receives the settings even when there is no proxy.
                ProxyUtils.applyProxySettings(proxySettings, builder);
                httpTransport = builder.build();
            }
            
            // Credentials are rebound only when a proxy exists, so that their token refresh calls
            // use the same proxied transport as API calls.
            if (hasProxy) {
                credentials = setupCredentialsForProxy(credentials, httpTransport);
            }
            // The credentials become the factory's request initializer, so every request built
            // from the factory carries their authorization.
            return httpTransport.createRequestFactory(credentials);
        } catch (GeneralSecurityException | IOException e) {
            // The error is logged with its cause chain and then rethrown unchanged, so callers
            // still see the original type.
            logger.error("Error while building request factory: " + ExceptionUtils.getMessageWithCauses(e));
            throw e;
        }
    }
    
    /**
     * Extract the most accurate and most helpful error message
     */
    public static String extractMessage(GoogleCloudErrorResponse response) {
        // Picks the first non-blank value in this order: the top-level message, then each
        // sub-error's message or, failing that, its reason, then "Unknown error". For example, a
        // blank top-level message with errors=[{reason:"notFound"}] returns "notFound". A null
        // response gives "Unknown error".
        GoogleCloudError error = response == null ? null : response.error;
        if (error != null) {
            if (StringUtils.isNotBlank(error.message)) {
                return error.message;
            }
            
            if (error.errors != null) {
                for (GoogleCloudSubError subError : error.errors) {
                    if (subError != null) {
                        if (StringUtils.isNotBlank(subError.message)) {
                            return subError.message;
                        }
                        if (StringUtils.isNotBlank(subError.reason)) {
                            return subError.reason;
                        }
                    }
                    
                }
            }
        }
        return "Unknown error";
    }
    
    /**
     * Extract an error message from a HTTP response
     */
    public static String extractErrorMessage(HttpResponse response, String responseBody) {
        // Builds "status message" plus a newline and the body. For example, 404, "Not Found" and
        // body "{...}" give "404 Not Found" followed by a line with "{...}". A status code of 0 is
        // dropped along with its separating space, and a blank body adds no newline.
        StringBuilder builder = new StringBuilder();
        int statusCode = response.getStatusCode();
        if (statusCode != 0) {
            builder.append(statusCode);
        }
        String statusMessage = response.getStatusMessage();
        if (statusMessage != null) {
            if (statusCode != 0) {
                builder.append(' ');
            }
            builder.append(statusMessage);
        }
        
        if (StringUtils.isNotBlank(responseBody)) {
            builder.append(NEW_LINE).append(responseBody);
        }
        
        return builder.toString();
    }
    
 // ----------------------------------------------------------------------------------------------------------------
    
    private GoogleCloudUtils() {}
}
