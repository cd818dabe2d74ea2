/*
 * Describes one diagnosis archive by name, date and file, and sorts archives by date.
 */
package com.daltetra.fm.server.core;

import java.io.File;
import java.util.Date;

/**
 * A diagnosis archive in the diagnoses folder. Ordered by date, oldest first.
 */
public class Diagnosis implements Comparable<Diagnosis> {
    private final String name;
    private final Date date;
    /**
     * Marked transient, so Java serialization, and Gson by default, leave the file out.
     */
    private final transient File file;

    public Diagnosis(String name, Date date, File file) {
        this.name = name;
        this.date = date;
        this.file = file;
    }

    public String getName() {
        return name;
    }

    public File getFile() {
        return file;
    }

    @Override
    public int compareTo(Diagnosis other) {
        // Throws NullPointerException when either date is null; two archives with equal dates
        // compare as 0.
        return date.compareTo(other.date);
    }
}
