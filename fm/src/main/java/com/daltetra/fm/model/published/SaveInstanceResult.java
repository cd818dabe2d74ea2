/*
 * Command result for saving an instance that adds whether reprovisioning is needed.
 */
package com.daltetra.fm.model.published;

public class SaveInstanceResult extends CommandResult {
    public boolean needsReprovision;
}
