/*
 * Base for background jobs run for an authenticated FMAuthCtx: the constructor hands the context's
 * tenant id and the job id prefix to FutureThreadBase, and keeps the context for getOwner and
 * getOwnerIdentifier.
 */
package com.daltetra.fm.futures;

import com.daltetra.dip.futures.FutureThreadBase;
import com.daltetra.fm.security.FMAuthCtx;

/*
 * TODO futures: support for project context ?
 */
public abstract class FMFutureThread<T> extends FutureThreadBase<T> {

    protected final FMAuthCtx owner;

    public FMFutureThread(FMAuthCtx owner, String jobIdPrefix) {
        super(owner.getTenantId(), jobIdPrefix);
        this.owner = owner;
    }
    
    public String getOwnerIdentifier() {
        return owner.getIdentifier();
    }
    
    public void preExecute() {}

    public FMAuthCtx getOwner() {
        return owner;
    }
}
