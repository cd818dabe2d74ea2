/*
 * Lists the element kinds a check can target, each with a readable label.
 */
package com.daltetra.fm.model.db;

public enum CheckElementType {
    LOGICAL_INSTANCE("logical instance");

    private final String label;

    CheckElementType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
