/*
 * Lists the project identifiers found on one node, with the list empty at first.
 */
package com.daltetra.dss_gh.api.models.sync;

import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;

import java.util.ArrayList;
import java.util.List;

public class DSSProjectList {

    public String nodeId;
    public List<DSSProjectIdentifier> projects = new ArrayList<>();
}
