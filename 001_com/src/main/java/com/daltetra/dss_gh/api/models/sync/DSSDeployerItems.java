/*
 * Groups what is reported for one node: project and API deployer infrastructures and deployments,
 * in four lists. For logging, it is identified by nodeId alone. Each list starts empty, so
 * consumers can iterate without null checks unless a caller sets one to null.
 */
package com.daltetra.dss_gh.api.models.sync;

import com.daltetra.dip.logging.LoggableAPIResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DSSDeployerItems implements LoggableAPIResource {

    public String nodeId;
    public List<DSSProjectDeployerInfra> projectInfras = new ArrayList<>();
    public List<DSSProjectDeployerDeployment> projectDeployments = new ArrayList<>();
    public List<DSSAPIDeployerInfra> apiInfras = new ArrayList<>();
    public List<DSSAPIDeployerDeployment> apiDeployments = new ArrayList<>();

    @Override
    public Map<String, Object> getLoggableIdentifiers() {
        // singletonMap accepts a null value, so an unset nodeId logs as nodeId=null instead of
        // failing; the returned map cannot be modified.
        return Collections.singletonMap("nodeId", nodeId);
    }

    @Override
    public String toString() {
        return "DSSDeployerItems{" +
                "nodeId='" + nodeId + '\'' +
                ", projectInfras=" + projectInfras +
                ", projectDeployments=" + projectDeployments +
                ", apiInfras=" + apiInfras +
                ", apiDeployments=" + apiDeployments +
                '}';
    }
}
