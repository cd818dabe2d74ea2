/*
 * Helpers for hand-written Gson adapters that read an optional value. Each typed reader goes
 * through nextTokenIsNotNull, which consumes a JSON null and yields a Java null, and otherwise
 * reads the typed value.
 */
package com.daltetra.dip.utils;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

public class GsonTypeAdapterUtils {

    /**
     * Returns false only after consuming the null, so the caller must not read that token again;
     * true leaves the token unread.
     */
    public static boolean nextTokenIsNotNull(JsonReader in) throws IOException {
        final JsonToken token = in.peek();
        if (token == JsonToken.NULL) {
            in.nextNull();
            return false;
        } else {
            return true;
        }
    }

    public static String nullSafeNextString(JsonReader in) throws IOException {
        return nextTokenIsNotNull(in) ? in.nextString() : null;
    }

    public static Long nullSafeNextLong(JsonReader in) throws IOException {
        return nextTokenIsNotNull(in) ? in.nextLong() : null;
    }

    public static Integer nullSafeNextInt(JsonReader in) throws IOException {
        return nextTokenIsNotNull(in) ? in.nextInt() : null;
    }

    public static Double nullSafeNextDouble(JsonReader in) throws IOException {
        return nextTokenIsNotNull(in) ? in.nextDouble() : null;
    }

    public static Float nullSafeNextFloat(JsonReader in) throws IOException {
        // Reads a double and narrows it; the ternary yields a boxed Float or null.
        return nextTokenIsNotNull(in) ? (float) in.nextDouble() : null;
    }

    public static Boolean nullSafeNextBoolean(JsonReader in) throws IOException {
        return nextTokenIsNotNull(in) ? in.nextBoolean() : null;
    }

}
