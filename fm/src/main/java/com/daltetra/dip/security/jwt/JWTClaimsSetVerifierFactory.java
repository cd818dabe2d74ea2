/*
 * Builds reusable checks of a parsed JWT's claims, plus a composite that runs them in sequence.
 * Callers create a JWTClaimsSetVerifierMulti and add the checks they need; each check throws a
 * BadTokenException tagged with a JWTError, so the exact failure reason survives to the caller.
 * The three time checks share one skew allowance, which widens every time bound by a minute in the
 * token's favour.
 */
package com.daltetra.dip.security.jwt;

import com.daltetra.dss.shadelib.com.nimbusds.jose.proc.SecurityContext;
import com.daltetra.dss.shadelib.com.nimbusds.jwt.JWTClaimsSet;
import com.daltetra.dss.shadelib.com.nimbusds.jwt.proc.BadJWTException;
import com.daltetra.dss.shadelib.com.nimbusds.jwt.proc.JWTClaimsSetVerifier;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Checks of the standard JWT claims. Times allow {@value #MAX_CLOCK_SKEW_SECONDS} seconds of clock
 * skew.
 */
public final class JWTClaimsSetVerifierFactory {
    /**
     * Seconds; multiplied by 1000L below so the millisecond arithmetic is done in long.
     */
    private static final int MAX_CLOCK_SKEW_SECONDS = 60;

    private JWTClaimsSetVerifierFactory() {
    }

    /**
     * Runs every added verifier in turn; the first failure stops the check.
     */
    public static class JWTClaimsSetVerifierMulti implements JWTClaimsSetVerifier<SecurityContext> {
        /**
         * Checks run in insertion order; an empty list accepts any claims set.
         */
        private final List<JWTClaimsSetVerifier<SecurityContext>> verifiers = new ArrayList<>();

        /**
         * Returns this so checks can be chained, for example
         * add(createExpVerifier()).add(createIssuerVerifier(iss)).
         */
        public JWTClaimsSetVerifierMulti add(JWTClaimsSetVerifier<SecurityContext> verifier) {
            verifiers.add(verifier);
            return this;
        }

        @Override
        public void verify(JWTClaimsSet claimsSet, SecurityContext context) throws BadJWTException {
            // An exception from any verifier propagates unchanged, so the verifiers after it are
            // not run.
            for (JWTClaimsSetVerifier<SecurityContext> verifier : verifiers) {
                verifier.verify(claimsSet, context);
            }
        }
    }

    /**
     * Each call returns a new, empty composite, so verifier lists are never shared between
     * callers.
     */
    public static JWTClaimsSetVerifierMulti createJwtClaimsSetVerifierMulti() {
        return new JWTClaimsSetVerifierMulti();
    }

    /**
     * The "exp" claim is required and must not be past.
     */
    public static JWTClaimsSetVerifier<SecurityContext> createExpVerifier() {
        return (claims, ctx) -> {
            Date exp = claims.getExpirationTime();
            // A missing exp fails. Example: with exp = 1000000 ms, the check passes up to now =
            // 1060000 (equal is not less) and fails from now = 1060001.
            if (exp == null || exp.getTime() + MAX_CLOCK_SKEW_SECONDS * 1000L < System.currentTimeMillis()) {
                throw new BadTokenException(JWTError.ERR_JWT_EXPIRED, "Expired JWT");
            }
        };
    }

    /**
     * An "iat" claim, when present, must not be in the future.
     */
    public static JWTClaimsSetVerifier<SecurityContext> createIssueAtTimeVerifier() {
        return (claims, ctx) -> {
            Date iat = claims.getIssueTime();
            // A missing iat passes. An iat up to 60 s ahead of the local clock passes; with iat =
            // now + 61000 ms, 61000 - 60000 > 0 and the check fails.
            if (iat != null && iat.getTime() - MAX_CLOCK_SKEW_SECONDS * 1000L > System.currentTimeMillis()) {
                throw new BadTokenException(JWTError.ERR_JWT_ISSUED_IN_FUTURE, "JWT issued in the future");
            }
        };
    }

    /**
     * An "nbf" claim, when present, must be reached.
     */
    public static JWTClaimsSetVerifier<SecurityContext> createNotBeforeTimeVerifier() {
        return (claims, ctx) -> {
            Date nbf = claims.getNotBeforeTime();
            // Same bound as for iat: an nbf up to 60 s ahead passes, and a missing nbf passes.
            if (nbf != null && nbf.getTime() - MAX_CLOCK_SKEW_SECONDS * 1000L > System.currentTimeMillis()) {
                throw new BadTokenException(JWTError.ERR_JWT_NOT_YET_VALID, "JWT not yet valid");
            }
        };
    }

    public static JWTClaimsSetVerifier<SecurityContext> createIssuerVerifier(String expectedIssuer) {
        return (claims, ctx) -> {
            // A null expected issuer rejects every token, and a token without iss fails too, since
            // equals(null) is false.
            if (expectedIssuer == null || !expectedIssuer.equals(claims.getIssuer())) {
                throw new BadTokenException(JWTError.ERR_JWT_INVALID_ISSUER, "Invalid JWT issuer: " + claims.getIssuer());
            }
        };
    }

    /**
     * The expected audience must be one of the token's audiences.
     */
    public static JWTClaimsSetVerifier<SecurityContext> createAudienceVerifier(String expectedAudience) {
        return (claims, ctx) -> {
            // Fails when the audience list is null or lacks expectedAudience, so an empty list
            // fails; among several audiences, one match is enough.
            if (claims.getAudience() == null || !claims.getAudience().contains(expectedAudience)) {
                throw new BadTokenException(JWTError.ERR_JWT_INVALID_AUDIENCE, "Invalid JWT audience: " + claims.getAudience());
            }
        };
    }
}
