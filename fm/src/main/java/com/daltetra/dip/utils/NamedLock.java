/*
 * Hands out one ReentrantLock per name from a static index, creating it on first use and removing
 * it once no caller holds or waits for it. The class-synchronized incrementCounter and
 * decrementCounter are the only places lockCounter changes, and the count is raised before
 * blocking, so the entry cannot be removed while a thread waits. The AutoCloseableLock returned by
 * acquire or acquireInterruptibly releases by name, so each one must be closed once, by the thread
 * holding the lock.
 */
package com.daltetra.dip.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A {@link ReentrantLock} that is reentrant thread-wise but is locked across
 * a set of threads.
 */
public class NamedLock extends ReentrantLock {
    private static final long serialVersionUID = 1L;
    /**
     * Number of callers holding or waiting for this lock; at zero the entry leaves the index.
     */
    private int lockCounter = 0;

    private NamedLock() {}
    
    public static class LockInfo {
        public final Thread owner;
        public final boolean isLocked;
        
        public LockInfo(Thread owner, boolean isLocked) {
            this.owner = owner;
            this.isLocked = isLocked;
        }
    }

    private LockInfo dumpInfo() {
        return new LockInfo(getOwner(), isLocked());
    }
    
    /**
     * Accessed only from static synchronized methods, which guard this HashMap.
     */
    private final static Map<String, NamedLock> index = new HashMap<>();

    private synchronized static NamedLock incrementCounter(String name) {
        // Gets the named lock, creates it if necessary
        NamedLock lock = index.computeIfAbsent(name, n -> new NamedLock());
        
        lock.lockCounter++;
        
        return lock;
    }

    private synchronized static void decrementCounter(String name) {
        // Gets the lock
        NamedLock lock = index.get(name);
        
        if (lock == null) {
            throw new IllegalStateException(String.format("Lock (%s) is no longer in the index", name));
        }
        
        if (lock.lockCounter <= 0) {
            throw new IllegalStateException(String.format("Lock (%s) counter is too low: %d", name, lock.lockCounter));
        }
        
        // Decrement the counter
        lock.lockCounter--;
        
        // Delete the lock if needed
        if (lock.lockCounter == 0) {
            index.remove(name);
        }
    }
    
    /**
     * A snapshot taken under the class monitor; it also lists names whose callers are still
     * waiting and not yet holding the lock.
     */
    public synchronized static Map<String, LockInfo> dumpAcquiredLocksInfo() {
        Map<String, LockInfo> infoByName = new HashMap<>();
        index.forEach((name, lock) -> {
            LockInfo info = infoByName.put(name, lock.dumpInfo());
        });
        return infoByName;
    }

    /**
     * Returns false when no entry exists under the name.
     */
    public synchronized static boolean isHeldByCurrentThread(String name) {
        return index.containsKey(name) && index.get(name).isHeldByCurrentThread();
    }
    
    public static AutoCloseableLock acquire(String name) {
        NamedLock lock = incrementCounter(name);
        lock.lock();
        return () -> release(name);
    }

    public static AutoCloseableLock acquireInterruptibly(String name) throws InterruptedException {
        NamedLock lock = incrementCounter(name);
        try {     
            lock.lockInterruptibly();
        } catch (InterruptedException e) {
            // Undoes the count raised before waiting, so an interrupted caller does not keep the
            // entry alive.
            decrementCounter(name);
            throw e;
        }
        return () -> release(name);
    }

    private static void release(String name) {
        // The temporary increment keeps the entry in the index while unlocking. On success the
        // count moves +1, -1, -1, one less overall, and the entry is removed if that reaches zero;
        // if unlock throws, only the final decrement runs and the count is unchanged.
        NamedLock lock = incrementCounter(name);
        try {
            // Unlock
            lock.unlock();

            // Decrement the counter
            decrementCounter(name);

        } finally {
            // Decrement the counter
            decrementCounter(name);
        }
    }

}
