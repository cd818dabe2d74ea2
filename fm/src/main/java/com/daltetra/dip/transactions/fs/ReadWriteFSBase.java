/*
 * Subclasses implement the raw content write and the directory operations. This class turns
 * objects, strings and streams into FileContent through the shared factory and writes them,
 * creating parent directories in the methods whose names lack NoMkdir. moveFile is built from the
 * same primitives rather than a native rename, so it works on any subclass.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;
import com.daltetra.dip.transactions.fs.ifaces.RelFileOutputStream;

import java.io.IOException;

/**
 * Builds the stream and object writes of a ReadWriteFS on writeContentUnsafeNoMkdir.
 */
public abstract class ReadWriteFSBase extends ReadOnlyFSBase implements ReadWriteFS {
    protected final FileContentFactory fileContentFactory;

    protected ReadWriteFSBase(FileContentFactory fileContentFactory) {
        this.fileContentFactory = fileContentFactory;
    }

    /**
     * The content is written when the stream is closed.
     */
    @Override
    public RelFileOutputStream writeStreamNoMkdir(RelFile file) throws IOException {
        // Nothing reaches the file system until the stream is closed, so any failure of the write,
        // such as a missing parent, surfaces at close rather than here.
        return new RelFileOutputStream(file, fileContentFactory.fromOutputStream(content -> writeContentUnsafeNoMkdir(file, content)));
    }

    @Override
    public void writeObject(RelFile file, Object object) throws IOException {
        RelFile parent = file.getParent();
        // getParent is null only for the root itself; for a top-level file it is the root, so
        // makeDirectory is then asked for the root.
        if (parent != null && !makeDirectory(parent)) {
            throw new IOException("Unable to create directory " + parent);
        }
        writeContentUnsafeNoMkdir(file, fileContentFactory.fromObject(object));
    }

    /**
     * Writes the text as UTF-8, creating the parent directories first.
     */
    public void writeStringUTF8(String file, String content) throws IOException {
        RelFile rf = RelFile.fromPath(file);
        if (!makeDirectory(rf.getParent())) {
            throw new IOException("Unable to create directory " + rf.getParent());
        }
        writeContentUnsafeNoMkdir(rf, fileContentFactory.fromString(content));
    }

    public void writeObjectUnsafeNoMkdir(String file, Object object) throws IOException {
        writeContentUnsafeNoMkdir(RelFile.fromPath(file), fileContentFactory.fromObject(object));
    }

    /**
     * Same rules as NativeFS.moveFile, done by copying then deleting. A directory is moved with all
     * it holds.
     */
    public void moveFile(RelFile src, RelFile dst) throws IOException {
        RelFileAttribute attrs = getAttributes(src);
        if (attrs == null) {
            throw new IOException(src + " doesn't exist");
        }
        if (dst.isRoot()) {
            throw new IOException("/ is not a valid destination filename");
        }
        // This is checked after the existence test but before anything is created, so moving an
        // existing path onto itself has no effect.
        if (src.equals(dst)) {
            return;
        }
        if (!makeDirectory(dst.getParent())) {
            throw new IOException("Unable to create directory " + dst.getParent());
        }
        if (attrs.getFileType() == RelFileAttribute.FileType.FILE) {
            // Copying first and deleting afterwards means that a failure between the two steps
            // leaves both copies rather than none.
            writeContentUnsafeNoMkdir(dst, readContentUnsafe(src));
            deleteFile(src);
        } else {
            makeDirectory(dst);
            for (RelFile child : listFilesUnordered(src)) {
                // Each child keeps its last element as its name under dst, so moving a to b sends
                // a/x/y to b/x/y through the nested calls; src is deleted once it has been
                // emptied.
                moveFile(child, dst.append(child.getElements().get(child.length() - 1)));
            }
            deleteDirectory(src);
        }
    }
}
