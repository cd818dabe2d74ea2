/*
 * Builds the nodes directory of one virtual network from the database and provisioning status, and
 * asks nodes to refresh it when an instance or load balancer changes. getCurrentNodesDirectory
 * loads the tenant's logical instances in the network. When the directory is managed, it first
 * creates any missing event server auth keys. It then maps each instance's type, lifecycle stage,
 * URLs and decrypted keys into a node entry, and adds the load balancer targets. The lifecycle
 * callbacks lead to updateNodesDirectoryOnAllRunningNodes, which queues an UPDATE_NODES_DIRECTORY
 * agent command, with no payload, for each instance in stage RUNNING, NOT_RESPONDING or
 * DEPROVISIONING.
 */
package com.daltetra.fm.server.instances;

import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.fm.cloud.CloudCryptoService;
import com.daltetra.fm.cloud.CloudLoadBalancerService;
import com.daltetra.fm.cloud.FQDNService;
import com.daltetra.fm.cloud.LoadBalancerUtils;
import com.daltetra.fm.model.TerminatedPhysicalInstanceMetadata;
import com.daltetra.fm.model.db.LoadBalancerNodeMapping;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.LogicalLoadBalancer;
import com.daltetra.fm.model.db.PhysicalInstance;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.PublicPhysicalInstanceStatus;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.core.VirtualNetworksService;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.loadbalancers.LoadBalancersCRUDService;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NullMarked;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Updating (broadcasting) to all nodes the nodes directory
 */
public class NodesDirectoryUpdateService implements InstanceLifecycleListener {
        
    @Autowired private DatabaseAccessService dbService;

    @Autowired private VirtualNetworksService virtualNetworksService;

    /**
     * Source of PublicPhysicalInstanceStatus, whose stage and URLs decide each node's status, its
     * URLs and whether it receives the broadcast.
     */
    @Autowired private PhysicalInstanceProvisioningService provisioningService;

    @Autowired private InstanceAgentActionsQueueService instanceAgentActionsQueueService;

    @Autowired private PasswordEncryptionService passwordEncryptionService;

    @Autowired private LoadBalancersCRUDService loadBalancersCRUDService;

    @Autowired private CloudLoadBalancerService cloudLoadBalancerService;

    /**
     * Encrypts newly generated event server keys when the tenant allows it, and decrypts the
     * stored admin and event server keys into the directory.
     */
    @Autowired private CloudCryptoService cryptoService;

    @Autowired private FQDNService<?, ?> fqdnService;

