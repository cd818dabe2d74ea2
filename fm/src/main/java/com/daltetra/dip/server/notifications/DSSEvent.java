/*
 * Base of pub/sub events: subclasses give the name that selects their listeners, and may override
 * shouldLog to return false.
 */
package com.daltetra.dip.server.notifications;

/**
 * An event published through the pub/sub service, delivered to the listeners of its name.
 */
public abstract class DSSEvent {
    public abstract String getName();

    /**
     * Whether its dispatch is traced in the logs.
     */
    public boolean shouldLog() {
        return true;
    }
}
