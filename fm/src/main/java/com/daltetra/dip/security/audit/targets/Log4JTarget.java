/*
 * Writes each audit object as one JSON log line at info level. The logger name is built from
 * "dku.audit", an optional suffix from the settings and, when appendTopicToLogger is set, the
 * object's topic. The event gets its audit topic and routing key as extra properties before it is
 * logged.
 */
package com.daltetra.dip.security.audit.targets;

import com.daltetra.dip.security.audit.AuditObj;
import com.daltetra.dip.security.audit.model.Log4JTargetSettings;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import org.apache.commons.lang.StringUtils;

public class Log4JTarget extends AuditTarget {
    private final DKULogger baseLogger;
    private final Log4JTargetSettings settings;

    public Log4JTarget(Log4JTargetSettings settings) {
        this.settings = settings;
        this.baseSettings = settings;
        // A blank suffix falls back to plain "dku.audit"; otherwise, e.g. suffix "x", the name is
        // "dku.audit.x".
        if (StringUtils.isNotBlank(settings.loggerSuffix)) {
            baseLogger = DKULogger.getLogger("dku.audit." + settings.loggerSuffix);
        } else {
            baseLogger = DKULogger.getLogger("dku.audit");
        }
    }

    @Override
    public void handle(AuditObj auditObj) {
        // The payload is deep-copied so the added properties never reach the caller's AuditObj.
        JsonObject event = (JsonObject)JSON.deepCopy(auditObj.get());
        event.addProperty("auditTopic", auditObj.topic);
        if (auditObj.routingKey != null) {
            event.addProperty("auditRoutingKey", auditObj.routingKey);
        }

        // With a topic "t" and suffix "x" the logger is "dku.audit.x.t", looked up on every call;
        // otherwise the logger fixed in the constructor is used.
        if (settings.appendTopicToLogger) {
            DKULogger topicLogger = null;
            if (StringUtils.isNotBlank(settings.loggerSuffix)) {
                topicLogger = DKULogger.getLogger("dku.audit." + settings.loggerSuffix + "." + auditObj.topic);
            } else {
                topicLogger = DKULogger.getLogger("dku.audit." + auditObj.topic);
            }
            topicLogger.info(JSON.json(event));
        } else {
            baseLogger.info(JSON.json(event));
        }
    }
}
