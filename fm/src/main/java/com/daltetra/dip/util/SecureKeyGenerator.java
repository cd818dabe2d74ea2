/*
 * Delegates to SecretKeyGenerator.generate, sharing its alphabet and random source.
 */
package com.daltetra.dip.util;

/** Secrets handed to users (API key secrets); drawn from the same secure source as SecretKeyGenerator. */
public class SecureKeyGenerator {
    public static String generate(int length) {
        return SecretKeyGenerator.generate(length);
    }
}
