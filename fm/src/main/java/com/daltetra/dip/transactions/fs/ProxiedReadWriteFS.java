/*
 * Every write here is a one-line lambda handed to wrapFSAccess, so whatever that method does
 * applies alike to deletes, directory creation and content writes. Subclasses supply the delegate
 * and may replace the output-stream hook.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileOutputStream;

import java.io.IOException;

/**
 * Read-write counterpart of ProxiedReadOnlyFS: writes are forwarded to getDelegateFS() inside
 * wrapFSAccess, and returned output streams pass through wrapFSOutputStream.
 */
public abstract class ProxiedReadWriteFS extends ProxiedReadOnlyFS implements ReadWriteFS {

    /**
     * Narrows the delegate's type to ReadWriteFS so that the write calls below compile against it.
     */
    @Override
    protected abstract ReadWriteFS getDelegateFS();

    /**
     * This hook returns the stream unchanged; overriding it wraps every output stream handed out
     * by writeStreamNoMkdir.
     */
    protected RelFileOutputStream wrapFSOutputStream(RelFileOutputStream stream) throws IOException {
        return stream;
    }

    @Override
    public boolean deleteFile(RelFile file) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().deleteFile(file));
    }

    @Override
    public boolean deleteDirectory(RelFile directory) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().deleteDirectory(directory));
    }

    @Override
    public boolean makeDirectory(RelFile directory) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().makeDirectory(directory));
    }

    @Override
    public void writeContentUnsafeNoMkdir(RelFile file, FileContent content) throws IOException {
        wrapFSAccess(() -> getDelegateFS().writeContentUnsafeNoMkdir(file, content));
    }

    @Override
    public RelFileOutputStream writeStreamNoMkdir(RelFile file) throws IOException {
        // Only opening and wrapping the stream run inside wrapFSAccess; later writes to the stream
        // reach nothing but the wrapper that wrapFSOutputStream returned.
        return wrapFSAccess(() -> wrapFSOutputStream(getDelegateFS().writeStreamNoMkdir(file)));
    }

    @Override
    public void writeObject(RelFile file, Object object) throws IOException {
        wrapFSAccess(() -> getDelegateFS().writeObject(file, object));
    }
}
