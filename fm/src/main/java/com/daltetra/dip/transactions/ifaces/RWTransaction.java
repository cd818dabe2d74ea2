package com.daltetra.dip.transactions.ifaces;

/**
 * A read-write transaction: its writes are seen by itself only until commit writes them to the
 * files. Closing it without commit rolls it back.
 */
public interface RWTransaction extends Transaction, RWTransactionRef, MinimalRWTransaction {
}
