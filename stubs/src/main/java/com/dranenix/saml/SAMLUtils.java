package com.dranenix.saml;

import java.security.SecureRandom;

import org.apache.commons.codec.binary.Hex;

/**
 * Stand-in for the com.dranenix.saml SAML library, which no reachable registry serves: written from
 * its callers, on OpenSAML 2.
 */
public class SAMLUtils {
    private static final SecureRandom random = new SecureRandom();

    /**
     * A random XML ID (it must not start with a digit).
     */
    public static String generateRequestId() {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        return "_" + Hex.encodeHexString(bytes);
    }
}
