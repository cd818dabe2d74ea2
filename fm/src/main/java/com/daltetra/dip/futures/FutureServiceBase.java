/*
 * Registry of job threads keyed by job id, used to start jobs, poll their progress, claim their
 * results and abort them. The runningJobs map is guarded by the service's own monitor. An entry
 * leaves the map either when getUpdate sees its thread dead and hands out the result, or when
 * clearUnclaimedJobs evicts it. Subclasses decide how runFuture and the blocking waits behave. A
 * background task calls clearUnclaimedJobs periodically, so results that nobody claims do not pile
 * up.
 */
package com.daltetra.dip.futures;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

public abstract class FutureServiceBase {
    
    /**
     * The first cleanup runs 5 minutes after construction, then 6 hours pass between the end of
     * one run and the start of the next.
     */
    @PostConstruct
    public void scheduleClearUnclaimedJobs() {
        // clean unclaimed jobs every 6 hours
        Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay(this::clearUnclaimedJobs, 5, 6 * 60, TimeUnit.MINUTES);
    }

    /**
     * While the thread is alive this only reports progress. Once it is dead the entry is removed,
     * so the result or failure can be claimed a single time, and a later call with the same id
     * throws. An aborted job's failure is not rethrown; it returns hasResult with whatever
     * getResult gives.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> FutureResponse<T> getUpdate(String jobId) throws Exception {
        if (!runningJobs.containsKey(jobId)) {
            logger.warn(String.format("JobID not found: %s. Running jobs: %s", jobId, JSON.json(runningJobs.keySet())));
            throw ErrorContext.iaef("JobID not found : %s.", jobId);
        }

        FutureThreadBase<?> ft = runningJobs.get(jobId);
        FutureResponse<T> fr = new FutureResponse<T>();
        if (ft.isAlive()) {
            fr.alive = true;
            fr.hasResult = false;
            fr.jobId = jobId;
            fr.progress = ft.getProgressSnapshot();
            fr.log = ft.getLog();
            fr.startTime = ft.creationTime;
            // A finishTime of 0 means the thread has not finished. For example, creationTime 1000
            // and now 4000 give 3000 ms.
            fr.runningTime = ((ft.finishTime > 0 ? ft.finishTime : System.currentTimeMillis()) - ft.creationTime);
            fr.fekPort = ft.getUsedFekPort();
        } else {
            fr.alive = false;
            runningJobs.remove(jobId);

            fr.aborted = ft.aborted;
            fr.log = ft.getLog();
            if (!ft.aborted && ft.storedException != null) {
                // The entry is already removed at this point, so the failure is thrown to only one
                // caller.
                throw ft.storedException;
            }

            if (!ft.aborted && ft.storedError != null) {
                throw ft.storedError;
            }
            fr.hasResult = true;
            fr.result = (T) ft.getResult();
        }
        return fr;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> FutureResponse<T> getProgress(String jobId) {
        FutureThreadBase<?> ft = runningJobs.get(jobId);
        if (ft == null)
            return null;
        FutureResponse<T> fr = new FutureResponse<T>();
        fr.alive = ft.isAlive();
        fr.hasResult = !fr.alive;
        fr.jobId = jobId;
        fr.progress = ft.getProgressSnapshot();
        fr.log = ft.getLog();
        fr.payload = ft.getPayload();
        fr.jobDisplayName = fr.payload != null ? fr.payload.displayName : null;
        fr.aborted = ft.aborted;
        fr.startTime = ft.creationTime;
        fr.runningTime = ((ft.finishTime > 0 ? ft.finishTime : System.currentTimeMillis()) - ft.creationTime);
        fr.tenantId = ft.tenantId;
        fr.owner = ft.getOwnerIdentifier();
        fr.fekPort = ft.getUsedFekPort();
        return fr;
    }
    
    @SuppressWarnings("unchecked")
    public <T> FutureResponse<T> getProgress(FutureThreadBase<?> ft) {
        FutureResponse<T> fr = new FutureResponse<T>();
        fr.alive = ft.isAlive();
        fr.hasResult = !fr.alive;
        fr.jobId = ft.jobId;
        fr.progress = ft.getProgressSnapshot();
        fr.log = ft.getLog();
        fr.jobDisplayName = ft.getPayload().displayName;
        fr.payload = ft.getPayload();
        fr.aborted = ft.aborted;
        fr.startTime = ft.creationTime;
        fr.runningTime = ((ft.finishTime > 0 ? ft.finishTime : System.currentTimeMillis()) - ft.creationTime);
        fr.tenantId = ft.tenantId;
        fr.owner = ft.getOwnerIdentifier();
        fr.fekPort = ft.getUsedFekPort();
        return fr;

    }
    
    public static class JobNotFoundException extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;

        public JobNotFoundException(String msg) {
            super(msg);
        }
    }

    /**
     * The lookup runs under the lock but the abort itself runs outside it, so a slow aborter does
     * not block other callers of the service. An unknown id throws JobNotFoundException.
     */
    public void abort(String jobId) {
        logger.info("Aborting future: " + jobId);

        FutureThreadBase<?> ft;
        synchronized (this) {
            ft = runningJobs.get(jobId);
        }
        if (ft == null) {
            logger.warn(String.format("JobID not found: %s. Running jobs: %s", jobId, JSON.json(runningJobs.keySet())));
            throw new JobNotFoundException("JobID not found: " + jobId);
        }
        ft.abort();
    }

