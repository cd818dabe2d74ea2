/*
 * Builds the nodes directory for one tenant's virtual network and tells running nodes to fetch it
 * again through agent commands. getCurrentNodesDirectory first fills in missing event server auth
 * keys when the network manages its directory. It then maps each logical instance to a node ref
 * carrying its type, role flags, URLs and keys. onAfterStatusUpdate goes through
 * updateNodesDirectoryOnAllRunningNodes, which enqueues one UPDATE_NODES_DIRECTORY command per
 * RUNNING instance without waiting. updateNodesDirectoryOnNode_Future sends the same command type
 * to a single instance and returns a future for its reply.
 */
package com.daltetra.fm.server.instances;

import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.PhysicalInstance;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.PublicPhysicalInstanceStatus;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.core.VirtualNetworksService;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.google.gson.JsonObject;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class NodesDirectoryUpdateService {

    @Autowired
    private DatabaseAccessService dbService;

    @Autowired
    private VirtualNetworksService virtualNetworksService;

    @Autowired
    private PhysicalInstanceProvisioningService provisioningService;

    @Autowired
    private InstanceAgentActionsQueueService instanceAgentActionsQueueService;

    /**
     * The tenant must exist, which is only checked by an assert. The directory is built even when
     * the network does not manage it: enabled is then false but every instance is still listed.
     */
    public NodesDirectory getCurrentNodesDirectory(String tenantId, String virtualNetworkId) {
        logger.infoV("Generating nodes directory for tenant=%s network=%s", tenantId, virtualNetworkId);
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
        assert tenant != null;
        NodesDirectory directory = new NodesDirectory();
        VirtualNetwork vn = virtualNetworksService.getVirtualNetworkMandatory(tenantId, virtualNetworkId);
        if (vn.isManagedNodesDirectory()) {

            // Generate missing event server auth keys
            try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
                // Set once any key is generated, so the transaction is committed only when
                // something changed; otherwise it closes without a commit.
                boolean added = false;
                for (LogicalInstance li : dbService.listResults(LogicalInstance.class,
                        "SELECT li from logicalinstance li where li.tenant=?1 and li.virtualNetwork.id=?2",
                        tenant, virtualNetworkId)) {
                    if (li.getEventServerAuthKey() == null) {
                        logger.info("Generating event server auth key for instance " + li.getId());
                        added = true;
                        // Only null keys are replaced, so a key that already exists stays the same
                        // on every later call.
                        li.setEventServerAuthKey(SecretKeyGenerator.generate(12));
                        rwt.getThreadEM().persist(li);
                    }
                }
                if (added) {
                    rwt.commit();
                }
            }
        }
        directory.enabled = vn.isManagedNodesDirectory();
        directory.eventServerNodeId = vn.getEventServerNodeLabel();
        directory.governNodeId = vn.getGovernServerNodeLabel();
        // Instances are listed a second time, after the key block, and each one becomes exactly
        // one node ref whatever its lifecycle stage.
        for (LogicalInstance li : dbService.listResults(LogicalInstance.class,
                "SELECT li from logicalinstance li where li.tenant=?1 and li.virtualNetwork.id=?2",
                tenant, virtualNetworkId)) {
            NodesDirectory.NodeRef nr = new NodesDirectory.NodeRef();
            nr.nodeId = li.getLabel();
            // StringUtils.equals is null-safe, so a null label also matches a null event server
            // label.
            if (StringUtils.equals(nr.nodeId, directory.eventServerNodeId)) {
                nr.configureEventServer = true;
            }
            // Switching on a String throws NullPointerException when the node type is null.
            switch (li.getDssNodeType()) {
            case "design":
                nr.nodeType = NodesDirectory.NodeType.DSS_DESIGN;
                // In EACH_DESIGN_NODE mode every design node hosts its own deployer server; in
                // other modes design nodes do not.
                if (vn.getNodesDirectoryDeployerMode() == VirtualNetwork.NodesDirectoryDeployerMode.EACH_DESIGN_NODE) {
                    nr.configureDeployerServer = true;
                }
                break;
            case "automation":
                nr.nodeType = NodesDirectory.NodeType.DSS_EXECUTION;
                break;
            case "deployer":
                nr.configureDeployerServer = true;
                // Deployer nodes always configure a deployer server, but only CENTRAL_DEPLOYER
                // mode records one as remote deployer. With several deployers, each later one logs
                // a warning and overwrites the earlier id, so the last one listed wins.
                if (vn.getNodesDirectoryDeployerMode() == VirtualNetwork.NodesDirectoryDeployerMode.CENTRAL_DEPLOYER) {
                    if (directory.remoteDeployerNodeId != null) {
                        logger.warn("There is already a deployer in this virtual network: " + directory.remoteDeployerNodeId);
                    }
                    directory.remoteDeployerNodeId = nr.nodeId;
                }
                nr.nodeType = NodesDirectory.NodeType.DSS_DEPLOYER;
                break;
            case "govern":
                nr.nodeType = NodesDirectory.NodeType.GOVERN;
                break;
            // An unknown type leaves nodeType unset, yet the node ref is still added below.
            default:
                logger.warn("Unknown DSS node type " + li.getDssNodeType());
            }
            PublicPhysicalInstanceStatus status = provisioningService.getStatus(tenantId, li.getId());
            // Only RUNNING instances get url, externalUrl and adminAPIKey; for other stages these
            // fields are left unset.
            if (status.stage == PhysicalInstance.LifecycleStage.RUNNING) {
                boolean isPrivateDefined = StringUtils.isNotBlank(status.privateURL);
                boolean isPublicDefined = StringUtils.isNotBlank(status.publicURL);

                // Prefer the private URL, fall back to the public one
                if (isPrivateDefined) {
                    nr.url = status.privateURL;
                } else if (isPublicDefined) {
                    nr.url = status.publicURL;
                }

                // Prefer the public URL for the external URL, fall back to the private one
                if (isPublicDefined) {
                    nr.externalUrl = status.publicURL;
                } else if (isPrivateDefined) {
                    nr.externalUrl = status.privateURL;
                }

                nr.adminAPIKey = li.getAdminAPIKey();
            }
            // Copied for every instance and not just running ones. It can still be null when the
            // network does not manage its directory, because keys are only generated in that case.
            nr.eventServerAuthKey = li.getEventServerAuthKey();
            directory.nodes.add(nr);
        }
        directory.eventServerNodeId = vn.getEventServerNodeLabel();
        return directory;
    }

    /**
     * The status argument is used only in the log line; each call resends to every running node of
     * the network.
     */
    public void onAfterStatusUpdate(String tenantId, String virtualNetworkId, String instanceId, String status) {
        logger.infoV("Instance was %s tenantId=%s vnId=%s instanceId=%s, sending updated nodes directory", status, tenantId, virtualNetworkId, instanceId);

        // Update the nodes directory on all running nodes
        updateNodesDirectoryOnAllRunningNodes(tenantId, virtualNetworkId);
    }

    /**
     * Sends nothing when the network does not manage its directory, which matches enabled=false in
     * the built directory.
     */
    private void updateNodesDirectoryOnAllRunningNodes(String tenantId, String virtualNetworkId) {
        VirtualNetwork vn =  dbService.getThreadEM().find(VirtualNetwork.class, virtualNetworkId);
        if (!vn.isManagedNodesDirectory()) {
            logger.info("Nodes directory is disabled on virtual network " + virtualNetworkId + ", doing nothing");
            return;
        }
        // This query matches on the tenant id string, while getCurrentNodesDirectory matches on
        // the loaded Tenant entity.
        for (LogicalInstance li : dbService.listResults(LogicalInstance.class,
                "SELECT li from logicalinstance li where li.tenant.id=?1 and li.virtualNetwork.id=?2",
                tenantId, virtualNetworkId)) {
            PublicPhysicalInstanceStatus status = provisioningService.getStatus(tenantId, li.getId());
            if (status.stage == PhysicalInstance.LifecycleStage.RUNNING) {
                // Each running node gets its own command, so n running instances produce n queued
                // commands.
                updateNodesDirectoryOnNode(tenantId, li.getId());
            }
        }
    }

    /**
     * Passes a null auth context and ignores the result, so the caller never learns whether the
     * node applied the update.
     */
    private void updateNodesDirectoryOnNode(String tenantId, String instanceId) {
        // Asynchronous command
        InstanceAgentActionsQueueService.AgentCommand ac = new InstanceAgentActionsQueueService.AgentCommand();
        ac.commandId = "ac-" + SecretKeyGenerator.generate(8);
        ac.type = InstanceAgentActionsQueueService.AgentCommandType.UPDATE_NODES_DIRECTORY;
        instanceAgentActionsQueueService.enqueueCommand(null, tenantId, instanceId, ac);
    }

    /**
     * Unlike the private variant, this one takes the caller's auth context and returns a future
     * that the caller can wait on for the node's JSON reply.
     */
    public FutureResponse<JsonObject> updateNodesDirectoryOnNode_Future(FMAuthCtx authCtx, String instanceId) throws Exception {
        // Asynchronous command with future response
        InstanceAgentActionsQueueService.AgentCommand ac = new InstanceAgentActionsQueueService.AgentCommand();
        ac.commandId = "ac-" + SecretKeyGenerator.generate(8);
        ac.type = InstanceAgentActionsQueueService.AgentCommandType.UPDATE_NODES_DIRECTORY;
        return instanceAgentActionsQueueService.enqueueAndStartWait(authCtx, instanceId, ac);
    }

    /**
     * Shared by all methods under the "dku.fm.directory" category.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.fm.directory");
}
