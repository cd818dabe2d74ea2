/*
 * Caches file contents read from a wrapped read-only file system in a Guava cache keyed by
 * RelFile. Each read checks the cached entry against the file's current last-modified time and
 * length, and re-reads on a miss or mismatch. Listings and attributes always go straight to the
 * wrapped file system. The cache is kept current through Journal updates and subtree invalidation,
 * and a RelFileFilter decides which files may be stored. Optional Dropwizard metrics count hits,
 * misses, stale hits, invalidations and updates once registerMetrics has been called.
 */
package com.daltetra.dip.transactions.fs;

import com.codahale.metrics.CachedGauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.daltetra.dip.transactions.fs.ifaces.CachedReadFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;
import com.daltetra.dip.transactions.fs.utils.AcceptAllFilter;
import com.daltetra.dip.transactions.fs.utils.RelFileFilter;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.GuavaCacheMetrics;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

public class LegacyCache extends ReadOnlyFSBase implements CachedReadFS {

    private static final class CacheEntry {
        public final long lastModified;
        public final FileContent content;

        public CacheEntry(FileContent content, long lastModified) {
            this.lastModified = lastModified;
            this.content = content;
        }
    }
    
    /**
     * Inner (non-static) so the size gauge and the Guava stats can read the enclosing cache.
     */
    private class Metrics {
        Meter fullMissMeter = new Meter();
        Meter realHitMeter = new Meter();
        Meter staleHitMeter = new Meter();
        Meter fileInvalidationMeter = new Meter();
        Meter cacheUpdateMeter = new Meter();

        void registerOn(String prefix, MetricRegistry registry) {
            final Map<String, Metric> metricsToRegister = new HashMap<>();
            metricsToRegister.put(prefix + ".fullMiss", fullMissMeter);
            metricsToRegister.put(prefix + ".realHit", realHitMeter);
            metricsToRegister.put(prefix + ".staleHit", staleHitMeter);
            metricsToRegister.put(prefix + ".fileInvalidation", fileInvalidationMeter);
            metricsToRegister.put(prefix + ".cacheUpdate", cacheUpdateMeter);
            metricsToRegister.putAll(GuavaCacheMetrics.cacheMetricsSet(prefix + "", cache).getMetrics());
            // Re-sums at most every five minutes. Each entry is divided by 1024 before adding, so
            // two 1500-byte entries count as 2 KB, not 2.9.
            metricsToRegister.put(prefix + ".bytesWeightKB", new CachedGauge<Long>(5, TimeUnit.MINUTES) {
                @Override
                public Long loadValue() {
                    long total = 0;
                    for(Map.Entry<RelFile, CacheEntry> entry: cache.asMap().entrySet()) {
                        CacheEntry ce = entry.getValue();
                        if (ce != null && ce.content != null) {
                            total += ce.content.getInMemoryLength() / 1024;
                        }
                    }
                    return total;
                }
            });
            // Existing metrics with the same names are removed first, so re-registering under a
            // prefix replaces them instead of failing on duplicates.
            registry.removeMatching((name, metric)->metricsToRegister.containsKey(name));
            registry.registerAll(()->metricsToRegister);
        }
    }

    @Override
    public void registerMetrics(String prefix, MetricRegistry registry) {
        // Only the first call registers; later calls, even with another prefix or registry, do
        // nothing. Until it is called, metrics stays null and every meter update is skipped.
        if (metrics == null) {
            Metrics metrics = new Metrics();
            metrics.registerOn(prefix, registry);
            this.metrics = metrics;
        }
    }
    
    private final ReadOnlyFS fs;
    private final RelFileFilter cacheabilityFilter;
    private final Cache<RelFile, CacheEntry> cache;
    @Nullable private Metrics metrics;

    public LegacyCache(ReadOnlyFS fs) {
        this(fs, new AcceptAllFilter());
    }
    public LegacyCache(ReadOnlyFS fs, RelFileFilter cacheabilityFilter) {
        this.cacheabilityFilter = cacheabilityFilter;
        Cache<RelFile, CacheEntry> cache;
        try {
            // Guava builds this without a size limit or expiry, so entries stay until they are
            // invalidated or replaced.
            cache = CacheBuilder.newBuilder().recordStats().build();
        } catch (NoSuchMethodError e) {
            // Fall back to a cache without stats when recordStats is unavailable
            logger.warn("Failed to create cache with stats recording, retrying without: " + ExceptionUtils.getMessageWithCauses(e));
            cache = CacheBuilder.newBuilder().build();
        }
        this.cache = cache;
        this.fs = fs;
    }

    @Override
    public List<RelFile> listFilesUnordered(RelFile directory) throws IOException {
        return fs.listFilesUnordered(directory);
    }

