/*
 * Job that runs compute() inside execute() and keeps its value for getResult(). It closes the
 * database service in a finally block, so the service is closed whether compute succeeds or
 * throws.
 */
package com.daltetra.fm.futures;

import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.db.DatabaseAccessService;

public abstract class SimpleFMFutureThread<T> extends FMFutureThread<T> {
    private final DatabaseAccessService dbService;
    /**
     * Null until execute() returns, and stays null if compute() throws.
     */
    private T _result;

    public SimpleFMFutureThread(DatabaseAccessService dbService, FMAuthCtx owner, String prefix) {
        super(owner, prefix);
        this.dbService = dbService;
    }
    
    public double getDangerosity() {
        return 0;
    }

    @Override
    public T getResult() {
        return _result;
    }

    public void execute() throws Exception {
        try {
            _result = compute();
        } finally {
            if (dbService != null)
                dbService.close();
        }
    }
    
    protected abstract T compute() throws Exception;
    
}
