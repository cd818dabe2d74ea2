/*
 * Adds cache upkeep to read access: invalidate drops entries by path and updateCache applies a
 * whole journal. The remaining methods report on the cache through a metric registry, an
 * Appendable, or a string for each path.
 */
package com.daltetra.dip.transactions.fs.ifaces;

import com.codahale.metrics.MetricRegistry;
import com.daltetra.dip.transactions.fs.Journal;
import com.daltetra.dip.transactions.fs.RelFile;

import java.io.IOException;

/**
 * A read-only file system caching another one. updateCache is told of each committed journal.
 */
public interface CachedReadFS extends ReadOnlyFS {
    /**
     * Drops what is cached for the file and all its descendants.
     */
    void invalidate(RelFile file);

    void updateCache(Journal journal) throws IOException;

    void registerMetrics(String prefix, MetricRegistry registry);

    void inspectionData(Appendable sb) throws IOException;

    String fullDumpItem(String path);
}
