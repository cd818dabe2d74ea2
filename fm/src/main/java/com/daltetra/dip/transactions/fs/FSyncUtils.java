/*
 * Writes a stream to a file durably and then verifies it. Any existing regular file at the path is
 * deleted first, and the data is copied while a CRC32 is accumulated over the bytes read from the
 * input. The channel and the file descriptor are then forced to disk, and the file is read back to
 * compare its CRC32 with the CRC32 of the input.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

/**
 * A single 64 KiB buffer per instance is reused by both the copy and the read-back, so concurrent
 * calls on one instance would share it.
 */
public class FSyncUtils {
    public void writeAndSync(File file, InputStream dataStream) throws IOException {
        logger.debug("writeAndSync: " + file.getAbsolutePath());
        // A leftover regular file is deleted and replaced, but a directory or any other kind of
        // entry at the path throws IOException.
        if (file.exists()) {
            if (file.isFile()) {
                logger.warn("The file " + file.getAbsolutePath() + " already exists. " +
                        "This is unexpected, but we can still try to delete it ."
                );
                file.delete();
                if (file.exists()) {
                    throw new IOException("Unable to delete file " + file.getAbsolutePath());
                }
            } else if (file.isDirectory()) {
                throw new IOException("This should not be a directory: " + file.getAbsolutePath());
            } else {
                throw new IOException(
                        "The path " + file.getAbsolutePath() +
                        " represents neither a file, nor a directory. This is highly unexpected."
                );
            }
        }

        // The checksum covers exactly the bytes pulled through the copy, which are the bytes
        // handed to the file.
        CRC32 expectedCrc32 = new CRC32();
        InputStream checkedDataStream = new CheckedInputStream(dataStream, expectedCrc32);
        try (FileOutputStream fileOutput = new FileOutputStream(file);
             FileChannel channel = fileOutput.getChannel()
        ) {
            channel.truncate(0);
            try (OutputStream os = Channels.newOutputStream(channel)) {
                IOUtils.copyLarge(checkedDataStream, os, buffer);
                // force(true) flushes both content and metadata through the channel, and the
                // descriptor sync that follows is a second flush on the same open file.
                channel.force(true);

                final FileDescriptor fileDescriptor = fileOutput.getFD();
                if (!fileDescriptor.valid()) {
                    throw new IOException("The file descriptor for " + file.getAbsolutePath() + " isn't valid");
                }
                fileDescriptor.sync();
            }
        }

        // Reading the file back after closing it checks what the filesystem actually stored, not
        // what was buffered for writing.
        CRC32 writtenCrc32 = new CRC32();

        if (file.exists()) {
            if (file.isFile()) {
                // Let's compute the checksum on the actual written file
                try (final InputStream inputStream = new FileInputStream(file);
                     CheckedInputStream writtenFileCheckedStream = new CheckedInputStream(inputStream, writtenCrc32)) {
                    // The loop exists only to drive the checksum over the whole file.
                    while (writtenFileCheckedStream.read(buffer) != -1) {
                        // Nothing to do here
                    }
                    // On a mismatch the corrupted file is left in place, and the caller only sees
                    // the IOException.
                    if (writtenCrc32.getValue() != expectedCrc32.getValue()) {
                        throw new IOException("The file we just wrote is corrupted: " + file.getAbsolutePath());
                    }
                }
            } else if (file.isDirectory()) {
                throw new IOException("The impossible happens: we wrote a file and we created a directory : " +
                        file.getAbsolutePath());
            } else {
                throw new IOException("The impossible happens: we wrote a file and we created something which is neither a file or a directory : " +
                        file.getAbsolutePath());
            }
        } else {
            throw new IOException("The file we just wrote doesn't exist : " + file.getAbsolutePath());
        }
    }

    private static final DKULogger logger = DKULogger.getLogger(FSyncUtils.class);
    private final byte[] buffer = new byte[65536];
}
