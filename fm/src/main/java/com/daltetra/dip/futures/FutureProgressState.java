/*
 * A mutable progress counter for one nesting level of a job.
 */
package com.daltetra.dip.futures;

/**
 * One step of a future's progress: cur advances towards target (a negative target means unknown).
 * Updates throw InterruptedException once the owner thread was interrupted, which is how an abort
 * reaches code that only reports progress.
 */
public class FutureProgressState {
    public enum StateUnit {
        NONE,
        RECORDS,
        SIZE
    }

    public String name;
    public StateUnit unit;
    public double target;
    public double cur;
    public int depth;

    public FutureProgressState(String name, int depth) {
        // A named step with no unit and an unknown target of -1.
        this(name, StateUnit.NONE, -1, depth);
    }

    public FutureProgressState(String name, StateUnit unit, double target, int depth) {
        this.name = name;
        this.unit = unit;
        this.target = target;
        this.depth = depth;
    }

    public void set(double cur) throws InterruptedException {
        // The value is stored before the interrupt check, so the latest progress stays visible
        // even when this call throws.
        this.cur = cur;
        // Thread.interrupted also clears the flag, so only the first update after an interrupt
        // throws.
        if (Thread.interrupted()) {
            throw new InterruptedException("Interrupted during: " + name);
        }
    }

    public void increment(double amount) throws InterruptedException {
        set(cur + amount);
    }
}
