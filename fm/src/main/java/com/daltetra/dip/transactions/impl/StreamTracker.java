/*
 * Wraps each input or output stream a transaction hands out in a proxy that checks the transaction
 * is still alive before every read or write, and that drops itself from a shared map when closed.
 * The map is guarded by the tracker's monitor. It is keyed by proxy, with each stream's file kept
 * for logging, and it holds the streams not yet closed. Closing the tracker closes whatever is
 * left in the map and logs a warning for each one.
 */
package com.daltetra.dip.transactions.impl;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.RelFileInputStream;
import com.daltetra.dip.transactions.fs.ifaces.RelFileOutputStream;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * This class ensures that no input / output streams from a transaction are opened
 * once the transaction is closed, and tracks that all streams have been
 * closed before the end of the transaction (to prevent file descriptor leaks)
 * Closing the StreamTracker closes any open streams (and logs warnings)
 *
 */
public class StreamTracker implements  AutoCloseable {
    /**
     * Keys are the proxies returned to callers, not the wrapped streams, because each proxy's
     * close removes itself by identity.
     */
    private final Map<AutoCloseable, RelFile> streams = new HashMap<>();

    private final Transaction transaction;

    public StreamTracker(Transaction transaction) {
        this.transaction = transaction;
    }

    public synchronized RelFileInputStream track(RelFileInputStream stream) {
        RelFileInputStream proxiedStream = new RelFileInputStream(stream) {
            @Override
            protected void beforeRead(int nbBytes) {
                // Fails the next read once the transaction is closed, so a stream kept past its
                // transaction cannot keep reading.
                checkAlive();
            }

            @Override
            public void close() throws IOException {
                synchronized (StreamTracker.this){
                    // The removal runs under the tracker's monitor because track and close touch
                    // the same HashMap, while super.close runs outside it so the underlying close
                    // does not hold the tracker.
                    streams.remove(this);
                }
                super.close();
            }
        };
        streams.put(proxiedStream, stream.file);
        return proxiedStream;
    }

    private void checkAlive(){
        if (!transaction.isAlive()){
            throw new RuntimeException("The transaction has been closed");
        }
    }

    public synchronized RelFileOutputStream track(RelFileOutputStream stream) {
        RelFileOutputStream proxiedStream = new RelFileOutputStream(stream) {
            @Override
            protected void beforeWrite(int nbBytes) {
                checkAlive();
            }

            @Override
            public void close() throws IOException {
                synchronized (StreamTracker.this){
                    streams.remove(this);
                }
                super.close();
            }
        };
        streams.put(proxiedStream, stream.file);
        return proxiedStream;
    }

    /* Close all opened streams */
    @Override
    public void close() {
        Map<AutoCloseable, RelFile> copy;
        synchronized (this){
            // The map is copied and cleared under the lock, then closed outside it: each proxy's
            // close removes itself from streams, which would break iteration over the live map,
            // and after the clear that removal does nothing.
            copy = new HashMap<>(streams);
            streams.clear();
        }
        for (Map.Entry<AutoCloseable, RelFile> entry: copy.entrySet()) {
            try {
                // Any stream reaching here was never closed by its user, hence the warning; a
                // failure closing one is logged and the loop carries on with the rest.
                logger.warn("Unclosed stream in transaction: " + entry.getValue());
                entry.getKey().close();
            } catch (Exception e) {
                logger.error("Error while closing stream", e);
            }
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.transactions");
}
