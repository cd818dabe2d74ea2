/*
 * Keeps, for each thread that runs a job, a stack of progress states, and links the trackers of
 * child threads to the tracker of the thread that created them. The inheritable thread-local gives
 * every new thread its own FutureProgress chained to its creator's tracker, and that tracker is
 * held weakly in its parent's list. The static push, pop, peek and update methods act only on the
 * calling thread's stack. When the thread has no tracker, push and get return detached placeholder
 * states, and pop and update do nothing. getSnapshot merges a tracker's own stack with its
 * descendants' stacks, so a reader sees nested work from all threads.
 */
package com.daltetra.dip.futures;

import com.daltetra.dip.futures.FutureProgressState.StateUnit;
import com.daltetra.dip.plugin.ProgressTracker;
import com.google.common.collect.Lists;

import java.lang.ref.WeakReference;
import java.util.List;

public class FutureProgress {
    /**
     * Each child thread gets a new FutureProgress whose parent is the creator's tracker, not the
     * same object, so threads never push onto a shared stack; a null parent value yields a root
     * tracker at depth 0.
     */
    static ThreadLocal<FutureProgress> localFP = new InheritableThreadLocal<FutureProgress>() {
        @Override
        public FutureProgress childValue(FutureProgress parentValue) {
            if (parentValue != null)
                return new FutureProgress(parentValue);
            else
                return new FutureProgress(null);
        };
    };

    /**
     * Depth is 0 for a root and grows by 1 per level of thread nesting; it is copied into every
     * state pushed here.
     */
    public final int depth;

    private final FutureProgress parent;

    /**
     * Children are held through weak references so the trackers of finished threads can be
     * collected; dead references are pruned here and again on each snapshot.
     */
    private synchronized void addSubProgress(FutureProgress progress) {
        cleanupGarbageCollectedSubprogresses();
        subProgresses.add(new WeakReference<FutureProgress>(progress));
    }

    private List<WeakReference<FutureProgress>> subProgresses = Lists.newLinkedList();

    /**
     * Registering with the parent takes the parent's lock, because addSubProgress is synchronized.
     */
    FutureProgress(FutureProgress parent) {
        this.depth = parent == null ? 0 : (parent.depth + 1);
        this.parent = parent;
        if (parent != null) {
            parent.addSubProgress(this);
        }
    }

    /**
     * Idempotent per thread: a thread that already holds a tracker, inherited or set earlier, gets
     * that tracker back rather than a new root.
     */
    public static FutureProgress init() {
        if (localFP.get() != null)
            return localFP.get();
        FutureProgress fp = new FutureProgress(null);
        localFP.set(fp);
        return fp;
    }

    /**
     * After this call the static methods on this thread fall back to placeholder states or no-ops.
     */
    public static void deinit() {
        localFP.remove();
    }

    public static FutureProgress getLocalDangerous() {
        if (localFP.get() == null)
            return null;
        return localFP.get();
    }

    public static AutocloseableFutureProgressState pushAutoCloseableState(String name) {
        return pushAutoCloseableState(name, -1, StateUnit.NONE);
    }

    public static FutureProgressState pushState(String name) {
        return pushState(name, -1, StateUnit.NONE);
    }

    /**
     * The detached state returned without a tracker is never pushed, so set and increment on it
     * have no visible effect; the overloads without a target pass -1 with StateUnit.NONE.
     */
    public static FutureProgressState pushState(String name, double target, StateUnit unit) {
        FutureProgress futureProgress = localFP.get();
        if (futureProgress == null) {
            return new FutureProgressState("No progress tracking", 0);
        }
        synchronized (futureProgress) {
            FutureProgressState state = new FutureProgressState(name, unit, target, futureProgress.depth);
            futureProgress.stateStack.push(state);
            return state;
        }
    }

    public static AutocloseableFutureProgressState pushAutoCloseableState(String name, double target, StateUnit unit) {
        FutureProgress futureProgress = localFP.get();
        if (futureProgress == null) {
            return new AutocloseableFutureProgressState("No progress tracking", 0);
        }
        synchronized (futureProgress) {
            AutocloseableFutureProgressState state = new AutocloseableFutureProgressState(name, unit, target,
                    futureProgress.depth);
            futureProgress.stateStack.push(state);
            return state;
        }
    }

    /**
     * The returned state, when closed, pops itself and then advances the state under it by
     * increment.
     */
    public static AutocloseableFutureProgressStateWithAutoincrement pushAutoCloseableState(String name, double increment) {
        return pushAutoCloseableState(name, -1, StateUnit.NONE, increment);
    }

