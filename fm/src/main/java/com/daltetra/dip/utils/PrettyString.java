/*
 * Always returns "\n", whatever the platform's line separator is.
 */
package com.daltetra.dip.utils;

public class PrettyString {
    /** Line separator of messages built for users and logs. */
    public static String eol() {
        return "\n";
    }
}
