/*
 * Forwards audit objects to an event server over HTTP, off the caller's thread. The constructor
 * fixes the settings, either as given or autoconfigured from the nodes directory. It picks an
 * authenticated or unauthenticated API client and starts the sender thread, or leaves the target
 * as a no-op when no event server is reachable. handle deep-copies each object into a bounded
 * queue. QueueSender polls that queue, enriches every event with its topic, routing key and node
 * identity, and posts each event as its own /events request. shutdown stops the loop through a
 * shared volatile flag.
 */
package com.daltetra.dip.security.audit.targets;

import com.daltetra.common.rpc.APIKeyAuthAPIClient;
import com.daltetra.common.rpc.InternalAPIClient;
import com.daltetra.common.rpc.NoAuthAPIClient;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.security.audit.AuditObj;
import com.daltetra.dip.security.audit.model.EventServerTargetSettings;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class EventServerTarget extends AuditTarget {

    /**
     * Queue capacity in entries and poll wait in milliseconds; the properties read at the queue
     * and the poll can override both.
     */
    public static final int DEFAULT_EVENT_QUEUE_SIZE = 500;
    public static final int DEFAULT_EVENT_QUEUE_TIMEOUT = 500;

    private DKULogger logger = DKULogger.getLogger("dku.auditmechanism.eventserver");

    private boolean noop;
    private String instanceName;
    private String nodeType;

    private InternalAPIClient apiClient;

    private final EventServerTargetSettings settings;

    public EventServerTarget(EventServerTargetSettings inputSettings, @Nullable NodesDirectory directory, @Nullable String nodeType, @Nullable String instanceName) {
        this.instanceName = instanceName;
        this.nodeType = nodeType;
        logger.info("Building an EventServerTarget");
        if (inputSettings.autoconfigureFromNodesDirectory) {
            // Autoconfiguration writes into a deep copy, so the caller's settings object is left
            // untouched by the assignments below.
            this.baseSettings = this.settings = (EventServerTargetSettings) JSON.deepCopy(inputSettings);
            logger.info("Autoconfiguring eventserver target from nodes directory");
            if (directory == null) {
                throw new RuntimeException("The nodes directory is not accessible");
            }
            NodesDirectory.NodeRef currentNode = directory.getCurrentNode();
            // With no event server configured, the constructor returns before building a client or
            // starting the sender, and handle drops every object.
            if (directory.eventServerNodeId == null) {
                logger.warn("The nodes directory does not have an event server configured, disabling reporting to event server");
                noop = true;
                return;
            }
            // A configured id that the directory cannot resolve is a hard failure, unlike the two
            // no-op cases around it.
            NodesDirectory.NodeRef esNode = directory.getById(directory.eventServerNodeId).orElseThrow(() -> new RuntimeException("Event server node not in directory"));
            if (esNode.url == null) {
                logger.warn("The event server node does not (yet) have an URL, disabling reporting to event server");
                noop = true;
                return;
            }
            // Objects that already carry a routing key keep it; the rest get "node-" plus the
            // current node id, e.g. node id "n1" gives "node-n1".
            this.settings.routingKeyMode = EventServerTargetSettings.RoutingKeyMode.STATIC_IF_MISSING;
            this.settings.routingKey = "node-" + currentNode.nodeId;
            this.settings.url = esNode.url;
            this.settings.authKey = currentNode.eventServerAuthKey;
            logger.info("Done configuring");
        } else {
            this.settings = inputSettings;
            this.baseSettings = inputSettings;
        }
        // A blank or null auth key selects the client without authentication; otherwise the key
        // goes with every request.
        if (StringUtils.isBlank(settings.authKey)) {
            apiClient = new NoAuthAPIClient(settings.url, settings.trustAllSSLCertificates);
        } else {
            apiClient = new APIKeyAuthAPIClient(settings.url, settings.authKey, settings.trustAllSSLCertificates);
        }
        // The sender and inQueue field initializers run before this constructor body, so both
        // exist by the time the thread starts here.
        sender.start();
    }

    @Override
    public void handle(AuditObj auditObj) {
        if (noop) {
            logger.debug("EventServer target is not active, dropping audit message");
            return;
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Main event server target thread handling " + JSON.json(auditObj));
        }
        // The copy is queued because the sender reads it later on another thread. add throws
        // IllegalStateException once the queue holds its capacity (500 by default), and that
        // exception reaches the caller.
        AuditObj copy = (AuditObj) JSON.deepCopy(auditObj);
        inQueue.add(copy);
    }

    @Override
    public void shutdown() throws InterruptedException {
        // The sender checks this flag at least once per poll timeout; join waits at most 1000 ms.
        // Events still queued when the loop ends are never sent.
        shutdown = true;
        sender.join(1000);
    }

    public class QueueSender extends Thread {
        public void run() {
            logger.info("Sending queue starting");
            while(!shutdown) {
                AuditObj head = null;
                try {
                    // The timeout property is read again on every iteration, and the wait bounds
                    // how long a shutdown request can go unnoticed.
                    head = inQueue.poll(DKUApp.getProperty("dku.eventserver.queue.timeout", DEFAULT_EVENT_QUEUE_TIMEOUT), TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // An interrupt does not end the thread; only the shutdown flag stops the loop.
                    continue;
                }
                if (head == null) {
                    continue;
                }
                List<AuditObj> objs = new ArrayList<>();
                objs.add(head);
                // Takes up to 100 more waiting objects, so one batch holds at most 101; each one
                // is still posted separately below.
                inQueue.drainTo(objs, 100);

                if (logger.isTraceEnabled()) {
                    logger.trace("Sending " + objs.size() + " events to event server");
                }
                for (AuditObj obj : objs) {
                    String routingKey = obj.routingKey;
                    // STATIC always overrides the object's key. STATIC_IF_MISSING fills it only
                    // when the object's key is null, e.g. key null with setting "node-n1" gives
                    // "node-n1". Any other mode keeps the object's key, which may be null.
                    if (settings.routingKeyMode == EventServerTargetSettings.RoutingKeyMode.STATIC) {
                        routingKey = settings.routingKey;
                    } else if (settings.routingKeyMode == EventServerTargetSettings.RoutingKeyMode.STATIC_IF_MISSING) {
                        if (routingKey == null) {
                            routingKey = settings.routingKey;
                        }
                    }
                    // Properties are added to a copy of the payload, not to the object's own JSON.
                    JsonObject e = (JsonObject)JSON.deepCopy(obj.get());
                    e.addProperty("auditTopic", obj.topic);
                    if (routingKey != null) {
                        e.addProperty("auditRoutingKey", routingKey);
                    }
                    String nodeId = DKUApp.getNodeId();
                    if (nodeId != null) {
                        e.addProperty("dssNodeId", nodeId);
                    }
                    e.addProperty("dssInstallId", DKUApp.getInstallId());
                    if (nodeType != null) {
                        e.addProperty("dssNodeType", nodeType);
                    }
                    if (instanceName != null) {
                        e.addProperty("dssNodeName", instanceName);
                    }

                    // Every request carries an events array holding exactly one event, alongside
                    // the topic and routing key at message level.
                    JsonArray events = new JsonArray();
                    events.add(e);

                    JsonObject msg = new JsonObject();
                    msg.addProperty("topic", obj.topic);
                    if (routingKey != null) {
                        msg.addProperty("routingKey", routingKey);
                    }
                    msg.add("events", events);

                    try {
                        // Waits up to 30000 ms; a failure is logged and that event is dropped
                        // without retry, and the loop goes on to the next one.
                        apiClient.postObject("/events", 30000, Void.class, msg);
                    } catch (Exception err) {
                        logger.warn("Failed to post events to event server", err);
                    }
                }
            }
            logger.info("Sender thread shutting down");
        }
    }

    private QueueSender sender = new QueueSender();
    /**
     * Volatile because shutdown writes it on the caller's thread while the sender thread reads it.
     */
    private volatile boolean shutdown;

    private LinkedBlockingQueue<AuditObj> inQueue = new LinkedBlockingQueue<>(DKUApp.getProperty("dku.eventserver.queue.size", DEFAULT_EVENT_QUEUE_SIZE));

}
