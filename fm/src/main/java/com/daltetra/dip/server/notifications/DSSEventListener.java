/*
 * Callback for one event type; on may throw any exception.
 */
package com.daltetra.dip.server.notifications;

public interface DSSEventListener<T extends DSSEvent> {
    void on(T evt) throws Exception;
}
