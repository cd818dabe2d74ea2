/*
 * Builds LimitedLogContext objects whose limit comes from a shared static registry of per-id
 * limits. The registry is filled from prefixed Properties keys or from a JSON map. Configuration
 * must run before get, because each context reads its limit once when it is built. Ids without a
 * positive registered value fall back to 100.
 */
package com.daltetra.dip.logging;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nullable;

import org.apache.log4j.Level;

public class LimitedLogFactory {

    public static final int DEFAULT_LIMIT = 100;
    public static final String CONF_PREFIX = "logging.limit.";
    public static final String SPARK_CONF = "spark.dku.limitedLogs";

    private static final Map<String, Long> REGISTRY = new HashMap<>();

    public static LimitedLogContext get(DKULogger logger, String id) {
        return get(logger, id, Level.DEBUG);
    }

    /**
     * An id whose registered value is null or not positive logs an info note and keeps
     * DEFAULT_LIMIT, while an absent id uses the default silently.
     */
    public static LimitedLogContext get(DKULogger logger, String id, Level level) {
        long limit = DEFAULT_LIMIT;
        synchronized (REGISTRY) {
            if (REGISTRY.containsKey(id)) {
                if (REGISTRY.get(id) == null) {
                    logger.info("NaN limited logger " + id + ", defaulting to " + limit);
                } else if (REGISTRY.get(id) <=0 ) {
                    logger.info("Limited logger " + id + " <= 0, defaulting to " + limit);
                } else {
                    limit  = REGISTRY.get(id);
                }
            }
        }
        return new LimitedLogContext(logger, limit, level);
    }

    public static void configure(Properties conf) {
        for(String name: conf.stringPropertyNames()) {
            if(!name.startsWith(CONF_PREFIX)) continue;
            String value = conf.getProperty(name);
            Long limit;
            try {
                limit = Long.parseLong(value);
            } catch(NumberFormatException nfe) {
                // A non-numeric value is stored as null rather than skipped, so get later reports
                // it and uses the default.
                limit = null;
            }
            // The key minus its prefix is the id, e.g. "logging.limit.scan=5" registers id "scan"
            // with limit 5.
            register(name.substring(CONF_PREFIX.length()), limit);
        }
    }

    public static void configure(String json) {
        Map<String, Long> map = JSON.parse(json, new TypeToken<Map<String, Long>>(){});
        for (String id : map.keySet()) {
            register(id, map.get(id));
        }
    }

    public static String toJSON() {
        return JSON.toJsonObject(REGISTRY).toString();
    }


    private static void register(String id, @Nullable Long limit) {
        synchronized (REGISTRY) {
            REGISTRY.put(id, limit);
        }
    }

}
