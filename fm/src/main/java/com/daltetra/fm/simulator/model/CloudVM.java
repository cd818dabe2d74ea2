/*
 * Simulated VM with fixed id, image and disk ids, a lifecycle state that starts at PENDING, and
 * optional provider IP ids.
 */
package com.daltetra.fm.simulator.model;

public class CloudVM {
    public final String id;
    public final String imageId;
    public final String diskId;
    public volatile CloudVMState state = CloudVMState.PENDING;
    public String awsElasticIPAllocationId;
    public String azurePublicIPId;
    /**
     * VMSimulator sets this before its first DSS install, so a restarted agent does not install
     * again.
     */
    public volatile boolean dssInstalled;

    public CloudVM(String id, String imageId, String diskId) {
        this.id = id;
        this.imageId = imageId;
        this.diskId = diskId;
    }
}
