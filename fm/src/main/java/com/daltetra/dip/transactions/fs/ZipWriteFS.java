/*
 * Writes a zip archive one entry at a time, while an in-memory file system records what has been
 * written so that listings and attributes are answered without reading the archive back.
 * makeDirectory writes each directory as an empty entry ending in a slash. A file entry stays open
 * from writeStreamNoMkdir until its returned stream is closed, and currentFile makes sure only one
 * entry is open at a time. Deletion is unsupported, and close finishes the archive.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;
import com.daltetra.dip.transactions.fs.ifaces.RelFileOutputStream;
import com.daltetra.dip.transactions.fs.imfs.InMemoryDiff;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.output.CountingOutputStream;
import com.daltetra.dss.shadelib.org.apache.commons.io.output.ProxyOutputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipWriteFS extends ReadWriteFSBase implements AutoCloseable {

    private static final int BUFFER_SIZE = 1 * 1024 * 1024;

    private final InMemoryDiff imfs = new InMemoryDiff();

    private final ZipOutputStream zipOutputStream;
    private RelFile currentFile = null;

    public ZipWriteFS(OutputStream outputStream, int level) {
        super(FileContentFactory.DEFAULT);
        zipOutputStream = new ZipOutputStream(new BufferedOutputStream(outputStream, BUFFER_SIZE));

        // level is a Deflater compression level; the constructor without one uses
        // Deflater.DEFAULT_COMPRESSION.
        zipOutputStream.setLevel(level);
    }

    public ZipWriteFS(OutputStream outputStream) {
        this(outputStream, Deflater.DEFAULT_COMPRESSION);
    }

    public ZipWriteFS(File outputFile, int level) throws IOException {
        this(Files.newOutputStream(outputFile.toPath()), level);
    }

    @Override
    public List<RelFile> listFilesUnordered(RelFile directory) throws IOException {
        return imfs.listFilesUnordered(directory);
    }

    @Override
    public FileContentFactory getFileContentFactory() {
        return fileContentFactory;
    }

    @Override
    public FileContent readContentUnsafe(RelFile file) throws IOException {
        // Files recorded by writeStreamNoMkdir hold content whose stream throws an IOException, so
        // reading a written file back fails.
        return imfs.readContentUnsafe(file);
    }

    @Override
    public RelFileAttribute getAttributes(RelFile file) throws IOException {
        return imfs.getAttributes(file);
    }

    @Override
    public boolean deleteFile(RelFile file) throws IOException {
        throw new IOException("File deletion is not supported");
    }

    @Override
    public boolean deleteDirectory(RelFile directory) throws IOException {
        throw new IOException("Directory deletion is not supported");
    }

    @Override
    public boolean makeDirectory(RelFile directory) throws IOException {
        if (currentFile != null) {
            throw new IOException("Already writing to " + currentFile);
        }

        // Each path from directory.walk() that is not yet a directory is recorded in imfs and then
        // written as an entry with a trailing slash. If imfs refuses one, the loop stops, and the
        // result depends only on whether the target now exists.
        for (RelFile currentDirectory : directory.walk()) {
            if (imfs.isDirectory(currentDirectory)) {
                continue;
            }

            if (!imfs.makeDirectory(currentDirectory)) {
                break;
            }

            ZipEntry directoryEntry = new ZipEntry(currentDirectory.getFullPath() + "/");
            zipOutputStream.putNextEntry(directoryEntry);
            zipOutputStream.closeEntry();
        }

        return imfs.isDirectory(directory);
    }

    @Override
    public void writeContentUnsafeNoMkdir(RelFile file, FileContent content) throws IOException {
        // Resources close in reverse order, so the input closes first. Closing the output then
        // finishes the entry and records the file.
        try (OutputStream os = writeStreamNoMkdir(file); InputStream is = content.getAsNewStream()) {
            IOUtils.copyLarge(is, os);
        }
    }

    @Override
    public RelFileOutputStream writeStreamNoMkdir(RelFile file) throws IOException {
        if (currentFile != null) {
            throw new IOException("Already writing to " + currentFile);
        }

        if (file.isRoot() || !imfs.isDirectory(file.getParent())) {
            throw new IOException("Parent directory does not exist");
        }

        if (imfs.exists(file)) {
            throw new IOException("File already exists");
        }

        // The entry is started before the stream is returned, so every byte written goes straight
        // into it.
        ZipEntry directoryEntry = new ZipEntry(file.getFullPath());
        zipOutputStream.putNextEntry(directoryEntry);

        currentFile = file;
        CountingOutputStream counting = new CountingOutputStream(zipOutputStream);
        ProxyOutputStream proxied = new ProxyOutputStream(counting) {

            private boolean closed = false;

            // Closing finishes only this entry, because close is overridden without closing the
            // delegate, so the zip stream stays open. The closed flag makes a second close do
            // nothing. The recorded length is the byte count, so writing 10 bytes records a length
            // of 10.
            @Override
            public void close() throws IOException {
                if (!closed) {
                    closed = true;
                    zipOutputStream.closeEntry();
                    currentFile = null;
                    imfs.writeContentUnsafeNoMkdir(file, getFileContentFactory().fromUncompressedStreamSupplier(() -> {
                        throw new IOException("Reading data is not supported");
                    }, counting.getByteCount()));
                }
            }
        };

        return new RelFileOutputStream(file, proxied);
    }

    @Override
    public void close() throws IOException {
        zipOutputStream.close();
    }

}
