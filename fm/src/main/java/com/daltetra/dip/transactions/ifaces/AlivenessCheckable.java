/*
 * Lets callers test whether a transaction can still be used.
 */
package com.daltetra.dip.transactions.ifaces;

public interface AlivenessCheckable {
    /**
     * False once the transaction has been committed, rolled back or closed.
     */
    boolean isAlive();
}
