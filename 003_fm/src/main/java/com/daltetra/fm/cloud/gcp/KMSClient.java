/*
 * Calls the Cloud KMS REST API through the GCPClient base class: listing locations, key rings and
 * crypto keys, and encrypting or decrypting UTF-8 text. Each listing comes in two forms. One
 * fetches a single page by building a resource path under the project and handing it to the base
 * listAny with the page class to deserialize. The other hands listAny a function that fetches a
 * page for a given token with page size 0, plus a function that pulls the items out of a page. The
 * nested classes are field holders that mirror the request and response JSON.
 */
package com.daltetra.fm.cloud.gcp;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.fm.legacy.shadelibgcp.com.google.auth.Credentials;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

public class KMSClient extends GCPClient {
  /**
   * Returned by getApiRoot. The relative resource paths built below are based on it.
   */
  private static final String JSON_API = "https://cloudkms.googleapis.com/v1/";
  private static DKULogger logger = DKULogger.getLogger("dku.kms.client");

  public KMSClient(Credentials credentials, ProxySettings proxySettings, String userAgent) {
    super(credentials, proxySettings, userAgent);
  }

  @Override
  public String getApiRoot() {
    return JSON_API;
  }
  
  public List<String> listLocationIds(String projectId) throws GCPException {
    // Keeps only each location's locationId, the value the key ring and crypto key paths expect.
    return listLocations(projectId).stream().map(l -> l.locationId).collect(Collectors.toList());
  }

  public List<Location> listLocations(String projectId) throws GCPException {
    // The cast is needed because the extractor receives the page untyped. It fits because the
    // fetcher always returns a LocationsPage.
    return listAny(pageToken -> listLocations(projectId, 0, pageToken), page -> ((LocationsPage) page).locations);
  }
  
  public LocationsPage listLocations(String projectId, int pageSize, String pageToken) throws GCPException {
    // Passes the same "key rings" label that the other single-page listings use.
    return listAny(projectId, "key rings", "locations", pageSize, pageToken, LocationsPage.class);
  }
  
  public List<String> listKeyRingNames(String projectId, String locationId) throws GCPException {
    // Maps each key ring to its name field, as the API returns it, not to a short id.
    return listAny(pageToken -> listKeyRings(projectId, locationId, 0, pageToken), page -> ((KeyRingsPage) page).keyRings.stream().map(kr -> kr.name).collect(Collectors.toList()));
  }
  
  public KeyRingsPage listKeyRings(String projectId, String locationId, int pageSize, String pageToken) throws GCPException {
    return listAny(projectId, "key rings", "locations/" + locationId + "/keyRings", pageSize, pageToken, KeyRingsPage.class);
  }

  public List<CryptoKey> listCryptoKeys(String projectId, String locationId, String keyRing) throws GCPException {
    return listAny(pageToken -> listCryptoKeys(projectId, locationId, keyRing, 0, pageToken), page -> ((CryptoKeysPage) page).cryptoKeys);
  }
  
  public CryptoKeysPage listCryptoKeys(String projectId, String locationId, String keyRing, int pageSize, String pageToken) throws GCPException {
    // Path example: project p, location "us", ring "r" gives "locations/us/keyRings/r/cryptoKeys"
    // under the project.
    return listAny(projectId, "key rings", "locations/" + locationId + "/keyRings/" + keyRing + "/cryptoKeys", pageSize, pageToken, CryptoKeysPage.class);
  }

  /**
   * The text is turned into UTF-8 bytes and Base64-encoded before sending. A blank keyVersion
   * targets the key by name. Otherwise the version is appended, for example key "k1" and version
   * "3" give "k1/cryptoKeyVersions/3", and the call posts to
   * ".../cryptoKeys/k1/cryptoKeyVersions/3:encrypt". The ciphertext string is returned exactly as
   * the response holds it.
   */
  public String encryptUTF8(String projectId, String locationId, String keyRing, String key, String keyVersion, String data) throws IOException, GeneralSecurityException {
    CryptoKeyEncryptionRequest body = new CryptoKeyEncryptionRequest();
    body.plaintext = Base64.encodeBase64String(data.getBytes(StandardCharsets.UTF_8));
    String k = StringUtils.isBlank(keyVersion) ? key : String.format("%s/cryptoKeyVersions/%s", key, keyVersion);
    CryptoKeyEncryptionResult result = sendPost(projectId, "locations/" + locationId + "/keyRings/" + keyRing + "/cryptoKeys/" + k + ":encrypt", body, CryptoKeyEncryptionResult.class);
    return result.ciphertext;
  }

  /**
   * Expects data in the form encryptUTF8 returns and forwards it unchanged. The path names only
   * the key, with no version. The response plaintext is Base64-decoded and read as UTF-8, which
   * reverses the encoding done in encryptUTF8.
   */
  public String decryptUTF8(String projectId, String locationId, String keyRing, String key, String data) throws IOException, GeneralSecurityException {
    CryptoKeyDecryptionRequest body = new CryptoKeyDecryptionRequest();
    body.ciphertext = data;
    CryptoKeyDecryptionResult result = sendPost(projectId, "locations/" + locationId + "/keyRings/" + keyRing + "/cryptoKeys/" + key + ":decrypt", body, CryptoKeyDecryptionResult.class);
    return new String(Base64.decodeBase64(result.plaintext), StandardCharsets.UTF_8);
  }  
  
  public static class Location {
    public String name;
    public String locationId;
    public String displayName;
    public Map<String, String> labels;
    public JsonObject metadata;
  }

  public static class LocationsPage extends PagedList {
    public List<Location> locations;
    public int totalSize;
  }

  public static class KeyRing {
    public String name;
    public String createTime;
  }
  
  public static class KeyRingsPage extends PagedList {
    /**
     * Defaults to an empty list so that listKeyRingNames can stream a page whose keyRings field
     * was never set.
     */
    public List<KeyRing> keyRings = List.of();
    public int totalSize;
  }

  public static class CryptoKey {
    public String name;
    public String purpose;
    public CryptoKeyVersion primary;
    public String createTime;
    public String nextRotationTime;
    public String rotationPeriod;
    public Map<String, String> labels;
  }
  
  public static class CryptoKeyVersion {
    public String name;
    public String state;
    public String protectionLevel;
    public String algorithm; 
    public String createTime;
    public String generateTime;
    public String destroyTime;
    public String destroyEventTime;
    public String importTime;
    public String importFailureReason;
    public JsonObject attestation;
    public JsonObject externalProtectionLevelOptions;
  }

  public static class CryptoKeysPage extends PagedList {
    /**
     * Defaults to empty, like keyRings, so a page without keys still yields a list.
     */
    public List<CryptoKey> cryptoKeys = List.of();
    public int totalSize;
  }
  
  public static class CryptoKeyEncryptionRequest {
    public String plaintext; // Base64-encoded
  }
  public static class CryptoKeyEncryptionResult {
    public String name;
    public String ciphertext;
    public String ciphertextCrc32c;
    public String protectionLevel;
    public boolean verifiedPlaintextCrc32c;
    public boolean verifiedAdditionalAuthenticatedDataCrc32c;
  }
  
  public static class CryptoKeyDecryptionRequest {
    public String ciphertext;
  }
  public static class CryptoKeyDecryptionResult {
    public String plaintext;
    public String plaintextCrc32c;
    public boolean usedPrimary;
    public String protectionLevel;
  }    
  
}
