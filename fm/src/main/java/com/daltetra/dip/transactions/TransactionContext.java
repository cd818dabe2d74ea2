/*
 * Holds one TransactionRef per thread in a ThreadLocal. Code that begins a transaction attaches
 * it, code running inside reads it back with retrieveRead or retrieveWrite, and the owner detaches
 * it when done. A reference that is still set but no longer alive counts as absent, so attach
 * succeeds over it and simply replaces it.
 */
package com.daltetra.dip.transactions;

import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;

/**
 * The transaction attached to the current thread, which DAOs read and write through. A thread
 * holds at most one live transaction; once it is closed it no longer counts as attached.
 */
public class TransactionContext {
    /**
     * A plain ThreadLocal is not inherited, so work handed to another thread sees no attached
     * transaction.
     */
    private static final ThreadLocal<TransactionRef> attached = new ThreadLocal<>();

    public static void attach(TransactionRef transaction) {
        // Fails only while a live transaction is attached; a dead one left behind is overwritten.
        assertNoAttachedTransaction();
        attached.set(transaction);
    }

    /**
     * Does nothing unless this transaction is the attached one.
     */
    public static void detach(TransactionRef transaction) {
        // The comparison is by reference, so an owner whose transaction was already replaced
        // cannot remove the newer one.
        if (attached.get() == transaction) {
            attached.remove();
        }
    }

    public static boolean hasAttachedTransaction() {
        TransactionRef t = attached.get();
        return t != null && t.isAlive();
    }

    public static boolean hasAttachedRWTransaction() {
        // A live read-only reference makes this false, so retrieveWrite throws when called inside
        // a read transaction.
        return hasAttachedTransaction() && attached.get() instanceof RWTransactionRef;
    }

    public static void assertAttachedTransaction() {
        if (!hasAttachedTransaction()) {
            throw new IllegalStateException("No transaction is attached to the current thread");
        }
    }

    public static void assertAttachedRWTransaction() {
        if (!hasAttachedRWTransaction()) {
            throw new IllegalStateException("No read-write transaction is attached to the current thread");
        }
    }

    public static void assertNoAttachedTransaction() {
        if (hasAttachedTransaction()) {
            throw new IllegalStateException("A transaction is already attached to the current thread");
        }
    }

    public static TransactionRef retrieveRead() {
        assertAttachedTransaction();
        return attached.get();
    }

    public static RWTransactionRef retrieveWrite() {
        assertAttachedRWTransaction();
        return (RWTransactionRef) attached.get();
    }
}
