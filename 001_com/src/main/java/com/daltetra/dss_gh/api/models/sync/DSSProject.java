/*
 * Describes one project by its identifier, name, creation date, template key and an opaque details
 * map, with its datasets, bundles and saved models held as child lists. Logging identifies the
 * project by dssProjectIdentifier only. toString prints the nested tree through each child's own
 * toString.
 */
package com.daltetra.dss_gh.api.models.sync;

import com.daltetra.dip.logging.LoggableAPIResource;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DSSProject implements LoggableAPIResource {
    public DSSProjectIdentifier dssProjectIdentifier;
    public String name;
    public String projectCreationDate;
    /**
     * templateProjectKey is left out of toString, so it does not appear in output built by that
     * method.
     */
    public String templateProjectKey;
    public Map<String, Object> details = new HashMap<>();               // DSS defined; content doesn't matter for us

    public List<DSSDataset> datasets = new ArrayList<>();
    public List<DSSBundle> bundles = new ArrayList<>();
    public List<DSSSavedModel> savedModels = new ArrayList<>();

    @Override
    public String toString() {
        return "DSSProject{" +
                "dssProjectIdentifier=" + dssProjectIdentifier +
                ", name='" + name + '\'' +
                ", projectCreationDate='" + projectCreationDate + '\'' +
                ", details=" + details +
                ", datasets=" + datasets +
                ", bundles=" + bundles +
                ", savedModels=" + savedModels +
                '}';
    }

    @Override
    public Map<String, Object> getLoggableIdentifiers() {
        return Collections.singletonMap("dssProjectIdentifier", dssProjectIdentifier);
    }
}