    /**
     * Only assembles the directory in memory and sends nothing. Apart from the event server key
     * step, it only reads. The tenant is looked up by id and is expected to exist, and the network
     * must resolve through getVirtualNetworkMandatory.
     */
    public NodesDirectory getCurrentNodesDirectory(String tenantId, String virtualNetworkId) {
        logger.infoV("Generating nodes directory for tenant=%s network=%s", tenantId, virtualNetworkId);
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
        assert tenant != null;

        NodesDirectory directory = new NodesDirectory();
        VirtualNetwork vn = virtualNetworksService.getVirtualNetworkMandatory(tenant, virtualNetworkId);

        // One query feeds the key generation, the node loop and the load balancer matching. A load
        // balancer mapping that points to an instance outside this list is therefore logged and
        // skipped.
        List<LogicalInstance> logicalInstances = dbService.listResults(LogicalInstance.class,
                                                            "SELECT li from logicalinstance li where li.tenant=?1 and li.virtualNetwork.id=?2", tenant, virtualNetworkId);

        // Keys are generated only for managed directories. In an unmanaged network, an instance
        // without a stored key simply gets no eventServerAuthKey entry.
        if (vn.isManagedNodesDirectory()) {
            try (DatabaseAccessService.ReadWriteTransaction rwt = this.dbService.rwTransaction()) {
                // Commit is issued only when at least one key was generated. When every instance
                // already has a key, the transaction is closed without a commit.
                boolean added = false;
                for (LogicalInstance li : logicalInstances) {
                    if (li.getPossiblyEncryptedEventServerAuthKey() == null) {
                        logger.info("Generating event server auth key for instance " + li.getId());
                        added = true;
                        // The key is stored encrypted when the tenant's crypto can encrypt, and as
                        // generated otherwise. Either way the stored value is later passed through
                        // decrypt.
                        if (cryptoService.isAbleToEncrypt(li.getTenant())) {
                            li.setEventServerAuthKey(cryptoService.encrypt(li.getTenant(), 
                                                            SecretKeyGenerator.generate(12)));
                        } else {
                            li.setEventServerAuthKey(SecretKeyGenerator.generate(12));
                        }
                        rwt.getThreadEM().persist(li);
                    }
                }
                if (added) 
                    rwt.commit();
            }
        }

        // Node entries are built whether or not the directory is enabled; the flag only reports
        // the network setting.
        directory.enabled = vn.isManagedNodesDirectory();
        directory.eventServerNodeId = vn.getEventServerNodeLabel();
        directory.governNodeId = vn.getGovernServerNodeLabel();
        for (LogicalInstance li : logicalInstances) {
            NodesDirectory.NodeRef nr = new NodesDirectory.NodeRef();
            nr.nodeId = li.getLabel();

            // StringUtils.equals treats two nulls as equal. If the network has no event server
            // label, an instance with a null label is still marked to configure the event server.
            if (StringUtils.equals(nr.nodeId, directory.eventServerNodeId)) {
                nr.configureEventServer = true;
            }

            // Maps the DSS node type to a directory node type. Design nodes also configure a
            // deployer in EACH_DESIGN_NODE mode. Automation nodes carry
            // singleNodeAsInfrastructure. Any other value leaves nodeType unset, but the node is
            // still added.
            switch (li.getDssNodeType()) {
                case "design": 
                    nr.nodeType = NodesDirectory.NodeType.DSS_DESIGN; 
                    if (vn.getNodesDirectoryDeployerMode() == VirtualNetwork.NodesDirectoryDeployerMode.EACH_DESIGN_NODE)
                        nr.configureDeployerServer = true;
                    break;
                case "automation": 
                    nr.nodeType = NodesDirectory.NodeType.DSS_EXECUTION;
                    nr.singleNodeAsInfrastructure = li.getSingleNodeAsInfrastructure();
                    break;
                case "deployer": 
                    // A deployer node always configures a deployer server, whatever the mode.
                    nr.configureDeployerServer = true;
                    // In CENTRAL_DEPLOYER mode the last deployer in query order wins. For example,
                    // with deployers A then B, remoteDeployerNodeId ends as B and a warning names
                    // A.
                    if (vn.getNodesDirectoryDeployerMode() == VirtualNetwork.NodesDirectoryDeployerMode.CENTRAL_DEPLOYER) {
                        if (directory.remoteDeployerNodeId != null) {
                            logger.warn("There is already a deployer in this virtual network: " + directory.remoteDeployerNodeId);
                        }
                        directory.remoteDeployerNodeId = nr.nodeId;
                    }
                    nr.nodeType = NodesDirectory.NodeType.DSS_DEPLOYER; 
                    break;
                case "govern": nr.nodeType = NodesDirectory.NodeType.GOVERN; break;
                default: logger.warn("Unknown DSS node type " + li.getDssNodeType());
            }

            PublicPhysicalInstanceStatus status = provisioningService.getStatus(tenantId, li.getId());
            // No stage means no physical instance, so the node is NOT_PROVISIONED. Stages not
            // listed in the switch below leave nr.status unset.
            if (status.stage == null)
                nr.status = NodesDirectory.NodeStatus.NOT_PROVISIONED;
            else {
                switch (status.stage) {
                    case INITIALIZING:
                        case WAITING_AGENT:
                        case DSS_STARTING_UP:
                        nr.status = NodesDirectory.NodeStatus.STARTING;
                        break;
                    case RUNNING:
                        // A deprovisioning instance is still reported as RUNNING.
                        case DEPROVISIONING:
                        nr.status = NodesDirectory.NodeStatus.RUNNING;
                        break;
                    case NOT_RESPONDING:
                        nr.status = NodesDirectory.NodeStatus.NOT_RESPONDING;
                        break;
                    case FAILED:
                        nr.status = NodesDirectory.NodeStatus.IN_ERROR;
                        break;
                    default:
                        break;
                }
            }

            // URLs and the admin API key are filled only for these three stages, the same set that
            // receives the broadcast.
            if (status.stage == PhysicalInstance.LifecycleStage.RUNNING
                    || status.stage == PhysicalInstance.LifecycleStage.NOT_RESPONDING
                    || status.stage == PhysicalInstance.LifecycleStage.DEPROVISIONING) {

                // url prefers the private URL and externalUrl prefers the public one; when only
                // one is set, both fields get it. For example, with a blank private URL and public
                // URL "p", url and externalUrl are both "p".
                boolean isPrivateDefined = StringUtils.isNotBlank(status.privateURL);
                boolean isPublicDefined = StringUtils.isNotBlank(status.publicURL);
                if (isPrivateDefined)
                    nr.url = status.privateURL;
                else if (isPublicDefined)
                    nr.url = status.publicURL;

                if (isPublicDefined)
                    nr.externalUrl = status.publicURL;
                else if (isPrivateDefined)
                    nr.externalUrl = status.privateURL;

                nr.adminAPIKey = cryptoService.decrypt(li.getTenant(), li.getPossiblyEncryptedAdminAPIKey());
            }

            // The event server key is included whatever the stage, as long as one is stored.
            if (li.getPossiblyEncryptedEventServerAuthKey() != null) {
                nr.eventServerAuthKey = cryptoService.decrypt(li.getTenant(), li.getPossiblyEncryptedEventServerAuthKey());
            }

            directory.nodes.add(nr);
        }

        // Only load balancers that currently have a physical load balancer are listed.
        for (LogicalLoadBalancer loadBalancer : loadBalancersCRUDService.listInternal(vn)) {
            if (loadBalancer.getCurrentPhysicalLoadBalancer() != null) {
                NodesDirectory.LoadBalancerRef loadBalancerRef = new NodesDirectory.LoadBalancerRef();
                loadBalancerRef.id = loadBalancer.getName();
                loadBalancerRef.link = cloudLoadBalancerService.getLoadBalancerLink(loadBalancer);
                // Targets map each resolved FQDN to a set of node labels. Two mappings that
                // resolve to the same FQDN share one set, and a repeated label is kept once.
                for (LoadBalancerNodeMapping nodeMapping : loadBalancer.getLoadBalancerNodeMapping()) {
                    // Matches the mapping against the instances already loaded, by id, with a
                    // linear search for each mapping.
                    Optional<LogicalInstance> node = logicalInstances.stream().filter(instance -> Objects.equals(instance.getId(), nodeMapping.getLogicalInstance().getId())).findFirst();
                    if (node.isEmpty()) {
                        logger.errorV("Instance instanceId=%s referenced by load balancer id=%s name=%s was not found", nodeMapping.getLogicalInstance().getId(), loadBalancer.getId(), loadBalancer.getName());
                        continue;
                    }
                    loadBalancerRef.targets.computeIfAbsent(LoadBalancerUtils.getFQDN(nodeMapping.getSubdomainOrFQDN(), loadBalancer, fqdnService), k -> new HashSet<>())
                            .add(node.get().getLabel());
                }
                directory.loadBalancers.add(loadBalancerRef);
            }
        }
        directory.eventServerNodeId = vn.getEventServerNodeLabel();
        return directory;
    }

