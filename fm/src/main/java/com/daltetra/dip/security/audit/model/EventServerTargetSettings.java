/*
 * Plain settings for an event-server audit target: the address, a key, certificate handling,
 * nodes-directory autoconfiguration and how the routing key is applied.
 */
package com.daltetra.dip.security.audit.model;

/**
 * Sends events to an event server at url, optionally configured from the nodes directory.
 */
public class EventServerTargetSettings extends AuditTrailTargetSettings {
    public enum RoutingKeyMode {
        STATIC, STATIC_IF_MISSING
    }

    public String url;
    public String authKey;
    public boolean trustAllSSLCertificates;
    public boolean autoconfigureFromNodesDirectory;
    public String routingKey;
    public RoutingKeyMode routingKeyMode;
}
