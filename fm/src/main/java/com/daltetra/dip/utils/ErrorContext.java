/*
 * Builds IllegalArgumentExceptions whose message is the prefix from format followed by the text;
 * iaef applies String.format to the text first.
 */
package com.daltetra.dip.utils;

/** Builds error messages and exceptions prefixed with the context of the current operation. */
public class ErrorContext {
    /** Prefix of error messages. No built code declares an operation context, so it is empty. */
    public static String format() {
        return "";
    }

    public static IllegalArgumentException iae(String message) {
        return new IllegalArgumentException(format() + message);
    }

    public static IllegalArgumentException iaef(String format, Object... args) {
        return iae(String.format(format, args));
    }
}
