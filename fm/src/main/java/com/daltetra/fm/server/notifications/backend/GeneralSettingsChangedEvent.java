/*
 * Wraps a before-and-after pair of FMSettings in a backend event named general-settings-changed.
 * The new settings must be non-null (Guava throws NullPointerException otherwise) and are stored
 * through JSON.deepCopy, while the previous settings keep the given reference.
 */
package com.daltetra.fm.server.notifications.backend;

import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.model.settings.FMSettings;
import com.google.common.base.Preconditions;

public class GeneralSettingsChangedEvent extends BackendEvent {
    public static final String NAME = "general-settings-changed";

    @Override
    public String getName() {
        return NAME;
    }

    public GeneralSettingsChangedEvent(FMSettings previous, FMSettings gs) {
        this.previousSettings = previous;
        this.newSettings = JSON.deepCopy(Preconditions.checkNotNull(gs));
    }

    public final FMSettings newSettings;
    public final FMSettings previousSettings;
}
