/*
 * Value holder for one named custom metric with a value and a valuestd. Both are untyped Objects,
 * so any boxed number or other value fits, and build fills all three fields in one call.
 */
package com.daltetra.dss_gh.api.models.metrics;

public class DSSCustomMetric {
    public String customMetricName;
    public Object value;
    public Object valuestd;


    /**
     * Stores the arguments as given, nulls included, with no checks.
     */
    public static DSSCustomMetric build(String customMetricName, Object value, Object valuestd) {
        DSSCustomMetric dssCustomMetric = new DSSCustomMetric();
        dssCustomMetric.customMetricName = customMetricName;
        dssCustomMetric.value = value;
        dssCustomMetric.valuestd = valuestd;
        return dssCustomMetric;
    }

    @Override
    public String toString() {
        return "DSSCustomMetric{" +
               "customMetricName='" + customMetricName + '\'' +
               ", value=" + value +
               ", valuestd=" + valuestd +
               '}';
    }
}
