/*
 * Pairs one timestamp with an untyped value; build sets both on a new instance.
 */
package com.daltetra.dss_gh.api.models.metrics;

public class DSSMetricDatapoint {
    /**
     * A primitive long, so an unset timestamp reads 0 rather than null.
     */
    public long timestamp;
    public Object value;

    public static DSSMetricDatapoint build(long timestamp, Object value) {
        DSSMetricDatapoint dssMetricDatapoint = new DSSMetricDatapoint();
        dssMetricDatapoint.timestamp = timestamp;
        dssMetricDatapoint.value = value;
        return dssMetricDatapoint;
    }


    @Override
    public String toString() {
        return "DSSMetricDatapoint{" +
               "timestamp=" + timestamp +
               ", value=" + value +
               '}';
    }
}
