package com.daltetra.dip.transactions.git;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Dispatches commit definitions to the commit queues provided by an {@link ICommitQueuesBehavior}.
 */
public class CommitQueuesManager implements  AutoCloseable {
    private static final Logger logger = Logger.getLogger(CommitQueuesManager.class);
    /**
     * Set to null by close, so any later call on this manager throws NullPointerException.
     */
    private ICommitQueuesBehavior commitQueuesBehavior;


    public CommitQueuesManager(ICommitQueuesBehavior commitQueuesBehavior) {
        this.commitQueuesBehavior = commitQueuesBehavior;
    }

    public ICommitQueuesBehavior getCommitQueuesBehavior() {
        return commitQueuesBehavior;
    }

    /**
     * Commits what is pending in the queue of each definition if it is aliased with, but not equal to, that definition
     *
     * @param defs list of general commit definitions that will be handled
     * @throws IOException
     */
    public synchronized void flushPreviousCommits(List<? extends CommitDef> defs) throws IOException {
        for (CommitDef def : defs) {
            commitQueuesBehavior.getQueue(def).commitIfAliasedButNotEquals(def);
        }
    }

    /**
     * Schedules or executes the commit of each definition in its queue.
     * @param defs list of general commit definitions that will be handled
     * @param millisBeforeForceCommitIfIdle delay in millis before the commit
     * @throws IOException
     */
    public synchronized void scheduleOrExecCommit(List<? extends CommitDef> defs, long millisBeforeForceCommitIfIdle) throws IOException {
        for (CommitDef def : defs) {
            commitQueuesBehavior.getQueue(def).scheduleOrExecCommit(def, millisBeforeForceCommitIfIdle);
        }
    }

    /**
     * Check whether there are commits expired
     * @return true if some commits expired
     */
    public synchronized boolean hasExpired() {
        return commitQueuesBehavior.hasExpired();
    }

    /**
     * Execute the commits that expired
     * @throws IOException
     */
    public synchronized void commitExpired() throws IOException {
        commitQueuesBehavior.commitExpired();
    }

    /**
     * Closing twice is harmless because the behavior is closed once and then dropped.
     */
    @Override
    public void close() throws IOException {
        if (this.commitQueuesBehavior != null) {
            commitQueuesBehavior.close();
            commitQueuesBehavior = null;
        }
    }


    /**
     * Provides the commit queues and their expiration handling.
     */
    public static interface ICommitQueuesBehavior extends AutoCloseable {
        /**
         * @return git manager associated with this
         */
        public IGitManager getGitManager();

        /**
         *
         * @param def commit definition
         * @return queue for a given commit definition
         */
        public CommitQueue getQueue(CommitDef def);

        /**
         * @return expired or not
         */
        public boolean hasExpired();

        /**
         * Execute commit for every queue that expired
         * @throws IOException error
         */
        public void commitExpired() throws IOException;

        /**
         * Execute commit of every pending commit for a given project
         */
        public void flushPendingCommits(String projectKey) throws IOException;

        public void close() throws IOException;
    }

    /**
     * Commit behaviour using a single queue for all commit definitions
     */
    public static class GlobalCommitQueuesBehavior implements ICommitQueuesBehavior {
        private IGitManager manager;
        private CommitQueue queue;

        public GlobalCommitQueuesBehavior(IGitManager manager) {
            this.manager = manager;
            this.queue = new CommitQueue(manager);
        }

        @Override
        public IGitManager getGitManager() {
            return manager;
        }

        @Override
        public CommitQueue getQueue(CommitDef def) {
            return queue;
        }

        @Override
        public boolean hasExpired() {
            return queue.hasExpired();
        }

        @Override
        public void commitExpired() throws IOException {
            queue.commitExpired();
        }

        /**
         * Does nothing for any project key, since this behavior keeps only the global queue.
         */
        @Override
        public void flushPendingCommits(String projectKey) {
            // no per-project pending commits
        }

        /**
         * Closes the git manager once, then drops it. The queue itself is left as is.
         */
        @Override
        public void close() throws IOException {
            if(this.manager != null) {
                manager.close();
                this.manager = null;
            }
        }
    }
}
