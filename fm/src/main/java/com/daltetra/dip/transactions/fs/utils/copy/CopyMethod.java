/*
 * One way to copy a single file between file systems, counting its work. RecursiveSync keeps one
 * per thread, calls copyFile for each file, reads the stats at the end, and then closes it.
 */
package com.daltetra.dip.transactions.fs.utils.copy;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;
import com.daltetra.dip.transactions.fs.utils.FSUtils;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * Copies one file from a file system to another, counting what it copied.
 */
public interface CopyMethod {
    /**
     * The attributes may be null when the caller has none; RecursiveSync always passes null.
     */
    void copyFile(ReadOnlyFS srcRfs, RelFile srcRF, @Nullable RelFileAttribute srcRA, ReadWriteFS dstRFS,
            RelFile dstRF, @Nullable RelFileAttribute dstRA) throws IOException;

    /**
     * RecursiveSync adds nbFilesCopied from here to its total after all copies are done.
     */
    FSUtils.CopyStats getStats();

    void close();
}
