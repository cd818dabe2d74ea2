package com.daltetra.dip.util;

import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Runs actions on a background thread once they have been pending for debounceDelay milliseconds.
 * <pre>
 * DebounceExecutor ex = new DebounceExecutor("my ex", 1000);
 * ex.addAction("info message", new Runnable() { public void run() { logger.info("Do this once"); } });
 * </pre>
 *
 * Adding an action with the same id as a pending one replaces the pending one and restarts its delay.
 * In this example only logger.info("Hello3!") gets printed.
 * <pre>
 * ex.addAction("info message", new Runnable() { public void run() { logger.info("Hello!") }} );
 * ex.addAction("info message", new Runnable() { public void run() { logger.info("Hello2!") }} );
 * ex.addAction("info message", new Runnable() { public void run() { logger.info("Hello3!") }} );
 * </pre>
 *
 * Always call close() !
 */
public class DebounceExecutor {
    protected static final DKULogger logger = DKULogger.getLogger(DebounceExecutor.class.getCanonicalName());
    private String name;
    public int debounceDelay;
    boolean closed = false;
    
    /**
     * Pending entry. timestamp is the time it was added, and the delay counts from it. An urgent
     * entry runs on the next sweep whatever its timestamp.
     */
    public static class DebounceAction {
        String id;
        Runnable runnable;
        long timestamp;
        boolean urgent = false;
        DebounceAction(String id, Runnable runnable, long timestamp) {
            this.id = id;
            this.runnable = runnable;
            this.timestamp = timestamp;
        }
    }
    
    /**
     * Marker queued by executePending(). Being urgent, the runner takes it without delay. Its
     * runnable then drains whatever is still pending and signals done on lock.
     */
    public class ExecutePendingAction extends DebounceAction {
        public boolean done = false;
        public final Object lock = new Object();
        ExecutePendingAction(String id, long timestamp) {
            super(id, null, timestamp);
            this.urgent = true;
            this.runnable = new Runnable() {
                @Override
                public void run() {
                    logger.info("Start running ExecutePendingAction");
                    // Copy the actions and clear the pending list while holding the lock
                    List<DebounceAction> actionsToRun = null;
                    // Copies and clears under the executor lock so no addAction() interleaves. The
                    // actions then run outside it, so other threads can keep adding.
                    synchronized(DebounceExecutor.this) {
                        actionsToRun = new ArrayList<DebounceAction>(pendingActions.size());
                        actionsToRun.addAll(pendingActions);
                        pendingActions.clear();
                    }
                    // Execute pending actions outside of the lock
                    logger.infoV("Found %d pending action(s).", actionsToRun.size());
                    for (DebounceAction action : actionsToRun) {
                        logger.debugV("Running action %s", action.id, name);
                        try {
                            action.runnable.run();
                        } catch (Exception e) {
                            logger.error(String.format("Running action %s failed", action.id), e);
                        }
                    }
                    // done is set under the same lock the waiter loops on, so the notification
                    // cannot be lost.
                    synchronized(ExecutePendingAction.this.lock) {
                        done = true;
                        lock.notifyAll();
                    }
                    logger.info("End running ExecutePendingAction");
                }
            };
        }
    }

    public DebounceExecutor(String name, int debounceDelay) {
        this.name = name;
        this.debounceDelay = debounceDelay;
        // The runner thread starts here and returns only after close() has set closed.
        new Thread(new DebounceActionRunner()).start();
    }

