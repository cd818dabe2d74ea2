package com.daltetra.dip.transactions.utils;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class is a read write lock implementation that allows upgrading from a read to a write lock.
 *
 * It uses Semaphores, to provide guarantees that there will not be readers once the lock has been upgraded.
 *
 */
public class ReadWriteUpgradableLock {

    /**
     * Each reader takes one permit and an upgrade takes all of them. This caps concurrent readers
     * at 32767 and makes a writer exclude every reader.
     */
    private static final int maxPermits = 32767;

    /**
     * Only one upgradable or write lock exists at a time, granted in FIFO order.
     */
    private final Semaphore upgradeMutex = new Semaphore(1, true);

    private final Semaphore fairReaderSemaphore = new Semaphore(maxPermits, true);

    /**
     * Non-fair, so an unfair reader can barge past an upgrade still waiting on the fair semaphore.
     */
    private final Semaphore unfairReaderSemaphore = new Semaphore(maxPermits, false);

    public class ReadLock implements LockHandle {

        private final boolean fair;

        private final AtomicInteger acquiredReaders = new AtomicInteger();

        public ReadLock(boolean fair) {
            this.fair = fair;
            if (fair) {
                // Fair is taken before unfair, in the same order as upgrade(). The opposite order
                // could deadlock a reader against an upgrader.
                fairReaderSemaphore.acquireUninterruptibly(1);
            }
            unfairReaderSemaphore.acquireUninterruptibly(1);
            acquiredReaders.set(1);
        }

        @Override
        public void close() {
            // compareAndSet makes close idempotent, so permits are released at most once.
            if (acquiredReaders.compareAndSet(1, 0)) {
                if (fair) {
                    fairReaderSemaphore.release(1);
                }
                unfairReaderSemaphore.release(1);
            }
        }
    }

    public class WriteLock implements LockHandle {

        private final UpgradableLock upgradableLock = new UpgradableLock();

        public WriteLock() {
            // A write lock is an upgradable lock upgraded at once: it takes the mutex and then
            // every reader permit.
            upgradableLock.upgrade();
        }

        @Override
        public void close() {
            upgradableLock.close();
        }
    }

    public class UpgradableLock implements LockHandle {
        private int acquiredReaders;
        private boolean released;

        public UpgradableLock() {
            // Blocks until any other upgradable or write lock is closed.
            upgradeMutex.acquireUninterruptibly(1);
        }

        public synchronized void upgrade() {
            // Only the first call upgrades. It blocks until every reader has released, while new
            // fair readers queue behind it.
            if (acquiredReaders == 0) {
                fairReaderSemaphore.acquireUninterruptibly(maxPermits);
                unfairReaderSemaphore.acquireUninterruptibly(maxPermits);
                acquiredReaders = maxPermits;
            }
        }

        @Override
        public synchronized void close() {
            if (!released) {
                // Releases zero permits if never upgraded, freeing only the mutex.
                fairReaderSemaphore.release(acquiredReaders);
                unfairReaderSemaphore.release(acquiredReaders);
                upgradeMutex.release(1);
                released = true;
            }
        }
    }

    // Several readers can be acquired in parralel
    // If the fair variant is used, new fair readers will have to wait for all waiting fair writers
    // to pass and be released
    // If the unfair version is used, it can be acquired if an upgradable lock is acquired but the
    // upgrade hasn't started
    // Start reading risky files only after upgrade() has been called !
    public ReadLock acquireFairReadLock(){
        return new ReadLock(true);
    }

    public ReadLock acquireUnfairReadLock(){
        return new ReadLock(false);
    }

    // While a WriteLock is acquired, no readers and no upgradable locks can be acquired.
    // The thread acquiring the WriteLock MUST NOT own an upgradable lock
    // (i.e. it must close the upgrade lock BEFORE acquiring the WriteLock !)
    public WriteLock acquireWriteLock(){
        return new WriteLock();
    }

    // An upgradable lock can be upgraded into a WriteLock if no readers are acquired,
    // and readers cannot be acquired anymore.
    public UpgradableLock acquireUpgradableLock(){
        return new UpgradableLock();
    }

    public interface LockHandle extends AutoCloseable {
        /* Can't throw checked exception */
        public void close();
    }

}
