/*
 * Git side of the transactions; CommitQueue calls commit with each CommitDef it flushes.
 */
package com.daltetra.dip.transactions.git;

import java.io.IOException;

/**
 * Commits changes of the transaction root to its Git history.
 */
public interface IGitManager {
    /**
     * Returns the id of the new commit.
     */
    String commit(CommitDef def) throws IOException;

    void postInit();

    void close() throws IOException;
}