    public class DebounceActionRunner implements Runnable {
        @Override
        public void run() {
            Thread.currentThread().setName(String.format("DebounceExecutorRunner-%s", name));
            while (true) {
                List<DebounceAction> actionsToRun = new ArrayList<DebounceAction>();
                
                synchronized (DebounceExecutor.this) {
                    // Checked under the executor lock at the top of every sweep, so close() stops
                    // the runner before its next batch.
                    if (closed) return;
                    
                    long now = System.currentTimeMillis();
                    ListIterator<DebounceAction> it = pendingActions.listIterator();
                    while (it.hasNext()) {
                        DebounceAction pendingAction = it.next();
                        // With debounceDelay 1000, an action added at t=5000 is picked on the
                        // first sweep at or after t=6000. Removal keeps list order, so an earlier
                        // action in a batch runs before a later one.
                        if (pendingAction.urgent || pendingAction.timestamp + debounceDelay <= now) {
                            // Execute
                            it.remove();
                            actionsToRun.add(pendingAction);
                        }
                    }
                }
                // Execute
                for (DebounceAction action : actionsToRun) {
                    logger.debugV("Running action %s", action.id, name);
                    try {
                        action.runnable.run();
                    } catch (Exception e) {
                        // A failing action is logged and the rest of the batch still runs.
                        logger.error(String.format("Running action %s failed", action.id), e);
                    }
                }

                // Wait a bit
                try {
                    synchronized(DebounceExecutor.this) {
                        // If there are urgent tasks, don't sleep
                        int nbUrgent = 0;
                        for (DebounceAction da : pendingActions) {
                            if (da.urgent) {
                                nbUrgent ++;
                            }
                        }
                        if (nbUrgent == 0) {
                            // wait() releases the lock. notifyAll() in addAction() and
                            // executePending() ends the wait early. A debounceDelay of 0 means
                            // wait(0), which waits until notified.
                            DebounceExecutor.this.wait(debounceDelay);
                        } else {
                            logger.debugV("Not sleeping, there are %d urgent actions", nbUrgent);
                        }
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; the loop keeps running.
                    Thread.currentThread().interrupt();
                    logger.debugV("Debounce action runner thread interrupted while waiting", e);
                }
            }
        }
    }
    
    private final List<DebounceAction> pendingActions = new ArrayList<DebounceAction>();  
    
    public void addAction(String actionId, Runnable action) {
        addAction(actionId, action, false);
    }
    
    /**
     * With clearPending, every pending action is dropped. Otherwise only entries with the same id
     * are removed. The new entry gets a fresh timestamp, so its delay restarts.
     */
    public void addAction(String actionId, Runnable action, boolean clearPending) {
        logger.debugV("Registering action %s for %s", actionId, name);
        
        synchronized(DebounceExecutor.this) {
            checkOpen();
            
            if (clearPending) {
                logger.debugV("Dropped %d pending actions for %s", pendingActions.size(), name);
                pendingActions.clear();
            } else {
                ListIterator<DebounceAction> it = pendingActions.listIterator();
                while (it.hasNext()) {
                    DebounceAction pendingAction = it.next();
                    if (pendingAction.id.equals(actionId)) {
                        // Remove existing
                        it.remove();
                        logger.debugV("Dropped duplicate pending action %s with timestamp %d for %s", pendingAction.id, pendingAction.timestamp, name);
                    }
                }
            }
            // Add new
            pendingActions.add(new DebounceAction(actionId, action, System.currentTimeMillis()));
            
            // Wakes the runner so it re-checks the list instead of finishing its current wait.
            DebounceExecutor.this.notifyAll();
        }        
    }
    
    /**
     * Return only when everything that was pending at the time of the call has been executed.
     * While this method is running, new events might also be executed.
     */
    public void executePending() throws InterruptedException {
        // Every action added before this call either runs in the runner batch ahead of the marker
        // or is drained by the marker itself.
        ExecutePendingAction a = new ExecutePendingAction("ExecutePendingAction", System.currentTimeMillis());
        synchronized (this) {
            checkOpen();
            pendingActions.add(a);
            DebounceExecutor.this.notifyAll();
        }
        logger.info("Waiting for ExecutePendingAction to be done.");
        synchronized(a.lock) {
            // The loop guards against spurious wakeups.
            while (!a.done) {
                a.lock.wait();
            }
        }
        logger.info("ExecutePendingAction has finished.");
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException(String.format("DebounceExecutor %s has been closed", name));
        }
    }

    /**
     * Executes all pending actions and invalidates the executor. All subsequent calls to addAction() will throw IllegalStateException.
     */
    public void close() throws InterruptedException {
        // Drains first, then marks closed. The runner returns on its next sweep.
        executePending();
        synchronized(this) {
            closed = true;
        }
    }

}
