/*
 * JPA entity holding the running state of one check definition applied to one element, the element
 * being named by a type and an id. It keeps an enabled flag, the current state (OK at creation),
 * when that state last changed, when a KO notification was last sent, and when the ongoing failure
 * was first seen. updateState moves the state and its change time together, and printForLogs
 * renders a one-line summary.
 */
package com.daltetra.fm.model.db;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Entity(name="elementcheck")
public class ElementCheck {

    // Our unique identifier
    @Id
    private String id;

    /**
     * Required and lazily loaded; getCheckDefinition is marked Nonnull but returns the field as
     * is, which is null before setCheckDefinition.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private CheckDefinition checkDefinition;

    // Reference to our element
    @Enumerated(EnumType.STRING)
    private CheckElementType elementType;

    /**
     * Together with elementType this names the element; no foreign key is declared, so the
     * database does not check that the element exists.
     */
    private String elementId;

    private boolean enabled = true;

    // Current status of this check for this element
    @Enumerated(EnumType.STRING)
    private CheckState checkState = CheckState.OK;

    private long lastStatusChangeTimestamp;

    /**
     * Null until a KO notification is recorded; the setter takes a primitive long, so the value
     * cannot be reset to null through it.
     */
    private Long lastKoNotificationTimestamp;

    private Long failureFirstDetectedTimestamp;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Nonnull
    public CheckDefinition getCheckDefinition() {
        return checkDefinition;
    }

    public void setCheckDefinition(CheckDefinition checkDefinition) {
        this.checkDefinition = checkDefinition;
    }

    public CheckElementType getElementType() {
        return elementType;
    }

    public void setElementType(CheckElementType elementType) {
        this.elementType = elementType;
    }

    public String getElementId() {
        return elementId;
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public CheckState getCheckState() {
        return checkState;
    }

    public void setCheckState(CheckState checkState) {
        this.checkState = checkState;
    }

    public long getLastStatusChangeTimestamp() {
        return lastStatusChangeTimestamp;
    }

    public void setLastStatusChangeTimestamp(long lastStatusChangeTimestamp) {
        this.lastStatusChangeTimestamp = lastStatusChangeTimestamp;
    }

    @Nullable
    public Long getLastKoNotificationTimestamp() {
        return this.lastKoNotificationTimestamp;
    }

    public void setLastKoNotificationTimestamp(long lastKoNotificationTimestamp) {
        this.lastKoNotificationTimestamp = lastKoNotificationTimestamp;
    }

    /**
     * Null if the last call to the check did not return a checking failure
     */
    @Nullable
    public Long getFailureFirstDetectedTimestamp() {
        return failureFirstDetectedTimestamp;
    }

    public void setFailureFirstDetectedTimestamp(Long failureFirstDetectedTimestamp) {
        this.failureFirstDetectedTimestamp = failureFirstDetectedTimestamp;
    }

    /**
     * Replaces state and change time in one call so the two stay consistent; the failure and
     * notification timestamps are left for the caller to manage.
     */
    public void updateState(CheckState checkState, long lastStatusChangeTimestamp) {
        this.checkState = checkState;
        this.lastStatusChangeTimestamp = lastStatusChangeTimestamp;
    }

    /**
     * Dereferences checkDefinition, which may load it, and elementType, so both must be set.
     * Example with state OK and no notification yet:
     * ElementCheck(id=c1,checkType=...,elementType=...,elementId=e1,enabled=true,state=OK,lastStatusChange=0,lastKoNotification=null).
     */
    public String printForLogs() {
        String s = "ElementCheck(";
        final String sep = ",";
        s = s + "id=" + id;
        s = s + sep + "checkType=" + checkDefinition.getType().name();
        s = s + sep + "elementType=" + elementType.name();
        s = s + sep + "elementId=" + elementId;
        s = s + sep + "enabled=" + enabled;
        s = s + sep + "state=" + checkState;
        s = s + sep + "lastStatusChange=" + lastStatusChangeTimestamp;
        s = s + sep + "lastKoNotification=" + lastKoNotificationTimestamp;
        s = s + ")";
        return s;
    }
}
