/*
 * Records one project deployer deployment by its own identifier, the identifier of the
 * infrastructure it targets, an optional bundle identifier and an opaque details map; toString
 * prints all four fields.
 */
package com.daltetra.dss_gh.api.models.sync;

import com.daltetra.dss_gh.api.models.identifiers.DSSBundleIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectDeployerDeploymentIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectDeployerInfraIdentifier;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class DSSProjectDeployerDeployment {

    public DSSProjectDeployerDeploymentIdentifier dssProjectDeployerDeploymentIdentifier;
    public DSSProjectDeployerInfraIdentifier dssProjectDeployerInfraIdentifier;
    @Nullable
    public DSSBundleIdentifier bundleIdentifier;
    public Map<String, Object> details = new HashMap<>();          // DSS defined; contents doesn't matter for us


    @Override
    public String toString() {
        return "DSSProjectDeployerDeployment{" +
                "dssProjectDeployerDeploymentIdentifier=" + dssProjectDeployerDeploymentIdentifier +
                ", dssProjectDeployerInfraIdentifier=" + dssProjectDeployerInfraIdentifier +
                ", bundleIdentifier=" + bundleIdentifier +
                ", details=" + details +
                '}';
    }
}
