/*
 * Wraps a read-only filesystem and keeps in-memory caches of directory listings, attributes, paths
 * known to be files, and file contents. Listing, existence, type and read queries are answered
 * from those caches when possible; otherwise they go to the underlying filesystem and store what
 * it returns. Paths rejected by the cacheability filter bypass every cache. The caches are guarded
 * by the instance monitor, and the lookup methods call the underlying filesystem outside that
 * lock. Journals invalidate deleted and created paths and store written contents, and metrics can
 * be registered once.
 */
package com.daltetra.dip.transactions.fs.imfs;

import com.codahale.metrics.CachedGauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.daltetra.dip.transactions.fs.ConcreteRelFileAttribute;
import com.daltetra.dip.transactions.fs.FileContent;
import com.daltetra.dip.transactions.fs.FileContentFactory;
import com.daltetra.dip.transactions.fs.Journal;
import com.daltetra.dip.transactions.fs.ReadOnlyFSBase;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.CachedReadFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;
import com.daltetra.dip.transactions.fs.utils.AcceptAllFilter;
import com.daltetra.dip.transactions.fs.utils.RelFileFilter;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.GuavaCacheMetrics;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * Read-only filesystem caching listings, attributes, file presences and contents of an underlying filesystem.
 */
public class InMemoryCache extends ReadOnlyFSBase implements CachedReadFS {

    /**
     * Maps each directory to the set of its children as returned by the underlying filesystem; it
     * is sorted so that invalidation can walk a subtree through tailSet.
     */
    private final TreeMap<RelFile, Set<RelFile>> cachedListings = new TreeMap<>();
    private final TreeMap<RelFile, RelFileAttribute> cachedAttributes = new TreeMap<>();
    /**
     * Paths known to be files, because they were read or written; kept sorted so that ceiling can
     * find a file inside a directory.
     */
    private final TreeSet<RelFile> cachedFilePresences = new TreeSet<>();

    /**
     * Built with no size or expiry limit, so entries leave only through explicit invalidation.
     */
    private final Cache<RelFile, FileContent> cachedContents;
    private final RelFileFilter cacheabilityFilter;
    private ReadOnlyFS base; // for some testing, we need to change it
    /**
     * When true, a lookup of a missing path caches the listing of its nearest existing ancestor,
     * so repeated misses are answered without the underlying filesystem.
     */
    private final boolean negativeCachingEnabled;

    @Nullable
    private Metrics metrics;

    /**
     * Caches every path and enables negative caching.
     */
    public InMemoryCache(ReadOnlyFS base) {
        this(base, new AcceptAllFilter(), true);
    }

    public InMemoryCache(ReadOnlyFS base, RelFileFilter cacheabilityFilter, boolean negativeCachingEnabled) {
        this.cacheabilityFilter = cacheabilityFilter;
        this.negativeCachingEnabled = negativeCachingEnabled;
        this.base = base;
        Cache<RelFile, FileContent> cache;
        try {
            cache = CacheBuilder.newBuilder().recordStats().build();
        } catch (NoSuchMethodError e) {
            // some guava versions do not support recordStats
            logger.warn("Failed to create cache with stats recording, retrying without: " + ExceptionUtils.getMessageWithCauses(e));
            // Fallback content cache with no statistics recording.
            cache = CacheBuilder.newBuilder().build();
        }
        cachedContents = cache;
    }

    /**
     * Meters for invalidations and updates plus gauges over the caches, registered under a common
     * prefix.
     */
    private class Metrics {
        Meter cacheInvalidation;
        Meter cacheUpdate;

