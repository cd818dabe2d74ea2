/*
 * Caches its hash and compares hashes first, so unequal objects are rejected before the full check
 * inherited from ValueObject.
 */
package com.daltetra.dip.utils;

public abstract class ImmutableValueObject extends ValueObject{
    private transient int _cachedHashCode = 0; // hashCode is 0 at the beginning and is only updated when we call hashCode()

    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (this == other) {
            return true;
        }
        if (!other.getClass().isInstance(this) && !this.getClass().isInstance(other)) {
            return false;
        }
        if (hashCode() != other.hashCode()) {
            return false;
        }
        return super.equals(other);
    }

    public int hashCode() {
        // A hash that is really 0 is never cached and is recomputed on every call.
        if (_cachedHashCode == 0) {
            _cachedHashCode = super.hashCode();
        }
        return _cachedHashCode;
    }

}
