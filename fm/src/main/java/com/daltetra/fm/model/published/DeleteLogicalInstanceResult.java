/*
 * Command result for deleting a logical instance; adds nothing to CommandResult.
 */
package com.daltetra.fm.model.published;

public class DeleteLogicalInstanceResult extends CommandResult {
}
