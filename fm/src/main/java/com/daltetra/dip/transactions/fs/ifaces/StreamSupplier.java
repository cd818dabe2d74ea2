/*
 * A source of a fresh InputStream, which may fail with IOException while opening.
 */
package com.daltetra.dip.transactions.fs.ifaces;

import java.io.IOException;
import java.io.InputStream;

public interface StreamSupplier {
    InputStream openStream() throws IOException;
}
