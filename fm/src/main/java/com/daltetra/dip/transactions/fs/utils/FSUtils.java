/*
 * File-system helpers: summing file lengths under a directory, and a builder that syncs one file
 * system into another on a thread pool. RecursiveSync is set up through its chained setters and
 * then run once; run lists the source, submits one task per path, waits for all of them, and then
 * adds up the per-thread counters.
 */
package com.daltetra.dip.transactions.fs.utils;

import com.daltetra.dip.transactions.fs.InMemoryFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.utils.copy.StreamCopyMethod;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

public class FSUtils {
    /**
     * Filled by run: files skipped for an equal hash, and files copied as counted by the copy
     * methods.
     */
    public static class CopyStats {
        public long nbFilesCopied;
        public long nbFilesSkipped;
    }

    public enum OverwriteMode {
        /** A file whose destination already has the same content hash is not copied again. */
        SKIP_UNLESS_HASH_CHANGED
    }

    public static RecursiveSync newRecursiveSync() {
        return new RecursiveSync();
    }

    /** Total length of the files under directory. */
    public static long calculateSize(InMemoryFS fs, RelFile directory) throws IOException {
        long size = 0;
        for (RelFile rf : fs.listRecursive(directory)) {
            // Adds each length from listRecursive; an empty directory gives 0.
            size += fs.getLength(rf);
        }
        return size;
    }

    /**
     * Copies every file of the source to the same path in the destination, on parallelism threads,
     * each with its own copy method. Destination files absent from the source are left in place.
     */
    public static class RecursiveSync {
        /**
         * The pool size given to Executors.newFixedThreadPool, which throws
         * IllegalArgumentException for zero or less.
         */
        private int parallelism = 1;
        /**
         * Left null, every file is copied.
         */
        private OverwriteMode overwriteMode;
        private ReadOnlyFS from;
        private ReadWriteFS to;

        public RecursiveSync parallelism(int parallelism) {
            this.parallelism = parallelism;
            return this;
        }

        public RecursiveSync overwriteMode(OverwriteMode overwriteMode) {
            this.overwriteMode = overwriteMode;
            return this;
        }

        public RecursiveSync from(ReadOnlyFS from) {
            this.from = from;
            return this;
        }

        public RecursiveSync to(ReadWriteFS to) {
            this.to = to;
            return this;
        }

        public CopyStats run() throws IOException {
            // Each pool thread creates one StreamCopyMethod on first use and registers it here, so
            // at most parallelism methods exist; the list is synchronized because threads add to
            // it concurrently.
            List<StreamCopyMethod> methods = Collections.synchronizedList(new ArrayList<>());
            ThreadLocal<StreamCopyMethod> method = ThreadLocal.withInitial(() -> {
                StreamCopyMethod m = new StreamCopyMethod();
                methods.add(m);
                return m;
            });
            AtomicLong skipped = new AtomicLong();
            ExecutorService pool = Executors.newFixedThreadPool(parallelism);
            try {
                List<Future<?>> futures = new ArrayList<>();
                for (RelFile rf : from.listRecursive(RelFile.root())) {
                    futures.add(pool.submit(() -> {
                        // Skips only when the destination already has a file at the path whose
                        // hash equals the source's.
                        if (overwriteMode == OverwriteMode.SKIP_UNLESS_HASH_CHANGED && to.isFile(rf)
                                && Arrays.equals(from.getHash(rf), to.getHash(rf))) {
                            skipped.incrementAndGet();
                            return null;
                        }
                        // The parent is created first because the destination may lack it; no
                        // attributes are passed, so the copy method gets none.
                        to.makeDirectory(rf.getParent());
                        method.get().copyFile(from, rf, null, to, rf, null);
                        return null;
                    }));
                }
                // Waits in submission order; the first failing task ends the wait, and its cause
                // is rethrown, unwrapped if it is an IOException and wrapped otherwise.
                for (Future<?> f : futures) {
                    f.get();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while copying files", e);
            } catch (ExecutionException e) {
                throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
            } finally {
                // shutdownNow interrupts tasks still running after a failure and lets the pool
                // threads end after success.
                pool.shutdownNow();
            }
            CopyStats stats = new CopyStats();
            stats.nbFilesSkipped = skipped.get();
            // Copy counts are summed across threads, and each method is closed once its stats have
            // been read.
            for (StreamCopyMethod m : methods) {
                stats.nbFilesCopied += m.getStats().nbFilesCopied;
                m.close();
            }
            return stats;
        }
    }
}