    @Override
    public FileContentFactory getFileContentFactory() {
        return fs.getFileContentFactory();
    }

    private RelFileAttribute getFileAttributes(RelFile file) throws IOException {
        RelFileAttribute fileAttributes = fs.getAttributes(file);
        // Missing paths and directories are both rejected with an IOException, so content can only
        // be cached for regular files.
        if (fileAttributes == null || fileAttributes.getFileType() != RelFileAttribute.FileType.FILE) {
            throw new IOException("Not a file: " + file);
        }
        return fileAttributes;
    }

    private CacheEntry getFromCache(RelFile file) throws IOException {
        CacheEntry entry = cache.getIfPresent(file);
        // Attributes are fetched even on a hit, because they are needed to validate the entry; a
        // read of a non-file therefore always throws, whether or not it is cached.
        RelFileAttribute fileAttributes = getFileAttributes(file);
        if (entry == null) {
            if (metrics != null) {
                metrics.fullMissMeter.mark();
            }
        } else if (entry.lastModified != fileAttributes.getLastModified()
                || entry.content.getInMemoryLength() != fileAttributes.getLength()) {
            if (metrics != null) {
                metrics.staleHitMeter.mark();
            }
        } else {
            if (metrics != null) {
                metrics.realHitMeter.mark();
            }
            return entry;
        }
        // Content read on a miss is returned even when the filter rejects it; it is just not
        // stored.
        FileContent content = fs.readContentUnsafe(file);
        entry = new CacheEntry(content, fileAttributes.getLastModified());
        if (cacheabilityFilter.accept(this, file)) {
            cache.put(file, entry);
        }
        return entry;
    }

    @Override
    public void invalidate(RelFile file) {
        List<RelFile> toInvalidate = new ArrayList<>();
        // Collects every cached key for which the given file is an ancestor, so invalidating a
        // directory drops its whole subtree from the cache.
        for (RelFile rf : cache.asMap().keySet()) {
            if (file.isAncestorOf(rf)) {
                toInvalidate.add(rf);
            }
        }
        if (metrics != null) {
            metrics.fileInvalidationMeter.mark(toInvalidate.size());
        }
        cache.invalidateAll(toInvalidate);
    }
    
    private void updateCache(RelFile file, FileContent content) throws IOException {
        boolean cacheable = cacheabilityFilter.accept(this, file);
        // Content that may not be held in memory, or that the filter rejects, is not stored, and
        // any older entry is removed so it cannot be served later.
        if (!content.isPossiblyNotStoredInMemory() && cacheable) {
            // The timestamp comes from the wrapped file system, so this must run after the journal
            // has been applied there; otherwise the entry would carry the old time and be seen as
            // stale.
            long lastModified = getFileAttributes(file).getLastModified();
            CacheEntry entry = new CacheEntry(content, lastModified);
            if (metrics != null) {
                metrics.cacheUpdateMeter.mark();
            }
            cache.put(file, entry);
        } else {
            cache.invalidate(file);
        }
    }

    @Override
    public void updateCache(Journal journal) throws IOException {
        // Deletions only invalidate and created directories are ignored; written files are then
        // refreshed one by one.
        for (RelFile rf : journal.deletedFiles) {
            invalidate(rf);
        }
        for (RelFile rf : journal.deletedDirectories) {
            invalidate(rf);
        }
        for (Journal.WrittenFile wf : journal.getWrittenFiles()) {
            // Written files without content, such as those from a deserialized journal, are
            // skipped and may leave an old entry in place.
            if (wf.content != null) {
                updateCache(wf.file, wf.content);
            }
        }
    }

    @Override
    public RelFileAttribute getAttributes(RelFile file) throws IOException {
        return fs.getAttributes(file);
    }

    @Override
    public FileContent readContentUnsafe(RelFile file) throws IOException {
        return getFromCache(file).content;
    }

    @Override
    public void inspectionData(Appendable sb) throws IOException {
        // Writes one line per cached entry: its path, a tab, then the content's inspection data or
        // "no_content".
        for (Map.Entry<RelFile, CacheEntry> entry : cache.asMap().entrySet()) {
            CacheEntry ce = entry.getValue();
            sb.append(entry.getKey().getFullPath()).append("\t");
            if (ce != null && ce.content != null) {
                sb.append(ce.content.inspectionData()).append("\n");
            } else {
                sb.append("no_content\n");
            }
        }
    }

    @Override
    public String fullDumpItem(String path) {
        // Only looks in the cache and returns null when the path is absent, without reading the
        // wrapped file system.
        CacheEntry ce = cache.getIfPresent(RelFile.fromPath(path));
        if (ce != null && ce.content != null) {
            return ce.content.fullDumpObject();
        } else {
            return null;
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.transactions.readfs");
}
