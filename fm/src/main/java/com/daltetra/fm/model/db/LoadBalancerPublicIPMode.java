/*
 * A new constant counts as public by default, since isPublicIp excludes only NO_PUBLIC_IP.
 */
package com.daltetra.fm.model.db;

/**
 * How a load balancer is exposed: NO_PUBLIC_IP keeps it internal, the others give it a public IP.
 */
public enum LoadBalancerPublicIPMode {
    DYNAMIC_PUBLIC_IP,
    STATIC_PUBLIC_IP,
    NO_PUBLIC_IP;

    public boolean isPublicIp() {
        return this != NO_PUBLIC_IP;
    }
}
