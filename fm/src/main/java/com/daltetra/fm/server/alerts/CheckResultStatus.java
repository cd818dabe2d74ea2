/*
 * The three-valued outcome a check reports inside its CheckResult.
 */
package com.daltetra.fm.server.alerts;

/**
 * Outcome of one check: INCONCLUSIVE when the data needed to decide is missing.
 */
public enum CheckResultStatus {
    SUCCESS,
    FAILURE,
    INCONCLUSIVE
}
