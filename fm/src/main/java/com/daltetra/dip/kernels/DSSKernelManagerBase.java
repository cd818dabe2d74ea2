/*
 * Pools worker processes ("kernels") of one type, handing them to jobs and taking them back for
 * reuse. A kernel is started by newKernel, either inline in acquireKernel or by
 * PoolMaintainerThread, and waits in freeKernels. acquireKernel moves it to usedKernels, and
 * releaseKernel queues it on returnedKernels, where PoolReturnerThread checks it and either puts
 * it back in freeKernels or destroys it. The two lists are guarded by the manager's own monitor,
 * while the queue and the starting map are concurrent collections. Subclasses supply
 * createKernelHandle, and both threads loop until stop is set.
 */
package com.daltetra.dip.kernels;

import com.codahale.metrics.Gauge;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DSSKernelManagerBase<T extends DSSKernelManagerBase.KernelHandle> {
    private final DKULogger logger;
    private final String metricsPrefix;
    private final KernelManagerConfig config;

    /**
     * Hand-off queue from releaseKernel to PoolReturnerThread, so releasing callers don't wait on
     * health checks; invalidateKernels drains it so queued kernels are killed rather than pooled.
     */
    private final LinkedBlockingQueue<T> returnedKernels = new LinkedBlockingQueue<T>();
    /**
     * Kernels whose start() is still running, keyed by id, so getStarting can find them during
     * startup.
     */
    private final Map<String, T> startingKernels = Maps.newConcurrentMap();

    // We make sure that noone is in our list when we aren't looking
    private final List<T> freeKernels = new ArrayList<T>();
    /**
     * Both lists are only changed inside synchronized(this); the asserts in releaseKernel and
     * destroyKernel check that a kernel sits in at most one of them.
     */
    private final List<T> usedKernels = new ArrayList<T>();

    // Object label for logging
    private final String processType;

    /**
     * Receives the full id built in newKernel: processType, a dash, then a generated key.
     */
    protected abstract T createKernelHandle(String suffix);

    protected T getStarting(String kernelId) {
        return startingKernels.get(kernelId);
    }

    /**
     * Each gauge reads its list size under the same monitor that guards the list updates.
     */
    public void onStart() {
        DSSMetrics.registry().register(metricsPrefix + ".pool.freeKernels", new Gauge<Integer>() {
            @Override
            public Integer getValue() {
                synchronized (DSSKernelManagerBase.this) {
                    return freeKernels.size();
                }
            }
        });
        DSSMetrics.registry().register(metricsPrefix + ".pool.inUseKernels", new Gauge<Integer>() {
            @Override
            public Integer getValue() {
                synchronized (DSSKernelManagerBase.this) {
                    return usedKernels.size();
                }
            }
        });
    }

    public DSSKernelManagerBase(DKULogger logger, String metricsPrefix, String processType, KernelManagerConfig config) {
        this.processType = processType;
        this.logger = logger;
        this.metricsPrefix = metricsPrefix;
        this.config = config;
    }

    private T newKernel() throws Exception {
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx(metricsPrefix + ".startKernel")) {
            String id = processType + "-" + SecretKeyGenerator.generate(8);
            logger.info("Starting new " + processType + " " + id);
            T kernel = createKernelHandle(id);
            // Registered before start() so getStarting can see the kernel while it starts; the
            // finally block removes it whether start succeeds or throws, and a failure is rethrown
            // to the caller.
            startingKernels.put(kernel.getId(), kernel);
            try {
                kernel.start();
                logger.info(processType + " " + kernel.getId() + " started and ready to work");
            } catch (Exception e) {
                logger.warn(processType + " failed to start, remove from list");
                throw e;
            } finally {
                startingKernels.remove(kernel.getId());
            }
            return kernel;
        }
    }

    /**
     * With reuse on, in-use kernels are only sentenced, so releaseKernel destroys them when their
     * jobs end. Free kernels and queued returns are collected under the lock but killed after it
     * is released, so slow kills don't block acquire or release.
     */
    public void invalidateKernels() {
        DSSMetrics.registry().meter(metricsPrefix + ".globalInvalidations").mark();
        logger.info("Invalidating all " + processType + "s");
        List<T> toKill;
        synchronized (this) {
            if (config.canReuseKernels()) {
                for (T kernel : usedKernels) {
                    kernel.sentence();
                }
            }
            toKill = Lists.newArrayList(freeKernels);
            freeKernels.clear();
            returnedKernels.drainTo(toKill);
        }

        for (T kernel : toKill) {
            destroyKernel(kernel);
        }
    }

    public void releaseKernel(T kernel) {
        DSSMetrics.registry().meter(metricsPrefix + ".releasedKernels").mark();
        logger.info("Release " + processType + " " + kernel.getId());
        synchronized (this) {
            // These asserts run only when assertions are enabled.
            assert (usedKernels.contains(kernel));
            assert (!freeKernels.contains(kernel));
            usedKernels.remove(kernel);
        }
        // With reuse off, every released kernel is destroyed and never reaches the returner queue.
        if (config.canReuseKernels()) {
            kernel.release();
            if (kernel.isSentenced()) {
                logger.info(processType + " " + kernel.getId() + " has been marked for removal, destroying it");
                destroyKernel(kernel);
            } else {
                try {
                    // The queue is unbounded, so put does not wait for space; on interrupt the
                    // flag is restored and the kernel is neither queued nor destroyed here.
                    returnedKernels.put(kernel);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    logger.info("Failed to return the " + processType, e);
                }
            }
        } else {
            logger.info("Not reusing kernels");
            destroyKernel(kernel);
        }
    }

    /**
     * Sentencing first makes releaseKernel's isSentenced check destroy the kernel; with reuse off
     * releaseKernel destroys it anyway.
     */
    public void releaseAndKillKernel(T kernel) {
        DSSMetrics.registry().meter(metricsPrefix + ".releasedAndKilledKernels").mark();
        if (config.canReuseKernels()) {
            kernel.sentence();
        }
        releaseKernel(kernel);
    }

    private void destroyKernel(T kernel) {
        DSSMetrics.registry().meter(metricsPrefix + ".destroyedKernels").mark();
        synchronized (this) {
            assert (!freeKernels.contains(kernel));
            assert (!usedKernels.contains(kernel));
        }
        // Any Exception from killWithoutMercy is discarded, so loops such as invalidateKernels go
        // on to the next kernel.
        try {
            kernel.killWithoutMercy();
        } catch (Exception e) {
        }

        logger.info("Destroyed " + processType + " " + kernel.getId());
    }

    /**
     * Takes kernels from the end of freeKernels, newest first, pinging each; those that fail are
     * destroyed after the lock is released. Example: free [A, B, C], C fails ping, B answers, so C
     * is destroyed, B is returned and A stays free. With none usable, a kernel is started
     * synchronously without holding the lock.
     */
    public T acquireKernel(String jobId, AuthCtx authCtx, String projectKey) throws Exception {
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx(metricsPrefix + ".acquireKernel")) {
            logger.debug("Acquiring a " + processType);
            T kernel = null;
            List<T> toKill = new ArrayList<T>();

            synchronized (this) {
                // Try to get one from the free list
                while (!freeKernels.isEmpty() && kernel == null) {
                    kernel = freeKernels.remove(freeKernels.size() - 1);
                    try {
                        kernel.ping();
                    } catch (Exception e) {
                        toKill.add(kernel);
                        kernel = null;
                    }
                }
            }

            for (T k : toKill) {
                logger.warn(processType + " " + k.getId() + " not usable anymore, destroying it");
                destroyKernel(k);
            }

            if (kernel == null) {
                logger.info("No working " + processType + " available in pool, starting a new one");
                DSSMetrics.registry().meter(metricsPrefix + ".synchronousKernelCreated").mark();
                try (DSSMetrics.TimeCtx tctx2 = DSSMetrics.timeCtx(metricsPrefix + ".synchronousKernelCreation")) {
                    kernel = newKernel();
                }
            }

            // acquire runs outside the lock; the kernel joins usedKernels only after it succeeds.
            kernel.acquire(jobId, authCtx, projectKey);
            synchronized (this) {
                usedKernels.add(kernel);
                return kernel;
            }
        }
    }


    /**
     * After the start wait, tops freeKernels up to the target one kernel at a time, starting each
     * outside the lock. Example: target 3 with 1 free logs "( 2 / 3 )", adds one kernel and
     * rechecks with no sleep. A failed start sleeps one interval before retrying.
     */
    public class PoolMaintainerThread extends Thread {
        public void run() {
            int start = config.getPoolStartWait();
            DKUtils.unsafeSleep(start);
            int checkInterval = config.getPoolCheckInterval();
            logger.info("Starting " + processType + " pool thread");
            while (!stop.get()) {
                // Read on every pass, so a changed target takes effect without restarting the
                // thread; the interval and start wait are read once.
                int poolSize = config.getTargetMinFreeKernels();

                int currentFreeSize = 0;

                synchronized (DSSKernelManagerBase.this) {
                    currentFreeSize = freeKernels.size();
                }
                if (currentFreeSize >= poolSize) {
                    DKUtils.unsafeSleep(checkInterval);
                    continue;
                }

                try {
                    logger.info(String.format("Background thread creating new kernel ( %d / %d )", currentFreeSize + 1, poolSize));
                    DSSMetrics.registry().meter(metricsPrefix + ".backgroundThreadKernelCreated").mark();
                    T createdKernel = newKernel();
                    synchronized (DSSKernelManagerBase.this) {
                        freeKernels.add(createdKernel);
                    }
                } catch (Throwable t) {
                    logger.error("Failed to create new kernel", t);
                    DKUtils.unsafeSleep(checkInterval);
                }
            }
        }
    }

    /**
     * Each returned kernel is kept only if it is not sentenced, passes checkHealthAtEnd and the
     * free list is below the maximum. Any other case throws into the catch, which logs the reason
     * and destroys it. Example: max 2 with 2 already free destroys the kernel.
     */
    public class PoolReturnerThread extends Thread {
        public void run() {
            logger.info("Starting " + processType + " returner thread");
            while (!stop.get()) {
                T kernel = null;
                try {
                    // take() blocks, so a set stop flag is noticed only after the next kernel
                    // arrives or the thread is interrupted.
                    kernel = returnedKernels.take();

                    try {
                        if (kernel.isSentenced()) {
                            throw new Exception("No need to return " + processType + ", it was sentenced");
                        }
                        kernel.checkHealthAtEnd();
                        int maxFreeKernels = config.getMaxFreeKernels();
                        synchronized (DSSKernelManagerBase.this) {
                            if (freeKernels.size() >= maxFreeKernels) {
                                throw new Exception("Already enough free " + processType + "s " + freeKernels.size() + " >= " + maxFreeKernels + ")");
                            }
                            DSSMetrics.registry().meter(metricsPrefix + ".keptReturnedKernels").mark();
                            freeKernels.add(kernel);

                            logger.debugV(processType + " " + kernel.getId() + " is in good shape, returning it to pool (now free=%d)", freeKernels.size());
                        }
                    } catch (Exception ex) {
                        DSSMetrics.registry().meter(metricsPrefix + ".unkeptReturnedKernels").mark();
                        logger.info(processType + " " + kernel.getId() + " has ceased to be useful.", ex);
                        destroyKernel(kernel);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    logger.warn("Failed to get a kernel to return", e);
                }
            }
        }
    }

    AtomicBoolean stop = new AtomicBoolean(false);

    /**
     * Both accessors hand back the internal lists themselves rather than copies.
     */
    synchronized List<T> getFreeKernels() {
        return freeKernels;
    }

    synchronized List<T> getUsedKernels() {
        return usedKernels;
    }

    public interface KernelManagerConfig {
        int getTargetMinFreeKernels();

        int getMaxFreeKernels();

        int getPoolCheckInterval();

        int getPoolStartWait();

        boolean canReuseKernels();
    }

    /**
     * Lifecycle used by the manager: start once in newKernel, ping before reuse, acquire per job,
     * release after it, checkHealthAtEnd in the returner, killWithoutMercy when destroyed;
     * sentence and isSentenced carry the marked-for-removal flag.
     */
    public interface KernelHandle {
        void start() throws Exception;

        String getId();

        /**
         * Marks the kernel for writing off after this job ends
         */
        void sentence();

        /**
         * Kills the kernel
         */
        void killWithoutMercy() throws IOException, InterruptedException;

        void ping() throws Exception;

        boolean isSentenced();

        /**
         * Checks that the kernel can safely be returned to the pool
         *
         * @throws Exception if not
         */
        void checkHealthAtEnd() throws Exception;

        void acquire(String jobId, AuthCtx authCtx, String projectKey);

        /**
         * Release the kernel without destroying him (but should check him nevertheless)
         */
        void release();
    }
}
