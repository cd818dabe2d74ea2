/*
 * System-level error codes, each with a display title and a fixability category.
 */
package com.daltetra.dip;

import com.daltetra.dip.coremodel.InfoMessage;

public enum MiscCodes implements InfoMessage.MessageCode {
    ERR_MISC_ENOSPC("No space left on device", InfoMessage.FixabilityCategory.ADMIN_INSTALLATION),
    ERR_MISC_EOPENF("Too many open files", InfoMessage.FixabilityCategory.ADMIN_INSTALLATION);

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    MiscCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // The code is the constant's name, so renaming a constant changes the code that callers
        // and logs receive.
        return name();
    }

    @Override
    public String getCodeTitle() {
        return title;
    }

    @Override
    public InfoMessage.FixabilityCategory getFixability() {
        return fixability;
    }
}