    /**
     * The status string is used only in the log line. Every change triggers a full rebroadcast to
     * the network.
     */
    public void onAfterInstanceStatusUpdate(String tenantId, String virtualNetworkId, String instanceId, String status) {
        logger.infoV("Instance was %s tenantId=%s vnId=%s instanceId=%s, sending updated nodes directory", status, tenantId, virtualNetworkId, instanceId);
        updateNodesDirectoryOnAllRunningNodes(tenantId, virtualNetworkId);
    }

    public void onAfterLoadBalancerStatusUpdate(String tenantId, String virtualNetworkId, String loadBalancerId, String status) {
        logger.infoV("Load balancer was %s tenantId=%s vnId=%s loadBalancerId=%s, sending updated nodes directory", status, tenantId, virtualNetworkId, loadBalancerId);
        updateNodesDirectoryOnAllRunningNodes(tenantId, virtualNetworkId);
    }

    /**
     * Nothing is sent unless the network's directory is managed. Nodes are only told to refresh;
     * the directory itself is not built here.
     */
    private void updateNodesDirectoryOnAllRunningNodes(String tenantId, String virtualNetworkId) {
        VirtualNetwork vn = dbService.getThreadEM().find(VirtualNetwork.class, virtualNetworkId);
        if (!vn.isManagedNodesDirectory()) {
            logger.info("Nodes directory is disabled on virtual network " + virtualNetworkId + ", doing nothing");
            return;                                            
        }
                        
        // Filters by tenant id, where getCurrentNodesDirectory filters by the Tenant entity; both
        // select the tenant's instances in the network.
        for (LogicalInstance li : dbService.listResults(LogicalInstance.class,
                                                    "SELECT li from logicalinstance li where li.tenant.id=?1 and li.virtualNetwork.id=?2",
                                                    tenantId, virtualNetworkId)) {
            PublicPhysicalInstanceStatus status = provisioningService.getStatus(tenantId, li.getId());
            // The same three stages that get URLs in the directory; a node that is not
            // provisioned, starting or failed is not contacted.
            if (status.stage == PhysicalInstance.LifecycleStage.RUNNING
                    || status.stage == PhysicalInstance.LifecycleStage.NOT_RESPONDING
                    || status.stage == PhysicalInstance.LifecycleStage.DEPROVISIONING) {
                updateNodesDirectoryOnNode(tenantId, li.getId());
            }
        }
    }

