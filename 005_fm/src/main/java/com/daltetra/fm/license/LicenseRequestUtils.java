/*
 * Builds and checks HMAC-SHA256 signed license requests. A token is a Base64 string of
 * "id:secret". buildRequest decodes it and derives a signing key from the secret, then signs a
 * fixed string that includes the current time in milliseconds. verifyRequest repeats the
 * derivation with the expected secret. It rejects requests whose time is out of range, whose
 * version is wrong, or whose signature differs.
 */
package com.daltetra.fm.license;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

public class LicenseRequestUtils {
    private static final String DKU1_HMAC_SHA256 = "DKU1-HMAC-SHA256";
    private static final String URL_PATH = "/api/comm/managed/instance/license";
    private static final String SERVICE = "licenseserver";
    /**
     * Allowed gap, in milliseconds, between the request time and the verifier's clock: 300000 ms
     * is five minutes either way.
     */
    private static final long MAX_TIME_DRIFT = 300000l;

    public static class LicenseRequest {
        String version;
        String id;
        long date;
        String signature;
    }

    private static class Credentials {
        String id;
        String token;
    }

    /**
     * Any failure (algorithm lookup, key init, encoding) becomes an unchecked "internal error".
     */
    private static byte[] hmacSHA256(String data, byte[] key) {
        try  {
            String algorithm="HmacSHA256";
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
            return mac.doFinal(data.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new RuntimeException("internal error", e);
        }
    }

    private static Credentials decodeToken(String encodedToken) {
        // The decoded text must contain ":"; with no colon, index 1 throws
        // ArrayIndexOutOfBoundsException. With several colons, the secret is only the text between
        // the first and second one.
        String idAndToken = new String(Base64.decodeBase64(encodedToken), StandardCharsets.UTF_8);
        Credentials creds = new Credentials();
        creds.id = idAndToken.split(":")[0];
        creds.token = idAndToken.split(":")[1];
        return creds;
    }

    /**
     * The signed text depends only on the date. For example, date 1000 gives
     * "DKU1-HMAC-SHA256\n1000\nGET /api/comm/managed/instance/license".
     */
    private static String computeStringToSign(long date) {
        return DKU1_HMAC_SHA256 + "\n"
                + date + "\n"
                + "GET" + " " + URL_PATH;
    }

    /**
     * Two-step key: HMAC-SHA256 of "licenseserver", keyed by "DKU1" followed by the secret.
     */
    private static byte[] computeSigningKey(String token) {
        byte[] kSecret = ("DKU1" + token).getBytes(StandardCharsets.UTF_8);
        byte[] signingKey = hmacSHA256(SERVICE, kSecret);
        return signingKey;
    }

    private static String sign(String stringToSign, byte[] signingKey) {
        // Lowercase hex of a 32-byte HMAC, so always 64 characters.
        return Hex.encodeHexString(hmacSHA256(stringToSign, signingKey));
    }

    /**
     * Signer and verifier must use the same derivation; the id is sent in clear and is not part of
     * the signature.
     */
    public static LicenseRequest buildRequest(String encodedToken) {
        Credentials creds = decodeToken(encodedToken);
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
        // For example, with the server at 1000000 and request.date 600000, the gap is 400000 >
        // 300000, so the request is denied.
        if (Math.abs(serverNow - request.date) > MAX_TIME_DRIFT) {
            throw new RuntimeException("denied");
        }
        if (!DKU1_HMAC_SHA256.equals(request.version)) {
            throw new RuntimeException("denied");
        }
        String stringToSign = computeStringToSign(request.date);
        byte[] signingKey = computeSigningKey(expectedToken);
        String signature = sign(stringToSign, signingKey);
        // Every rejection throws the same "denied" message, whichever check failed.
        if (!signature.equals(request.signature)) {
            throw new RuntimeException("denied");
        }
    }
}
