/*
 * Opens read and read-write transactions over a directory tree by stacking a shared read cache on
 * the native file system and giving each transaction a handle from one shared upgradable
 * read/write lock. Construction optionally takes an exclusive main lock file and removes stale
 * state. It then holds the write lock file briefly while it builds the atomic writer and the
 * optional commit queues, and picks cache v1 or v2 from properties. Writes go through an in-memory
 * journal over the shared cache. With git support, a background thread commits expired queues
 * every second. close() sets the lock to null, and after that the background and direct commits
 * return without doing anything.
 */
package com.daltetra.dip.transactions;

import com.codahale.metrics.MetricRegistry;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.fs.AtomicWriter;
import com.daltetra.dip.transactions.fs.FileContentCompressor;
import com.daltetra.dip.transactions.fs.FileContentFactory;
import com.daltetra.dip.transactions.fs.InMemoryFS;
import com.daltetra.dip.transactions.fs.LegacyCache;
import com.daltetra.dip.transactions.fs.MonitoredReadFS;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.ProtectedFiles;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.CachedReadFS;
import com.daltetra.dip.transactions.fs.ifaces.JournalizedFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.imfs.InMemoryCache;
import com.daltetra.dip.transactions.fs.utils.FSLock;
import com.daltetra.dip.transactions.fs.utils.RelFileFilter;
import com.daltetra.dip.transactions.git.CommitDef;
import com.daltetra.dip.transactions.git.CommitQueuesManager;
import com.daltetra.dip.transactions.git.ICommitBehavior;
import com.daltetra.dip.transactions.git.IGitManager;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.impl.CloseShieldTransaction;
import com.daltetra.dip.transactions.impl.RWTransactionImpl;
import com.daltetra.dip.transactions.impl.TransactionImpl;
import com.daltetra.dip.transactions.impl.YOLOTransactionImpl;
import com.daltetra.dip.transactions.utils.ReadWriteUpgradableLock;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

public class TransactionProvider implements AutoCloseable {
    /**
     * Lock file taken in the root only when the settings ask for the main exclusive lock; it stays
     * held until close() or a failed construction releases it.
     */
    public static final String MAIN_FS_LOCK = ".mainlock";
    /**
     * Lock file held only around writes to the root: during construction, in each background
     * commit and in each direct commit, and it is released every time.
     */
    public static final String WRITE_FS_LOCK = ".wlock";

    private final AtomicWriter atomicFS;

