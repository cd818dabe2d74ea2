package com.daltetra.fm.server.reports;

import com.daltetra.dip.reports.IReflectedEventsService;

/**
 * Publishing is a no-op, so every reflected event passed in is dropped.
 */
public class FMReflectedEventsService implements IReflectedEventsService {

    @Override
    public void publish(ReflectedEvent ev) {
        // no reflected events on the FM side
    }
}
