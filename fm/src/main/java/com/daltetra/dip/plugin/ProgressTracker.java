/*
 * beginProgress opens a closeable state whose set reports the current value and may throw
 * InterruptedException.
 */
package com.daltetra.dip.plugin;

public interface ProgressTracker {
    static interface ProgressTrackerState extends AutoCloseable {
        public void set(double value) throws InterruptedException;
    }

    ProgressTrackerState beginProgress(String label);

    ProgressTrackerState beginProgress(String label, double total, String units);
}
