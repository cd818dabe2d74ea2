/*
 * One metric's series of datapoints, keyed by metricId and flagged by isCustom. build sets the id
 * and the flag and leaves datapoints as an empty list for callers to fill.
 */
package com.daltetra.dss_gh.api.models.metrics;

import java.util.ArrayList;
import java.util.List;

public class DSSSavedModelVersionEvaluationMetricDatapoints {
    public String metricId;
    /**
     * Defaults to false, so instances made with the no-arg constructor count as non-custom.
     */
    public boolean isCustom = false;
    public List<DSSMetricDatapoint> datapoints = new ArrayList<>();


    public DSSSavedModelVersionEvaluationMetricDatapoints() {}

    /**
     * Uses the no-arg constructor, so the returned instance always starts with an empty datapoints
     * list.
     */
    public static DSSSavedModelVersionEvaluationMetricDatapoints build(String metricId, boolean isCustom) {
        DSSSavedModelVersionEvaluationMetricDatapoints dssSavedModelVersionEvaluationMetricDatapoints = new DSSSavedModelVersionEvaluationMetricDatapoints();
        dssSavedModelVersionEvaluationMetricDatapoints.metricId = metricId;
        dssSavedModelVersionEvaluationMetricDatapoints.isCustom = isCustom;
        return dssSavedModelVersionEvaluationMetricDatapoints;
    }



    @Override
    public String toString() {
        // The list prints each entry's own toString, e.g.
        // datapoints=[DSSMetricDatapoint{timestamp=5, value=1.0}].
        return "DSSSavedModelVersionEvaluationMetricDatapoints{" +
               "metricId='" + metricId + '\'' +
               ", isCustom='" + isCustom + '\'' +
               ", datapoints=" + datapoints +
               '}';
    }
}
