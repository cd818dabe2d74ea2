package com.dranenix.saml;

/**
 * Stand-in for the com.dranenix.saml SAML library, which no reachable registry serves: written from
 * its callers, on OpenSAML 2.
 */
public class SAMLException extends Exception {
    private static final long serialVersionUID = 1L;

    public SAMLException(String message) {
        super(message);
    }

    public SAMLException(String message, Throwable cause) {
        super(message, cause);
    }

    public SAMLException(Throwable cause) {
        super(cause);
    }
}
