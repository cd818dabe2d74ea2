/*
 * Runs FM jobs as future threads and reports on them as FMFutureResponse snapshots. runFuture
 * wraps a supplier in a SimpleFMFutureThread tagged with the action, source object and type, then
 * hands it to the inherited safeRunFuture. getUpdate, getUpdates and getProgress read the
 * inherited runningJobs map under the service's monitor. Each converts threads with
 * toFMFutureResponse, and only getUpdate asks it to rethrow a job's failure.
 */
package com.daltetra.fm.server.core;

import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.NoRemoteFutureService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.fm.futures.FMFutureThread;
import com.daltetra.fm.futures.SimpleFMFutureThread;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.db.DatabaseAccessService;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FMFutureService extends NoRemoteFutureService
{
    @Autowired
    private DatabaseAccessService dbService;

    public <T> FutureResponse<T> runFuture(FMAuthCtx fmAuthCtx,
                                           FMFutureResponse.Action action,
                                           long waitTimeoutInMs,
                                           String sourceObjectId,
                                           FMFutureResponse.SourceObjectType type,
                                           DKUtils.SmartLogTailBuilder smartLogTailBuilder,
                                           ExceptionUtils.ThrowingSupplier<T, Exception> computeFunction) throws Exception {
        // The job name is the action's enum name and the payload is null. getLog asks the builder
        // for a fresh log tail on every call.
        return this.safeRunFuture(new SimpleFMFutureThread<T>(this.dbService, fmAuthCtx, action.name(), action, sourceObjectId, type) {

            public FuturePayload getPayload() {
                return null;
            }

            @Override
            protected T compute() throws Exception {
                return computeFunction.get();
            }

            @Override
            public SmartLogTail getLog() {
                return smartLogTailBuilder.get();
            }
        }, waitTimeoutInMs);
    }

    @Override
    synchronized public <T> FMFutureResponse<T> getUpdate(String jobId) throws Exception {
        // An unknown jobId is logged together with the ids currently held, then rejected with an
        // error.
        if (!this.runningJobs.containsKey(jobId)) {
            logger.warn(String.format("JobID not found: %s. Running jobs: %s", jobId, JSON.json(this.runningJobs.keySet())));
            throw ErrorContext.iaef("JobID not found : %s.", jobId);
        }

        return toFMFutureResponse((FMFutureThread)this.runningJobs.get(jobId), true);
    }

    synchronized public List<FMFutureResponse> getUpdates() {
        // Entries that are not FMFutureThread are skipped. Failures are reported in the exception
        // field instead of being thrown.
        return this.runningJobs.values().stream().filter(f -> f instanceof FMFutureThread).map(f -> toFMFutureResponse((FMFutureThread)f, false)).collect(Collectors.toList());
    }

    synchronized public <T> FutureResponse<T> getProgress(String jobId) {
        // Unlike getUpdate, an unknown jobId gives null here instead of an error.
        FMFutureThread<?> ft = (FMFutureThread<?>)this.runningJobs.get(jobId);
        if (ft == null) {
            return null;
        } else {
            return toFMFutureResponse(ft, false);
        }
    }

    private <T> FMFutureResponse<T> toFMFutureResponse(FMFutureThread<?> ft, boolean rethrowException) {
        FMFutureResponse<T> fr = new FMFutureResponse<>();
        fr.jobId = ft.jobId;
        fr.action = ft.action;
        fr.sourceObjectId = ft.sourceObjectId;
        fr.type = ft.type;
        fr.startTime = ft.creationTime;
        // A finish time of 0 or less means the job is still running, so elapsed time is measured
        // up to now. For example, a job created at 1000 and finished at 4000 gives 3000; an
        // unfinished job at now 2500 gives 1500.
        fr.runningTime  = (ft.finishTime > 0 ? ft.finishTime : System.currentTimeMillis()) - ft.creationTime;
        fr.tenantId = ft.tenantId;
        if (ft.isAlive()) {
            fr.alive = true;
            fr.hasResult = false;
            fr.jobId = ft.jobId;
            fr.progress = ft.getProgressSnapshot();
            fr.log = ft.getLog();
            fr.fekPort = ft.getUsedFekPort();
        } else {
            fr.alive = false;
            fr.aborted = ft.aborted;
            fr.log = ft.getLog();
            // Aborted jobs skip both failure branches and land in the result branch, with
            // hasResult true and whatever getResult returns.
            if(!ft.aborted && ft.storedException != null) {
                if (rethrowException) {
                    throw new RuntimeException(ft.storedException);
                }
                fr.exception = ft.storedException;
            } else if(!ft.aborted && ft.storedError != null) {
                if (rethrowException) {
                    // A stored exception is wrapped in a RuntimeException, while a stored error is
                    // thrown as it is.
                    throw ft.storedError;
                }
                fr.exception = ft.storedError;
            } else {
                fr.hasResult = true;
                fr.result = (T) ft.getResult();
            }
        }
        return fr;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.futures.fm");
}
