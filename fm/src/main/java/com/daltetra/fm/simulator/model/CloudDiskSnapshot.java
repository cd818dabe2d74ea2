/*
 * Snapshot record of a disk's id and GB sizes; unlike CloudDisk, its fields are neither final nor
 * volatile.
 */
package com.daltetra.fm.simulator.model;

public class CloudDiskSnapshot {
    public String id;
    public int sizeGB;
    public int usedGB;

    public CloudDiskSnapshot(String id, int sizeGB, int usedGB) {
        this.id = id;
        this.sizeGB = sizeGB;
        this.usedGB = usedGB;
    }
}
