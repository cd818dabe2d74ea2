/*
 * A Spring application event that carries only its source, for listeners that wait for startup.
 */
package com.daltetra.dip;

import org.springframework.context.ApplicationEvent;

/** Published once the Spring context is started. */
public class DSSStartedEvent extends ApplicationEvent {
    private static final long serialVersionUID = 1L;

    public DSSStartedEvent(Object source) {
        super(source);
    }
}
