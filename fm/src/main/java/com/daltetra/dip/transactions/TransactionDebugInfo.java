/*
 * Mutable record of one transaction's state and timings. The fields are public and are written
 * directly. Only state is volatile, so it is the one field that another thread is guaranteed to
 * see up to date.
 */
package com.daltetra.dip.transactions;

/**
 * State and timings of one transaction, for logs and the debug registry. Times are epoch millis.
 */
public class TransactionDebugInfo {
    /** Where the transaction was begun, when the caller gave it. */
    public final String stack;
    public volatile TransactionProvider.TransactionState state = TransactionProvider.TransactionState.WAITING_START;
    public long startedTime;
    public long commitStartedTime;
    public long commitWaitStartTime;
    public long commitWaitDoneTime;
    public long endTime;

    public TransactionDebugInfo(String stack) {
        this.stack = stack;
    }

    /**
     * A commit with nothing to write waits for nothing: its wait ends as the commit starts.
     */
    public void emptyCommit() {
        // Call this only after commitStartedTime is set, since both wait times copy it.
        commitWaitStartTime = commitStartedTime;
        commitWaitDoneTime = commitStartedTime;
    }
}
