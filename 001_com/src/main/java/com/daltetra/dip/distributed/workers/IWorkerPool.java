/*
 * Contract for a closeable pool that grants workers per task id, releases them by worker id and
 * reports container usage.
 */
package com.daltetra.dip.distributed.workers;

import com.daltetra.dip.distributed.metrics.ContainerUsageMetrics;

import java.io.Closeable;
import java.io.IOException;

public interface IWorkerPool extends AutoCloseable, Closeable {

    String getId();

    WorkerInfos requestWorker(String taskId) throws IOException;

    void releaseWorker(String workerId);

    ContainerUsageMetrics getWorkersUsageMetrics();
}
