/*
 * Copies one file between two file systems by streaming its bytes through a buffer owned by the
 * instance. Each successful copy is counted in a stats object, and getStats returns that same
 * object, so counts build up across calls.
 */
package com.daltetra.dip.transactions.fs.utils.copy;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;
import com.daltetra.dip.transactions.fs.utils.FSUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nullable;

public class StreamCopyMethod implements CopyMethod {
    /**
     * Allocated once and reused by every copyFile call on this instance.
     */
    private final byte[] buffer;
    private final FSUtils.CopyStats stats = new FSUtils.CopyStats();

    public StreamCopyMethod(int bufferSize) {
        this.buffer = new byte[bufferSize];
    }

    public StreamCopyMethod() {
        // 64 * 1024 gives a 65536-byte buffer.
        this(64 * 1024);
    }

    @Override
    public void copyFile(ReadOnlyFS srcRfs, RelFile srcRF, @Nullable RelFileAttribute srcRA, ReadWriteFS dstRFS,
            RelFile dstRF, @Nullable RelFileAttribute dstRA) throws IOException {
        try (InputStream in = srcRfs.readStream(srcRF)) {
            try (OutputStream out = dstRFS.writeStreamNoMkdir(dstRF)) {
                IOUtils.copyLarge(in, out, buffer);
                // Counted only after copyLarge returns, and before either stream is closed.
                stats.nbFilesCopied++;
            }
        } catch (Exception ex) {
            // Any failure while opening either stream, copying or closing is rethrown as one
            // IOException that names both paths and keeps the cause.
            throw new IOException("Error while copying \"" + srcRF + "\" to \"" + dstRF + "\" (" + ex.getMessage() + ")", ex);
        }
    }

    @Override
    public FSUtils.CopyStats getStats() {
        return stats;
    }

    @Override
    public void close() {
    }
}
