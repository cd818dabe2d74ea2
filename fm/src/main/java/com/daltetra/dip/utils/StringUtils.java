/*
 * Maps null, empty and whitespace-only strings to null, and returns any other string untrimmed.
 */
package com.daltetra.dip.utils;

public class StringUtils {
    public static String nullIfBlank(String s) {
        return s == null || s.trim().isEmpty() ? null : s;
    }
}