    /**
     * Queues the command and does not wait; the auth context is passed as null. The command id is
     * "ac-" followed by a generated 8-length key.
     */
    private void updateNodesDirectoryOnNode(String tenantId, String instanceId) {
        InstanceAgentActionsQueueService.AgentCommand ac = new InstanceAgentActionsQueueService.AgentCommand();
        ac.commandId = "ac-" + SecretKeyGenerator.generate(8);
        ac.type = InstanceAgentActionsQueueService.AgentCommandType.UPDATE_NODES_DIRECTORY;
        instanceAgentActionsQueueService.enqueueCommand(null, tenantId, instanceId, ac);
    }
   
    /**
     * Waiting variant for a caller with an auth context: it returns the future from
     * enqueueAndStartWait instead of discarding it.
     */
    public FutureResponse<JsonObject> updateNodesDirectoryOnNode_Future(FMAuthCtx authCtx, String instanceId) throws Exception {
        InstanceAgentActionsQueueService.AgentCommand ac = new InstanceAgentActionsQueueService.AgentCommand();
        ac.commandId = "ac-" + SecretKeyGenerator.generate(8);
        ac.type = InstanceAgentActionsQueueService.AgentCommandType.UPDATE_NODES_DIRECTORY;        
        return instanceAgentActionsQueueService.enqueueAndStartWait(authCtx, instanceId, ac);
    }

    /**
     * After deprovisioning, rebroadcasts to the network's remaining running nodes. The text
     * "unprovisioned" appears only in the log.
     */
    @Override
    @NullMarked
    public void afterInstanceDeprovisioning(
            LogicalInstance logicalInstance,
            TerminatedPhysicalInstanceMetadata terminatedPhysicalInstanceMetadata) {
        logger.infoV("After deprovisioning - Nodes directory - logical instance ID=%s name=%s", logicalInstance.getId(), logicalInstance.getLabel());
        onAfterInstanceStatusUpdate(logicalInstance.getTenant().getId(), logicalInstance.getVirtualNetwork().getId(), logicalInstance.getId(), "unprovisioned");
    }

    /**
     * No broadcast is sent before an instance is deleted.
     */
    @Override
    @NullMarked
    public void beforeInstanceDeletion(LogicalInstance logicalInstance) {
        // NOP
    }

    private static DKULogger logger = DKULogger.getLogger("dku.fm.directory");

}
