/*
 * Routes audit objects to a list of targets built from audit-trail settings. reconfigure stops and
 * discards the current targets, then builds new ones through the IAuditTrailTargetFactory bean,
 * and dispatch sends each object to every target whose topic and routing-key filters accept it.
 * Both methods lock the same instance, so a dispatch never runs over a half-rebuilt target list.
 */
package com.daltetra.dip.security.audit;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.audit.model.AuditTrailSettings;
import com.daltetra.dip.security.audit.model.AuditTrailTargetSettings;
import com.daltetra.dip.security.audit.targets.AuditTarget;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AuditDispatcher {

    private AuditTrailSettings settings;

    /**
     * Field initializers run before this constructor body, so targets already exists when
     * reconfigure iterates it.
     */
    public AuditDispatcher(AuditTrailSettings settings) throws IOException, DKUSecurityException {
        reconfigure(settings);
    }

    private List<AuditTarget> targets = new ArrayList<>();

    public synchronized void reconfigure(AuditTrailSettings newSettings) throws IOException, DKUSecurityException {
        logger.info("Configuring audit dispatcher: " + JSON.json(newSettings));

        // If stopping one old target fails, the error is logged and the loop goes on, so the
        // remaining targets are still shut down.
        for (AuditTarget target: targets) {
            try {
                logger.info("Stopping previous target: " + target);
                target.shutdown();
            } catch (Exception e) {
                logger.warn("Failed to properly shutdown previous target", e);
            }
        }
        targets.clear();

        for (AuditTrailTargetSettings atts: newSettings.targets) {
            try {
                // A target that fails to build is logged and left out, so one bad entry does not
                // block the others; the dispatcher can end up with fewer targets than the settings
                // list.
                targets.add(SpringUtils.getBean(IAuditTrailTargetFactory.class).build(atts));
            } catch (Exception exc) {
                logger.error("Fail to add target settings " + atts.getClass().getName(), exc);
            }
        }
        this.settings = newSettings;
    }

    public synchronized void dispatch(AuditObj obj) {
        if (logger.isTraceEnabled()) logger.traceV("Dispatching obj t=%s rk=%s data=%s", obj.topic, obj.routingKey, JSON.json(obj.get()));
        // Null topic and routing key become placeholder strings so the contains checks below
        // compare against a real value; for example, a null routing key reaches only targets whose
        // routing-key filtering is ALL or whose list holds the placeholder.
        String objTopic = obj.topic == null ? "??UnknownTopic??" : obj.topic;
        String objRoutingKey = obj.routingKey == null ? "__Routed_Nowhere__" : obj.routingKey;
        for(AuditTarget target: targets) {
            AuditTrailTargetSettings ats = target.getSettings();
            if ((ats.topicsFiltering == AuditTrailTargetSettings.TopicsFiltering.ALL || ats.topics.contains(objTopic))
            &&  (ats.routingKeysFiltering == AuditTrailTargetSettings.RoutingKeyFiltering.ALL || ats.routingKeys.contains(objRoutingKey))) {
                try {
                    if (logger.isTraceEnabled()) logger.trace("Dispatching on " + target);
                    target.handle(obj);
                } catch (IllegalStateException e) {
                    logger.warn("Failed dispatching audit message to " + target + ": " + ExceptionUtils.getMessageWithCauses(e));
                } catch (Exception e) {
                    logger.warn("Failed dispatching audit message to " + target, e);
                }
            }
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.auditmechanism.dispatcher");
}
