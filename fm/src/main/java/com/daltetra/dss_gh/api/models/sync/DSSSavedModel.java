/*
 * Holds one saved model by id, creation date, name and an opaque details map, plus its versions as
 * a nested list. toString prints every field and recurses into each DSSSavedModelVersion, so the
 * output grows with the number of versions and their metrics.
 */
package com.daltetra.dss_gh.api.models.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DSSSavedModel {

    public String savedModelId;
    public String savedModelCreationDate;
    public String name;

    public Map<String, Object> details = new HashMap<>();            // DSS defined; content doesn't matter for us
    public List<DSSSavedModelVersion> savedModelVersions = new ArrayList<>();

    @Override
    public String toString() {
        return "DSSSavedModel{" +
                "savedModelId='" + savedModelId + '\'' +
                ", savedModelCreationDate='" + savedModelCreationDate + '\'' +
                ", name='" + name + '\'' +
                ", details=" + details +
                ", savedModelVersions=" + savedModelVersions +
                '}';
    }
}
