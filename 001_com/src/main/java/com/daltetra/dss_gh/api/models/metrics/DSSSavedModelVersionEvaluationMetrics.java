/*
 * Groups the evaluation metric series for one saved model version: the identifier names the
 * version, and each list entry holds one metric's datapoints.
 */
package com.daltetra.dss_gh.api.models.metrics;

import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelVersionIdentifier;

import java.util.ArrayList;
import java.util.List;

public class DSSSavedModelVersionEvaluationMetrics {
    public DSSSavedModelVersionIdentifier dssSavedModelVersionIdentifier;
    /**
     * Starts empty, so series can be appended after the no-arg constructor.
     */
    public List<DSSSavedModelVersionEvaluationMetricDatapoints> evaluationMetrics = new ArrayList<>();

    public DSSSavedModelVersionEvaluationMetrics() {}

    @Override
    public String toString() {
        // Embeds the identifier's own toString and each series' own toString.
        return "DSSSavedModelVersionEvaluationMetrics{" +
               "dssSavedModelVersionIdentifier=" + dssSavedModelVersionIdentifier +
               ", evaluationMetrics=" + evaluationMetrics +
               '}';
    }
}
