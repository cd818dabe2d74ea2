/*
 * Presents one directory of another file system as a file system of its own, with that directory
 * as its root. Each path coming in is prefixed through toBase before it reaches the base. Each
 * path coming back, whether in listings, attributes or output streams, is turned back into a view
 * path through fromBase. The view root is handled here, not in the base: it cannot be read,
 * written or deleted, and it reports itself as an existing directory.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;
import com.daltetra.dip.transactions.fs.ifaces.RelFileOutputStream;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

public class SubReadWriteFS extends ReadWriteFSBase {

    private final ReadOnlyFS base;
    private final RelFile pathInBase;

    /**
     * The directory must exist when the view is built, or construction fails with an IOException.
     * The write methods cast base to ReadWriteFS, so they also need a base that implements it.
     */
    public SubReadWriteFS(ReadOnlyFS base, RelFile pathInBase) throws IOException {
        super(base.getFileContentFactory());
        if (!base.isDirectory(pathInBase)) {
            throw new IOException("Not a directory: " + pathInBase);
        }
        this.base = base;
        this.pathInBase = pathInBase;
    }

    /**
     * Appends the view path's elements to pathInBase. With pathInBase a/b, the view path c/d
     * becomes a/b/c/d.
     */
    private RelFile toBase(RelFile file) {
        return pathInBase.append(file.getElements());
    }

    /**
     * Reverses toBase by dropping the first pathInBase.length() elements, so a/b/c/d with
     * pathInBase a/b (length 2) gives c/d. A base path outside pathInBase throws an unchecked
     * RuntimeException, not an IOException.
     */
    private RelFile fromBase(RelFile file) {
        if (file.isChildOf(pathInBase)) {
            return file.skipHead(pathInBase.length());
        } else {
            throw new RuntimeException("Invalid path " + file);
        }
    }

    @Override
    public List<RelFile> listFilesUnordered(RelFile directory) throws IOException {
        return base.listFilesUnordered(toBase(directory)).stream().map(this::fromBase).collect(Collectors.toList());
    }

    @Override
    public FileContentFactory getFileContentFactory() {
        return base.getFileContentFactory();
    }

    @Override
    public FileContent readContentUnsafe(RelFile file) throws IOException {
        if (file.isRoot()) {
            throw new IOException("Not a file: " + file);
        }
        return base.readContentUnsafe(toBase(file));
    }

    @Override
    public RelFileAttribute getAttributes(RelFile file) throws IOException {
        if (file.isRoot()) {
            // We know it exists as it has been checked in constructor
            return new ConcreteRelFileAttribute(file, RelFileAttribute.FileType.DIRECTORY, -1L, -1L);
        }

        RelFileAttribute attrs = base.getAttributes(toBase(file));
        // A null from the base is returned as is.
        if (attrs == null) {
            return null;
        }

        // Only the path is rewritten; the type, timestamp and length are read from the base
        // attributes on each call.
        RelFile fileFromAttrs = fromBase(attrs.getFile());
        return new RelFileAttribute() {

            @Override
            public RelFile getFile() {
                return fileFromAttrs;
            }

            @Override
            public FileType getFileType() {
                return attrs.getFileType();
            }

            @Override
            public long getLastModified() {
                return attrs.getLastModified();
            }

            @Override
            public long getLength() {
                return attrs.getLength();
            }
        };
    }

    @Override
    public boolean deleteFile(RelFile file) throws IOException {
        // Refusing the root stops the view from deleting the directory it is built on.
        if (file.isRoot()) {
            return false;
        }
        return ((ReadWriteFS) base).deleteFile(toBase(file));
    }

    @Override
    public boolean deleteDirectory(RelFile directory) throws IOException {
        if (directory.isRoot()) {
            return false;
        }
        return ((ReadWriteFS) base).deleteDirectory(toBase(directory));
    }

    @Override
    public boolean makeDirectory(RelFile directory) throws IOException {
        // The root counts as existing because the constructor checked it, so it is not checked
        // again.
        if (directory.isRoot()) {
            return true;
        }
        return ((ReadWriteFS) base).makeDirectory(toBase(directory));
    }

    @Override
    public void writeContentUnsafeNoMkdir(RelFile file, FileContent content) throws IOException {
        if (file.isRoot()) {
            throw new IOException("Not a file: " + file);
        }
        ((ReadWriteFS) base).writeContentUnsafeNoMkdir(toBase(file), content);
    }

    @Override
    public RelFileOutputStream writeStreamNoMkdir(RelFile file) throws IOException {
        if (file.isRoot()) {
            throw new IOException("Not a file: " + file);
        }
        // The base stream does the writing; the wrapper only swaps its base path for the matching
        // view path.
        RelFileOutputStream os = ((ReadWriteFS) base).writeStreamNoMkdir(toBase(file));
        RelFile fileFromOs = fromBase(os.file);
        return new RelFileOutputStream(fileFromOs, os);
    }

}
