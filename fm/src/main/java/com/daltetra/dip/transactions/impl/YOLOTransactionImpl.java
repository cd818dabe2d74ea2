/*
 * Implements a read transaction that takes an unfair read lock only around each delegated
 * file-system call and for as long as each opened input stream stays open. Liveness is a plain
 * flag read and written under the object's monitor, and each delegated call checks it. Each opened
 * stream is wrapped so that its close releases the stream's lock, and it is then registered with a
 * StreamTracker. Closing clears the flag, closes any streams still tracked, and closes the content
 * factory.
 */
package com.daltetra.dip.transactions.impl;

import com.daltetra.dip.transactions.DebugTransactionRegistry;
import com.daltetra.dip.transactions.TransactionDebugInfo;
import com.daltetra.dip.transactions.TransactionProvider;
import com.daltetra.dip.transactions.fs.FileContentFactory;
import com.daltetra.dip.transactions.fs.ProxiedReadOnlyFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.CachedReadFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileInputStream;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.utils.ReadWriteUpgradableLock;

import java.io.File;
import java.io.IOException;

/**
 * Implementation of a Transaction that does reads using a custom IO layer above the FS.
 *
 * Provide only safety features :
 * - all created IO streams are closed when the transaction is closed
 *
 *
 */
public class YOLOTransactionImpl extends ProxiedReadOnlyFS implements Transaction {
    private final CachedReadFS cachedReadFS;
    private final File root;
    private final ReadWriteUpgradableLock lock;
    private final StreamTracker streamTracker = new StreamTracker(this);
    private final FileContentFactory fileContentFactory;
    /**
     * Starts true and is only set false, in close; the transaction holds no lock of its own, so
     * this flag alone marks it closed.
     */
    private boolean alive = true;
    public final TransactionDebugInfo debugInfo;
    private final DebugTransactionRegistry registry;

    public YOLOTransactionImpl(File root, DebugTransactionRegistry registry, CachedReadFS cachedReadFS, ReadWriteUpgradableLock lock, FileContentFactory fileContentFactory, TransactionDebugInfo debugInfo){
        this.cachedReadFS = cachedReadFS;
        this.root = root;
        this.lock = lock;
        this.registry = registry;
        this.fileContentFactory = fileContentFactory;
        this.debugInfo = debugInfo;
        this.debugInfo.state = TransactionProvider.TransactionState.RUNNING;
        this.debugInfo.startedTime = System.currentTimeMillis();
        this.registry.registerRead(this);
    }

    @Override
    public FileContentFactory getFileContentFactory() {
        return fileContentFactory;
    }

    @Override
    protected synchronized ReadOnlyFS getDelegateFS() {
        return cachedReadFS;
    }

    @Override
    public synchronized boolean isAlive() {
        return alive;
    }

    @Override
    protected synchronized RelFileInputStream wrapFSInputStream(RelFileInputStream stream) {
        // Keep the lock while the stream is open.
        ReadWriteUpgradableLock.LockHandle lockHandle = lock.acquireUnfairReadLock(); // unfair lock so a commit in progress doesn't prevent starting readers from starting reads.
        // One read-lock handle per opened stream: the finally releases it even if closing the
        // underlying stream throws, and ReadLock's close releases its permit only once if it is
        // called again.
        RelFileInputStream lockedStream = new RelFileInputStream(stream){
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    lockHandle.close();
                }
            }
        };
        // The tracker wraps the locking wrapper, so when the tracker closes a forgotten stream at
        // transaction close, that close goes through this wrapper's close.
        return streamTracker.track(lockedStream);
    }

    @Override
    protected synchronized <T> T wrapFSAccess(WrappedMethodCall<T> r) throws IOException {
        // Checked before any lock is taken, so a closed transaction fails without touching the
        // semaphores.
        if (!isAlive())
            throw new RuntimeException("The transaction has been closed");
        // Keep the lock while the delegate is called.
        // We do not keep the lock when streams are opened.
        try( ReadWriteUpgradableLock.LockHandle handle = lock.acquireUnfairReadLock()){
            // The try-with-resources releases the handle as soon as the delegated call returns or
            // throws.
            return super.wrapFSAccess(r);
        }
    }

    @Override
    public File resolve(RelFile file) {
        return file.resolve(root);
    }

    @Override
    public synchronized void close() {
        if (!alive)
            return;
        // Cleared first and under the monitor, so a repeated close returns early and any later
        // wrapFSAccess call is rejected.
        alive = false;
        // Closing the leftover streams releases the read locks they still hold; there is no
        // transaction-wide lock to release here.
        streamTracker.close();
        fileContentFactory.close();
        debugInfo.endTime = System.currentTimeMillis();
        this.registry.unregister(this);
    }

    public TransactionDebugInfo getDebugInfo() {
        return debugInfo;
    }
}
