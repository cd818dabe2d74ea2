/*
 * Holds one dataset by name, creation date and a details map, and is listed in
 * DSSProject.datasets; toString prints all three.
 */
package com.daltetra.dss_gh.api.models.sync;

import java.util.HashMap;
import java.util.Map;

public class DSSDataset {
    public String datasetName;
    public String datasetCreationDate;
    public Map<String, Object> details = new HashMap<>();

    @Override
    public String toString() {
        return "DSSDataset{" +
                "datasetName='" + datasetName + '\'' +
                ", datasetCreationDate='" + datasetCreationDate + '\'' +
                ", details=" + details +
                '}';
    }
}
