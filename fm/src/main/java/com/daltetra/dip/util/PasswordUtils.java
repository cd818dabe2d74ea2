/*
 * Turns a password into a self-describing stored string and later checks a candidate against it.
 * encryptPassword draws a fresh salt, hashes, and joins prefix, iteration count, salt and hash
 * with colons. verifyPassword splits such a string back into its parts, recomputes the hash with
 * the same salt and count, and compares. Both go through the private hash, so verification uses
 * the count read from the stored string, not the constant.
 */
package com.daltetra.dip.util;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.security.SecurityCodes;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

/** Salted one-way hashes of passwords and secrets: "PBKDF2:iterations:salt:hash" (PBKDF2-HMAC-SHA256, base64). */
public class PasswordUtils {
    /**
     * Applies only to new hashes; strings stored with another count still verify because
     * verifyPassword reads the count back from the string.
     */
    private static final int ITERATIONS = 100000;
    private static final SecureRandom random = new SecureRandom();

    public static String encryptPassword(String password) {
        byte[] salt = new byte[16];
        // A new random salt per call means hashing the same password twice gives two different
        // strings, both of which verify.
        random.nextBytes(salt);
        Base64.Encoder b64 = Base64.getEncoder();
        return "PBKDF2:" + ITERATIONS + ":" + b64.encodeToString(salt) + ":" + b64.encodeToString(hash(password, salt, ITERATIONS));
    }

    public static boolean verifyPassword(String password, String storedHash) throws CodedException {
        // Base64 output never contains a colon, so a well-formed string always splits into exactly
        // four parts: prefix, count, salt and hash.
        String[] parts = storedHash.split(":");
        byte[] salt, expected;
        int iterations;
        try {
            if (parts.length != 4 || !parts[0].equals("PBKDF2")) throw new IllegalArgumentException("unknown format");
            iterations = Integer.parseInt(parts[1]);
            salt = Base64.getDecoder().decode(parts[2]);
            expected = Base64.getDecoder().decode(parts[3]);
        } catch (IllegalArgumentException e) {
            throw new CodedException(SecurityCodes.ERR_SECURITY_INVALID_PASSWORD, "Stored password hash is invalid", e);
        }
        // A recomputed hash of a different length than the stored one simply yields false.
        return MessageDigest.isEqual(expected, hash(password, salt, iterations));
    }

    private static byte[] hash(String password, byte[] salt, int iterations) {
        try {
            // 256 is the key length in bits, so the encoded hash is 32 bytes.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to hash password", e);
        }
    }
}
