/*
 * Hooks around a logical instance's end: one before its deletion, one after deprovisioning, with
 * the terminated physical instance's metadata.
 */
package com.daltetra.fm.server.instances;

import com.daltetra.fm.model.TerminatedPhysicalInstanceMetadata;
import com.daltetra.fm.model.db.LogicalInstance;

import org.jspecify.annotations.NullMarked;

@NullMarked
public interface InstanceLifecycleListener {
    public void beforeInstanceDeletion(LogicalInstance li);

    public void afterInstanceDeprovisioning(LogicalInstance li, TerminatedPhysicalInstanceMetadata meta);
}
