/*
 * Holds one string identifier in a final public field.
 */
package com.daltetra.dip.util;

public class Id {
    public final String id;

    public Id(String id) {
        this.id = id;
    }
}
