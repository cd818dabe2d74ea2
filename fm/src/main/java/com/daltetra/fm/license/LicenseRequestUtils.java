/*
 * Builds and checks signed license fetch requests. A Base64 token decodes to id:token. The signing
 * key is HMAC-SHA256 of licenseserver keyed by DKU1 plus the token, and the signature is the hex
 * HMAC-SHA256, under that key, of the version, the date and the request line. buildRequest signs
 * with the current time; verifyRequest checks time drift and version first, then recomputes the
 * signature with the expected token.
 */
package com.daltetra.fm.license;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

/** 
 * Implements the protocol of signature & signature verification for the fetching of the license
 */
public class LicenseRequestUtils {

	private static final String DKU1_HMAC_SHA256 = "DKU1-HMAC-SHA256";
	private static final String URL_PATH = "/api/comm/managed/instance/license";
	private static final String SERVICE = "licenseserver";
	/**
	 * 5 minutes: 5*60*1000 = 300000 ms.
	 */
	private static final long MAX_TIME_DRIFT = 5*60*1000;
	
	static public class LicenseRequest {
		String version;
		String id;
		long date;
		String signature;
	}
	
	private static class Credentials {
		String id;
		String token;
	}
	
	private static byte[] hmacSHA256(String data, byte[] key) {
	    try {
	    	String algorithm = "HmacSHA256";
			Mac mac = Mac.getInstance(algorithm);
		    mac.init(new SecretKeySpec(key, algorithm));
			return mac.doFinal(data.getBytes("UTF-8"));
		} catch (Exception e) {
			throw new RuntimeException("internal error", e);
		}
	}

	
	private static Credentials decodeToken(String encodedToken) {
		final String idAndToken = new String(Base64.decodeBase64(encodedToken), StandardCharsets.UTF_8);
		Credentials creds = new Credentials();
		// Example: abc:xyz gives id abc and token xyz; text with no colon throws
		// ArrayIndexOutOfBoundsException, and anything after a second colon is dropped.
		creds.id = idAndToken.split(":")[0];
		creds.token = idAndToken.split(":")[1];
		return creds;
	}
	
	private static String computeStringToSign(long date) {
		// Example: date 1000 gives DKU1-HMAC-SHA256, newline, 1000, newline, GET
		// /api/comm/managed/instance/license; the id is not part of the signed text.
		return DKU1_HMAC_SHA256 + "\n" + date + "\nGET " + URL_PATH;
	}
	
	private static byte[] computeSigningKey(String token) {
		byte kSecret[] = ("DKU1" + token).getBytes(StandardCharsets.UTF_8);
		byte kService[] =  hmacSHA256(SERVICE , kSecret);
		return kService;
		
	}
	
	private static String sign(String stringToSign, byte[] signingKey) {
		// The 32-byte MAC becomes 64 lowercase hex characters.
		return Hex.encodeHexString(hmacSHA256(stringToSign, signingKey));
	}
	
	
	public static LicenseRequest buildRequest(String encodedToken) {
		final Credentials creds = decodeToken(encodedToken);
		long now = System.currentTimeMillis();
		String stringToSign = computeStringToSign(now);
		byte[] signingKey = computeSigningKey(creds.token);
		String signature = sign(stringToSign, signingKey);
		LicenseRequest req = new LicenseRequest();
		req.version = DKU1_HMAC_SHA256;
		req.date = now;
		req.id = creds.id;
		req.signature = signature;
		return req;
		
	}
	
	public static void verifyRequest(LicenseRequest request, String expectedToken) {
		long serverNow = System.currentTimeMillis();
		// Example: a request 400000 ms from server time is denied since 400000 > 300000, while a
		// gap of exactly 300000 passes.
		if (Math.abs(serverNow - request.date) > MAX_TIME_DRIFT) {
			throw new RuntimeException("denied");
		}
		if (!DKU1_HMAC_SHA256.equals(request.version)) {
			throw new RuntimeException("denied");
		}
		String stringToSign = computeStringToSign(request.date);
		byte[] signingKey = computeSigningKey(expectedToken);
		String signature = sign(stringToSign, signingKey);
		if (!signature.equals(request.signature)) {
			throw new RuntimeException("denied");
		}
	}
	
	
}
