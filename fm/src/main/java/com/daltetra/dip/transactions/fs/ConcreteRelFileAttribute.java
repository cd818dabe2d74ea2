/*
 * An immutable value holding one path's type, modification time and length. It stores what it is
 * given without any check, so the -1 convention for directories is up to whoever builds it.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;

public class ConcreteRelFileAttribute implements RelFileAttribute {
    private final RelFile file;
    private final FileType fileType;
    private final long lastModified;
    private final long length;

    public ConcreteRelFileAttribute(RelFile file, FileType fileType, long lastModified, long length) {
        this.file = file;
        this.fileType = fileType;
        this.lastModified = lastModified;
        this.length = length;
    }

    @Override
    public RelFile getFile() {
        return file;
    }

    @Override
    public FileType getFileType() {
        return fileType;
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }

    @Override
    public long getLength() {
        return length;
    }
}
