/*
 * Holds one static Dropwizard MetricRegistry shared process-wide: JVM gauge sets are registered
 * under dotted prefixes, the registry can be exposed over JMX, code blocks are timed with
 * closeable contexts, and long values are published through settable gauges found by key. Every
 * helper uses that one registry, so metric names are global and a name already taken by one metric
 * type cannot be reused by another.
 */
package com.daltetra.dip;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.JmxReporter;
import com.codahale.metrics.JvmAttributeGaugeSet;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.MetricSet;
import com.codahale.metrics.Timer;
import com.codahale.metrics.jvm.ClassLoadingGaugeSet;
import com.codahale.metrics.jvm.GarbageCollectorMetricSet;
import com.codahale.metrics.jvm.MemoryUsageGaugeSet;
import com.codahale.metrics.jvm.ThreadStatesGaugeSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DSSMetrics {
    static MetricRegistry registry = new MetricRegistry();
    
    public static MetricRegistry registry() {
        return registry;
    }
    
    
    /**
     * MetricRegistry.register rejects a name that already exists, so calling this a second time
     * throws IllegalArgumentException.
     */
    public static void registerJVMMetrics() {
        recRegistryAll("jvm.threads.", new ThreadStatesGaugeSet());
        recRegistryAll("jvm.memory.", new MemoryUsageGaugeSet());
        recRegistryAll("jvm.gc.", new GarbageCollectorMetricSet());
        recRegistryAll("jvm.classes.", new ClassLoadingGaugeSet());
        recRegistryAll("jvm.attrs.", new JvmAttributeGaugeSet());
    }
    
    public static void startJMXReporter() {
        final JmxReporter reporter = JmxReporter.forRegistry(registry()).build();
        reporter.start();
    }
    
    /**
     * Flattens nested sets: a nested set "x" under prefix "jvm.a." recurses with prefix
     * "jvm.a.x.", so its leaf "n" becomes "jvm.a.x.n".
     */
    public static void recRegistryAll(String prefix, MetricSet metricSet) {
        for(Map.Entry<String, Metric> e : metricSet.getMetrics().entrySet()) {
            Metric metric = e.getValue();
            if(metric instanceof MetricSet) {
                recRegistryAll(prefix + e.getKey() + ".", (MetricSet)metric);
            } else {
                registry.register(prefix + e.getKey(), metric);
            }
        }
    }
    
    /**
     * Base type for try-with-resources; its close does nothing, so FakeTimeCtx records no timing
     * while caller code stays the same.
     */
    public static abstract class TimeCtx implements AutoCloseable {
        @Override 
        public void close() {
        }
    }
    
    public static class RealTimeCtx extends TimeCtx {
        Timer.Context context;
        
        RealTimeCtx(Timer.Context context) {
            this.context = context;
        }
        
        @Override 
        public void close() {
            // Stops the timer and records the time elapsed since the context was created.
            context.close();
        }
    }
    
    public static class FakeTimeCtx extends TimeCtx {
    }
    
    /**
     * registry.timer gets or creates the timer with this name, so repeated calls with one name
     * share one timer.
     */
    public static TimeCtx timeCtx(String x) {
        return new RealTimeCtx(registry.timer(x).time());
    }
    
    public static TimeCtx timeCtx(Timer timer) {
        return new RealTimeCtx(timer.time());
    }
    
    /**
     * With condition false, no timer is looked up or registered and close has no effect.
     */
    public static TimeCtx timeCtxIf(boolean condition, String x) {
        if (condition) {
            return new RealTimeCtx(registry.timer(x).time());
        } else {
            return new FakeTimeCtx();
        }
    }
    
    public static class MTimeCtx implements AutoCloseable {
        private final List<Timer.Context> contexts;

        MTimeCtx(List<Timer.Context> contexts) {
            this.contexts = contexts;
        }

        @Override
        public void close() {
            // Stops timers in the order the names were given, so mtimeCtx("a", "b") records nearly
            // the same elapsed time into both.
            for (Timer.Context context : contexts) {
                context.close();
            }
        }
    }

    public static MTimeCtx mtimeCtx(String... names) {
        List<Timer.Context> ctxs = new ArrayList<>();
        for (String name : names) {
            ctxs.add(registry.timer(name).time());
        }
        return new MTimeCtx(ctxs);
    }

    /**
     * volatile so a value set on one thread is seen by reporter threads; reads 0 until first set.
     */
    public static class SettableLongGauge implements Gauge<Long> {
        private volatile long value = 0;


        public void setValue(long value) {
            this.value = value;
        }

        @Override
        public Long getValue() {
            return value;
        }
    }
    
    /**
     * Returns the metric already under key or registers a new gauge; if key holds another metric
     * type, the cast throws ClassCastException.
     */
    public static SettableLongGauge settableLongGauge(String key) {
        Metric metric = registry.getMetrics().get(key);
            if (metric == null) {
            metric = new SettableLongGauge();
            registry.register(key, metric);
        }
        return (SettableLongGauge) metric;
    }

    /**
     * Same lookup as settableLongGauge, but a new gauge gets its value before registration, so it
     * never reports 0 first.
     */
    public static void setSettableLongGauge(String key, long value) {
        Metric metric = registry.getMetrics().get(key);
        
        if (metric == null) {
            SettableLongGauge slg = new SettableLongGauge();
            slg.setValue(value);
            registry.register(key, slg);
        } else {
            ((SettableLongGauge) metric).setValue(value);
        }
    }

}
