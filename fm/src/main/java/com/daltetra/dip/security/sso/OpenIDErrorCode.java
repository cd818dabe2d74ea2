/*
 * InfoMessage codes for OpenID login failures: the code is the constant's name, the title is a
 * fixed phrase, and fixability is always ADMIN_SETTINGS_SECURITY, unlike JWTError, which reports
 * IRRELEVANT.
 */
package com.daltetra.dip.security.sso;

import com.daltetra.dip.coremodel.InfoMessage;

/**
 * Why an OpenID login failed.
 */
public enum OpenIDErrorCode implements InfoMessage.MessageCode {
    ERR_OPENID_IDP_EXCHANGE_CODE_FAILURE("Could not exchange the authorization code"),
    ERR_OPENID_IDP_INVALID_ID_TOKEN("Invalid ID token"),
    ERR_OPENID_PKCE_CODE_VERIFIER_MISSING("Missing PKCE code verifier"),
    ERR_OPENID_UNVERIFIED_EMAIL("Unverified email");

    private final String title;

    OpenIDErrorCode(String title) {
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
        return InfoMessage.FixabilityCategory.ADMIN_SETTINGS_SECURITY;
    }
}
