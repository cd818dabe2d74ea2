/*
 * Parses loose yes/no text into booleans, accepting any case-insensitive prefix of "yes" or
 * "true", any prefix of "no" or "false", and "1" or "0".
 */
package com.daltetra.dip.utils;

public class BooleanUtils {
    public static Boolean toBoolean(String b) {
        String lowerValue = b.toLowerCase();
        if (lowerValue.isEmpty()) {
            return null;
        } else if ("yes".startsWith(lowerValue) || "true".startsWith(lowerValue) || "1".equals(lowerValue)) {
            return true;
        } else if("no".startsWith(lowerValue) || "false".startsWith(lowerValue) || "0".equals(lowerValue)) {
            return false;
        } else {
            return null;
        }
    }

    public static Boolean toBoolean(String b, Boolean defaultValue) {
        Boolean res = toBoolean(b);
        if (res == null) {
            return defaultValue;
        }
        return res;
    }

    public static boolean toboolean(String b) {
        Boolean res = toBoolean(b);
        return res != null && res;
    }
}