        void registerOn(String prefix, MetricRegistry registry) {
            final HashMap<String, Metric> metricsToRegister = new HashMap<>();
            metricsToRegister.put(prefix + ".fileInvalidation", cacheInvalidation);
            metricsToRegister.put(prefix + ".cacheUpdate", cacheUpdate);

            // Each entry's length is divided by 1024 before summing, so truncation happens per
            // entry: two 1000-byte contents report 0 KB although together they exceed 1 KB.
            // CachedGauge recomputes the value at most every five minutes.
            metricsToRegister.put(prefix + ".bytesWeight" + "KB", new CachedGauge<Long>(5, TimeUnit.MINUTES) {
                @Override
                public Long loadValue() {
                    long total = 0;
                    // Takes the outer instance's lock, because that lock guards all cache
                    // structures.
                    synchronized (InMemoryCache.this) {
                        for (Map.Entry<RelFile, FileContent> entry : cachedContents.asMap().entrySet()) {
                            FileContent ce = entry.getValue();
                            total += ce.getInMemoryLength() / 1024;
                        }
                    }
                    return total;
                }
            });

            metricsToRegister.put(prefix + ".nbListings", new CachedGauge<Long>(5, TimeUnit.MINUTES) {
                @Override
                public Long loadValue() {
                    synchronized (InMemoryCache.this) {
                        return (long) cachedListings.size();
                    }
                }
            });

            metricsToRegister.put(prefix + ".nbAttributes", new CachedGauge<Long>(5, TimeUnit.MINUTES) {
                @Override
                public Long loadValue() {
                    synchronized (InMemoryCache.this) {
                        return (long) cachedAttributes.size();
                    }
                }
            });

            metricsToRegister.put(prefix + ".nbFilePresences", new CachedGauge<Long>(5, TimeUnit.MINUTES) {
                @Override
                public Long loadValue() {
                    synchronized (InMemoryCache.this) {
                        return (long) cachedFilePresences.size();
                    }
                }
            });

            metricsToRegister.putAll(GuavaCacheMetrics.cacheMetricsSet(prefix, cachedContents).getMetrics());
            // Drops any metrics already registered under these names, so registerAll does not fail
            // on duplicates when a registry is reused.
            registry.removeMatching((name, metric) -> metricsToRegister.containsKey(name));
            registry.registerAll(() -> metricsToRegister);
        }

        Metrics() {
            cacheInvalidation = new Meter();
            cacheUpdate = new Meter();
        }

    }

    @Override
    public synchronized void registerMetrics(String prefix, MetricRegistry registry) {
        // Only the first call registers anything; later calls are ignored, even if they pass a
        // different prefix or registry.
        if (metrics == null) {
            Metrics newMetrics = new Metrics();
            newMetrics.registerOn(prefix, registry);
            // Assigned only after registration succeeds, so a failing registration leaves metrics
            // null and invalidations and updates go uncounted.
            metrics = newMetrics;
        }
    }


    @VisibleForTesting
    synchronized void setBaseFS(ReadOnlyFS base) {
        this.base = base;
    }

    @Override
    public List<RelFile> listFilesUnordered(RelFile directory) throws IOException {
        // A directory the filter rejects is listed by the underlying filesystem every time, and
        // nothing is stored.
        if (!cacheabilityFilter.accept(this, directory)) {
            return base.listFilesUnordered(directory);
        }
        Set<RelFile> listing;
        // The lock covers only the map access. Two threads can therefore both miss, both list the
        // directory, and the later put wins.
        synchronized (this) {
            listing = cachedListings.get(directory);
        }
        if (listing == null) {
            // Copied into a HashSet for fast membership checks in getCachedExists. A fresh
            // ArrayList is returned so that callers cannot alter the cached set.
            listing = new HashSet<>(base.listFilesUnordered(directory));
            synchronized (this) {
                cachedListings.put(directory, listing); // Warning if you add a file to a directory, you need to invalidate it
            }
        }
        return new ArrayList<>(listing);
    }

    @Override
    public FileContentFactory getFileContentFactory() {
        return base.getFileContentFactory();
    }

    @Override
    public FileContent readContentUnsafe(RelFile file) throws IOException {
        if (!cacheabilityFilter.accept(this, file)) {
            return base.readContentUnsafe(file);
        }
        FileContent content;
        synchronized (this) {
            content = cachedContents.getIfPresent(file);
        }
        if (content == null) {
            content = base.readContentUnsafe(file);
            synchronized (this) {
                // Recording the path as a file lets getCachedAttributes infer the parent
                // directories and lets isFile answer without the underlying filesystem.
                cachedFilePresences.add(file);
                cachedContents.put(file, content);
            }
        }
        return content;
    }

    @Nullable
    private static RelFile longestPrefixChild(Set<RelFile> files, RelFile key) {
        if (key.isRoot()) {
            return null;
        }
        do {
            if (files.contains(key.getParent())) {
                return key;
            }
            key = key.getParent();
        } while (!key.isRoot());
        return null;
    }

