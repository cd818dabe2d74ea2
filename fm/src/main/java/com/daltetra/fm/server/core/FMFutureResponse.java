/*
 * Extends the future response with the object type, action and object id that a job concerns, plus
 * its failure. isCompleted holds once the job has stopped with a result or an exception.
 */
package com.daltetra.fm.server.core;

import com.daltetra.dip.futures.FutureResponse;

public class FMFutureResponse<T> extends FutureResponse<T> {
    public enum SourceObjectType {
        LOAD_BALANCER
    }

    public enum Action {
        DELETE,
        DEPROVISION,
        PROVISION,
        REPROVISION,
        UPDATE
    }

    public SourceObjectType type;
    public Action action;
    public String sourceObjectId;
    public Throwable exception;

    public boolean isCompleted() {
        return !this.alive && (this.hasResult || this.exception != null);
    }
}
