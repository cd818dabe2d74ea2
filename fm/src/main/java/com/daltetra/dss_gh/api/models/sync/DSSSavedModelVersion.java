/*
 * Holds one saved model version by full id, creation date, name and an opaque details map,
 * together with its custom metrics and evaluation metric datapoints. It sits in
 * DSSSavedModel.savedModelVersions. toString prints every field, including both metric lists
 * through their own toString.
 */
package com.daltetra.dss_gh.api.models.sync;

import com.daltetra.dss_gh.api.models.metrics.DSSCustomMetric;
import com.daltetra.dss_gh.api.models.metrics.DSSSavedModelVersionEvaluationMetricDatapoints;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DSSSavedModelVersion {

    public String fullModelVersionId;
    public String savedModelVersionCreationDate;
    public String name;

    public Map<String, Object> details = new HashMap<>();            // DSS defined; content doesn't matter for us
    /**
     * Both metric lists start empty, so a version with no metrics prints [] rather than null.
     */
    public List<DSSCustomMetric> customMetrics = new ArrayList<>();
    public List<DSSSavedModelVersionEvaluationMetricDatapoints> evaluationMetrics = new ArrayList<>();

    @Override
    public String toString() {
        return "DSSSavedModelVersion{" +
                "fullModelVersionId='" + fullModelVersionId + '\'' +
                ", savedModelVersionCreationDate='" + savedModelVersionCreationDate + '\'' +
                ", name='" + name + '\'' +
                ", details=" + details +
                ", customMetrics=" + customMetrics +
                ", evaluationMetrics=" + evaluationMetrics +
                '}';
    }
}
