/*
 * Lists the kinds of checks, each with a readable label describing it.
 */
package com.daltetra.fm.model.db;

public enum CheckType {
    LOGICAL_INSTANCE_OS_DISK_CONSUMPTION("OS disk consumption for logical instance"),
    LOGICAL_INSTANCE_DATA_DISK_CONSUMPTION("data disk consumption for logical instance"),
    LOGICAL_INSTANCE_INVALID_STATUS("invalid status for logical instance"),
    /**
     * Unlike every other constant, its label is the empty string.
     */
    DUMMY_LOAD_BALANCER_CHECK(""),
    ;

    private final String label;

    CheckType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
