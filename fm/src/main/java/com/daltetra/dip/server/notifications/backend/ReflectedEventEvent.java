/*
 * Backend event that wraps one reflected event under the fixed name reflected-event; the wrapped
 * event is a public final field set by the constructor.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.reports.IReflectedEventsService;

/**
 * Carries a reflected event, such as a failure in a notification handler.
 */
public class ReflectedEventEvent extends BackendEvent {
    public static final String NAME = "reflected-event";

    public final IReflectedEventsService.ReflectedEvent event;

    public ReflectedEventEvent(IReflectedEventsService.ReflectedEvent event) {
        this.event = event;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
