/*
 * An IOException that can carry an optional message code. withCode returns this, so it chains onto
 * the constructor, e.g. throw new
 * TransactionFailedException(msg).withCode(TransactionCodes.ERR_TRANSACTION_FAILED_ENOSPC).
 */
package com.daltetra.dip.transactions.exceptions;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.ICodedException;

import java.io.IOException;

/**
 * The transaction could not be committed and has been rolled back.
 */
public class TransactionFailedException extends IOException implements ICodedException {
    private static final long serialVersionUID = 1L;
    private InfoMessage.MessageCode code;

    public TransactionFailedException(String message) {
        super(message);
    }

    public TransactionFailedException(String message, IOException cause) {
        super(message, cause);
    }

    public TransactionFailedException withCode(InfoMessage.MessageCode code) {
        this.code = code;
        return this;
    }

    @Override
    public InfoMessage.MessageCode getCode() {
        // Null unless withCode was called.
        return code;
    }
}
