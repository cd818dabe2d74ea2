/*
 * Formats millisecond timestamps as text, in UTC or in the JVM default zone. Every call builds its
 * own SimpleDateFormat, so no formatter instance is shared between threads.
 */
package com.daltetra.dip.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DKUDateUtils {
    private static String format(long ts, String pattern, TimeZone tz) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setTimeZone(tz);
        return sdf.format(new Date(ts));
    }

    public static String formatUTC(long ts, String pattern) {
        return format(ts, pattern, TimeZone.getTimeZone("UTC"));
    }

    public static String isoFormatUTCNow() {
        // The literal 'Z' is correct only because the zone is forced to UTC, e.g.
        // 2024-05-01T13:45:02.123Z.
        return formatUTC(System.currentTimeMillis(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    }

    public static String isoFormatLocalNow() {
        // XXX writes the zone offset, e.g. +02:00, or Z when the default zone is UTC.
        return format(System.currentTimeMillis(), "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", TimeZone.getDefault());
    }

    /** Local time usable in file and cloud resource names: no colons, e.g. 2024-05-01-13-45-02. */
    public static String isoFormatFileFriendlyLocal(long ts) {
        return format(ts, "yyyy-MM-dd-HH-mm-ss", TimeZone.getDefault());
    }

    public static String isoFormatFileFriendlyLocalNow() {
        return isoFormatFileFriendlyLocal(System.currentTimeMillis());
    }
}
