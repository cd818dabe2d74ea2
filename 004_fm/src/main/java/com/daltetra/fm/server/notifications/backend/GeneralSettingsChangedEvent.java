/*
 * Backend notification that carries the FM settings from before and after a general settings
 * change.
 */
package com.daltetra.fm.server.notifications.backend;

import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.model.settings.FMSettings;
import com.google.common.base.Preconditions;

public class GeneralSettingsChangedEvent extends BackendEvent {

    /**
     * Event triggered when general settings are changed
     */
    public static final String NAME = "general-settings-changed";
    
    public final FMSettings previousSettings;
    
    public final FMSettings newSettings;
    
    public GeneralSettingsChangedEvent(FMSettings previous, FMSettings settings) {
        this.previousSettings = previous;
        // Guava's checkNotNull throws NullPointerException when the new settings are null, but
        // previous is not checked, so previousSettings may be null. The new value is stored as the
        // result of JSON.deepCopy cast back to FMSettings, while previous is kept as passed.
        newSettings = (FMSettings) JSON.deepCopy(Preconditions.checkNotNull(settings));
    }

    @Override
    public String getName() {
        return GeneralSettingsChangedEvent.NAME;
    }
}
