/*
 * Produces random strings over 62 letters and digits, each character drawn independently from one
 * shared SecureRandom. The no-argument and small variants fix the length at 32 and 8.
 */
package com.daltetra.dip.util;

import java.security.SecureRandom;

/** Random alphanumeric strings, for identifiers, tokens and secrets. */
public class SecretKeyGenerator {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    public static String generate(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // nextInt(62) picks each index 0..61 with equal chance; a length of 0 gives an empty
            // string.
            sb.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        return sb.toString();
    }

    public static String generate() {
        return generate(32);
    }

    public static String generateSmall() {
        return generate(8);
    }
}
