/*
 * Delays a commit so that repeated identical requests merge into one, up to an idle deadline.
 * Every call is synchronized on the queue. Someone must poll commitExpired, because nothing here
 * fires on its own when the deadline passes.
 */
package com.daltetra.dip.transactions.git;

import java.io.IOException;

/**
 * Holds at most one commit waiting to be made. A commit equal to the waiting one (same author,
 * message and files) joins it; any other commit first makes the waiting one, so that each commit
 * only takes its own changes.
 */
public class CommitQueue {
    private final IGitManager gitManager;
    private CommitDef pending;
    /**
     * Milliseconds since the epoch; meaningful only while pending is set.
     */
    private long deadline;

    public CommitQueue(IGitManager gitManager) {
        this.gitManager = gitManager;
    }

    /**
     * Flushes the waiting commit only if it differs by CommitDef.equals from def; an equal or
     * absent one is kept.
     */
    public synchronized void commitIfAliasedButNotEquals(CommitDef def) throws IOException {
        if (pending != null && !pending.equals(def)) {
            commitPending();
        }
    }

    /**
     * Commits now when millisBeforeForceCommitIfIdle is 0 or less, else waits that long for more
     * changes of the same commit.
     */
    public synchronized void scheduleOrExecCommit(CommitDef def, long millisBeforeForceCommitIfIdle) throws IOException {
        commitIfAliasedButNotEquals(def);
        if (millisBeforeForceCommitIfIdle <= 0) {
            pending = null;
            gitManager.commit(def);
        } else {
            pending = def;
            // An equal request restarts the idle timer: pending A due in 5000 ms, called again
            // with A and 5000 at 3000 ms, becomes due at 8000 ms.
            deadline = System.currentTimeMillis() + millisBeforeForceCommitIfIdle;
        }
    }

    public synchronized boolean hasExpired() {
        return pending != null && System.currentTimeMillis() >= deadline;
    }

    public synchronized void commitExpired() throws IOException {
        if (hasExpired()) {
            commitPending();
        }
    }

    private void commitPending() throws IOException {
        CommitDef def = pending;
        // Cleared before committing, so a commit that throws is dropped rather than left pending.
        pending = null;
        gitManager.commit(def);
    }
}
