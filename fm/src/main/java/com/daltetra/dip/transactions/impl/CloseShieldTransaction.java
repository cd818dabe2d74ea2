/*
 * Exposes a transaction reference as a Transaction whose reads, aliveness and path resolution go
 * to the wrapped reference, while close never closes that reference. With detachOnClose set, close
 * only removes this wrapper from the TransactionContext, checking that a transaction is attached
 * before and that none remains after.
 */
package com.daltetra.dip.transactions.impl;

import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.ProxiedReadOnlyFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;

import java.io.File;

public class CloseShieldTransaction extends ProxiedReadOnlyFS implements Transaction {

	private final TransactionRef t;
	private final boolean detachOnClose;
	public CloseShieldTransaction(TransactionRef t, boolean detachOnClose) {
		this.t = t;
		this.detachOnClose = detachOnClose;
	}

	@Override
	public void close() {	
		if(this.detachOnClose) {
			TransactionContext.assertAttachedTransaction();
			TransactionContext.detach(this);
			TransactionContext.assertNoAttachedTransaction();
		}
	}

	@Override
	public boolean isAlive() {
		return t.isAlive();
	}

	@Override
	protected ReadOnlyFS getDelegateFS() {
		return t;
	}

	@Override
	public File resolve(RelFile file) {
		return t.resolve(file);
	}

	
}
