/*
 * Wraps the Google Cloud KMS REST API for listing locations, key rings and crypto keys, and for
 * encrypting and decrypting UTF-8 text. Each list operation comes in two forms. The single-page
 * form builds a resource path under the project and hands it to the inherited page fetcher along
 * with a page size and token. The all-pages form passes that single-page call, with page size 0
 * and a varying token, plus an extractor for the page's items, to the inherited listAny.
 * Encryption and decryption build small request objects and post them to the key's ":encrypt" or
 * ":decrypt" path through the inherited sendPost.
 */
package com.daltetra.fm.cloud.gcp;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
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
     * Base URL returned by getApiRoot, which the inherited request helpers build on.
     */
    private static final String JSON_API = "https://cloudkms.googleapis.com/v1/";

    private static DKULogger logger = DKULogger.getLogger("dku.kms.client");

    public KMSClient(GoogleCredential credentials, ProxySettings proxySettings, String userAgent) {
        super(credentials, proxySettings, userAgent);
    }

    @Override
    public String getApiRoot() {
        return JSON_API;
    }

    public List<String> listLocationIds(String projectId) throws GCPException {
        // Keeps only the short location id of each entry from listLocations, in the same order.
        return listLocations(projectId).stream().map(l -> l.locationId).collect(Collectors.toList());
    }

    public List<Location> listLocations(String projectId) throws GCPException {
        // The lambda's argument is the page token; page size is always passed as 0.
        return listAny(t -> listLocations(projectId, 0, t), page -> page.locations);
    }

    public LocationsPage listLocations(String projectId, int pageSize, String pageToken) throws GCPException {
        return listAny(projectId, "key rings", "locations", pageSize, pageToken, LocationsPage.class);
    }

    public List<String> listKeyRingNames(String projectId, String locationId) throws GCPException {
        // Keeps only each key ring's name; this relies on keyRings not being null on any page.
        return listAny(t -> listKeyRings(projectId, locationId, 0, t),
                page -> page.keyRings.stream().map(kr -> kr.name).collect(Collectors.toList()));
    }

    public KeyRingsPage listKeyRings(String projectId, String locationId, int pageSize, String pageToken) throws GCPException {
        return listAny(projectId, "key rings", "locations/" + locationId + "/keyRings", pageSize, pageToken, KeyRingsPage.class);
    }

    public List<CryptoKey> listCryptoKeys(String projectId, String locationId, String keyRing) throws GCPException {
        return listAny(t -> listCryptoKeys(projectId, locationId, keyRing, 0, t), page -> page.cryptoKeys);
    }

    public CryptoKeysPage listCryptoKeys(String projectId, String locationId, String keyRing, int pageSize, String pageToken) throws GCPException {
        return listAny(projectId, "key rings", "locations/" + locationId + "/keyRings/" + keyRing + "/cryptoKeys", pageSize, pageToken, CryptoKeysPage.class);
    }

    /**
     * The plaintext is UTF-8 encoded and then Base64 encoded, because the request field carries
     * text. The ciphertext is returned exactly as the service sent it, so decryptUTF8 can take it
     * back unchanged.
     */
    public String encryptUTF8(String projectId, String locationId, String keyRing, String key, String keyVersion, String data) throws IOException, GeneralSecurityException {
        CryptoKeyEncryptionRequest body = new CryptoKeyEncryptionRequest();
        body.plaintext = Base64.encodeBase64String(data.getBytes(StandardCharsets.UTF_8));

        // A blank or null version targets the key itself. For example, key "k" with version "3"
        // gives "k/cryptoKeyVersions/3", and version "" gives just "k".
        String fullKey = StringUtils.isBlank(keyVersion) ? key : String.format("%s/cryptoKeyVersions/%s", key, keyVersion);
        CryptoKeyEncryptionResult result = sendPost(projectId, "locations/" + locationId + "/keyRings/" +  keyRing + "/cryptoKeys/" + fullKey + ":encrypt", body,
                CryptoKeyEncryptionResult.class
        );
        return result.ciphertext;
    }

    /**
     * data must be the ciphertext string as encryptUTF8 returned it, since it is sent without any
     * re-encoding. No key version is used here.
     */
    public String decryptUTF8(String projectId, String locationId, String keyRing, String key, String data) throws IOException, GeneralSecurityException {
        CryptoKeyDecryptionRequest body = new CryptoKeyDecryptionRequest();
        body.ciphertext = data;

        CryptoKeyDecryptionResult result = sendPost(projectId, "locations/" + locationId + "/keyRings/" + keyRing + "/cryptoKeys/" + key + ":decrypt", body,
                CryptoKeyDecryptionResult.class
        );
        // Reverses encryptUTF8's encoding: Base64-decodes the returned plaintext and reads the
        // bytes as UTF-8.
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
         * Starts as an empty immutable list, so if the deserializer leaves a missing field
         * untouched, a page with no key rings yields no items instead of null.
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
         * Starts as an empty list, for the same reason as keyRings.
         */
        public List<CryptoKey> cryptoKeys = List.of();
        public int totalSize;
    }

    public static class CryptoKeyEncryptionRequest {
        public String plaintext;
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
