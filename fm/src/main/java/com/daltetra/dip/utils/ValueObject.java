/*
 * Subclasses get equals and hashCode by reflection over their fields, so instances with the same
 * field values are equal without hand-written methods.
 */
package com.daltetra.dip.utils;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/** Equality and hash code on the values of all non-transient fields. */
public abstract class ValueObject {
    @Override
    public boolean equals(Object other) {
        return EqualsBuilder.reflectionEquals(this, other, false);
    }

    @Override
    public int hashCode() {
        // Uses the same false flag as equals, so the fields hashed are the fields compared, and
        // equal objects hash alike.
        return HashCodeBuilder.reflectionHashCode(this, false);
    }
}
