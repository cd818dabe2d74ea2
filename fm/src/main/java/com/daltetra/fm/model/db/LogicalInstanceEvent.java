/*
 * JPA entity holding one event of a LogicalInstance: a type string, a timestamp and a payload in a
 * text column, with a generated id. The owning instance can be set but not read back through this
 * class.
 */
package com.daltetra.fm.model.db;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

/**
 * One entry of an instance's event log; the payload is JSON.
 */
@Entity(name = "logicalinstanceevent")
public class LogicalInstanceEvent {
    /**
     * Assigned by the persistence provider on persist; null until then.
     */
    @Id
    @GeneratedValue
    private Long id;
    /**
     * Must be set before persist. Lazy fetching means loading an event does not load its instance.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private LogicalInstance logicalInstance;
    /**
     * Primitive type, so it is 0 until it is set.
     */
    private long timestamp;
    private String eventType;
    /**
     * Stored as text, so payloads longer than the default string column length still fit.
     */
    @Column(columnDefinition = "text")
    private String eventPayload;

    public void setLogicalInstance(LogicalInstance logicalInstance) {
        this.logicalInstance = logicalInstance;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getEventPayload() {
        return eventPayload;
    }

    public void setEventPayload(String eventPayload) {
        this.eventPayload = eventPayload;
    }
}
