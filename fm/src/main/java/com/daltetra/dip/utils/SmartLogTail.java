/*
 * Collects lines in arrival order in a public list. Nothing here drops older lines, so every
 * appended line is kept.
 */
package com.daltetra.dip.utils;

import java.util.ArrayList;
import java.util.List;

/** The last lines of a log, as shown to users (futures, process failures, agent logs). */
public class SmartLogTail {
    public List<String> lines = new ArrayList<>();

    public void appendLine(String line) {
        lines.add(line);
    }
}
