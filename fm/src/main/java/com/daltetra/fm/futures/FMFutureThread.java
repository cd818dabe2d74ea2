/*
 * Base for background jobs started on behalf of an authenticated user. The owner's tenant id and
 * the job prefix go to the base class, and the owner's identifier is reported as the job owner.
 * The action, source object id and type are public fields that the short constructor leaves null.
 */
package com.daltetra.fm.futures;

import com.daltetra.dip.futures.FutureThreadBase;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.core.FMFutureResponse;

public abstract class FMFutureThread<T> extends FutureThreadBase<T> {
    protected final FMAuthCtx owner;

    public FMFutureResponse.SourceObjectType type;
    public FMFutureResponse.Action action;
    public String sourceObjectId;

    public FMFutureThread(FMAuthCtx owner, String jobIdPrefix) {
        this(owner, jobIdPrefix, null, null, null);
    }

    public FMFutureThread(FMAuthCtx owner, String jobIdPrefix, FMFutureResponse.Action action, String sourceObjectId, FMFutureResponse.SourceObjectType type) {
        // owner must be non-null, since its tenant id is read before anything else.
        super(owner.getTenantId(), jobIdPrefix);
        this.owner = owner;
        this.action = action;
        this.sourceObjectId = sourceObjectId;
        this.type = type;
    }

    @Override
    public String getOwnerIdentifier() {
        return owner.getIdentifier();
    }
    @Override
    public void preExecute() {
    }
}
