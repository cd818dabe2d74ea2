/*
 * Every read and skip calls beforeRead with the number of bytes asked for before delegating, so a
 * subclass can count or refuse reads. available and close pass straight through without the check.
 */
package com.daltetra.dip.transactions.fs.ifaces;

import com.daltetra.dip.transactions.fs.RelFile;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that knows which file it reads. Subclasses can run a check before every read
 * through beforeRead.
 */
public class RelFileInputStream extends InputStream {
    public final RelFile file;
    private final InputStream in;

    public RelFileInputStream(RelFile file, InputStream in) {
        this.file = file;
        this.in = in;
    }

    public RelFileInputStream(RelFileInputStream stream) {
        // When wrapping another RelFileInputStream, this stream's beforeRead runs first and then
        // the wrapped stream's, so both checks apply.
        this(stream.file, stream);
    }

    protected void beforeRead(int nbBytes) {
    }

    @Override
    public int read() throws IOException {
        beforeRead(1);
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // len is the number of bytes requested, not the number read; the real count can be
        // smaller, or -1 at the end of the stream.
        beforeRead(len);
        return in.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        // Skipping reports 0 bytes, so a check based on byte counts does not count skipped data.
        beforeRead(0);
        return in.skip(n);
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
