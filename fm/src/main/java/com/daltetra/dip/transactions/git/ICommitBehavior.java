/*
 * Strategy a read-write transaction uses for Git: the start task runs first, then getCommitList
 * turns the changed files into commits, and the end task runs with the same author and message.
 */
package com.daltetra.dip.transactions.git;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;

import java.io.File;
import java.util.List;

/**
 * How a read-write transaction turns its changes into Git commits, with tasks run at the start and
 * at the end of every commit.
 */
public interface ICommitBehavior {
    void executeStartCommitTask();

    /**
     * The list may hold any CommitDef subtype, built from the changed files, their author and
     * message, and the commit policy.
     */
    List<? extends CommitDef> getCommitList(File dataDir, AuthCtx changeAuthor, String changeMessage,
            MinimalRWTransaction.TransactionGitCommitPolicy gitCommitPolicy, List<RelFile> changes);

    void executeEndCommitTask(AuthCtx changeAuthor, String changeMessage);
}
