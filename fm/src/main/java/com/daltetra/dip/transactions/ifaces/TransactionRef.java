/*
 * Combines read-only file access, aliveness checks and relative-path resolution for a transaction.
 */
package com.daltetra.dip.transactions.ifaces;

import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;

public interface TransactionRef extends ReadOnlyFS, AlivenessCheckable, RelFileResolver {
	
	
}
