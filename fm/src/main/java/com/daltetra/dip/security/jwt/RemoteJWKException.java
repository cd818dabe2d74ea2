/*
 * A Nimbus KeySourceException that carries a JWTError and keeps the underlying failure as cause,
 * so code handling key-source errors can read the reason through getCode.
 */
package com.daltetra.dip.security.jwt;

import com.daltetra.dss.shadelib.com.nimbusds.jose.KeySourceException;

/**
 * The keys to check a token with could not be fetched.
 */
public class RemoteJWKException extends KeySourceException {
    private static final long serialVersionUID = 1L;

    private final JWTError code;

    public RemoteJWKException(JWTError code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public JWTError getCode() {
        return code;
    }
}
