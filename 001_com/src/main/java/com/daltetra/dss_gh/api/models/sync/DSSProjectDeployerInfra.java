/*
 * Holds one project deployer infrastructure as its identifier and an opaque details map, in the
 * same shape as DSSAPIDeployerInfra; toString prints both.
 */
package com.daltetra.dss_gh.api.models.sync;

import com.daltetra.dss_gh.api.models.identifiers.DSSProjectDeployerInfraIdentifier;

import java.util.HashMap;
import java.util.Map;

public class DSSProjectDeployerInfra {
    public DSSProjectDeployerInfraIdentifier dssProjectDeployerInfraIdentifier;
    /**
     * Initialised to an empty HashMap, so the field is non-null until a caller replaces it.
     */
    public Map<String, Object> details = new HashMap<>();          // DSS defined; contents doesn't matter for us

    @Override
    public String toString() {
        return "DSSProjectDeployerInfra{" +
                "dssProjectDeployerInfraIdentifier=" + dssProjectDeployerInfraIdentifier +
                ", details=" + details +
                '}';
    }
}