    public static AutocloseableFutureProgressStateWithAutoincrement pushAutoCloseableState(String name, double target,
            StateUnit unit, double increment) {
        FutureProgress futureProgress = localFP.get();
        if (futureProgress == null) {
            // The placeholder still carries the increment, but closing it only reaches no-op pop
            // and increment calls, because the thread has no tracker.
            return new AutocloseableFutureProgressStateWithAutoincrement("No progress tracking", StateUnit.NONE, -1, 0, increment);
        }
        synchronized (futureProgress) {
            AutocloseableFutureProgressStateWithAutoincrement state = new AutocloseableFutureProgressStateWithAutoincrement(name,
                    unit, target, futureProgress.depth, increment);
            futureProgress.stateStack.push(state);
            return state;
        }
    }

    /**
     * Removes the top of the calling thread's stack, whichever state that is.
     */
    public static void popState() {
        FutureProgress futureProgress = localFP.get();
        if (futureProgress == null) {
            return;
        }
        synchronized (futureProgress) {
            futureProgress.stateStack.pop();
        }
    }

    public static FutureProgressState peekState() {
        FutureProgress futureProgress = localFP.get();
        if (futureProgress == null) {
            return null;
        }
        synchronized (futureProgress) {
            return futureProgress.stateStack.safePeek();
        }
    }

    /**
     * The lookup falls back through the ancestors. For example, a worker thread with an empty
     * stack reports into the top state of its nearest ancestor that has one. Only this tracker's
     * lock is held while the ancestors' stacks are read.
     */
    public static FutureProgressState getState() {
        FutureProgress futureProgress = localFP.get();
        if (futureProgress == null) {
            return new FutureProgressState("No state", 0);
        }
        synchronized (futureProgress) {
            // Check state in current thread.
            FutureProgressState state = futureProgress.stateStack.safePeek();

            // If none, we check again in all parent
            if (state == null) {
                FutureProgress fp = futureProgress.parent;
                while (fp != null && state == null) {
                    state = fp.stateStack.safePeek();
                    fp = fp.parent;
                }
            }

            // And if truly none, we return a default one
            return state != null ? state : new FutureProgressState("No state", 0);
        }
    }

    /**
     * The value goes to the state that getState picks, which may belong to an ancestor thread.
     */
    public static void updateState(double cur) throws InterruptedException {
        if (localFP.get() == null)
            return;
        getState().set(cur);
    }

    public static void incrementState(double amount) throws InterruptedException {
        if (localFP.get() == null)
            return;
        getState().increment(amount);
    }

    // MUST be updated by its owner thread only outside of getSnapshot()
    public FutureProgressStateSnapshot stateStack = new FutureProgressStateSnapshot();

    private synchronized void cleanupGarbageCollectedSubprogresses() {
        subProgresses.removeIf(ref -> ref.get() == null);
    }

    /**
     * The result is this tracker's states followed by each live child's full snapshot, built by
     * recursion, so states come in depth-first order. The parent's lock is held while each child's
     * lock is taken.
     */
    public synchronized FutureProgressStateSnapshot getSnapshot() {
        FutureProgressStateSnapshot snapshot = stateStack.getSnapshot();
        cleanupGarbageCollectedSubprogresses();
        for (WeakReference<FutureProgress> subProgressRef : subProgresses) {
            FutureProgress subProgress = subProgressRef.get();
            if (subProgress == null) {
                continue;
            }
            for (FutureProgressState state : subProgress.getSnapshot().states) {
                snapshot.push(state);
            }
        }
        return snapshot;
    }

    public static class AutocloseableFutureProgressState extends FutureProgressState
            implements AutoCloseable, ProgressTracker.ProgressTrackerState {

        public AutocloseableFutureProgressState(String name, StateUnit unit, double target, int depth) {
            super(name, unit, target, depth);
        }

        public AutocloseableFutureProgressState(String name, int depth) {
            super(name, depth);
        }

        /**
         * This pops whatever is on top of the calling thread's stack, not necessarily this state,
         * so states must be closed on the thread that pushed them and in reverse push order.
         */
        @Override
        public void close() {
            FutureProgress.popState();
        }
    }

    /**
     * close() may throw InterruptedException: advancing the outer state is where an abort of the
     * owner thread shows.
     */
    public static class AutocloseableFutureProgressStateWithAutoincrement extends FutureProgressState implements AutoCloseable {
        private final double increment;

        public AutocloseableFutureProgressStateWithAutoincrement(String name, StateUnit unit, double target, int depth,
                double increment) {
            super(name, unit, target, depth);
            this.increment = increment;
        }

        @Override
        public void close() throws InterruptedException {
            // Popping first makes getState return the state underneath, so the increment advances
            // the outer state. For example, an outer state at 3 of 10 moves to 4 when an inner
            // state with increment 1 closes.
            FutureProgress.popState();
            FutureProgress.incrementState(increment);
        }
    }
}
