/*
 * Holds the input for a hostname-to-instance mapping. The no-argument constructor leaves both
 * fields null.
 */
package com.daltetra.fm.model.published;

public class ProtoLoadBalancerNodeMapping {
    public String hostname;

    public String instanceId;

    public ProtoLoadBalancerNodeMapping() {
    }

    public ProtoLoadBalancerNodeMapping(String hostname, String instanceId) {
        this.hostname = hostname;
        this.instanceId = instanceId;
    }
}
