/*
 * Describes one existing path. ReadOnlyFSBase treats a null attribute object as a missing path, so
 * FileType needs no value for "absent".
 */
package com.daltetra.dip.transactions.fs.ifaces;

import com.daltetra.dip.transactions.fs.RelFile;

/**
 * Type, last modification time and length of a file. Directories report -1 for both numbers.
 */
public interface RelFileAttribute {
    enum FileType {
        FILE, DIRECTORY
    }

    RelFile getFile();

    FileType getFileType();

    long getLastModified();

    long getLength();
}
