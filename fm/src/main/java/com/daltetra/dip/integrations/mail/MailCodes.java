/*
 * Codes for mail-sending failures, each with a display title and a fixability category.
 */
package com.daltetra.dip.integrations.mail;

import com.daltetra.dip.coremodel.InfoMessage;

/**
 * Error codes of the mail senders. The code is the constant's name.
 */
public enum MailCodes implements InfoMessage.MessageCode {
    /**
     * Put in the user configuration category, so it points at the configured mail settings rather
     * than the installation.
     */
    ERR_MAIL_HOST_NOT_FOUND("Mail server host not found", InfoMessage.FixabilityCategory.USER_CONFIG);

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    MailCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // Because the code is the constant's name, renaming the constant changes the code that
        // callers receive.
        return this.name();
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
