/*
 * Holds one API deployer infrastructure as its identifier plus an opaque details map, and toString
 * prints both for logging.
 */
package com.daltetra.dss_gh.api.models.sync;

import com.daltetra.dss_gh.api.models.identifiers.DSSAPIDeployerInfraIdentifier;

import java.util.HashMap;
import java.util.Map;

public class DSSAPIDeployerInfra {
    public DSSAPIDeployerInfraIdentifier dssAPIDeployerInfraIdentifier;
    /**
     * Starts as an empty HashMap, so toString prints {} rather than null until a caller replaces
     * it.
     */
    public Map<String, Object> details = new HashMap<>();                   // DSS defined; content doesn't matter for us

    @Override
    public String toString() {
        return "DSSAPIDeployerInfra{" +
                "dssAPIDeployerInfraIdentifier=" + dssAPIDeployerInfraIdentifier +
                ", details=" + details +
                '}';
    }
}
