/*
 * Error codes the public API attaches to InfoMessages for bad input. Unlike the other code enums,
 * each constant carries its own fixability, which is USER_CONFIG for all three.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.FixabilityCategory;

/**
 * Codes of the errors the public API reports for bad input. The code is the constant's name.
 */
public enum PublicAPICodes implements InfoMessage.MessageCode {
    ERR_PUBLICAPI_EMPTY_PARAMETER("Empty parameter", FixabilityCategory.USER_CONFIG),
    ERR_PUBLICAPI_INVALID_PARAMETER("Invalid parameter", FixabilityCategory.USER_CONFIG),
    ERR_PUBLICAPI_INVALID_STATE("Invalid state", FixabilityCategory.USER_CONFIG);

    private final String title;
    private final FixabilityCategory fixability;

    PublicAPICodes(String title, FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    public String getCode() {
        // The code is the constant's name, so renaming a constant changes what clients receive.
        return name();
    }

    public String getCodeTitle() {
        return title;
    }

    public FixabilityCategory getFixability() {
        return fixability;
    }
}
