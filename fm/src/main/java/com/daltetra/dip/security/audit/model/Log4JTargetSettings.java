/*
 * Plain settings that choose the logger suffix and whether the topic is appended to the logger
 * name.
 */
package com.daltetra.dip.security.audit.model;

/**
 * Writes events to the "dku.audit[.loggerSuffix][.topic]" log4j logger.
 */
public class Log4JTargetSettings extends AuditTrailTargetSettings {
    public String loggerSuffix;
    public boolean appendTopicToLogger;
}
