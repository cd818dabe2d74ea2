/*
 * Builds Google API HTTP transports, authenticated request factories and readable error text for
 * the cloud clients. Both public builders go through buildHttpTransport, which picks an Apache or
 * java.net transport, makes it trust Google's certificate store and applies the optional proxy.
 * The nested classes are plain field holders shaped like a Google JSON error body, which
 * extractMessage searches for the first usable message. extractErrorMessage instead formats a raw
 * HttpResponse status together with its body text.
 */
package com.daltetra.fm.cloud.gcp;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.PrettyString;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.client.googleapis.GoogleUtils;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.client.http.HttpRequestFactory;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.client.http.HttpResponse;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.client.http.HttpTransport;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.client.http.apache.ApacheHttpTransport;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.client.http.javanet.NetHttpTransport;
import com.daltetra.fm.legacy.shadelibgcp.com.google.auth.Credentials;
import com.daltetra.fm.legacy.shadelibgcp.com.google.auth.http.HttpCredentialsAdapter;
import com.daltetra.fm.legacy.shadelibgcp.com.google.auth.http.HttpTransportFactory;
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

  private static final String NEW_LINE = PrettyString.eol();

  /**
   * Top-level holder for a JSON error body whose only field is the error object.
   */
  public static class GoogleCloudErrorResponse {
    public GoogleCloudError error;
  }

  public static class GoogleCloudError {
    public int code;
    public String message;
    /**
     * Starts empty, but extractMessage still checks it for null in case a deserializer sets it to
     * null.
     */
    public List<GoogleCloudSubError> errors = new ArrayList<>();
    public String status;
  }

  public static class GoogleCloudSubError {
    public String domain;
    public String reason;
    public String message;
  }

  private static Logger logger = Logger.getLogger("dku.utils.googlecloud");

  /**
   * Each call to the returned factory builds a fresh java.net transport. Checked exceptions are
   * wrapped in IllegalStateException because the factory's create method cannot throw them.
   */
  public static HttpTransportFactory buildHttpTransportFactory(final ProxySettings proxySettings) {
    return () -> {
      try {
        return buildHttpTransport(proxySettings, false);
      } catch (GeneralSecurityException | IOException e) {
        throw new IllegalStateException("Unable to create Google auth transport", e);
      }
    };
  }

  /**
   * The HttpCredentialsAdapter is installed as the request initializer, so every request from the
   * factory carries the credentials. Failures are logged with their cause chain and then rethrown
   * unchanged.
   */
  public static HttpRequestFactory buildRequestFactory(final ProxySettings proxySettings, Credentials credentials, boolean useApache) throws GeneralSecurityException, IOException {
    try {
      HttpTransport httpTransport = buildHttpTransport(proxySettings, useApache);
      return httpTransport.createRequestFactory(new HttpCredentialsAdapter(credentials));
    } catch (GeneralSecurityException | IOException e) {
      logger.error("Error while building request factory: " + ExceptionUtils.getMessageWithCauses(e));
      throw e;
    }
  }

  private static HttpTransport buildHttpTransport(final ProxySettings proxySettings, boolean useApache) throws GeneralSecurityException, IOException {
    // A null settings object counts the same as settings without a proxy.
    boolean hasProxy = proxySettings != null && proxySettings.hasProxy();

    if (logger.isTraceEnabled()) logger.trace("Setup httpTransport hasProxy=" + hasProxy + " useApache=" + useApache);

    if (useApache) {
      ApacheHttpTransport.Builder builder = new ApacheHttpTransport.Builder()
        .trustCertificates(GoogleUtils.getCertificateTrustStore());

      if (hasProxy) {
        // The selector returns the one configured proxy for every URI. Connection failures are
        // ignored, so there is no fallback to a direct connection.
        builder.setProxySelector(new ProxySelector() {
          @Override
          public List<Proxy> select(URI uri) {
            return Lists.newArrayList(proxySettings.getProxy());
          }
          @Override
          public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {}
        });
      }
      return builder.build();
    } else {
      NetHttpTransport.Builder builder = new NetHttpTransport.Builder()
        .trustCertificates(GoogleUtils.getCertificateTrustStore());
      // On the java.net path proxySettings is passed as is, even when it is null, and ProxyUtils
      // decides what to apply.
      ProxyUtils.applyProxySettings(proxySettings, builder);
      return builder.build();
    }
  }

  /**
   * The top-level message wins. Otherwise sub-errors are scanned in order, and each yields its
   * message or else its reason. For example, errors [{reason "notFound"}, {message "x"}] gives
   * "notFound". A null response, a null error or no non-blank text gives "Unknown error".
   */
  public static String extractMessage(GoogleCloudErrorResponse response) {
    GoogleCloudError error = response == null ? null : response.error;
    if(error != null) {
      if(StringUtils.isNotBlank(error.message)) {
        return error.message;
      } else if(error.errors != null) {
        for(GoogleCloudSubError err :  error.errors) {
          if(err != null) {
            if(StringUtils.isNotBlank(err.message)) {
              return err.message;
            }
            else if(StringUtils.isNotBlank(err.reason)) {
              return err.reason;
            }
          }
        }
      }
    }
    return "Unknown error";
  }
  
  /**
   * Puts the status code and status message on one line, joined by a space only when both are
   * present, then the body on a new line. For example, 404, "Not Found" and body B give "404 Not
   * Found", a line break, then B. A zero code, a null status message or a blank body is left out.
   */
  public static String extractErrorMessage(HttpResponse response, String responseBody) {
    StringBuilder ret = new StringBuilder();

    int statusCode = response.getStatusCode();
    if (statusCode != 0) {
      ret.append(statusCode);
    }
    String statusMessage = response.getStatusMessage();
    if (statusMessage != null) {
      if (statusCode != 0) {
        ret.append(' ');
      }
      ret.append(statusMessage);
    }
    if (StringUtils.isNotBlank(responseBody)) {
      ret.append(NEW_LINE).append(responseBody);
    }
    return ret.toString();
  }
  
  private GoogleCloudUtils() {
    // Private constructor
  }

}
