/*
 * Narrows AutoCloseable.close to throw nothing checked, so try-with-resources needs no catch.
 */
package com.daltetra.dip.transactions.ifaces;

public interface MinimalTransaction extends AutoCloseable {
    /**
     * Ends the transaction. A read-write transaction that was not committed is rolled back.
     */
    @Override
    void close();
}
