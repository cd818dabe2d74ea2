/*
 * Parses HTTP Basic Authorization headers, either to pull out only the API key or to get a user
 * and password pair. Both methods base64-decode the text after the "Basic" prefix as UTF-8 and
 * split it at the first colon.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;

public class APIAuthUtils {
    public static String getKeyStr(HttpServletRequest req) throws DKUSecurityException {
        String authorizationHeader = req.getHeader("Authorization");
        // The prefix check is case-sensitive and needs no following space; the rest is trimmed
        // before decoding.
        if (authorizationHeader != null && authorizationHeader.startsWith("Basic")) {
            String b64 = authorizationHeader.substring("Basic".length()).trim();
            try {
                String credentials = new String(Base64.decodeBase64(b64), "utf8");
                if (credentials.contains(":")) {
                    // Only the part before the first colon is kept and the password is ignored,
                    // e.g. "abc:" gives "abc", while ":x" is rejected as empty.
                    String apiKey = credentials.split(":", 2)[0];
                    if (apiKey.length() == 0) {
                        throw new DKUSecurityException("Malformed API Key");
                    }
                    return apiKey;
                }
            } catch (Exception e) {
                throw new DKUSecurityException("Malformed API Key");
            }
        }
        // Reached when the header is absent, lacks the "Basic" prefix, or decodes without any
        // colon; the message includes the raw header value.
        throw new NotAuthenticatedException("API Key not provided (" + authorizationHeader + ")", "no-api-key");
    }

    public static class BasicCredential {
        public final String user;
        public final String password;

        public BasicCredential(String user, String password) {
            this.user = user;
            this.password = password;
        }
    }

    /**
     * Unlike getKeyStr, every failure here is an IllegalArgumentException rather than a security
     * exception.
     */
    public static BasicCredential decodeBasicAuthentication(HttpServletRequest req) {
        String authorizationHeader = req.getHeader("Authorization");
        if (authorizationHeader == null) {
            throw new IllegalArgumentException("No Authorization header");
        }
        if (authorizationHeader.startsWith("Basic")) {
            String b64 = authorizationHeader.substring("Basic".length()).trim();
            try {
                String credentials = new String(Base64.decodeBase64(b64), "utf8");
                if (!credentials.contains(":")) {
                    throw new IllegalArgumentException("Malformed Authorization header (no :)");
                }
                // The limit of 2 keeps later colons in the password, e.g. "u:p:q" gives user "u"
                // and password "p:q".
                return new BasicCredential(credentials.split(":", 2)[0], credentials.split(":", 2)[1]);
            } catch (Exception e) {
                throw new IllegalArgumentException("Malformed Authorization header");
            }
        } else {
            throw new IllegalArgumentException("Bad Authorization header");
        }
    }
}
