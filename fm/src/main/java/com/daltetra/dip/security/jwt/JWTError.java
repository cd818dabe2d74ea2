/*
 * Codes for the reasons a JWT is refused, usable as InfoMessage codes: the code is the constant's
 * name, the title is a fixed phrase, and fixability is always IRRELEVANT.
 */
package com.daltetra.dip.security.jwt;

import com.daltetra.dip.coremodel.InfoMessage;

/**
 * Why a JWT was refused.
 */
public enum JWTError implements InfoMessage.MessageCode {
    ERR_JWT_INVALID_SIGNATURE("Invalid JWT signature"),
    ERR_JWT_EXPIRED("Expired JWT"),
    ERR_JWT_ISSUED_IN_FUTURE("JWT issued in the future"),
    ERR_JWT_NOT_YET_VALID("JWT not yet valid"),
    ERR_JWT_INVALID_ISSUER("Invalid JWT issuer"),
    ERR_JWT_INVALID_AUDIENCE("Invalid JWT audience"),
    ERR_JWT_INVALID_NONCE("Invalid JWT nonce"),
    /**
     * Used with RemoteJWKException by JwtVerificationService, while the claim codes travel in
     * BadTokenException.
     */
    ERR_JWT_REMOTE_JWK_UNAVAILABLE("Could not fetch the JWK set");

    private final String title;

    JWTError(String title) {
        this.title = title;
    }

    @Override
    public String getCode() {
        // Renaming a constant changes the code that is reported.
        return name();
    }

    @Override
    public String getCodeTitle() {
        return title;
    }

    @Override
    public InfoMessage.FixabilityCategory getFixability() {
        return InfoMessage.FixabilityCategory.IRRELEVANT;
    }
}
