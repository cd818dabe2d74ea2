/*
 * Tracks background jobs in the inherited runningJobs map and turns them into FMFutureResponse
 * snapshots for polling. runFuture wraps a plain supplier in a SimpleFMFutureThread and hands it
 * to the inherited scheduler. getUpdate, getUpdates and getProgress are synchronized on the
 * service and all go through toFMFutureResponse. They differ in how they treat a finished job that
 * failed: getUpdate rethrows the stored failure, while the snapshot from getProgress or getUpdates
 * carries it in its exception field.
 */
package com.daltetra.fm.server.core;

import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureThreadBase;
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

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FMFutureService extends NoRemoteFutureService {

    @Autowired
    private DatabaseAccessService dbService;

    /**
     * The action is passed both as its enum name and as the value itself. The supplied function
     * becomes compute(), and the job's log comes from the builder.
     */
    public <T> FutureResponse<T> runFuture(FMAuthCtx fmAuthCtx, FMFutureResponse.Action action, long waitTimeoutInMs, String sourceObjectId, FMFutureResponse.SourceObjectType type,
                                           DKUtils.SmartLogTailBuilder smartLogTailBuilder, ExceptionUtils.ThrowingSupplier<T, Exception> computeFunction) throws Exception {
        return runFuture(new SimpleFMFutureThread<T>(dbService, fmAuthCtx, action.name(), action, sourceObjectId, type) {

            @Override
            public FuturePayload getPayload() {
                // Jobs created this way have no payload.
                return null;
            }

            @Override
            protected T compute() throws Exception {
                return computeFunction.get();
            }

            @Override
            public SmartLogTail getLog() {
                // The builder is called on every getLog call, so each poll through
                // toFMFutureResponse builds a fresh log tail.
                return smartLogTailBuilder.get();
            }
        }, waitTimeoutInMs);
    }

    @Override
    public synchronized <T> FMFutureResponse<T> getUpdate(String jobId) throws Exception {
        // The job is cast without an instanceof check, so only FMFutureThread jobs can be polled
        // here; getUpdates filters instead.
        FMFutureThread<?> ft = (FMFutureThread<?>) runningJobs.get(jobId);
        if(ft == null) {
            logger.warn(String.format("JobID not found: %s. Running jobs: %s", jobId, JSON.log(runningJobs.keySet())));
            throw ErrorContext.iaef("JobID not found : %s.", jobId);
        }

        // Only a finished, non-aborted job rethrows. A stored exception wins over a stored error,
        // and aborted jobs always fall through to a normal response.
        if (!ft.isAlive() && !ft.aborted) {
            // if an exception was stored, throw it instead of sending the serialized response.
            if (ft.storedException != null) {
                throw ft.storedException;
            }
            if (ft.storedError != null) {
                throw ft.storedError;
            }
        }

        return toFMFutureResponse(ft);
    }

    /**
     * Jobs that are not FMFutureThread are skipped. Failures stay inside each response instead of
     * being thrown.
     */
    public synchronized List<FMFutureResponse<?>> getUpdates() {
        return runningJobs.values().stream()
                .filter(f -> f instanceof FMFutureThread)
                .map(f -> toFMFutureResponse((FMFutureThread<?>)f))
                .collect(Collectors.toList());
    }

    /**
     * Unlike getUpdate, an unknown id yields null, not an exception, and stored failures are never
     * rethrown.
     */
    public synchronized <T> @Nullable FutureResponse<T> getProgress(String jobId) {
        FutureThreadBase ft = runningJobs.get(jobId);
        if (ft == null) {
            return null;
        }
        return toFMFutureResponse((FMFutureThread<?>)ft);
    }

    private <T> FMFutureResponse<T> toFMFutureResponse(@NonNull FMFutureThread<?> ft) {
        FMFutureResponse<T> fr = new FMFutureResponse<>();
        fr.jobId = ft.jobId;
        fr.action = ft.action;
        fr.sourceObjectId = ft.sourceObjectId;
        fr.type = ft.type;
        fr.startTime = ft.creationTime;
        // A finishTime above zero marks a finished job. For example, created at 1000 with
        // finishTime 0 and current time 4000 gives 3000; finished at 2500 gives 1500.
        fr.runningTime = (ft.finishTime > 0 ? ft.finishTime : System.currentTimeMillis()) - ft.creationTime;
        fr.tenantId = ft.tenantId;
        fr.abortable = ft.abortable();

        // A running job reports progress, its log and the port, but never a result.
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
            // For an aborted job both failure branches are skipped, so it reports hasResult true
            // with whatever getResult returns, even if an exception was stored.
            if (!ft.aborted && ft.storedException != null) {
                fr.exception = ft.storedException;

            } else if (!ft.aborted && ft.storedError != null) {
                fr.exception = ft.storedError;

            } else {
                fr.hasResult = true;
                fr.result = ft.getResult();
            }
        }

        return fr;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.futures.fm");


}
