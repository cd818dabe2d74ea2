/*
 * Abstract base of the audit trail target settings, read and written as polymorphic JSON whose
 * type tag selects one of three concrete settings classes. Each target carries two filters, one on
 * topics and one on routing keys, and each filter pairs an ALL or SELECTED mode with a set of
 * names.
 */
package com.daltetra.dip.security.audit.model;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * The PolyJSON type tag maps to a subclass: "LOG4J", "EVENT_SERVER" or "KAFKA".
 */
@UIModel
@PolyJSON(value = {
        @Mapping(value = Log4JTargetSettings.class, type = "LOG4J"),
        @Mapping(value = EventServerTargetSettings.class, type = "EVENT_SERVER"),
        @Mapping(value = KafkaTargetSettings.class, type = "KAFKA"),
})
public abstract class AuditTrailTargetSettings {

    public enum TopicsFiltering {
        ALL, SELECTED
    }
    // Defaults to ALL with an empty set, so a fresh settings object has no topic restriction
    // configured.
    public TopicsFiltering topicsFiltering = TopicsFiltering.ALL;
    public Set<String> topics = new HashSet<>();

    public enum RoutingKeyFiltering {
        ALL, SELECTED
    }
    public RoutingKeyFiltering routingKeysFiltering = RoutingKeyFiltering.ALL;
    public Set<String> routingKeys = new HashSet<>();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same runtime class, so a Log4J settings object never equals a Kafka
        // one even with identical filters.
        if (o == null || getClass() != o.getClass()) return false;
        AuditTrailTargetSettings that = (AuditTrailTargetSettings) o;
        // Compares only the four filter fields declared here; fields that subclasses add take no
        // part in this equality.
        return topicsFiltering == that.topicsFiltering && Objects.equals(topics, that.topics) && routingKeysFiltering == that.routingKeysFiltering && Objects.equals(routingKeys, that.routingKeys);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so objects that are equal always hash
        // alike.
        return Objects.hash(topicsFiltering, topics, routingKeysFiltering, routingKeys);
    }
}