    private final File root;
    private final ProtectedFiles protectedFiles = new ProtectedFiles();
    /**
     * The single daemon thread runs only the git expiry task and does not keep the JVM alive.
     */
    private final ScheduledExecutorService sched = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setNameFormat("TransactionProvider-%d").setDaemon(true).build());

    private final FSLock writeLock;
    private final CachedReadFS cachedReadFS;

    /**
     * True only when the settings do not force v1 and the property dku.core.fs.cache equals "v2".
     */
    @VisibleForTesting
    final boolean cachedFSv2;
    /**
     * Read only by beginRead, and only for ISOLATED reads while the v1 cache is in use.
     */
    private boolean allowPerTransactionCache;

    /**
     * Volatile because the scheduler thread reads it while close() may set it to null; null means
     * the provider is closed.
     */
    private volatile ReadWriteUpgradableLock rwLock;

    /**
     * Null unless git support is on, and set back to null by close().
     */
    private CommitQueuesManager commitQueuesManager;

    /**
     * Null unless the main lock is in use; close() sets it to null after releasing it.
     */
    private FSLock mainLock;
    private final DebugTransactionRegistry debugRegistry;

    private final TransactionProviderSettings settings;

    public DebugTransactionRegistry getDebugRegistry() {
        return debugRegistry;
    }

    public enum TransactionState {
        WAITING_START, RUNNING, WAITING_UPGRADE, COMMITTING,
    }

    /**
     * Rejects any path that has an element exactly equal to ".git" at any depth: "a/.git/config"
     * gives false, while "a/b.git" gives true because whole elements are compared.
     */
    public static final RelFileFilter GIT_EXCLUSION_FILTER = (fs, file) -> {
        for (String element : file.getElements()) {
            if (".git".equals(element)) {
                return false;
            }
        }
        return true;
    };

    /**
     * Returns null when there is no commit queues manager (git off or provider closed) or when it
     * exposes no behavior.
     */
    public IGitManager getGitManager() {
        CommitQueuesManager.ICommitQueuesBehavior commitQueues =
                (commitQueuesManager != null) ? commitQueuesManager.getCommitQueuesBehavior()
                        : null;
        return (commitQueues != null) ? commitQueues.getGitManager() : null;
    }

    public TransactionProvider(final File rootDirectory, final TransactionProviderSettings settings)
            throws IOException {
        this(rootDirectory, settings, new AtomicWriter.NiceInjector());
    }

    public TransactionProvider(final File rootDirectory,
            final TransactionProviderSettings settings,
            final AtomicWriter.FailureInjector failureInjector) throws IOException {
        this.settings = settings;
        // If any step throws, the catch block releases the main lock and closes the commit queues
        // before rethrowing; the inner finally already releases the write lock file.
        try {
            // Don't use the injector for the lock
            this.root = rootDirectory;
            // Cleanup of leftovers runs only under the main lock: a git index.lock and the whole
            // large-file temp directory, in which nextTempDir later creates per-transaction
            // folders.
            if (settings.isUsingMainExclusiveLock()) {
                this.mainLock = new FSLock(this.root, MAIN_FS_LOCK);
                this.mainLock.acquireLockOfFail();

                final File gitIndexLock = new File(new File(root, ".git"), "index.lock");
                if (gitIndexLock.isFile()) {
                    logger.warn("Found a git index.lock file. Assuming improper stop");
                    DKUFileUtils.forceDelete(gitIndexLock);
                }

                if (null != settings.largeFileTempDir && settings.largeFileTempDir.isDirectory()) {
                    logger.info(
                            "Cleanup up txn backing store " + settings.largeFileTempDir);
                    DKUFileUtils.deleteDirectory(settings.largeFileTempDir);
                }
            }
            // acquireLockWait blocks until the file lock is free, and the finally releases it even
            // if the writer or the queue manager fails to build.
            this.writeLock = new FSLock(this.root, WRITE_FS_LOCK);
            this.writeLock.acquireLockWait();
            try {
                this.atomicFS = new AtomicWriter(this.root, failureInjector);
                if (settings.gitSupport) {
                    commitQueuesManager = settings.buildCommitQueuesManager(this.root);
                }
            } finally {
                this.writeLock.releaseLock();
            }
            // Unlike the per-transaction factories built by newFileContentFactory, this shared
            // factory gets no temp-dir supplier.
            FileContentFactory globalFileContentFactory = new FileContentFactory(null, settings.compressor);
            ReadOnlyFS nativeReadFS = new NativeFS(this.root, globalFileContentFactory);
            // The monitoring wrapper is added only when the param is set, and it defaults to
            // false.
            if (DKUApp.getParams().getBoolParam("dku.core.fs.monitor", false)) {
                nativeReadFS = MonitoredReadFS.build(nativeReadFS, DKULogger.getLogger("FSMonitor"));
            }
            this.cachedFSv2 = !settings.isForcingCacheV1() &&
                    "v2".equals(DKUApp.getProperty("dku.core.fs.cache", "v1"));
            if (cachedFSv2) {
                // Only the v2 cache is built with the true flag; beginRead never stacks a
                // per-transaction cache over this one.
                this.cachedReadFS = new InMemoryCache(nativeReadFS, GIT_EXCLUSION_FILTER, true);
            } else {
                this.cachedReadFS = new LegacyCache(nativeReadFS, GIT_EXCLUSION_FILTER);
            }
            // Defaults to true.
            this.allowPerTransactionCache = DKUApp.getParams().getBoolParam("dku.core.fs.allowPerTransactionCache", true);
            this.rwLock = new ReadWriteUpgradableLock();
            // Both constructor arguments come from the main-lock setting.
            this.debugRegistry =
                    new DebugTransactionRegistry(settings.isUsingMainExclusiveLock(), settings.isUsingMainExclusiveLock());
            if (settings.gitSupport) {
                // The first run starts after 100 ms and later runs follow every 1000 ms.
                this.sched.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        // Quick check before grabbing any lock
                        if (commitQueuesManager.hasExpired()) {
                            // Takes a snapshot of the volatile field, because close() may set it
                            // to null at any time.
                            final ReadWriteUpgradableLock rwLockCopy = rwLock;
                            if (rwLockCopy != null) {
                                try (final ReadWriteUpgradableLock.LockHandle lh = rwLockCopy.acquireWriteLock()) {
                                    // Checks again after blocking, because close() may have run
                                    // while this thread waited.
                                    if (rwLock == null) {
                                        // Check in case it was released while we waited for the lock
                                        return;
                                    }
                                    try {
                                        // The lock order is rwLock first and then the write lock
                                        // file, the same as in performDirectCommit.
                                        try {
                                            writeLock.acquireLockWait();
                                            commitQueuesManager.commitExpired();
                                        } finally {
                                            //NOSPOTBUGS finally block doesn't complete normally
                                            writeLock.releaseLock();
                                        }
                                    } catch (IOException | RuntimeException e) {
                                        logger.error("Unable to asynchronously commit changes to the Git repository", e);
                                    }
                                }
                            }
                        }
                    }
                }, 100, 1000, TimeUnit.MILLISECONDS);
            }
            logger.info("Transaction provider started (directory=" + rootDirectory + ", cache_compression=" + settings.compressor.name() + ", main_lock=" + settings.useMainExclusiveLock +
                    ", temp_dir=" + settings.largeFileTempDir + ", fs_cache=" + (cachedFSv2 ? "v2" : "v1") + ", git_support=" + settings.gitSupport + ")");
        } catch (Exception e) {
            logger.error("Unable to initialize the transaction provider", e);
            if (this.mainLock != null) {
                try {
                    this.mainLock.releaseLock();
                } catch (IOException e1) {
                    logger.error("Cannot release exclusive FS lock", e1);
                }
            }
            if (commitQueuesManager != null) {
                commitQueuesManager.close();
            }
            // Rethrows the original exception after the cleanup.
            throw e;
        }

    }

    /**
     * Uses the same locking as the background task to commit one definition with a 0 argument at
     * once. It returns without doing anything once closed. It needs git support, since
     * commitQueuesManager is used without a check.
     */
    public void performDirectCommit(final CommitDef def) throws IOException {
        final ReadWriteUpgradableLock rwLockCopy = rwLock;
        if (rwLockCopy != null) {
            try (final ReadWriteUpgradableLock.LockHandle lh = rwLockCopy.acquireWriteLock()) {
                if (this.rwLock == null) {
                    return;
                }
                try {
                    writeLock.acquireLockWait();
                    commitQueuesManager.scheduleOrExecCommit(Lists.newArrayList(def), 0);
                } finally {
                    //NOSPOTBUGS finally block doesn't complete normally
                    writeLock.releaseLock();
                }
            }
        }
    }

    /**
     * Does nothing when git support is off or the provider is closed.
     */
    public void flushPendingCommits(String projectKey) throws IOException {

        CommitQueuesManager.ICommitQueuesBehavior commitQueuesBehavior =
                (commitQueuesManager != null) ? commitQueuesManager.getCommitQueuesBehavior() : null;
        if (commitQueuesBehavior != null) {
            commitQueuesBehavior.flushPendingCommits(projectKey);
        }
    }

    public Transaction beginRead(IsolationLevel isolationLevel) {
        return beginRead(isolationLevel, null);
        }
         /**
          * The fakeStack string goes only into the debug info. The new transaction is stored in
          * the thread-local so that retrieveOrBeginRead on this thread can reuse it.
          */
         public  Transaction beginRead(IsolationLevel isolationLevel, @Nullable String fakeStack) {

        FileContentFactory fileContentFactory = newFileContentFactory();
        TransactionDebugInfo debugInfo = new TransactionDebugInfo(fakeStack);
        Transaction transaction;
        switch (isolationLevel) {
            case ISOLATED:
                // With the v1 cache and per-transaction caching allowed, each ISOLATED read gets
                // its own InMemoryCache (flag false) over the shared cache; otherwise it reads the
                // shared cache directly.
                CachedReadFS perTxnCache = allowPerTransactionCache && !cachedFSv2 ? new InMemoryCache(cachedReadFS, GIT_EXCLUSION_FILTER, false) : cachedReadFS;
                transaction = new TransactionImpl(this.root, this.debugRegistry, perTxnCache, this.rwLock, fileContentFactory, debugInfo);
                break;
            // YOLO reads always use the shared cache directly.
            case YOLO:
                transaction =
                        new YOLOTransactionImpl(this.root, this.debugRegistry, this.cachedReadFS, this.rwLock, fileContentFactory, debugInfo);
                break;
            default:
                throw new IllegalArgumentException("Unsupported isolation level: " + isolationLevel);
        }
        // Replaces whatever transaction this thread stored before.
        currentTransactionTL.set(transaction);

        return transaction;
    }

    public Transaction beginRead() {
        return beginRead(IsolationLevel.ISOLATED);
    }

    /**
     * Holds the last transaction begun on each thread, read or write, even after it ends; callers
     * check isAlive before reusing it.
     */
    private ThreadLocal<Transaction> currentTransactionTL = new ThreadLocal<>();

    public Transaction retrieveOrBeginRead() {
           return retrieveOrBeginRead(IsolationLevel.ISOLATED);
        }
    /**
     * A live transaction on this thread, which may be a write, is wrapped in
     * CloseShieldTransaction rather than returned directly; otherwise a new read is started at the
     * given level.
     */
    public Transaction retrieveOrBeginRead(IsolationLevel isolationLevel) {
        if (currentTransactionTL.get() != null && currentTransactionTL.get().isAlive()) {
            return new CloseShieldTransaction(currentTransactionTL.get(), false);
        }
        return beginRead(isolationLevel);
    }

    @Nullable
    AutoDelete nextTempDir() {
        if (settings.largeFileTempDir != null) {
            return new AutoDelete(new File(settings.largeFileTempDir, "txn_" + SecretKeyGenerator.generateSmall()));
        }
        return null;
    }

    private FileContentFactory newFileContentFactory() {
        // Each factory gets nextTempDir as a method reference, so it can ask for a fresh temp
        // directory whenever it needs one.
        return new FileContentFactory(this::nextTempDir, settings.compressor);
    }

    /**
     * Writes are committable by default.
     */
    public RWTransaction beginWrite(final AuthCtx usr) {
        return beginWrite(usr, true);
    }

    public RWTransaction beginWrite(final AuthCtx usr, boolean committable) {

        // When the param is false, a request for a non-committable write is turned back into a
        // committable one; the param defaults to true.
        if (!committable && !DKUApp.getParams().getBoolParam("dku.core.non-committable-txn.enabled", true)) {
            committable = true;
        }
        FileContentFactory fileContentFactory = newFileContentFactory();
        TransactionDebugInfo debugInfo = new TransactionDebugInfo(null);
        // The journal sits over the shared cache, and every write transaction shares the same
        // protectedFiles instance.
        JournalizedFS newGen = new InMemoryFS(this.cachedReadFS, true, fileContentFactory);
        newGen.setProtectedFiles(this.protectedFiles);
        final RWTransactionImpl transaction = new RWTransactionImpl(this.debugRegistry, this.settings.buildCommitBehavior(), newGen, fileContentFactory, debugInfo);
        final ReadWriteUpgradableLock.LockHandle lh;
        // A committable write takes the upgradable lock and a non-committable one takes a fair
        // read lock; the lock is taken only after the transaction object is built.
        if (committable) {
            lh = rwLock.acquireUpgradableLock();
        } else {
            lh = rwLock.acquireFairReadLock();
        }
        // Hands over everything the commit needs: the lock handle, the atomic writer, the queues
        // (null without git), the write lock file, the cache and the root.
        transaction.markStarted(lh, committable, this.atomicFS, this.commitQueuesManager, this.writeLock, this.cachedReadFS, this.root);
        transaction.setUser(usr);
        currentTransactionTL.set(transaction);
        return transaction;
    }

    public File getRoot() {
        return root;
    }

    /**
     * Invalidating from the root clears every cached entry.
     */
    public void clearCache() {
        logger.info("Clearing transaction provider cache");
        cachedReadFS.invalidate(RelFile.root());
    }

    public void invalidateCache(RelFile file) {
        logger.info("Invalidate transaction provider cache for path: " + file);
        cachedReadFS.invalidate(file);
    }

    public CachedReadFS getCache() {
        return cachedReadFS;
    }

    public void registerMetrics(String prefix, MetricRegistry registry) {
        // The cache version is added to the prefix, so "tp" becomes "tp.v2" with the v2 cache.
        cachedReadFS.registerMetrics(prefix + (cachedFSv2 ? ".v2" : ".v1"), registry);
    }

    /**
     * The scheduler stops first so no new ticks start. Then close() waits for the write lock, just
     * as commits do, before it sets rwLock to null and frees the main lock and the queues.
     */
    @Override
    public void close() throws IOException {
        this.sched.shutdown();
        try (final ReadWriteUpgradableLock.LockHandle lh = this.rwLock.acquireWriteLock()) {
            this.rwLock = null;
            if (this.mainLock != null) {
                this.mainLock.releaseLock();
                this.mainLock = null;
            }
            if (commitQueuesManager != null) {
                commitQueuesManager.close();
                commitQueuesManager = null;
            }
        }
    }

    /**
     * Subclasses supply the commit machinery; the outer class reads gitSupport, compressor and
     * largeFileTempDir directly.
     */
    public static abstract class TransactionProviderSettings {
        private final boolean useMainExclusiveLock;
        private final boolean forceCacheV1;
        private final boolean gitSupport;
        private final FileContentCompressor compressor;
        @Nullable
        private final File largeFileTempDir;

        public TransactionProviderSettings(boolean useMainExclusiveLock, boolean forceCacheV1, boolean gitSupport, FileContentCompressor compressor, @Nullable File largeFileTempDir) {
            this.useMainExclusiveLock = useMainExclusiveLock;
            this.forceCacheV1 = forceCacheV1;
            this.gitSupport = gitSupport;
            this.compressor = compressor;
            this.largeFileTempDir = largeFileTempDir;
        }

        public boolean isUsingMainExclusiveLock() {
            return useMainExclusiveLock;
        }

        public boolean isForcingCacheV1() {
            return forceCacheV1;
        }

        /**
         * Called once, from the constructor, and only when gitSupport is true.
         */
        public abstract CommitQueuesManager buildCommitQueuesManager(File root) throws IOException;

        /**
         * Called once per beginWrite, so each write transaction gets its own commit behavior.
         */
        public abstract ICommitBehavior buildCommitBehavior();
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.transactions");

}
