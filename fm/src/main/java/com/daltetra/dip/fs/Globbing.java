/*
 * Detects glob characters in a path string, using commons-lang StringUtils.
 */
package com.daltetra.dip.fs;

import org.apache.commons.lang.StringUtils;

/** Glob patterns in paths. */
public class Globbing {
    /** Whether a path (or one of its elements) holds a glob character: *, ?, [ or {. */
    public static boolean hasGlobbing(String path) {
        return StringUtils.containsAny(path, "*?[{");
    }
}