    /**
     * The same as abort(jobId), except that an unknown id throws a plain IllegalArgumentException
     * and threads that accept a message record who aborted them.
     */
    public void abort(String jobId, AuthCtx user) {
        logger.info("Aborting future: " + jobId);

        FutureThreadBase<?> ft;
        synchronized (this) {
            ft = runningJobs.get(jobId);
        }
        if (ft == null) {
            logger.warn(String.format("JobID not found: %s. Running jobs: %s", jobId, JSON.json(runningJobs.keySet())));
            throw new IllegalArgumentException("JobID not found: " + jobId);
        }

        if (ft instanceof FutureThreadWithAbortMessage) {
            ((FutureThreadWithAbortMessage) ft).abort("Manually aborted by " + user.getIdentifier());
        } else {
            ft.abort();
        }
    }

    /**
     * The thread starts before it is registered, so a very fast job may already be dead when it
     * enters the map; it still stays there until claimed or evicted.
     */
    public <T> void registerAndStartNoWait(final FutureThreadBase<T> ft) {
        String jobId = ft.jobId;
        ft.start();
        synchronized (this) {
            runningJobs.put(jobId, ft);
        }
    }

    public abstract <T> FutureResponse<T> runFuture(final FutureThreadBase<T> ft, long waitTimeoutInMs,
            TypeToken<? extends FutureResponse<T>> resultClass) throws Exception;

    /**
     * Starts and registers the thread, then polls getUpdate for up to the timeout.
     */
    public <T> FutureResponse<T> safeRunFuture(final FutureThreadBase<T> ft, long waitTimeoutInMs) throws Exception {
        ft.start();
        synchronized (this) {
            runningJobs.put(ft.jobId, ft);
        }

        return waitForShortFuture(ft.jobId, waitTimeoutInMs);
    }

    /**
     * With a zero timeout runFuture does not block on the job; waitForFinalResponse then waits
     * unless the first response already holds the result.
     */
    public <T> T runAndWait(FutureThreadBase<T> ft, TypeToken<? extends FutureResponse<T>> resultClass) throws Exception {
        FutureResponse<T> resp = runFuture(ft, 0, resultClass);
        resp = waitForFinalResponse(resp);
        return resp.result;
    }

    /**
     * Polls every 20 ms until the job finishes or the timeout passes. For example, a timeout of
     * 100 gives about six checks. A timeout of 0 gives exactly one check. Any failure of the job
     * is rethrown through getUpdate. On timeout the last unfinished response is returned.
     */
    private <T> FutureResponse<T> waitForShortFuture(String jobId, long waitTimeoutInMs) throws Exception {
        long before = System.currentTimeMillis();
        FutureResponse<T> updated;
        do {
            updated = getUpdate(jobId);
            if (updated.hasResult)
                return updated;
            if (waitTimeoutInMs == 0)
                return updated;
            // wait a little before trying again
            DKUtils.unsafeSleep(20);
        } while (System.currentTimeMillis() - before <= waitTimeoutInMs);
        return updated;
    }

    public synchronized FutureThreadBase<?> getThread(String jobId) {
        return runningJobs.get(jobId);
    }

    public synchronized FutureLiveliness getLiveliness(String jobId) {
        FutureLiveliness res = new FutureLiveliness();
        if (runningJobs.containsKey(jobId)) {
            FutureThreadBase<?> ft = runningJobs.get(jobId);
            res.alive = ft.isAlive();
            res.registered = true;
        } else {
            res.alive = false;
            res.registered = false;
        }
        return res;
    }

