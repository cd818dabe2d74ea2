/*
 * A subtype of IOException, so callers catching IOException also receive it; its cause is the
 * IOException from the failed Git step.
 */
package com.daltetra.dip.transactions.git;

import java.io.IOException;

/**
 * The files were committed but the Git commit failed.
 */
public class TransactionGitException extends IOException {
    private static final long serialVersionUID = 1L;

    public TransactionGitException(String message, IOException cause) {
        super(message, cause);
    }
}
