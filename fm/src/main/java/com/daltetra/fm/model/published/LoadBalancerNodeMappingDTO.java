/*
 * Maps a hostname to an instance id for a load balancer.
 */
package com.daltetra.fm.model.published;

public class LoadBalancerNodeMappingDTO {

    public String hostname;

    public String instanceId;

    public LoadBalancerNodeMappingDTO(String hostname, String instanceId) {
        this.hostname = hostname;
        this.instanceId = instanceId;
    }

    /**
     * The no-argument constructor leaves both fields null.
     */
    public LoadBalancerNodeMappingDTO() {
    }
}
