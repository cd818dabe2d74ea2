/*
 * Lets code running in a transaction queue work for after commit.
 */
package com.daltetra.dip.transactions.ifaces;

public interface Hookable {
    /**
     * The task runs after a successful commit, once the transaction is closed.
     */
    void onPostCommit(Runnable task);
}
