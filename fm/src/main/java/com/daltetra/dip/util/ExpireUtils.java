/*
 * Parses expiry strings into a Date at local midnight.
 */
package com.daltetra.dip.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class ExpireUtils {
    /** An expiry date written as a basic ISO date (e.g. 20240131): the start of that day, local time, as license expiry dates are read. */
    public static Date parseStrAsExpires(String s) {
        // Blanks around the date are trimmed; a malformed string throws DateTimeParseException.
        LocalDate day = LocalDate.parse(s.trim(), DateTimeFormatter.BASIC_ISO_DATE);
        // Uses the system zone, so the same string gives different instants on servers set to
        // different zones.
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
