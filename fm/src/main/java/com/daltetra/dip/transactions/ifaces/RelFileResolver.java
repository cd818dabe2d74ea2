/*
 * Maps a RelFile path to a java.io.File for code that works on disk.
 */
package com.daltetra.dip.transactions.ifaces;

import com.daltetra.dip.transactions.fs.RelFile;

import java.io.File;

public interface RelFileResolver {
    /**
     * The real file behind a RelFile.
     */
    File resolve(RelFile file);
}