    /**
     * Evicts stale entries first, then keeps only threads whose owner identifier equals owner;
     * each registered thread must return a non-null owner.
     */
    public synchronized Map<String, FutureThreadBase<?>> getThreads(String owner) {
        clearUnclaimedJobs();
        Map<String, FutureThreadBase<?>> threads = Maps.newHashMap();
        for (Map.Entry<String, FutureThreadBase<?>> runningJob : runningJobs.entrySet()) {
            if (runningJob.getValue().getOwnerIdentifier().equals(owner)) {
                threads.put(runningJob.getKey(), runningJob.getValue());
            }
        }
        return threads;
    }

    public synchronized Map<String, FutureThreadBase<?>> getAllThreads() {
        clearUnclaimedJobs();
        return Maps.newHashMap(runningJobs);
    }

    /**
     * Remove all finished threads that no clients has asked the results for (result is long gone for them)
     */
    private synchronized void clearUnclaimedJobs() {
        Set<String> doneJobs = Sets.newHashSet();
        for (Map.Entry<String, FutureThreadBase<?>> job : runningJobs.entrySet()) {
            if (!job.getValue().isAlive()) {
                Class<?> jobClass = job.getValue().getClass();
                // Climbs to the class that directly extends FutureThreadBase, so that its type
                // argument is the job's result type.
                while (jobClass.getSuperclass() != FutureThreadBase.class && jobClass.getSuperclass() != Object.class) {
                    jobClass = jobClass.getSuperclass();
                }
                // Subclasses are expected to give FutureThreadBase an explicit type argument so
                // this cast holds; a type variable found there is not Void, so it falls under the
                // six-hour rule.
                ParameterizedType futureThreadType = (ParameterizedType) jobClass.getGenericSuperclass();
                Type futureThreadResultType = futureThreadType.getActualTypeArguments()[0];
                if (futureThreadResultType == Void.class)
                    doneJobs.add(job.getKey());
                else {
                    long delay = System.currentTimeMillis() - job.getValue().finishTime;
                    if (delay > 6 * 3600 * 1000) {
                        doneJobs.add(job.getKey());
                    }
                }
            }
        }
        for (String jobId : doneJobs) {
            FutureThreadBase<?> ft = runningJobs.get(jobId);
            // No client will read these outcomes any more, so failures are only logged.
            if (!ft.aborted && ft.storedException != null) {
                logger.info("Future " + ft.jobId + " failed", ft.storedException);
            }
            if (!ft.aborted && ft.storedError != null) {
                logger.info("Future " + ft.jobId + " badly failed", ft.storedError);
            }
            ft.getResult(); // called for its side effects only, the result is discarded
            runningJobs.remove(jobId);
        }

    }

    public <T> FutureResponse<T> waitForFinalResponse(FutureResponse<T> resp) throws Exception {
        if (!resp.hasResult) {
            resp = waitForFinalResponse(resp.jobId);
        }
        return resp;
    }

    public abstract <T> FutureResponse<T> waitForFinalResponse(String jobId) throws Exception;

    public abstract <T> FutureResponse<T> waitForCompletion(String jobId) throws Exception;

    public static class FutureLiveliness {
        public boolean alive;
        public boolean registered;
    }

    public static FuturePayload buildFuturePayload(FuturePayload remotePayload) {
        FuturePayload fp = new FuturePayload();
        fp.action = "remote";
        fp.withExtra("remotePayload", remotePayload);
        return fp;
    }
    
    /**
     * Each getProgress call takes the lock separately, and ids that vanished in between are
     * skipped. Only live jobs are kept, sorted newest first.
     */
    public List<FutureResponse<?>> buildActiveFuturesList(Map<String, FutureThreadBase<?>> threads) {
        /* Prepare the updates */
        List<FutureResponse<?>> updates = Lists.newArrayList();
        for (Map.Entry<String, FutureThreadBase<?>> running : threads.entrySet()) {
            FutureResponse<Object> progress = getProgress(running.getKey());
            if (progress != null) {
                updates.add(progress);
            }
        }
        
        updates = updates.stream().filter(update -> update.alive).sorted((r0, r1) -> -(int)(r0.startTime - r1.startTime)).collect(Collectors.toList());
        return updates;
    }
    
    /* jobId -> FutureThreadBase */
    protected Map<String, FutureThreadBase<?>> runningJobs = new HashMap<String, FutureThreadBase<?>>();
    
    private static final DKULogger logger = DKULogger.getLogger("dku.future");
}
