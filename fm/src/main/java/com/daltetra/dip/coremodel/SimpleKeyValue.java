/*
 * A mutable key and value pair; either field may stay null.
 */
package com.daltetra.dip.coremodel;

/**
 * One key and its value, e.g. an extra mail session property.
 */
public class SimpleKeyValue {
    public String key;
    public String value;
}
