package com.daltetra.dip.transactions.ifaces;

/**
 * A read transaction over the files of a TransactionProvider.
 */
public interface Transaction extends TransactionRef, MinimalTransaction {
}
