/*
 * An Error rather than an exception, so catch (Exception) blocks do not stop it; its cause must be
 * an IOError.
 */
package com.daltetra.dip.transactions.exceptions;

import java.io.IOError;

/**
 * The commit failed half-way and the files could not be brought back to a consistent state.
 */
public class TransactionBadlyFailedError extends Error {
    private static final long serialVersionUID = 1L;

    public TransactionBadlyFailedError(String message, IOError cause) {
        super(message, cause);
    }
}
