/*
 * Implements a read transaction over a cached read-only file system that holds a fair read lock
 * for its whole life. The constructor registers the transaction and blocks until the lock is
 * granted. Every delegated file-system call first checks that the transaction is alive, and input
 * streams are routed through a StreamTracker. Closing releases any tracked streams, then the lock,
 * then the content factory, and marks the transaction dead by dropping the lock handle.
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
import com.daltetra.dip.utils.DKULogger;

import java.io.File;
import java.io.IOException;

/**
 * Implementation of a Transaction after read
 *
 *
 */
public class TransactionImpl extends ProxiedReadOnlyFS implements Transaction {

    private final com.daltetra.dip.transactions.fs.ifaces.CachedReadFS cachedReadFS;

    private final FileContentFactory fileContentFactory;

    /**
     * Non-null exactly while the transaction is alive; close sets it to null, and isAlive reports
     * just that.
     */
    private ReadWriteUpgradableLock.LockHandle lockHandle;

    private final File root;

    private final StreamTracker streamTracker = new StreamTracker(this);

    public final TransactionDebugInfo debugInfo;

    private final DebugTransactionRegistry registry;

    public TransactionImpl(File root, DebugTransactionRegistry registry, CachedReadFS cachedReadFS,
                           ReadWriteUpgradableLock rwLock, FileContentFactory fileContentFactory, TransactionDebugInfo debugInfo) {
        this.debugInfo = debugInfo;
        this.root = root;
        this.registry = registry;
        // Registration happens before the lock is requested, so a transaction blocked behind a
        // writer is already in the registry, and its state becomes RUNNING only once the lock is
        // granted.
        this.registry.registerRead(this);
        this.cachedReadFS = cachedReadFS;
        this.fileContentFactory = fileContentFactory;
        // Blocks uninterruptibly: a fair reader queues on the fair semaphore behind an upgrade
        // that is taking all of its permits.
        this.lockHandle = rwLock.acquireFairReadLock();
        this.debugInfo.state = TransactionProvider.TransactionState.RUNNING;
        this.debugInfo.startedTime = System.currentTimeMillis();
    }

    @Override
    public FileContentFactory getFileContentFactory() {
        return fileContentFactory;
    }

    @Override
    protected synchronized RelFileInputStream wrapFSInputStream(RelFileInputStream stream) {
        return streamTracker.track(stream);
    }

    @Override
    protected synchronized <T> T wrapFSAccess(WrappedMethodCall<T> r) throws IOException {
        // Each delegated call is rejected after close; because the method is synchronized, close
        // cannot run in the middle of a call.
        if (!isAlive())
            throw new RuntimeException("The transaction has been closed");
        return r.call();
    }

    @Override
    protected synchronized ReadOnlyFS getDelegateFS() {
        return cachedReadFS;
    }

    @Override
    public synchronized boolean isAlive() {
        return this.lockHandle != null;
    }

    @Override
    public synchronized void close() {
        // A second close returns here, so the lock and the factory are released only once.
        if (lockHandle == null)
            return;
        // Streams are closed while the read lock is still held, so none stays open once a writer
        // can upgrade.
        streamTracker.close();
        lockHandle.close();
        fileContentFactory.close();
        lockHandle = null;
        this.debugInfo.endTime = System.currentTimeMillis();
        this.registry.unregister(this);
    }

    @Override
    public File resolve(RelFile file){
        return file.resolve(root);
    }

    public TransactionDebugInfo getDebugInfo() {
        return debugInfo;
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.transactions");

}
