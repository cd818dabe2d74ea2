/*
 * Checks strings meant for Nginx configuration, returning them unchanged or throwing.
 */
package com.daltetra.dip.utils;

import com.google.common.base.Preconditions;

import java.util.regex.Pattern;

public class NginxUtils {
    /**
     * Whole-input anchors reject the empty string and anything besides letters, digits, dot,
     * underscore, hyphen and slash.
     */
    final static Pattern ALWAYS_SAFE_CHARACTERS  = Pattern.compile("\\A[a-zA-Z.0-9_\\-/]+\\z");

    public static String ensureSafe(String str) {
        Preconditions.checkNotNull(str);
        if(ALWAYS_SAFE_CHARACTERS.matcher(str).matches()) {
            return str;
        } else {
            throw new IllegalArgumentException("Potentially unsafe string in Nginx conf: " + str);
        }
    }
}
