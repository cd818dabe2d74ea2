/*
 * Message codes for transaction failures, each pairing a display title with a fixability category.
 * getCode returns the constant's name, so renaming a constant changes the code that callers see.
 * TransactionFailedException.withCode can carry one of these.
 */
package com.daltetra.dip.transactions;

import com.daltetra.dip.coremodel.InfoMessage;

public enum TransactionCodes implements InfoMessage.MessageCode {
    ERR_TRANSACTION_FAILED_ENOSPC("No space left on device", InfoMessage.FixabilityCategory.ADMIN_INSTALLATION),
    ERR_TRANSACTION_GIT_COMMIT_FAILED("Changes could not be committed to Git", InfoMessage.FixabilityCategory.IRRELEVANT);

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    TransactionCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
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
