/*
 * Describes the nodes of a deployment, their load balancers, and which node ids act as deployer,
 * event server and govern node, with lookups by id. The role checks come in pairs: a has...Node
 * check is true when the role id matches a listed node, and the matching is...InstanceUp check
 * also requires that node to have a non-null url.
 */
package com.daltetra.dip.directory;

import com.daltetra.dip.DKUApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class NodesDirectory {
    public enum NodeType {
        DSS_DESIGN, DSS_EXECUTION, DSS_DEPLOYER, GOVERN
    }

    public enum NodeStatus {
        NOT_PROVISIONED, STARTING, RUNNING, NOT_RESPONDING, IN_ERROR
    }

    public static class NodeRef {
        public String nodeId;
        public NodeType nodeType;
        public String url;
        public String externalUrl;
        public String adminAPIKey;
        public String eventServerAuthKey;
        public boolean configureDeployerServer;
        public boolean configureEventServer;
        /**
         * Boxed, so it can be null as well as true or false.
         */
        public Boolean singleNodeAsInfrastructure;
        public NodeStatus status;
    }

    public static class LoadBalancerRef {
        public String id;
        public String link;
        public Map<String, Set<String>> targets = new HashMap<>();
    }

    public boolean enabled;
    public List<NodeRef> nodes = new ArrayList<>();
    public List<LoadBalancerRef> loadBalancers = new ArrayList<>();
    public String remoteDeployerNodeId;
    public String eventServerNodeId;
    public String governNodeId;

    public NodeRef getCurrentNode() {
        String nodeId = DKUApp.getNodeId();
        // isBlank treats null, empty and whitespace-only ids alike, so such a node fails here
        // before any lookup.
        if (StringUtils.isBlank(nodeId)) {
            throw new IllegalArgumentException("Current node does not have a nodeid, can't look it up in the nodes directory");
        }
        return this.getById(nodeId).orElseThrow(() -> new IllegalArgumentException("Current node id not found in directory"));
    }

    /**
     * A null id yields empty rather than throwing; with duplicate ids, the first matching entry in
     * list order wins.
     */
    public Optional<NodeRef> getById(String nodeId) {
        if (nodeId == null) return Optional.empty();
        return this.nodes.stream().filter(nr -> nodeId.equals(nr.nodeId)).findFirst();
    }

    /**
     * Only checks that a url is recorded; a node listed without one counts as down, as does an
     * unknown or null id.
     */
    private boolean isInstanceUp(String nodeId) {
    	Optional<NodeRef> ref = this.getById(nodeId);
    	if (ref.isPresent()) {
    		return ref.get().url != null;
    	} else {
    		return false;
    	}
    }

    public boolean hasRemoteDeployerNode() {
        return this.getById(this.remoteDeployerNodeId).isPresent();
    }

    public boolean isRemoteDeployerInstanceUp() {
    	return this.isInstanceUp(this.remoteDeployerNodeId);
    }

    public boolean hasEventServerNode() {
        return this.getById(this.eventServerNodeId).isPresent();
    }

    public boolean isEventServerInstanceUp() {
    	return this.isInstanceUp(this.eventServerNodeId);
    }

    public boolean hasGovernNode() {
        return this.getById(this.governNodeId).isPresent();
    }

    public boolean isGovernInstanceUp() {
    	return this.isInstanceUp(this.governNodeId);
    }
}
