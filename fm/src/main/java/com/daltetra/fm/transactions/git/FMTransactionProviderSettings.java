/*
 * Configures the fm transaction provider settings. The constructor passes its three flags to the
 * parent, together with a fixed compressor and a null last argument. buildCommitQueuesManager
 * wraps a single git repository rooted at dataDir in a global commit queue. buildCommitBehavior
 * supplies NoCommitBehavior, which puts each change set into one commit and does no work before or
 * after it.
 */
package com.daltetra.fm.transactions.git;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.TransactionProvider;
import com.daltetra.dip.transactions.fs.FileContentCompressor;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.git.CommitDef;
import com.daltetra.dip.transactions.git.CommitQueuesManager;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.transactions.git.ICommitBehavior;
import com.daltetra.dip.transactions.git.jgit.SingleRepositoryGitManager;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class FMTransactionProviderSettings extends TransactionProvider.TransactionProviderSettings {

    public FMTransactionProviderSettings(boolean useMainExclusiveLock,
                                         boolean forceCacheV1,
                                         boolean gitSupport) {
        super(useMainExclusiveLock, forceCacheV1, gitSupport, FileContentCompressor.NOOP_COMPRESSOR, null);
    }

    public CommitQueuesManager buildCommitQueuesManager(File dataDir) throws IOException {
        return new CommitQueuesManager(new CommitQueuesManager.GlobalCommitQueuesBehavior(new SingleRepositoryGitManager(dataDir) {
            @Override
            protected String getPath(String spaceId) {
                // Returning the empty string for every space id gives all spaces the same path,
                // with no per-space location.
                return "";
            }
        }));
    }

    public ICommitBehavior buildCommitBehavior() {
        return new NoCommitBehavior();
    }

    public static class NoCommitBehavior implements ICommitBehavior {

        /**
         * Does nothing, and neither does executeEndCommitTask, so the only work is building the
         * commit list.
         */
        public void executeStartCommitTask() {
        }

        public List<? extends CommitDef> getCommitList(File dataDir,
                                                       AuthCtx changeAuthor,
                                                       String changeMessage,
                                                       MinimalRWTransaction.TransactionGitCommitPolicy gitCommitPolicy,
                                                       List<RelFile> changes) {
            // dataDir and gitCommitPolicy are ignored, and all changes, even an empty list, go
            // into one CommitDef authored by changeAuthor, so the returned list always holds
            // exactly one entry.
            return Lists.newArrayList(new CommitDef(new GitModel.GitAuthor(changeAuthor), changeMessage, changes));
        }

        public void executeEndCommitTask(AuthCtx changeAuthor, String changeMessage) {
        }
    }
}
