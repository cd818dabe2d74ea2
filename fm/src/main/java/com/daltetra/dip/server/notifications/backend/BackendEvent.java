package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.notifications.DSSEvent;

/**
 * An event raised by the backend for its own listeners.
 */
public abstract class BackendEvent extends DSSEvent {
}
