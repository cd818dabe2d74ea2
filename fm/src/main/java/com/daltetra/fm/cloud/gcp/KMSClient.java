/*
 * Calls the Google Cloud KMS JSON API, whose v1 root getApiRoot returns, and the nested classes
 * are its request and response bodies. Each listing comes in two forms. One fetches a single page
 * through the inherited listAny, given a path under the project and a page class. The other gives
 * listAny a function that fetches the page for a token and a function that pulls the items out of
 * it. encryptUTF8 and decryptUTF8 send POSTs to a key's :encrypt and :decrypt paths and handle the
 * Base64 and UTF-8 conversion.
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

/**
 * Client to call GCP's KMS API
 */
public class KMSClient extends GCPClient {
	public KMSClient(GoogleCredential credentials, ProxySettings proxySettings, String userAgent) {
		super(credentials, proxySettings, userAgent);
	}

	public static class KeyRing {
		public String name;
		public String createTime;
	}

	public static class KeyRingsPage extends PagedList {
		/**
		 * Starts as an empty list, so the item extractor in listKeyRingNames can stream it when an
		 * object has no keyRings set; locations in LocationsPage has no such default.
		 */
		public List<KeyRing> keyRings = List.of();
		public int totalSize;
	}

	public static class LocationsPage extends PagedList {
		public List<Location> locations;
		public int totalSize;
	}

	public static class Location {
		public String name;
		public String locationId;
		public String displayName;
		public Map<String, String> labels;
		public JsonObject metadata;
	}

	public static class CryptoKeysPage extends PagedList {
		public List<CryptoKey> cryptoKeys = List.of();
		public int totalSize;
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

	public static class CryptoKey {
		public String name;
		public String purpose;
		public CryptoKeyVersion primary;
		public String createTime;
		public String nextRotationTime;
		public String rotationPeriod;
		public Map<String, String> labels;
	}

	public static class CryptoKeyEncryptionResult {
		public String name;
		public String ciphertext;
		public String ciphertextCrc32c;
		public String protectionLevel;
		public boolean verifiedPlaintextCrc32c;
		public boolean verifiedAdditionalAuthenticatedDataCrc32c;
	}

	public static class CryptoKeyDecryptionResult {
		public String plaintext;
		public String plaintextCrc32c;
		public boolean usedPrimary;
		public String protectionLevel;
	}

	public static class CryptoKeyEncryptionRequest {
		public String plaintext;
	}

	public static class CryptoKeyDecryptionRequest {
		public String ciphertext;
	}

	private static final String JSON_API = "https://cloudkms.googleapis.com/v1/";
	private static DKULogger logger = DKULogger.getLogger("dku.kms.client");

	@Override
	public String getApiRoot() {
		return JSON_API;
	}

	// Locations
	public List<String> listLocationIds(String projectId) throws GCPException {
		// Keeps only each location's locationId, in the order listLocations returns them.
		return listLocations(projectId).stream().map(l -> l.locationId).collect(Collectors.toList());
	}

	public List<Location> listLocations(String projectId) throws GCPException {
		// Each page is requested with page size 0 and the page token that listAny supplies.
		return listAny(pageToken -> listLocations(projectId, 0, pageToken), page -> ((LocationsPage) page).locations);
	}

	public LocationsPage listLocations(String projectId, int pageSize, String pageToken) throws GCPException {
		return listAny(projectId, "key rings", "locations", pageSize, pageToken, LocationsPage.class);
	}

	// KeyRings
	public List<String> listKeyRingNames(String projectId, String locationId) throws GCPException {
		return listAny(pageToken -> listKeyRings(projectId, locationId, 0, pageToken),
				page -> ((KeyRingsPage) page).keyRings.stream().map(kr -> kr.name).collect(Collectors.toList()));
	}

	public KeyRingsPage listKeyRings(String projectId, String locationId, int pageSize, String pageToken)
			throws GCPException {
		// Example: locationId europe-west1 gives the path locations/europe-west1/keyRings.
		return listAny(projectId, "key rings", "locations/" + locationId + "/keyRings", pageSize, pageToken,
				KeyRingsPage.class);
	}

	// Cryptokeys
	public List<CryptoKey> listCryptoKeys(String projectId, String locationId, String keyRing) throws GCPException {
		return listAny(pageToken -> listCryptoKeys(projectId, locationId, keyRing, 0, pageToken),
				page -> ((CryptoKeysPage) page).cryptoKeys);
	}

	public CryptoKeysPage listCryptoKeys(String projectId, String locationId, String keyRing, int pageSize,
			String pageToken) throws GCPException {
		return listAny(projectId, "key rings", "locations/" + locationId + "/keyRings/" + keyRing + "/cryptoKeys",
				pageSize, pageToken, CryptoKeysPage.class);
	}

	public String encryptUTF8(String projectId, String locationId, String keyRing, String key, String keyVersion,
			String data) throws IOException, GeneralSecurityException {
		final var body = new CryptoKeyEncryptionRequest();
		// The API takes bytes as Base64 text, so the string is encoded to UTF-8 first; for example
		// hi becomes bytes 68 69 and then aGk=.
		body.plaintext = Base64.encodeBase64String(data.getBytes(StandardCharsets.UTF_8));
		// A null, empty or whitespace keyVersion targets the key itself; key k1 with version 3
		// gives k1/cryptoKeyVersions/3.
		final var fullKey = StringUtils.isBlank(keyVersion) ? key
				: String.format("%s/cryptoKeyVersions/%s", key, keyVersion);
		final var result = (CryptoKeyEncryptionResult) sendPost(projectId,
				"locations/" + locationId + "/keyRings/" + keyRing + "/cryptoKeys/" + fullKey + ":encrypt", body,
				CryptoKeyEncryptionResult.class);
		// Only the Base64 ciphertext is returned; the CRC and verification fields of the result
		// are not read.
		return result.ciphertext;
	}

	public String decryptUTF8(String projectId, String locationId, String keyRing, String key, String data)
			throws IOException, GeneralSecurityException {
		final var body = new CryptoKeyDecryptionRequest();
		// data must already be Base64 ciphertext, as returned by encryptUTF8; it is sent
		// unchanged.
		body.ciphertext = data;
		// No version goes into this path; the key name alone is used.
		final var result = (CryptoKeyDecryptionResult) sendPost(projectId,
				"locations/" + locationId + "/keyRings/" + keyRing + "/cryptoKeys/" + key + ":decrypt", body,
				CryptoKeyDecryptionResult.class);
		// The returned plaintext is Base64, so it is decoded to bytes and then read as UTF-8,
		// reversing encryptUTF8.
		return new String(Base64.decodeBase64(result.plaintext), StandardCharsets.UTF_8);
	}

}
