package com.daltetra.fm.server.core;

import java.io.File;
import java.util.Date;

/**
 * A diagnosis zip in $DIP_HOME/diagnoses: its name (file name less ".zip") and date. Ordered by date.
 * The file is not written to JSON: it is downloaded through the maintenance API.
 */
public class Diagnosis implements Comparable<Diagnosis> {
    private final String name;
    private final Date date;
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
    public int compareTo(Diagnosis o) {
        return date.compareTo(o.date);
    }
}
