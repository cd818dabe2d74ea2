/*
 * A File that removes itself and anything below it when closed, for use in try-with-resources.
 */
package com.daltetra.dip.util;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;

import java.io.File;
import java.io.IOException;

/** A temporary file or directory, deleted with its content on close. */
public class AutoDelete extends File implements AutoCloseable {
    private static final long serialVersionUID = 1L;
    private static final DKULogger logger = DKULogger.getLogger("dku.utils.files");

    public AutoDelete(File f) {
        // The path is kept as given, so a relative path is resolved against the working directory
        // at close.
        super(f.getPath());
    }

    @Override
    public void close() {
        try {
            DKUFileUtils.forceDelete(this);
        } catch (IOException e) {
            // The failure is logged, not thrown, so close never hides an exception from the try
            // body.
            logger.warn("Failed to delete " + this, e);
        }
    }
}
