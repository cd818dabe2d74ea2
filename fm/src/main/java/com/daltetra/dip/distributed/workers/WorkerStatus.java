/*
 * States a requested worker can report: pending, ready or dead.
 */
package com.daltetra.dip.distributed.workers;

public enum WorkerStatus {
    PENDING,
    READY,
    DEAD
}
