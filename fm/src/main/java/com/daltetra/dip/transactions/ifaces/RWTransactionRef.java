package com.daltetra.dip.transactions.ifaces;

import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;

/**
 * What code running inside a read-write transaction sees of it: reads and writes, and post-commit
 * hooks.
 */
public interface RWTransactionRef extends TransactionRef, ReadWriteFS, Hookable {
}
