/*
 * Lists the possible states recorded for a check.
 */
package com.daltetra.fm.model.db;

public enum CheckState {
    OK,
    IN_GRACE_PERIOD,
    KO,
    UNDER_RESOLUTION,
    ;
}
