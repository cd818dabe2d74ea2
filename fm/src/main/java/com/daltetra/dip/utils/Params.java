/*
 * Every typed getter reads through getParam, so trimming and blank-as-absent apply to all of them.
 * A present but malformed number throws NumberFormatException.
 */
package com.daltetra.dip.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * String key/value settings (dip.properties, license properties) with typed getters. Values are
 * trimmed; an absent or blank value gives the default.
 */
public class Params {
    private final Map<String, String> params = new HashMap<>();

    public Params() {
    }

    public Params(Map<String, String> params) {
        // Copies the entries, so later changes to the given map are not seen here.
        this.params.putAll(params);
    }

    public void add(String key, String value) {
        // Stored raw; trimming happens only when the value is read.
        params.put(key, value);
    }

    public Map<String, String> getAll() {
        // Returns the live map, so changes made through it are seen by the getters.
        return params;
    }

    public String getParam(String key) {
        return getParam(key, null);
    }

    public String getParam(String key, String defaultValue) {
        String v = params.get(key);
        // For example, " 8080 " gives "8080", while "   " gives the default.
        return v == null || v.trim().isEmpty() ? defaultValue : v.trim();
    }

    /**
     * Blank counts as missing, so a whitespace-only value also throws.
     */
    public String getNonEmptyMandParam(String key) {
        String v = getParam(key);
        if (v == null) {
            throw new IllegalArgumentException("Missing mandatory parameter: " + key);
        }
        return v;
    }

    public int getIntParam(String key) {
        // A missing key throws IllegalArgumentException, and "abc" throws NumberFormatException.
        return Integer.parseInt(getNonEmptyMandParam(key));
    }

    public int getIntParam(String key, int defaultValue) {
        String v = getParam(key);
        return v == null ? defaultValue : Integer.parseInt(v);
    }

    public long getLongParam(String key, long defaultValue) {
        String v = getParam(key);
        return v == null ? defaultValue : Long.parseLong(v);
    }

    /**
     * Only "true" or "false", in any case, are accepted. Values such as "yes" or "1" throw.
     */
    public boolean getBoolParam(String key, boolean defaultValue) {
        String v = getParam(key);
        if (v == null) {
            return defaultValue;
        } else if (v.equalsIgnoreCase("true")) {
            return true;
        } else if (v.equalsIgnoreCase("false")) {
            return false;
        }
        throw new IllegalArgumentException("Invalid boolean value for parameter " + key + ": " + v);
    }
}
