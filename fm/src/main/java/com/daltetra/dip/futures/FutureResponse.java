/*
 * Carries a job's status to the UI: liveness, abort flag, timing, result and owner, plus an
 * optional progress snapshot and log tail, which may be null.
 */
package com.daltetra.dip.futures;

import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

@UIModel
public class FutureResponse<T> {
    public boolean hasResult;
    public boolean aborted;
    public boolean alive;
    public long startTime;
    /**
     * Milliseconds from creation to finish, or to now while the job still runs.
     */
    public long runningTime;
    public Integer fekPort;
    public boolean unknown;
    public T result;
    public String jobId;
    public String jobDisplayName;
    public FuturePayload payload;
    @UINullable
    public FutureProgressStateSnapshot progress;
    @UINullable
    public SmartLogTail log;
    public String tenantId;
    public String owner;
}
