/*
 * Immutable answer to a worker request: status with host, port and secret; port is boxed and can
 * therefore be null.
 */
package com.daltetra.dip.distributed.workers;

public class WorkerInfos {
    public final WorkerStatus status;
    public final Integer port;
    public final String host;
    public final String secret;

    public WorkerInfos(WorkerStatus status, Integer port, String host, String secret) {
        this.status = status;
        this.port = port;
        this.host = host;
        this.secret = secret;
    }
}
