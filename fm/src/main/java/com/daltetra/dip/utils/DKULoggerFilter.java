/*
 * Predicate deciding whether an arbitrary object is accepted.
 */
package com.daltetra.dip.utils;

public interface DKULoggerFilter {
    public abstract boolean accept(Object o);
}
