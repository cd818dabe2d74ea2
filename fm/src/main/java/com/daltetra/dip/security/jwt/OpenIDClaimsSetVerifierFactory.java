/*
 * Holds the OpenID Connect nonce check, a JWTClaimsSetVerifier that can be added to a
 * JWTClaimsSetVerifierMulti next to the standard claim checks.
 */
package com.daltetra.dip.security.jwt;

import com.daltetra.dss.shadelib.com.nimbusds.jose.proc.SecurityContext;
import com.daltetra.dss.shadelib.com.nimbusds.jwt.proc.JWTClaimsSetVerifier;

import java.text.ParseException;

/**
 * Checks of the claims OpenID Connect adds to ID tokens.
 */
public final class OpenIDClaimsSetVerifierFactory {
    private OpenIDClaimsSetVerifierFactory() {
    }

    /**
     * The "nonce" claim must be the one sent with the authentication request.
     */
    public static JWTClaimsSetVerifier<SecurityContext> createNonceVerifier(String expectedNonce) {
        return (claims, ctx) -> {
            String nonce;
            try {
                nonce = claims.getStringClaim("nonce");
            } catch (ParseException e) {
                // A nonce claim that is not a string is treated as absent, so it fails below
                // instead of escaping as a ParseException.
                nonce = null;
            }
            // A null expected nonce rejects every token, as does a missing nonce claim.
            if (expectedNonce == null || !expectedNonce.equals(nonce)) {
                throw new BadTokenException(JWTError.ERR_JWT_INVALID_NONCE, "Invalid JWT nonce");
            }
        };
    }
}
