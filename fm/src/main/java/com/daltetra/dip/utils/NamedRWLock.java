/*
 * Hands out per-name reentrant read/write locks from one static index, creating an entry on first
 * use and dropping it once its counter returns to zero. Each acquire bumps the entry's counter
 * under the class monitor and only then blocks on the lock, so the entry stays in the index while
 * a thread waits for it. The returned AutoCloseableLock runs the matching release.
 * dumpAcquiredLocksInfo snapshots owner, read hold count and queue length for every name still
 * indexed.
 */
package com.daltetra.dip.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

// RW lock, supports reentrant locks and is indexed on a string key
public class NamedRWLock extends ReentrantReadWriteLock {
    private static final long serialVersionUID = 1L;

    /**
     * Guarded by the class monitor: outstanding acquires on this name plus transient bumps made
     * during a release; the entry leaves the index when it drops to zero.
     */
    private int lockCounter = 0;
    /**
     * Instances are only created by incrementCounter, so every lock in use is reachable through
     * the index.
     */
    private NamedRWLock() {

    }

    /**
     * Snapshot taken from ReentrantReadWriteLock's monitoring methods; owner is null when no
     * thread holds the write lock, and queueLength is an estimate.
     */
    public static class RWLockInfo {
        public final Thread owner;
        public final int readLockCount;
        public final int queueLength;

        public RWLockInfo(Thread owner, int readLockCount, int queueLength) {
            this.owner = owner;
            this.readLockCount = readLockCount;
            this.queueLength = queueLength;
        }
    }

    private RWLockInfo dumpInfo() {
        return new RWLockInfo(getOwner(), getReadLockCount(), getQueueLength());
    }

    private static final Map<String, NamedRWLock> index = new HashMap<>();

    /**
     * Static synchronized, so the index and every counter change under the same class-object
     * monitor.
     */
    private static synchronized NamedRWLock incrementCounter(String name) {
        NamedRWLock lock =  index.computeIfAbsent(name, n -> new NamedRWLock());
        lock.lockCounter++;
        return lock;
    }

    /**
     * Fails on an unknown name or a counter that is already zero rather than letting the counter
     * go negative.
     */
    private static synchronized void decrementCounter(String name) {
        NamedRWLock lock = index.get(name);
        if (lock == null) {
            throw new IllegalStateException(String.format("RW lock (%s) is no longer in the index", name));
        }
        if (lock.lockCounter <= 0) {
            throw new IllegalStateException(String.format("RW lock (%s) counter is too low: %d", name, lock.lockCounter));
        }
        lock.lockCounter--;
        if (lock.lockCounter == 0) {
            index.remove(name);
        }
    }

    /**
     * Runs under the class monitor, so the set of names matches the index at one instant, though
     * each lock's figures may change right after.
     */
    public static synchronized Map<String, RWLockInfo> dumpAcquiredLocksInfo() {
        Map<String, RWLockInfo> infoByName = new HashMap<>();
        index.forEach((name, lock) -> {
            RWLockInfo old = infoByName.put(name, lock.dumpInfo());
        });
        return infoByName;
    }

    /**
     * The class monitor is released before lock() blocks, so other names can still be acquired and
     * released meanwhile.
     */
    public static AutoCloseableLock acquireRead(String name) {
        NamedRWLock lock = incrementCounter(name);
        lock.readLock().lock();
        return () -> releaseRead(name);
    }

    private static void releaseRead(String name) {
        // Trace: acquire leaves the counter at 1, this bump makes it 2, and the two decrements
        // take it to 0 and remove the entry; if unlock throws, only the finally decrement runs,
        // cancelling just this bump.
        NamedRWLock lock = incrementCounter(name);
        try {
            lock.readLock().unlock();
            decrementCounter(name);
        } finally {
            decrementCounter(name);
        }
    }

    public static AutoCloseableLock acquireWrite(String name) {
        NamedRWLock lock = incrementCounter(name);
        lock.writeLock().lock();
        return () -> releaseWrite(name);
    }

    private static void releaseWrite(String name) {
        NamedRWLock lock = incrementCounter(name);
        try {
            lock.writeLock().unlock();
            decrementCounter(name);
        } finally {
            decrementCounter(name);
        }
    }
}
