/*
 * A Nimbus BadJWTException that also carries a JWTError, so code catching the library's type can
 * still read which claim check failed through getCode.
 */
package com.daltetra.dip.security.jwt;

import com.daltetra.dss.shadelib.com.nimbusds.jwt.proc.BadJWTException;

/**
 * A claim of the token failed its check.
 */
public class BadTokenException extends BadJWTException {
    private static final long serialVersionUID = 1L;

    private final JWTError code;

    public BadTokenException(JWTError code, String message) {
        super(message);
        this.code = code;
    }

    public JWTError getCode() {
        return code;
    }
}
