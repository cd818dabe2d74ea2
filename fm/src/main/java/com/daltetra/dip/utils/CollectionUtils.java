/*
 * Collects map entries back into a map; duplicate keys throw IllegalStateException, as
 * Collectors.toMap does.
 */
package com.daltetra.dip.utils;

import java.util.Map;
import java.util.stream.Collector;
import java.util.stream.Collectors;

public class CollectionUtils {
    public static <K, V> Collector<Map.Entry<K, V>, ?, Map<K, V>> entriesToMap() {
        return Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue);
    }
}
