/*
 * Lets lambdas throw checked exceptions, and renders exception chains as text. checkedFunction and
 * checkedPredicate pass runtime exceptions through unchanged and wrap checked ones in
 * RuntimeException. The message builders start from the top message and append each cause through
 * appendCauses, as plain text or as HTML spans with escaped messages. appendCause detects the HTML
 * form by its leading span, so a message of either form can be extended.
 */
package com.daltetra.dip.utils;

import org.apache.commons.lang.StringEscapeUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

public class ExceptionUtils {
    @FunctionalInterface
    public interface ThrowingSupplier<T, E extends Exception> {
        T get() throws E;
    }

    @FunctionalInterface
    public interface ThrowingFunction<T, R> {
        R apply(T t) throws Exception;
    }

    @FunctionalInterface
    public interface ThrowingPredicate<T> {
        boolean test(T t) throws Exception;
    }

    /** For streams: a checked exception thrown by the function is rethrown wrapped in a RuntimeException. */
    public static <T, R> Function<T, R> checkedFunction(ThrowingFunction<T, R> f) {
        return t -> {
            try {
                return f.apply(t);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }

    public static <T> Predicate<T> checkedPredicate(ThrowingPredicate<T> p) {
        return t -> {
            try {
                return p.test(t);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }

    private static String messageOf(Throwable t) {
        // Falls back to the simple class name, so the top of the message is never "null".
        return t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
    }

    /** "message, caused by: Type: message, caused by: ..." */
    public static String getMessageWithCauses(Throwable t) {
        // Example: an IOException "read failed" caused by an EOFException with no message gives
        // "read failed, caused by: EOFException: null".
        return appendCauses(new StringBuilder(messageOf(t)), t.getCause(), false).toString();
    }

    public static String getMessageWithCausesHTML(Throwable t) {
        StringBuilder sb = new StringBuilder("<span><span class=\"err-msg\">").append(StringEscapeUtils.escapeHtml(messageOf(t))).append("</span>");
        return appendCauses(sb, t.getCause(), true).append("</span>").toString();
    }

    /** Appends t and its causes to a message built by getMessageWithCauses or getMessageWithCausesHTML. */
    public static String appendCause(String message, Throwable t) {
        // A null message is written as "null" and treated as plain text.
        boolean html = message != null && message.startsWith("<span>");
        return appendCauses(new StringBuilder(String.valueOf(message)), t, html).toString();
    }

    private static StringBuilder appendCauses(StringBuilder sb, Throwable cause, boolean html) {
        Set<Throwable> seen = new HashSet<>();
        // The seen set stops the walk at a cause met before, so a chain that loops back on itself
        // ends.
        for (; cause != null && seen.add(cause); cause = cause.getCause()) {
            // String.valueOf writes "null" for a missing message, unlike messageOf used for the
            // top throwable.
            String type = cause.getClass().getSimpleName(), msg = String.valueOf(cause.getMessage());
            if (html) {
                sb.append(", caused by: <span class=\"err-type\">").append(type).append("</span>: <span class=\"err-msg\">")
                        .append(StringEscapeUtils.escapeHtml(msg)).append("</span>");
            } else {
                sb.append(", caused by: ").append(type).append(": ").append(msg);
            }
        }
        return sb;
    }
}
