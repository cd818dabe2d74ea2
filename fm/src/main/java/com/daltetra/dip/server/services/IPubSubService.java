/*
 * Declares a publish/subscribe contract: listeners register under a notification type string, and
 * publish hands each event on to the listeners registered for it.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.DSSEventListener;

/**
 * Delivers events to the listeners subscribed to their name.
 */
public interface IPubSubService {
    boolean subscribe(String notificationType, DSSEventListener<? extends DSSEvent> listener);

    void publish(DSSEvent evt);
}