    /**
     * Must be called under the lock. Directories known only from listings or from contained files
     * get synthetic attributes with -1 for time and size.
     */
    private RelFileAttribute getCachedAttributes(RelFile file) {
        RelFileAttribute attributes = cachedAttributes.get(file);
        if (attributes != null) {
            return attributes;
        }
        if (cachedListings.containsKey(file)) {
            return new ConcreteRelFileAttribute(file, RelFileAttribute.FileType.DIRECTORY,-1L,-1L);
        }
        // The smallest cached file at or after this path; if it lies strictly inside the path, the
        // path must be a directory.
        RelFile potentialFileInsideDirectory = cachedFilePresences.ceiling(file);
        if (potentialFileInsideDirectory != null && potentialFileInsideDirectory.isStrictChildOf(file)) {
            return new ConcreteRelFileAttribute(file, RelFileAttribute.FileType.DIRECTORY,-1L,-1L);
        }
        return null;
    }

    @Override
    public RelFileAttribute getAttributes(RelFile file) throws IOException {
        if (!cacheabilityFilter.accept(this, file)) {
            return base.getAttributes(file);
        }
        RelFileAttribute attributes;
        synchronized (this) {
            // A definite absence known from cached listings returns null without consulting the
            // underlying filesystem.
            if (Boolean.FALSE.equals(getCachedExists(file))) {
                return null;
            }
            attributes = getCachedAttributes(file);
        }
        if (attributes == null) {
            attributes = base.getAttributes(file);
            if (attributes == null) {
                if (negativeCachingEnabled) {
                    // The file itself is missing, so the search for an existing directory starts
                    // at its parent.
                    if (!file.isRoot()) {
                        file = file.getParent();
                    }
                    // Stops before the root, so the root listing is never cached by this loop.
                    while (!file.isRoot()) {
                        // The listing result is discarded; only its side effect of filling
                        // cachedListings matters. Example: if /a/b/c is missing and /a/b exists,
                        // /a/b is listed, and a later exists(/a/b/c) returns false from the cache.
                        if (isDirectory(file)) {
                            // cache the listing of the closest existing ancestor so later lookups of missing files hit the cache
                            listFilesUnordered(file);
                            break;
                        } else {
                            file = file.getParent();
                        }
                    }
                }
            } else {
                synchronized (this) {
                    // In this branch file has not been reassigned, so the attributes are stored
                    // under the requested path.
                    cachedAttributes.put(file, attributes);
                }
            }
        }
        return attributes;
    }

    /**
     * Returns TRUE when the path is known to exist, FALSE when a cached listing proves it absent,
     * and null when the caches cannot tell.
     */
    private Boolean getCachedExists(RelFile file) {
        RelFileAttribute attribute = getCachedAttributes(file);
        if (attribute != null) {
            return true;
        }
        if (!file.isRoot()) {
            RelFile longestPrefixChild = longestPrefixChild(cachedListings.keySet(), file); // one lookup per path level
            // Example: if /a is listed without b, any path under /a/b is reported absent, however
            // deep it is.
            if (longestPrefixChild != null && !cachedListings.get(longestPrefixChild.getParent()).contains(longestPrefixChild)) {
                // a cached ancestor listing does not contain the next path element, so the file cannot exist
                return false;
            }
        }
        if (!file.isRoot()) {
            // Falls back to the direct parent's listing when the ancestor check did not decide.
            Set<RelFile> parentListing = cachedListings.get(file.getParent());
            if (parentListing != null) {
                return parentListing.contains(file);
            }
        }
        return null;
    }

    @Override
    public boolean exists(RelFile file) throws IOException {
        Boolean cachedExists;
        synchronized (this) {
            cachedExists = getCachedExists(file);
        }
        // Unknown presence goes through getAttributes, which also fills the caches for later
        // calls.
        if (cachedExists == null) {
            RelFileAttribute attributes = getAttributes(file);
            return attributes != null;
        }
        return cachedExists;
    }

    @Override
    public boolean isFile(RelFile file) throws IOException {
        boolean isPresenceCached;
        synchronized (this) {
            if (Boolean.FALSE.equals(getCachedExists(file))) {
                return false;
            }
            // A path recorded as a file answers true at once; otherwise the decision is left to
            // the base class.
            isPresenceCached = cachedFilePresences.contains(file);
        }
        return isPresenceCached || super.isFile(file);
    }

