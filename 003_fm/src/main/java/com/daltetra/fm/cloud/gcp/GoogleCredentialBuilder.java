/*
 * Turns a service-account key into GoogleCredentials, where the input may be a JSON string, a path
 * to a .json file, or blank to use the environment's application default credentials. Every branch
 * passes a proxy-aware transport factory from GoogleCloudUtils, so credential and token HTTP calls
 * follow the same proxy settings as the API clients.
 */
package com.daltetra.fm.cloud.gcp;

import com.daltetra.dip.ProxySettings;
import com.daltetra.fm.legacy.shadelibgcp.com.google.auth.oauth2.GoogleCredentials;
import com.daltetra.fm.legacy.shadelibgcp.com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.common.base.Charsets;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class GoogleCredentialBuilder {

  /**
   * Used with matches(), so the whole path must end in .json in any case: "key.JSON" passes,
   * "key.json.bak" does not.
   */
  private static final Pattern JSON_PRIVATE_KEY_FILE_PATTERN = Pattern.compile(".*\\.json", Pattern.CASE_INSENSITIVE);

  /**
   * Throws NullPointerException on null. build only calls it after its blank check, which also
   * treats null as blank.
   */
  public static boolean isJson(String candidate) {
    String trimmedCandidate = candidate.trim();
    return trimmedCandidate.startsWith("{") && trimmedCandidate.endsWith("}");
  }

  /**
   * Order matters here. Blank is tested first, then inline JSON, and only then the file-name
   * pattern, so a JSON string is never taken for a path. Each IOException is rethrown unchecked.
   */
  public GoogleCredentials build(String gcpServiceAccountKeyOrKeyPath, ProxySettings proxySettings) {
    if (StringUtils.isBlank(gcpServiceAccountKeyOrKeyPath)) {
      try {
        return buildFromEnvironment(proxySettings);
      } catch (IOException e) {
        throw new RuntimeException("Unable to extract private key from supplied JSON string.", e);
      }
    } else if (isJson(gcpServiceAccountKeyOrKeyPath)) {
      try {
        return buildFromJson(new ByteArrayInputStream(gcpServiceAccountKeyOrKeyPath.getBytes(Charsets.UTF_8)), proxySettings);
      } catch (IOException e) {
        throw new RuntimeException("Unable to extract private key from supplied JSON string.", e);
      }
    } else if (JSON_PRIVATE_KEY_FILE_PATTERN.matcher(gcpServiceAccountKeyOrKeyPath).matches()) {
      try {
        // Try-with-resources closes the file once fromStream has read it, including when parsing
        // fails.
        try (FileInputStream stream = new FileInputStream(gcpServiceAccountKeyOrKeyPath)) {
          return buildFromJson(stream, proxySettings);
        }
      } catch (IOException e) {
        throw new RuntimeException("Unable to extract private key from supplied JSON file.", e);
      }
    } else {
      throw new RuntimeException("Invalid secret key file path. Only .json files are accepted.");
    }
  }

  private GoogleCredentials buildFromJson(InputStream stream, ProxySettings proxySettings) throws IOException {
    return ServiceAccountCredentials.fromStream(stream, GoogleCloudUtils.buildHttpTransportFactory(proxySettings));
  }

  private GoogleCredentials buildFromEnvironment(ProxySettings proxySettings) throws IOException {
    return GoogleCredentials.getApplicationDefault(GoogleCloudUtils.buildHttpTransportFactory(proxySettings));
  }

}
