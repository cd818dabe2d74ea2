/*
 * Holds the audit targets in a mutable list that starts empty.
 */
package com.daltetra.dip.security.audit.model;

import java.util.ArrayList;
import java.util.List;

public class AuditTrailSettings {
    public List<AuditTrailTargetSettings> targets = new ArrayList<>();
}
