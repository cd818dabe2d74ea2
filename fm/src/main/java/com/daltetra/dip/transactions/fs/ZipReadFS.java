/*
 * Opens a zip archive and, during construction, mirrors its entry tree in an in-memory file system
 * that then answers every read as the proxy delegate. File bytes are not copied. Each file gets
 * lazy content that opens the matching archive entry when it is read, so reads need the archive to
 * still be open, and close releases it.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.imfs.InMemoryDiff;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class ZipReadFS extends ProxiedReadOnlyFS implements AutoCloseable {

    private final ZipFile zipFile;

    private final InMemoryDiff imfs = new InMemoryDiff();

    public ZipReadFS(File file) throws IOException {
        this.zipFile = new ZipFile(file);
        populateInMemoryFS();
    }

    private void populateInMemoryFS() throws IOException {
        Enumeration<? extends ZipArchiveEntry> entries = zipFile.getEntries();
        while (entries.hasMoreElements()) {
            ZipArchiveEntry entry = entries.nextElement();
            RelFile path = RelFile.fromPath(entry.getName());
            if (entry.isDirectory()) {
                imfs.makeDirectory(path);
                continue;
            }

            if (!path.isRoot()) {
                imfs.makeDirectory(path.getParent());
            }

            // The supplier opens a new stream for the entry on each read, and the entry size is
            // recorded as the uncompressed length.
            FileContent lazyContent = getFileContentFactory().fromUncompressedStreamSupplier(() -> zipFile.getInputStream(entry), entry.getSize());
            imfs.writeContentUnsafeNoMkdir(path, lazyContent);
        }
    }

    @Override
    public void close() throws IOException {
        zipFile.close();
    }

    @Override
    protected ReadOnlyFS getDelegateFS() {
        return imfs;
    }
}
