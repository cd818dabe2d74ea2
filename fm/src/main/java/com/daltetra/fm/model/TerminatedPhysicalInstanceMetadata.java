/*
 * Holder for a terminated physical instance's creation state, exposed as one public final field
 * set once at construction.
 */
package com.daltetra.fm.model;

import com.daltetra.fm.model.db.PhysicalInstanceCreationState;

/**
 * Metadata for terminated physical instances
 */
public class TerminatedPhysicalInstanceMetadata {
    public final PhysicalInstanceCreationState creationState;

    public TerminatedPhysicalInstanceMetadata(PhysicalInstanceCreationState creationState) {
        this.creationState = creationState;
    }
}
