/*
 * Spring service that turns a JWK source into a key selector for verifying signed tokens. The
 * returned selector queries the source once per token header and converts the matching JWKs to
 * Java keys. A failure to get the keys is rethrown as RemoteJWKException tagged
 * ERR_JWT_REMOTE_JWK_UNAVAILABLE, so callers can tell an unreachable key set apart from a bad
 * token.
 */
package com.daltetra.dip.security.jwt;

import com.daltetra.dss.shadelib.com.nimbusds.jose.KeySourceException;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.JWK;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.JWKMatcher;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.JWKSelector;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.KeyConverter;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.source.JWKSource;
import com.daltetra.dss.shadelib.com.nimbusds.jose.proc.JWSKeySelector;
import com.daltetra.dss.shadelib.com.nimbusds.jose.proc.SecurityContext;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class JwtVerificationService {
    /**
     * Picks the keys of the source that may have signed a token: the key named by the header's
     * "kid" when there is one, otherwise every key usable with the header's algorithm.
     */
    public JWSKeySelector<SecurityContext> selectKeysFromKidOrAlg(JWKSource<SecurityContext> keySource) {
        return (header, context) -> {
            List<JWK> jwks;
            try {
                // The matcher is derived from the header, so keys whose kid, type or algorithm do
                // not fit are left out.
                jwks = keySource.get(new JWKSelector(JWKMatcher.forJWSHeader(header)), context);
            } catch (KeySourceException e) {
                // RemoteJWKException extends KeySourceException, so handlers of the library type
                // still catch it; the original failure is kept as cause.
                throw new RemoteJWKException(JWTError.ERR_JWT_REMOTE_JWK_UNAVAILABLE, "Could not fetch the keys to verify the token: " + e.getMessage(), e);
            }
            // When no key matches, the result is an empty list rather than an exception.
            return KeyConverter.toJavaKeys(jwks);
        };
    }
}
