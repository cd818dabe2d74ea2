/*
 * Takes an exclusive lock on one file in two layers: a semaphore shared by every FSLock on the
 * same path in this JVM, then an OS lock through a FileChannel. Acquiring takes the semaphore
 * first and releasing frees it last, so no second holder in the JVM reaches the channel while the
 * first holds it.
 */
package com.daltetra.dip.transactions.fs.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

/**
 * Exclusive lock on a file of a directory, held against other processes through an OS file lock
 * and against other holders in this JVM through a semaphore per lock file. Releasing a lock that is
 * not held does nothing.
 */
public class FSLock {
    /**
     * Keyed by the normalized absolute path, so two FSLock objects naming the same file share one
     * single-permit semaphore.
     */
    private static final Map<String, Semaphore> jvmLocks = new ConcurrentHashMap<>();

    private final File lockFile;
    private final Semaphore jvmLock;
    private FileChannel channel;
    private FileLock lock;

    public FSLock(File directory, String name) {
        this.lockFile = new File(directory, name).getAbsoluteFile();
        this.jvmLock = jvmLocks.computeIfAbsent(lockFile.toPath().normalize().toString(), k -> new Semaphore(1));
    }

    public void acquireLockWait() throws IOException {
        // Waits without reacting to interrupts; the OS lock below may then block as well, until
        // the other process lets go.
        jvmLock.acquireUninterruptibly();
        lock(true);
    }

    public void acquireLockOfFail() throws IOException {
        if (!jvmLock.tryAcquire()) {
            throw new IOException("Lock already held: " + lockFile);
        }
        lock(false);
    }

    private synchronized void lock(boolean wait) throws IOException {
        try {
            channel = new RandomAccessFile(lockFile, "rw").getChannel();
            // A failed tryLock returns null, and the throw below is caught by the handler, which
            // cleans up.
            lock = wait ? channel.lock() : channel.tryLock();
            if (lock == null) {
                throw new IOException("Lock already held by another process: " + lockFile);
            }
        } catch (IOException | RuntimeException e) {
            if (channel != null) {
                channel.close();
                channel = null;
            }
            jvmLock.release();
            throw e;
        }
    }

    public void releaseLock() throws IOException {
        final FileLock heldLock;
        final FileChannel heldChannel;
        // Fields are taken and cleared under the monitor, so a second call finds lock null and
        // returns without freeing the permit twice.
        synchronized (this) {
            if (lock == null) {
                return;
            }
            heldLock = lock;
            heldChannel = channel;
            lock = null;
            channel = null;
        }
        try {
            heldLock.release();
            heldChannel.close();
        } finally {
            // The permit is freed even when releasing the lock or closing the channel throws.
            jvmLock.release();
        }
    }
}
