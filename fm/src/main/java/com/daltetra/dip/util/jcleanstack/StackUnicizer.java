/*
 * Shortens a stack trace list in place by dropping each frame that matches the last frame kept,
 * comparing line, file and function.
 */
package com.daltetra.dip.util.jcleanstack;

import com.daltetra.dip.exceptions.StackTraceElt;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class StackUnicizer {
    /** Removes, in place, each frame that repeats the frame just before it (e.g. deep recursion). */
    public static void unicizeStackTrace(List<StackTraceElt> stackTrace) {
        StackTraceElt previous = null;
        for (Iterator<StackTraceElt> it = stackTrace.iterator(); it.hasNext(); ) {
            StackTraceElt elt = it.next();
            // Compares against the last kept frame: three identical frames in a row leave one.
            // Equal frames that are not adjacent are all kept. The list must support
            // Iterator.remove.
            if (previous != null && previous.line == elt.line && Objects.equals(previous.file, elt.file)
                    && Objects.equals(previous.function, elt.function)) {
                it.remove();
            } else {
                previous = elt;
            }
        }
    }
}
