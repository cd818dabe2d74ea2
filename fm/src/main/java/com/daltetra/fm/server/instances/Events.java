/*
 * Holds the event-type strings used when logging lifecycle events for physical instances and
 * snapshots.
 */
package com.daltetra.fm.server.instances;

public class Events {
    /**
     * The pi- values name physical-instance events; unprovisioning and initialisation each have a
     * start, a done or complete, and a failed variant.
     */
    public static final String EVT_UNPROVISION_START = "pi-unprovision-start";
    public static final String EVT_UNPROVISION_DONE = "pi-unprovision-done";
    public static final String EVT_UNPROVISION_FAILED = "pi-unprovision-failed";
    public static final String EVT_PI_CREATION_STARTED = "pi-creation-started";

    public static final String EVT_PI_CREATION_VM_STARTED = "pi-creation-vm-started";
    public static final String EVT_PI_CREATION_DONE = "pi-creation-done";
    public static final String EVT_PI_VOLUME_ATTACHED = "pi-volume-attached";

    public static final String EVT_PI_AGENT_ALIVE = "pi-agent-alive";
    public static final String EVT_PI_INITIALIZATION_STARTUP = "pi-initialization-startup";
    public static final String EVT_PI_INITIALIZATION_COMPLETE = "pi-initialization-complete";
    public static final String EVT_PI_DSS_RUNNING = "pi-dss-running";
    public static final String EVT_PI_SERVICE_OPEN = "pi-service-open";

    public static final String EVT_PI_INITIALIZATION_FAILED = "pi-initialization-failed";

    public static final String EVT_PI_DSS_UNHEALTHY = "pi-dss-unhealthy";

    /**
     * Uses the li- prefix, like the li-command events that InstanceAgentActionsQueueService logs,
     * instead of pi-.
     */
    public static final String EVT_SNAPSHOT_CREATED = "li-snapshot-created";
}
