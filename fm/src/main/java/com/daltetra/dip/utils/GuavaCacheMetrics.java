/*
 * Publishes a Guava cache's size and its hit, miss and eviction counts as Dropwizard gauges in one
 * MetricSet.
 */
package com.daltetra.dip.utils;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricSet;
import com.google.common.cache.Cache;

import java.util.HashMap;
import java.util.Map;

public class GuavaCacheMetrics {
    /** Gauges of a Guava cache's size and statistics, named prefix.size, prefix.hitCount... */
    public static MetricSet cacheMetricsSet(String prefix, Cache<?, ?> cache) {
        // Each gauge reads the cache when it is polled, not when it is registered. Guava's stats
        // stay at zero unless the cache was built to record them.
        Map<String, Metric> metrics = new HashMap<>();
        metrics.put(prefix + ".size", (Gauge<Long>) cache::size);
        metrics.put(prefix + ".hitCount", (Gauge<Long>) () -> cache.stats().hitCount());
        metrics.put(prefix + ".missCount", (Gauge<Long>) () -> cache.stats().missCount());
        metrics.put(prefix + ".evictionCount", (Gauge<Long>) () -> cache.stats().evictionCount());
        // The returned set always hands back this same map, so the four names are fixed once the
        // set is created.
        return () -> metrics;
    }
}
