/*
 * Dumps the stack of every thread to a writer, for diagnosing hangs.
 */
package com.daltetra.dip.util;

import java.io.PrintWriter;
import java.util.Map;

public class DKUDebugUtils {
    /** Writes the stack of every live thread. */
    public static void printAllStacks(PrintWriter pw) {
        // getAllStackTraces is a snapshot, and threads may end while it is being printed.
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            pw.println("Thread \"" + t.getName() + "\" id=" + t.getId() + " state=" + t.getState() + (t.isDaemon() ? " daemon" : ""));
            for (StackTraceElement elt : e.getValue()) {
                pw.println("    at " + elt);
            }
            pw.println();
        }
        // Flushed so the dump is visible even if the caller never closes the writer.
        pw.flush();
    }
}
