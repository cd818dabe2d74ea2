/*
 * A target settings subtype that adds no fields to the base ones.
 */
package com.daltetra.dip.security.audit.model;

public class KafkaTargetSettings extends AuditTrailTargetSettings {
}
