/*
 * JPA entity that applies one CheckDefinition to one element, named by elementType and elementId.
 * It tracks whether that check is enabled, its current CheckState and the timestamps of its state
 * history. updateState writes the state and the change time together. printForLogs renders the
 * main fields into one line of text.
 */
package com.daltetra.fm.model.db;

import com.daltetra.fm.model.dbconverters.CheckElementTypeConverter;
import com.daltetra.fm.model.dbconverters.CheckStateConverter;

import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

@Entity(name = "elementcheck")
public class ElementCheck {
    @Id private String id;
    /**
     * Required and lazily fetched. Reaching the definition, as printForLogs does, can trigger a
     * load that needs an open persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private CheckDefinition checkDefinition;
    @Convert(converter = CheckElementTypeConverter.class)
    private CheckElementType elementType;
    private String elementId;
    /**
     * New checks start enabled and in the OK state.
     */
    private boolean enabled = true;
    @Convert(converter = CheckStateConverter.class)
    private CheckState checkState = CheckState.OK;
    /**
     * A primitive long, so it is 0 until it is first set. The two boxed Long fields below use null
     * to mean that no value has been recorded yet.
     */
    private long lastStatusChangeTimestamp;
    private Long lastKoNotificationTimestamp;
    private Long failureFirstDetectedTimestamp;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public @NonNull CheckDefinition getCheckDefinition() {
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

    public @Nullable Long getLastKoNotificationTimestamp() {
        return lastKoNotificationTimestamp;
    }

    /**
     * Takes a primitive long, so this setter cannot reset the field to null.
     * setFailureFirstDetectedTimestamp takes a Long and can.
     */
    public void setLastKoNotificationTimestamp(long lastKoNotificationTimestamp) {
        this.lastKoNotificationTimestamp = lastKoNotificationTimestamp;
    }

    public @Nullable Long getFailureFirstDetectedTimestamp() {
        return failureFirstDetectedTimestamp;
    }

    public void setFailureFirstDetectedTimestamp(Long failureFirstDetectedTimestamp) {
        this.failureFirstDetectedTimestamp = failureFirstDetectedTimestamp;
    }

    /**
     * Sets the state and its change timestamp in one call, so a state change is not recorded
     * without its time.
     */
    public void updateState(CheckState checkState, long lastStatusChangeTimestamp) {
        this.checkState = checkState;
        this.lastStatusChangeTimestamp = lastStatusChangeTimestamp;
    }

    /**
     * Needs checkDefinition, its type and elementType to be non-null, or the .name() calls throw a
     * NullPointerException. An unset lastKoNotificationTimestamp prints as "null".
     * failureFirstDetectedTimestamp and the definition id are not included. Example output:
     * ElementCheck(id=a,checkType=T,elementType=E,elementId=x,enabled=true,state=OK,lastStatusChange=0,lastKoNotification=null).
     */
    public String printForLogs() {
        String s = "ElementCheck(";
        s += "id=" + id;
        s += ",checkType=" + checkDefinition.getType().name();
        s += ",elementType=" + elementType.name();
        s += ",elementId=" + elementId;
        s += ",enabled=" + enabled;
        s += ",state=" + checkState;
        s += ",lastStatusChange=" + lastStatusChangeTimestamp;
        s += ",lastKoNotification=" + lastKoNotificationTimestamp;
        s += ")";
        return s;
    }
}
