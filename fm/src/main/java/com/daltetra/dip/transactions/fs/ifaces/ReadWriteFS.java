/*
 * Adds deletion, directory creation and writes to ReadOnlyFS. The boolean results report the state
 * after the call, so deleting something already absent, or creating a directory that already
 * exists, returns true rather than signalling a change.
 */
package com.daltetra.dip.transactions.fs.ifaces;

import com.daltetra.dip.transactions.fs.FileContent;
import com.daltetra.dip.transactions.fs.RelFile;

import java.io.IOException;

/**
 * Write access to a tree of files. The NoMkdir methods need the parent directory to exist.
 */
public interface ReadWriteFS extends ReadOnlyFS {
    /**
     * Returns true when the file is absent afterwards.
     */
    boolean deleteFile(RelFile file) throws IOException;

    /**
     * Deletes the directory and all it holds. Returns true when it is absent afterwards.
     */
    boolean deleteDirectory(RelFile directory) throws IOException;

    /**
     * Creates the directory and its missing parents. Returns true when it is a directory afterwards.
     */
    boolean makeDirectory(RelFile directory) throws IOException;

    /**
     * Neither this method nor the stream below creates parent directories; call makeDirectory on
     * the parent first, as ReadWriteFSBase.writeObject does.
     */
    void writeContentUnsafeNoMkdir(RelFile file, FileContent content) throws IOException;

    RelFileOutputStream writeStreamNoMkdir(RelFile file) throws IOException;

    /**
     * Writes the object as JSON, creating the parent directories first.
     */
    void writeObject(RelFile file, Object object) throws IOException;
}
