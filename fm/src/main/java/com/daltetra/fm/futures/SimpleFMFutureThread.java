/*
 * Job whose work is a single compute() call. execute stores compute's value for getResult and,
 * whether or not compute throws, closes the given database service if there is one. The database
 * service may be null.
 */
package com.daltetra.fm.futures;

import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.core.FMFutureResponse;
import com.daltetra.fm.server.db.DatabaseAccessService;

public abstract class SimpleFMFutureThread<T> extends FMFutureThread<T>{
    private final DatabaseAccessService dbService;
    private T _result;

    public SimpleFMFutureThread(DatabaseAccessService dbService, FMAuthCtx owner, String prefix) {
        this(dbService, owner, prefix, null, null, null);
    }

    public SimpleFMFutureThread(DatabaseAccessService dbService, FMAuthCtx owner, String prefix, FMFutureResponse.Action action, String sourceObjectId, FMFutureResponse.SourceObjectType type) {
        super(owner, prefix, action, sourceObjectId, type);
        this.dbService = dbService;
    }

    @Override
    public double getDangerosity() {
        // These jobs always report a dangerosity of 0.
        return 0;
    }

    @Override
    public T getResult() {
        return _result;
    }

    @Override
    public void execute() throws Exception {
        try {
            // If compute throws, _result keeps its previous value (null unless set before) and the
            // exception propagates after the close below.
            _result = compute();
        } finally {
            if (dbService != null) {
                // The job closes the service when done, so callers must not reuse it afterwards.
                dbService.close();
            }
        }
    }

    protected abstract T compute() throws Exception;
}
