/*
 * Keeps the read and write transactions that callers register in two thread-safe identity sets,
 * each kind only when its flag was set at construction. unregister takes a transaction out of
 * whichever set holds it.
 */
package com.daltetra.dip.transactions;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * The transactions in progress, when tracking is on for their kind.
 */
public class DebugTransactionRegistry {
    private final boolean trackReads;
    private final boolean trackWrites;
    /**
     * Identity sets compare by reference, so two transactions that are equal by equals() still
     * count separately, and neither their equals nor their hashCode is ever called.
     */
    private final Set<Object> reads = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
    private final Set<Object> writes = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    public DebugTransactionRegistry(boolean trackReads, boolean trackWrites) {
        this.trackReads = trackReads;
        this.trackWrites = trackWrites;
    }

    public void registerRead(Object transaction) {
        if (trackReads) {
            reads.add(transaction);
        }
    }

    public void registerWrite(Object transaction) {
        if (trackWrites) {
            writes.add(transaction);
        }
    }

    /**
     * Removes from both sets whatever the flags are, so for an untracked or unknown transaction it
     * does nothing.
     */
    public void unregister(Object transaction) {
        reads.remove(transaction);
        writes.remove(transaction);
    }
}