    @Override
    public boolean isDirectory(RelFile file) throws IOException {
        boolean isPresenceCached;
        synchronized (this) {
            if (Boolean.FALSE.equals(getCachedExists(file))) {
                return false;
            }
            isPresenceCached = cachedFilePresences.contains(file);
        }
        // A path recorded as a file is never reported as a directory.
        return !isPresenceCached && super.isDirectory(file);
    }

    /**
     *
     * @return Number of files removed
     */
    private int invalidate(NavigableSet<RelFile> filesInCache, RelFile pathToInvalidate, Cache<RelFile, ?> associatedCacheToClear) {
        int count = 0;
        Iterator<RelFile> iterator = filesInCache.tailSet(pathToInvalidate).iterator();
        while (iterator.hasNext()) {
            RelFile rf = iterator.next();
            if (!pathToInvalidate.isAncestorOf(rf)) {
                break;
            }
            if (associatedCacheToClear != null) {
                associatedCacheToClear.invalidate(rf);
            }
            iterator.remove();
            count++;
        }
        return count;
    }

    @Override
    public synchronized void invalidate(RelFile pathToInvalidate) {
        int invalidatedCount = 0;
        invalidatedCount += invalidate(cachedFilePresences, pathToInvalidate, cachedContents);
        // Listings are cleared starting from the parent, because the parent's listing may include
        // the path. Invalidating /a/b therefore also drops sibling listings such as /a/x; at the
        // root, the walk starts from the root itself.
        invalidatedCount += invalidate(cachedListings.navigableKeySet(), MoreObjects.firstNonNull(pathToInvalidate.getParent(), RelFile.root()), null);
        invalidatedCount += invalidate(cachedAttributes.navigableKeySet(), pathToInvalidate, null);
        if (metrics != null) {
            // Marked with the total number of entries removed across all three structures.
            metrics.cacheInvalidation.mark(invalidatedCount);
        }
    }

    @VisibleForTesting
    synchronized void updateCache(RelFile file, FileContent content) throws IOException {
        // The filter is evaluated while holding the lock.
        boolean cacheable = cacheabilityFilter.accept(this, file);
        // Uses the current time as the modification time and the uncompressed length as the size.
        ConcreteRelFileAttribute attributes = new ConcreteRelFileAttribute(file, RelFileAttribute.FileType.FILE,System.currentTimeMillis(),content.getUncompressedLength());
        // Content that may not be held in memory, or that belongs to a rejected path, is not kept,
        // and any stale cached copy is dropped.
        if (content.isPossiblyNotStoredInMemory() || !cacheable) {
            cachedContents.invalidate(file);
        } else {
            cachedContents.put(file, content);
        }
        if (cacheable) {
            cachedFilePresences.add(file);
            cachedAttributes.put(file, attributes);
            // The written file may be a new entry, so the parent listing is dropped and fetched
            // again on the next listFilesUnordered.
            cachedListings.remove(MoreObjects.firstNonNull(file.getParent(), RelFile.root()));
            if (metrics != null) {
                metrics.cacheUpdate.mark();
            }
        }
    }

    @Override
    public synchronized void updateCache(Journal journal) throws IOException {
        for (RelFile rf : journal.deletedFiles) {
            invalidate(rf);
        }

        for (RelFile rf : journal.deletedDirectories) {
            invalidate(rf);
        }

        for (RelFile rf : journal.createdDirectories) {
            invalidate(rf);
        }

        for (Journal.WrittenFile wf : journal.getWrittenFiles()) {
            // Written files without content are invalidated, so they are reloaded on next use.
            if (wf.content != null) {
                updateCache(wf.file, wf.content);
            } else {
                invalidate(wf.file);
            }
        }
    }

    @Override
    public void inspectionData(Appendable sb) throws IOException {
        // Runs without the lock and reads the cache's concurrent map view, so entries changed
        // during the loop may or may not appear.
        for (Map.Entry<RelFile, FileContent> entry : cachedContents.asMap().entrySet()) {
            sb.append(entry.getKey().getFullPath()).append("\t");
            sb.append(entry.getValue().inspectionData()).append("\n");
        }
    }

    @Override
    public synchronized String fullDumpItem(String path) {
        // Looks only at cached contents, and returns null when the path has no cached content.
        FileContent content = cachedContents.getIfPresent(RelFile.fromPath(path));
        if (content != null) {
            return content.fullDumpObject();
        }
        return null;
    }

    /**
     * Used by the constructor to report the fallback to a cache without statistics.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.transactions.inmemorycache");
}
