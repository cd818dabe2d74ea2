/*
 * Result of updating an instance settings template: the template, the required action
 * (NO_ACTION_REQUIRED by default), and the affected instances, which start as an empty list.
 */
package com.daltetra.fm.model.published;

import java.util.ArrayList;
import java.util.List;

public class UpdateInstanceSettingsTemplateResult extends CommandResult {

    /**
     * Id and name of one affected logical instance; both fields are final.
     */
    public static class LogicalInstanceRef {
        public final String id;
        public final String name;
        public LogicalInstanceRef(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public InstanceSettingsTemplateDTO ist;
    public UpdateAction requiredAction = UpdateAction.NO_ACTION_REQUIRED;
    public List<LogicalInstanceRef> impactedInstances = new ArrayList<>();
}
