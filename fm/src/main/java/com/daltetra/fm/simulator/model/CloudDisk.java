/*
 * Disk record with a fixed id and volatile GB sizes, which the VM simulator's heartbeat thread
 * reads to report usage.
 */
package com.daltetra.fm.simulator.model;

public class CloudDisk {
    public final String id;
    public volatile int sizeGB;
    public volatile int usedGB;

    public CloudDisk(String id, int sizeGB, int usedGB) {
        this.id = id;
        this.sizeGB = sizeGB;
        this.usedGB = usedGB;
    }
}
