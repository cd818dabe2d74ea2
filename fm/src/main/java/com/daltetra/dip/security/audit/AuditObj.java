/*
 * Builds an audit event as a topic, an optional routing key and a Gson JSON payload assembled
 * through chained with, withAll and without calls. equals compares topic and payload only, so two
 * objects that differ just in routing key are equal.
 */
package com.daltetra.dip.security.audit;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import com.google.common.base.Objects;

public class AuditObj {
    public String topic;
    public String routingKey;
    private JsonObject o = new JsonObject();

    private AuditObj() {}

    public AuditObj(String topic) {
        this.topic = topic;
    }

    public AuditObj(String topic, String msgType) {
        this.topic = topic;
        with("msgType", msgType);
    }

    /**
     * Each with call replaces any earlier value under the same key and returns this for chaining.
     */
    public AuditObj with(String key, String val) {
        o.addProperty(key, val);
        return this;
    }

    public AuditObj with(String key, Number val) {
        o.addProperty(key, val);
        return this;
    }

    public AuditObj with(String key, boolean val) {
        o.addProperty(key, val);
        return this;
    }

    public AuditObj with(String key, JsonObject val) {
        o.add(key, val);
        return this;
    }

    /**
     * Copies every entry of other into the payload; keys already present are overwritten by
     * other's values.
     */
    public AuditObj withAll(JsonObject other) {
        for(Map.Entry<String, JsonElement> e: other.entrySet()) {
            o.add(e.getKey(), e.getValue());
        }
        return this;
    }

    public AuditObj without(String... keys) {
        for(String key: keys) {
            o.remove(key);
        }
        return this;
    }

    /**
     * Returns true when called with no keys, since the loop then has nothing to reject.
     */
    public boolean has(String... keys) {
        for(String key: keys) {
            if (!o.has(key)) return false;
        }
        return true;
    }

    public String getTopic() {
        return topic;
    }

    /**
     * Returns the live payload, so changes made through it alter this object.
     */
    public JsonObject get() {
        return o;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) return false;
        if (!(other instanceof AuditObj)) return false;
        AuditObj _o = (AuditObj)other;
        return Objects.equal(_o.getTopic(), getTopic())
            && Objects.equal(_o.get(), get());
    }

    @Override
    public String toString() {
        return "AuditObj{" +
                "topic='" + topic + '\'' +
                ", routingKey='" + routingKey + '\'' +
                ", o=" + o +
                '}';
    }
}
