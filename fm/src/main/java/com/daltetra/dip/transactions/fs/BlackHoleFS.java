/*
 * A read-only filesystem that holds nothing but an empty root: listings are always empty, every
 * read throws IOException, and only the root has attributes.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class BlackHoleFS extends ReadOnlyFSBase {

    @Override
    public List<RelFile> listFilesUnordered(RelFile directory) throws IOException {
        return Collections.emptyList();
    }

    @Override
    public FileContentFactory getFileContentFactory() {
        return FileContentFactory.DEFAULT;
    }

    @Override
    public FileContent readContentUnsafe(RelFile file) throws IOException {
        throw new IOException("File not found: " + file); 
    }

    @Override
    public RelFileAttribute getAttributes(RelFile file) throws IOException {
        if (file.isRoot()) {
            // The root is reported as a directory with -1 in both numeric fields; a null result
            // for any other path means the path does not exist.
            return new ConcreteRelFileAttribute(file, RelFileAttribute.FileType.DIRECTORY, -1L, -1L);
        } else {
            return null;
        }
    }

}
