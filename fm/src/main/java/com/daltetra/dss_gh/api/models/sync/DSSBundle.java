/*
 * Holds one bundle as its id, creation date string and an opaque details map; DSSProject keeps
 * these in its bundles list.
 */
package com.daltetra.dss_gh.api.models.sync;

import java.util.HashMap;
import java.util.Map;

public class DSSBundle {
    public String bundleId;
    /**
     * Kept as an unparsed String.
     */
    public String bundleCreationDate;
    public Map<String, Object> details = new HashMap<>();        // DSS defined; content doesn't matter for us

    @Override
    public String toString() {
        return "DSSBundle{" +
                "bundleId='" + bundleId + '\'' +
                ", bundleCreationDate='" + bundleCreationDate + '\'' +
                ", details=" + details +
                '}';
    }
}
