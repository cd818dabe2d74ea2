/*
 * Declares how callers open transactions on the configuration files: read transactions with an
 * isolation level and optional caller stack text, write transactions for an authenticated user,
 * and access to the Git manager. The default methods fill in ISOLATED isolation, a null stack and
 * committable set to true. retrieveOrBeginRead lets nested code share an outer transaction instead
 * of starting a second one, which TransactionContext.attach rejects while a live transaction is
 * attached.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.git.IGitManager;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.impl.CloseShieldTransaction;

import javax.annotation.Nullable;

/**
 * Begins transactions over the configuration files and attaches them to the current thread.
 */
public interface TransactionService {
    Transaction beginRead(IsolationLevel isolationLevel, @Nullable String fakeStack);

    RWTransaction beginWriteAsLoggedInUser(AuthCtx usr, boolean committable);

    IGitManager getGitManager();

    default Transaction beginRead() {
        return beginRead(IsolationLevel.ISOLATED, null);
    }

    default RWTransaction beginWriteAsLoggedInUser(AuthCtx usr) {
        return beginWriteAsLoggedInUser(usr, true);
    }

    default Transaction retrieveOrBeginRead() {
        return retrieveOrBeginRead(IsolationLevel.ISOLATED);
    }

    /**
     * Reuses the transaction attached to this thread, behind a view whose close() leaves it open.
     * Otherwise begins (and attaches) a new read transaction.
     */
    default Transaction retrieveOrBeginRead(IsolationLevel isolationLevel) {
        if (TransactionContext.hasAttachedTransaction()) {
            // retrieveRead returns the attached transaction whether it is read-only or read-write,
            // so the isolationLevel argument is ignored on this path.
            return new CloseShieldTransaction(TransactionContext.retrieveRead(), false);
        }
        return beginRead(isolationLevel, null);
    }
}
