/*
 * Adds two operations to ReadWriteFS: buildJournal returns the recorded changes, and
 * setProtectedFiles hands the file system a ProtectedFiles value.
 */
package com.daltetra.dip.transactions.fs.ifaces;

import com.daltetra.dip.transactions.fs.Journal;
import com.daltetra.dip.transactions.fs.ProtectedFiles;

import java.io.IOException;

/**
 * A read-write file system that records its changes over a base, as a Journal to replay.
 */
public interface JournalizedFS extends ReadWriteFS {
    Journal buildJournal() throws IOException;

    void setProtectedFiles(ProtectedFiles protectedFiles);
}
