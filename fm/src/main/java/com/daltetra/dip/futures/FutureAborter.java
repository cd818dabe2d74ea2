package com.daltetra.dip.futures;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;

/**
 * Support for stopping blocking calls.
 * 
 * It's pretty common to have a main thread A that starts subthreads B, C, blocking on a future execution, local fs IO, or other...
 * When thread A is aborted, e.g. when the user thinks it's taking too long, the subthreads need to be stopped as well.
 * <br/>
 * The thread A registers abort hooks through {@link FutureAborter#pushHook(java.lang.Runnable)} and removes them with
 * {@link FutureAborter#popHook()}. Child threads get their own aborter, which is aborted along with the parent one.
 */
public class FutureAborter {
    /**
     * Only threads started from a thread holding an aborter get one; each child gets a fresh
     * aborter registered under the parent's, so aborting the parent reaches it.
     */
    static ThreadLocal<FutureAborter> localFA = new InheritableThreadLocal<FutureAborter>() {
        public FutureAborter childValue(FutureAborter parentValue) {
            // This runs in the creating thread, so threadId names the parent thread.
            return new FutureAborter(parentValue, true /*childValue*/);
        }
    };

    private final boolean createdByChildValue;
    private final String threadId;
    /**
     * Weak keys: the parent never keeps a child's aborter alive once nothing else references it.
     */
    private Set<FutureAborter> subAborters = Collections.newSetFromMap(new WeakHashMap<FutureAborter, Boolean>());

    private FutureAborter(FutureAborter parentValue, boolean createdByChildValue) {
        this.createdByChildValue = createdByChildValue;
        this.threadId = Thread.currentThread().getName() + "-" + Thread.currentThread().getId();
        if(parentValue != null) {
            parentValue.addSubAborter(this);
        }
    }

    @Override
    public String toString() {
        return "FutureAborter@" + hashCode() + ",createdInThread=" + threadId + ",forChildThread=" + createdByChildValue;
    }

    /**
     * Shares the lock with abort's snapshot; the weak set itself is not thread-safe.
     */
    private synchronized void addSubAborter(FutureAborter aborter) {
        subAborters.add(aborter);
    }

    public static FutureAborter getFutureAborter() {
        return localFA.get();
    }

    /**
     * Returns any existing aborter, including one inherited from the creating thread, so a child
     * never gets a new root.
     */
    public static FutureAborter init() {
        if(localFA.get() != null) return localFA.get();
        FutureAborter fa = new FutureAborter(null, false);
        localFA.set(fa);
        return fa;
    }

    public static void deinit() {
        localFA.remove();
    }

    public static void pushHook(Runnable hook) {
        if(localFA.get() != null) localFA.get().push(hook);
        else logger.trace("pushHook: The FutureAborter has not been initialized");
    }

    /**
     * close() pops the top of the stack, not necessarily this hook, so hooks must be closed in
     * reverse push order.
     */
    public static AutoCloseableAbortHook pushAutoCloseableHook(Runnable hook) {
        // The returned closeable pops the hook when closed
        if(localFA.get() != null) localFA.get().push(hook);
        else logger.trace("pushAutoCloseableHook: The FutureAborter has not been initialized");

        return new AutoCloseableAbortHook();
    }

    public static void popHook() {
        if(localFA.get() != null) localFA.get().pop();
        else logger.trace("popHook: The FutureAborter has not been initialized");
    }

    public Stack<Runnable> hookStack = new Stack<Runnable>();
    /**
     * Never reset; once aborted, stays aborted.
     */
    private boolean aborted;

    /** Only for advanced usage. // Beware. Internal API. */
    public synchronized void push(Runnable hook) {
        hookStack.push(hook);
    }

    /** Only for advanced usage. // Beware. Internal API. */
    public synchronized void pop() {
        // abort drains the stack, so a later pop finds it empty; that only warns.
        if (!hookStack.isEmpty()) {
            hookStack.pop();
        } else {
            logger.warn("No hook to pop. May have been popped already by an abort.");
        }
    }

    /** Whether the aborter of the current thread has been aborted. */
    public static boolean isAborted() {
        // Only the current thread's flag is read; a child's flag is set when its parent's abort
        // reaches it.
        if(localFA.get() != null) {
            logger.info("Check aborted on " + localFA.get());
            return localFA.get().aborted;
        }
        else {
            logger.trace("isAborted: The FutureAborter has not been initialized");
            return false;
        }
    }

    /**
     * Hooks run most-recent-first and at most once, since they are removed; sub-aborters are
     * aborted only after all own hooks. An Error from a hook is not caught and skips the remaining
     * hooks and sub-aborters.
     */
    public void abort() {
        logger.info("Executing abort on FutureAborter " + this);
        List<Runnable> hooks = Lists.newArrayList();
        List<FutureAborter> subAborters;

        // Avoid keeping synchronize section during interrupts. Avoid deadlocks.
        synchronized(this) {
            aborted = true;
            // Copied under the lock so iteration does not race with addSubAborter.
            subAborters = Lists.newArrayList(this.subAborters);

            while (!hookStack.isEmpty()) {
                hooks.add(hookStack.pop());
            }
        }

        for(Runnable hook : hooks) {
            try {
                logger.info("Executing abort hook: " + hook);
                // A hook that pushes or pops on this aborter would block if the lock were held.
                hook.run(); // beware of not holding a lock while doing this
            } catch (Exception ex) {
                logger.error("Abort hook failed to run.", ex);
            }
        }

        for(FutureAborter aborter : subAborters) {
            if(aborter != null) aborter.abort();
        }
    }

    private static Logger logger = Logger.getLogger("dku.future.aborter");

    /**
     * Lets a pushed hook be removed with try-with-resources.
     */
    public static class AutoCloseableAbortHook implements AutoCloseable {
        @Override
        public void close() {
            FutureAborter.popHook();
        }
    }
}
