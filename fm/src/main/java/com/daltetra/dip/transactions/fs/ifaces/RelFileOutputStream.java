/*
 * Wraps an OutputStream so that each write first passes its byte count to beforeWrite and then
 * goes to the wrapped stream, while flush and close only delegate. The copy constructor wraps the
 * given stream itself, so a chain runs the outer check and then the inner one.
 */
package com.daltetra.dip.transactions.fs.ifaces;

import com.daltetra.dip.transactions.fs.RelFile;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that knows which file it writes. Subclasses can run a check before every write
 * through beforeWrite.
 */
public class RelFileOutputStream extends OutputStream {
    public final RelFile file;
    private final OutputStream out;

    public RelFileOutputStream(RelFile file, OutputStream out) {
        this.file = file;
        this.out = out;
    }

    public RelFileOutputStream(RelFileOutputStream stream) {
        this(stream.file, stream);
    }

    /**
     * No checked exception is declared here, so a subclass can only refuse a write by throwing an
     * unchecked one, which leaves the wrapped stream untouched.
     */
    protected void beforeWrite(int nbBytes) {
    }

    @Override
    public void write(int b) throws IOException {
        beforeWrite(1);
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        beforeWrite(len);
        out.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
