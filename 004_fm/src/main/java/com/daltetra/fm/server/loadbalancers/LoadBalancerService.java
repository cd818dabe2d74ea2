/*
 * Drives the cloud lifecycle of a tenant's load balancers (provision, deprovision, update,
 * reprovision and delete) and keeps their stored node mappings in step with instance changes. Each
 * public start method hands its operation to the future service as a background job. A log-tail
 * builder is shared between the job and the private worker. The worker opens a read-write
 * transaction, loads the load balancer, calls the cloud load balancer service, persists the
 * changed entities and commits. On their main paths, provision, deprovision and update then notify
 * the nodes directory service. Two instance hooks adjust or remove node mappings when an instance
 * changes state or is deleted.
 */
package com.daltetra.fm.server.loadbalancers;

import static com.daltetra.fm.server.loadbalancers.LoadBalancerCodes.LOAD_BALANCER_CONFIGURATION_INVALID;
import static com.daltetra.fm.server.loadbalancers.LoadBalancerCodes.LOAD_BALANCER_CONFLICTING_CONFIGURATION;
import static com.daltetra.fm.server.loadbalancers.LoadBalancerCodes.LOAD_BALANCER_DEPROVISIONING_ERROR;
import static com.daltetra.fm.server.loadbalancers.LoadBalancerCodes.LOAD_BALANCER_PROVISIONING_ERROR;
import static com.daltetra.fm.server.loadbalancers.LoadBalancerCodes.LOAD_BALANCER_REPROVISIONING_ERROR;
import static com.daltetra.fm.server.loadbalancers.LoadBalancerCodes.LOAD_BALANCER_UPDATE_ERROR;

import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.fm.cloud.CloudLoadBalancerServiceInterface;
import com.daltetra.fm.model.db.CertificateMode;
import com.daltetra.fm.model.db.LoadBalancerNodeMapping;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.LogicalLoadBalancer;
import com.daltetra.fm.model.db.PhysicalLoadBalancer;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.CommandResult;
import com.daltetra.fm.model.published.LoadBalancerDTO;
import com.daltetra.fm.model.published.LoadBalancerPhysicalStatus;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.core.FMFutureResponse;
import com.daltetra.fm.server.core.FMFutureService;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.instances.InstancesCRUDService;
import com.daltetra.fm.server.instances.NodesDirectoryUpdateService;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Priority;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LoadBalancerService {

    private static final DKULogger logger = DKULogger.getLogger("fm.lb");

    private final DatabaseAccessService dbService;
    private final CloudLoadBalancerServiceInterface cloudLoadBalancerService;
    private final LoadBalancersCRUDService crudService;
    private final NodesDirectoryUpdateService nodesDirectoryUpdateService;
    private final FMFutureService futureService;
    private final InstancesCRUDService instancesCRUDService;
    /**
     * Same type as crudService. The save path and the two instance hooks use this field, while the
     * lifecycle workers and the conflict check use crudService.
     */
    private final LoadBalancersCRUDService loadBalancersCRUDService;

    @Autowired
    public LoadBalancerService(DatabaseAccessService dbService, CloudLoadBalancerServiceInterface cloudLoadBalancerService, LoadBalancersCRUDService crudService, NodesDirectoryUpdateService nodesDirectoryUpdateService, FMFutureService futureService, InstancesCRUDService instancesCRUDService, LoadBalancersCRUDService loadBalancersCRUDService) {
        this.dbService = dbService;
        this.cloudLoadBalancerService = cloudLoadBalancerService;
        this.crudService = crudService;
        this.nodesDirectoryUpdateService = nodesDirectoryUpdateService;
        this.futureService = futureService;
        this.instancesCRUDService = instancesCRUDService;
        this.loadBalancersCRUDService = loadBalancersCRUDService;
    }

    /**
     * Each start method creates a fresh log-tail builder and passes it both to the future service
     * and to the worker lambda. This way the lines the worker appends show up in that future's
     * log. The tenant is always taken from the caller's auth context, never from the request.
     */
    public FutureResponse<CommandResult> startDeprovisionLoadBalancer(FMAuthCtx authCtx, String loadBalancerId) throws Exception {
        DKUtils.SmartLogTailBuilder smartLogTailBuilder = new DKUtils.SmartLogTailBuilder();
        return futureService.runFuture(authCtx, FMFutureResponse.Action.DEPROVISION, 0, loadBalancerId, FMFutureResponse.SourceObjectType.LOAD_BALANCER, smartLogTailBuilder,
                () -> deprovisionLoadBalancer(authCtx.getTenantId(), loadBalancerId, smartLogTailBuilder));
    }

    public FutureResponse<CommandResult> startProvisionLoadBalancer(FMAuthCtx authCtx, String loadBalancerId) throws Exception {
        DKUtils.SmartLogTailBuilder smartLogTailBuilder = new DKUtils.SmartLogTailBuilder();
        return futureService.runFuture(authCtx, FMFutureResponse.Action.PROVISION, 0, loadBalancerId, FMFutureResponse.SourceObjectType.LOAD_BALANCER, smartLogTailBuilder,
                () -> provisionLoadBalancer(authCtx.getTenantId(), loadBalancerId, smartLogTailBuilder));
    }

    /**
     * Delete has no worker in this class: the job calls the CRUD service's delete directly with
     * the same log tail.
     */
    public FutureResponse<CommandResult> startDeleteLoadBalancer(FMAuthCtx authCtx, String loadBalancerId) throws Exception {
        DKUtils.SmartLogTailBuilder smartLogTailBuilder = new DKUtils.SmartLogTailBuilder();
        return futureService.runFuture(authCtx, FMFutureResponse.Action.DELETE, 0, loadBalancerId, FMFutureResponse.SourceObjectType.LOAD_BALANCER, smartLogTailBuilder,
                () -> crudService.deleteLoadBalancer(authCtx.getTenantId(), loadBalancerId, smartLogTailBuilder));
    }

    public FutureResponse<CommandResult> startReprovisionLoadBalancer(FMAuthCtx authCtx, String loadBalancerId) throws Exception {
        DKUtils.SmartLogTailBuilder smartLogTailBuilder = new DKUtils.SmartLogTailBuilder();
        return futureService.runFuture(authCtx, FMFutureResponse.Action.REPROVISION, 0, loadBalancerId, FMFutureResponse.SourceObjectType.LOAD_BALANCER, smartLogTailBuilder,
                () -> reprovisionLoadBalancer(authCtx.getTenantId(), loadBalancerId, smartLogTailBuilder));
    }

    public FutureResponse<CommandResult> startUpdateLoadBalancer(FMAuthCtx authCtx, String loadBalancerId) throws Exception {
        DKUtils.SmartLogTailBuilder smartLogTailBuilder = new DKUtils.SmartLogTailBuilder();
        return futureService.runFuture(authCtx, FMFutureResponse.Action.UPDATE, 0, loadBalancerId, FMFutureResponse.SourceObjectType.LOAD_BALANCER, smartLogTailBuilder,
                () -> updateLoadBalancer(authCtx.getTenantId(), loadBalancerId, smartLogTailBuilder));
    }

    public LoadBalancerPhysicalStatus getPhysicalLoadBalancerStatus(String tenantId, String loadBalancerId) {
        LogicalLoadBalancer loadBalancer = crudService.getLoadBalancerMand(tenantId, loadBalancerId);
        return getPhysicalLoadBalancerStatus(loadBalancer);
    }


    /**
     * A load balancer with no current physical record is reported as NOT_PROVISIONED without
     * asking the cloud. Only one that has a physical record is checked by the cloud service.
     * Deprovision clears that record, so a deprovisioned load balancer also lands on the first
     * branch.
     */
    public LoadBalancerPhysicalStatus getPhysicalLoadBalancerStatus(LogicalLoadBalancer loadBalancer) {
        if (loadBalancer.getCurrentPhysicalLoadBalancer() == null) {
            return new LoadBalancerPhysicalStatus(LoadBalancerDTO.PhysicalStatus.NOT_PROVISIONED);
        }
        return cloudLoadBalancerService.getPhysicalLoadBalancerStatus(loadBalancer);
    }

    public LoadBalancerDTO save(String tenantId, LoadBalancerDTO loadBalancerDTO) {
        LogicalLoadBalancer loadBalancer = loadBalancersCRUDService.getLoadBalancerMand(tenantId, loadBalancerDTO.id);
        // Collects the ids of the mappings the cloud service reports as already provisioned, so
        // the CRUD save can tell them apart from the rest. For example, with three mappings of
        // which two are provisioned, the set holds those two ids. With no mappings it is empty.
        Set<String> provisionNodeIdSet = loadBalancer.getLoadBalancerNodeMapping().stream().filter(loadBalancerNodeMapping -> cloudLoadBalancerService.isLoadBalancerNodeMappingProvisioned(loadBalancer, loadBalancerNodeMapping)).map(LoadBalancerNodeMapping::getId).collect(Collectors.toSet());
        return loadBalancersCRUDService.save(tenantId, loadBalancerDTO, provisionNodeIdSet);
    }

    /**
     * Runs after an instance's status changes. If no load balancer is found for the instance id,
     * nothing happens. Otherwise the cloud service reacts to the new instance state inside its own
     * transaction, and the load balancer is persisted and committed.
     */
    public void onAfterInstanceStatusUpdate(String tenantId, String instanceId) {
        LogicalInstance logicalInstance = instancesCRUDService.getLogicalInstanceMand(tenantId, instanceId);
        loadBalancersCRUDService.getLoadBalancer(logicalInstance.getId()).ifPresent(loadBalancer -> {
            try(DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()){
                cloudLoadBalancerService.onInstancePhysicalStateChange(rwt, loadBalancer, logicalInstance);
                rwt.getThreadEM().persist(loadBalancer);
                rwt.commit();
            }
        });
    }

    /**
     * Unlike the other hooks, this one works inside the caller's transaction and never commits, so
     * the caller decides whether the removals are kept. It does nothing when no load balancer is
     * found for the instance.
     */
    public void deleteLoadBalancerDependencies(DatabaseAccessService.ReadWriteTransaction rwt, LogicalInstance logicalInstance) {
        loadBalancersCRUDService.getLoadBalancer(logicalInstance.getId()).ifPresent(loadBalancer -> {
            // A linked load balancer must hold a mapping for this instance. If it has none, an
            // IllegalStateException aborts the caller's work instead of leaving the link half
            // removed.
            LoadBalancerNodeMapping nodeMapping = loadBalancer.getLoadBalancerNodeMapping().stream().filter(n -> n.getLogicalInstance().equals(logicalInstance)).findAny()
                    .orElseThrow(() -> new IllegalStateException("Node mapping does not exist although instance '" + logicalInstance.getLabel() + " ' is linked to lb '" + loadBalancer.getName() + "'"));
            // The mapping leaves the load balancer's collection before the cloud event, so the
            // cloud service sees the set without it. The cloud side is only told about mappings it
            // reports as provisioned.
            loadBalancer.getLoadBalancerNodeMapping().remove(nodeMapping);
            if (cloudLoadBalancerService.isLoadBalancerNodeMappingProvisioned(loadBalancer, nodeMapping)) {
                cloudLoadBalancerService.onInstanceDeleteEvent(rwt, loadBalancer, nodeMapping, logicalInstance);
            }
            // The mapping row is removed and the load balancer persisted. The physical record is
            // persisted too when one exists, since the cloud callback was handed the load balancer
            // and may have changed it.
            rwt.getThreadEM().remove(nodeMapping);
            rwt.getThreadEM().persist(loadBalancer);
            if (loadBalancer.getCurrentPhysicalLoadBalancer() != null) {
                rwt.getThreadEM().persist(loadBalancer.getCurrentPhysicalLoadBalancer());
            }
        });
    }

    /**
     * Returns the first configuration problem found, or empty if there is none. A load balancer
     * with NO_CERTIFICATE on a network whose HTTPS strategy is anything but NONE is rejected
     * before the hostname conflict query runs. Otherwise any load balancers with a clashing
     * subdomain or FQDN are listed by name, joined with commas.
     */
    private Optional<CommandResult> checkLoadBalancerError(LogicalLoadBalancer loadBalancer) {
        if (loadBalancer.getCertificateMode() == CertificateMode.NO_CERTIFICATE && loadBalancer.getVirtualNetwork().getHttpsStrategy() != VirtualNetwork.HTTPSStrategy.NONE) {
            return Optional.of(CommandResult.withSuccess(false).withError(LOAD_BALANCER_CONFIGURATION_INVALID, "HTTP Load Balancer cannot work with an HTTPS Virtual Network."));
        }
        List<LogicalLoadBalancer> loadBalancersWithConflicts = crudService.getLoadBalancersWithConflictingSubdomainOrFQDN(loadBalancer.getId());
        if (!loadBalancersWithConflicts.isEmpty()) {
            return Optional.of(CommandResult.withSuccess(false).withError(LOAD_BALANCER_CONFLICTING_CONFIGURATION, "Hostname conflicts detected with Load Balancers: " + String.join(",", loadBalancersWithConflicts.stream().map(LogicalLoadBalancer::getName).toList())));
        }
        return Optional.empty();
    }


    /**
     * Validation failures return early with the check's result, and in that case no cloud call is
     * made and the directory is not notified. Only InterruptedException is caught below. Any
     * unchecked exception from the cloud service leaves the method with the transaction's try
     * block.
     */
    private CommandResult provisionLoadBalancer(String tenantId, String loadBalancerId, DKUtils.SmartLogTailBuilder smartLogTail) {
        logger.infoV("Starting load balancer provisioning");
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction(true)) {
            Tenant tenant = dbService.getSingleResultById(Tenant.class, tenantId);
            assert (tenant != null);
            LogicalLoadBalancer lb = crudService.getLoadBalancerMand(tenantId, loadBalancerId);
            Optional<CommandResult> checkResult = checkLoadBalancerError(lb);
            if (checkResult.isPresent()){
                return checkResult.get();
            }
            // The outer progress state has two steps: creating the components and committing them,
            // then waiting for the cloud to finish provisioning.
            try (FutureProgress.AutocloseableFutureProgressState globalState = FutureProgress.pushAutoCloseableState("Creating load balancer", 2, FutureProgressState.StateUnit.NONE)) {
                smartLogTail.appendLine("Starting the setup of load balancer components in the cloud", logger, Priority.INFO);
                try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement s1 = FutureProgress.pushAutoCloseableState("Creating load balancer components", 1)) {
                    // After the physical load balancer is created, every mapping that is not yet
                    // ACTIVE is switched to ACTIVE. Its public and private DNS records are
                    // persisted when present, then the mapping itself is persisted.
                    cloudLoadBalancerService.createPhysicalLoadBalancer(lb, rwt, smartLogTail);
                    for (LoadBalancerNodeMapping m : lb.getLoadBalancerNodeMapping()) {
                        if (m.getStatus() != LoadBalancerNodeMapping.Status.ACTIVE) {
                            m.setStatus(LoadBalancerNodeMapping.Status.ACTIVE);
                            if (m.getPublicPhysicalDNSRecord() != null) {
                                rwt.getThreadEM().persist(m.getPublicPhysicalDNSRecord());
                            }
                            if (m.getPrivatePhysicalDNSRecord() != null) {
                                rwt.getThreadEM().persist(m.getPrivatePhysicalDNSRecord());
                            }
                            rwt.getThreadEM().persist(m);
                        }
                    }
                    // The physical record, the load balancer and the activated mappings are
                    // committed here, before the wait. So they stay stored even if the wait later
                    // ends in a failed status.
                    rwt.getThreadEM().persist(lb.getCurrentPhysicalLoadBalancer());
                    rwt.getThreadEM().persist(lb);
                    rwt.commit();
                }
                try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement s2 = FutureProgress.pushAutoCloseableState("Provisioning load balancer components in the cloud", 1)) {
                    // The load balancer is looked up again by id after the commit. This instance
                    // is used for the whole wait and for the final status check.
                    LogicalLoadBalancer logicalLoadBalancer = crudService.getLoadBalancerMand(tenantId, loadBalancerId);
                    if (cloudLoadBalancerService.isLoadBalancerProvisioning(logicalLoadBalancer)) {
                        int count = 0;
                        smartLogTail.appendLine("Awaiting the provisioning of load balancer components...", logger, Priority.INFO);
                        // Sleeps 2000 ms before each check, so the wait lasts at least two seconds
                        // once it starts. The log line is rewritten in place with one extra dot
                        // per pass: after the third pass it shows the base message followed by
                        // three more dots. There is no pass limit. The loop ends only when the
                        // cloud stops reporting provisioning or the thread is interrupted.
                        do {
                            Thread.sleep(2000);
                            count++;
                            // Update the last message line in-place
                            smartLogTail.replaceLastLine("Awaiting the provisioning of load balancer components..." + ".".repeat(count), logger, Priority.INFO);
                            logger.debugV("Checking physical load balancer status to see if the load balancer components were provisioned");
                        } while (cloudLoadBalancerService.isLoadBalancerProvisioning(logicalLoadBalancer));
                        // Leaving provisioning for a status that is not provisioned means the
                        // components failed to come up.
                        LoadBalancerDTO.PhysicalStatus status = getPhysicalLoadBalancerStatus(logicalLoadBalancer).getPhysicalStatus();
                        // Any other final status, for example NEED_UPDATING, is treated as success
                        // and falls through to the success path below.
                        if (status == LoadBalancerDTO.PhysicalStatus.NOT_PROVISIONED || status == LoadBalancerDTO.PhysicalStatus.NEED_REPROVISIONING) {
                            CommandResult commandResult = CommandResult.withSuccess(false);
                            commandResult.statusMessages.withError(LOAD_BALANCER_PROVISIONING_ERROR, "Load balancer components failed to provision: " + status);
                            return commandResult;
                        }
                    }
                }

            } catch (InterruptedException e) {
                // An interrupt during the wait or from the progress scopes can land after the
                // components were already committed. So deprovisioning is run to tear them down,
                // and then a failure carrying the interrupt's message is returned.
                logger.error("Could not provision physical LB.", e);
                smartLogTail.appendLine("An error occurred during load balancer provisioning; initiating cleanup.", logger, Priority.ERROR);
                deprovisionLoadBalancer(tenantId, loadBalancerId, smartLogTail);
                CommandResult commandResult = CommandResult.withSuccess(false);
                commandResult.statusMessages.withError(LOAD_BALANCER_PROVISIONING_ERROR, e.getMessage());
                return commandResult;
            }
            smartLogTail.appendLine("Load balancer has been successfully provisioned.", logger, Priority.INFO);
            // The directory is told only on the success path. The early validation return, the
            // failed-status return and the interrupt path skip it.
            nodesDirectoryUpdateService.onAfterLoadBalancerStatusUpdate(tenantId, lb.getVirtualNetwork().getId(), lb.getId(), "provisioned");
            return CommandResult.withSuccess(true);
        }
    }

    /**
     * Deprovisioning a load balancer with no current physical record counts as success. It returns
     * at once, without a cloud call or a directory notification. Reprovision relies on this to
     * continue to provisioning.
     */
    private CommandResult deprovisionLoadBalancer(String tenantId, String loadBalancerId, DKUtils.SmartLogTailBuilder smartLogTail) {
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            Tenant tenant = rwt.getThreadEM().find(Tenant.class, tenantId);
            assert (tenant != null);

            LogicalLoadBalancer lb = crudService.getLoadBalancerMand(tenantId, loadBalancerId);
            PhysicalLoadBalancer currentPhysicalLoadBalancer = lb.getCurrentPhysicalLoadBalancer();

            if (currentPhysicalLoadBalancer == null) {
                FutureProgress.pushState("Already deprovisioned.");
                return CommandResult.withSuccess(true);
            }

            CommandResult commandResult = null;
            try {
                // The cloud components are deleted first. INACTIVE mappings are then removed from
                // the database and from the load balancer's collection, so the persisted load
                // balancer no longer holds them. ACTIVE mappings stay: with ACTIVE, INACTIVE,
                // ACTIVE, two remain.
                cloudLoadBalancerService.deletePhysicalLoadBalancer(lb, rwt, smartLogTail);

                // Inactive node mappings are dropped together with the physical load balancer
                for (LoadBalancerNodeMapping node : lb.getLoadBalancerNodeMapping()) {
                    if (node.getStatus() == LoadBalancerNodeMapping.Status.INACTIVE) {
                        dbService.getThreadEM().remove(node);
                    }
                }

                lb.getLoadBalancerNodeMapping().removeIf(nodeMapping -> nodeMapping.getStatus() == LoadBalancerNodeMapping.Status.INACTIVE);


                // Removing the physical record and nulling the link is what later makes the status
                // report NOT_PROVISIONED and a repeated deprovision return early.
                rwt.getThreadEM().remove(currentPhysicalLoadBalancer);
                lb.setCurrentPhysicalLoadBalancer(null);
                rwt.getThreadEM().persist(lb);
                rwt.commit();
                commandResult = CommandResult.withSuccess(true);

            } catch (Exception e) {
                // On failure the physical record and the load balancer are persisted and committed
                // as they stand, keeping whatever the partial cloud delete changed on them. The
                // method then returns failure with the exception's message. The directory is
                // notified on both paths.
                logger.error("Could not deprovision physical LB.", e);
                logger.info("Saving current LB physical state: " + currentPhysicalLoadBalancer);
                rwt.getThreadEM().persist(currentPhysicalLoadBalancer);
                rwt.getThreadEM().persist(lb);
                rwt.commit();
                commandResult = CommandResult.withSuccess(false);
                commandResult.statusMessages.withError(LOAD_BALANCER_DEPROVISIONING_ERROR, e.getMessage());
            }
            nodesDirectoryUpdateService.onAfterLoadBalancerStatusUpdate(tenantId, lb.getVirtualNetwork().getId(), lb.getId(), "deprovisioned");
            return commandResult;
        }
    }

    /**
     * Unlike provision, a load balancer without a physical record is an error here. An
     * IllegalStateException is thrown to the future rather than returned as a result.
     */
    private CommandResult updateLoadBalancer(String tenantId, String loadBalancerId, DKUtils.SmartLogTailBuilder smartLogTail) {
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            Tenant tenant = rwt.getThreadEM().find(Tenant.class, tenantId);
            assert (tenant != null);

            LogicalLoadBalancer lb = crudService.getLoadBalancerMand(tenantId, loadBalancerId);
            PhysicalLoadBalancer currentPhysicalLoadBalancer = lb.getCurrentPhysicalLoadBalancer();

            if (currentPhysicalLoadBalancer == null) {
                throw new IllegalStateException("Application gateway not provisioned. Please provision or re-provision instead.");
            }

            Optional<CommandResult> checkResult = checkLoadBalancerError(lb);
            if (checkResult.isPresent()){
                return checkResult.get();
            }

            // Updating goes ahead only when the cloud reports NEED_UPDATING. Every other status,
            // including one that is already up to date, returns a failure before any change is
            // made.
            LoadBalancerPhysicalStatus physicalLoadBalancerPhysicalStatus = cloudLoadBalancerService.getPhysicalLoadBalancerStatus(lb);

            if (physicalLoadBalancerPhysicalStatus.getPhysicalStatus() != LoadBalancerDTO.PhysicalStatus.NEED_UPDATING){
                logger.warn("Could not update physical LB with status: " + physicalLoadBalancerPhysicalStatus.getPhysicalStatus());
                CommandResult commandResult = CommandResult.withSuccess(false);
                commandResult.statusMessages.withError(LOAD_BALANCER_DEPROVISIONING_ERROR, "Could not update physical LB with status: " + physicalLoadBalancerPhysicalStatus.getPhysicalStatus());
                return commandResult;
            }

            CommandResult commandResult = null;
            try {
                // The cloud update receives the current physical record. INACTIVE mappings are
                // then dropped from the database and from the collection, as in deprovision,
                // before the load balancer is committed.
                cloudLoadBalancerService.updatePhysicalLoadBalancer(lb, rwt, smartLogTail, currentPhysicalLoadBalancer);

                for (LoadBalancerNodeMapping node : lb.getLoadBalancerNodeMapping()) {
                    if (node.getStatus() == LoadBalancerNodeMapping.Status.INACTIVE) {
                        dbService.getThreadEM().remove(node);
                    }
                }

                lb.getLoadBalancerNodeMapping().removeIf(nodeMapping -> nodeMapping.getStatus() == LoadBalancerNodeMapping.Status.INACTIVE);

                rwt.getThreadEM().persist(lb);
                rwt.commit();
                commandResult = CommandResult.withSuccess(true);

            } catch (Exception e) {
                // On this failure path nothing is committed, unlike the deprovision failure path.
                // The directory is still notified below in both cases.
                logger.error("Could not update physical LB.", e);
                commandResult = CommandResult.withSuccess(false);
                commandResult.statusMessages.withError(LOAD_BALANCER_UPDATE_ERROR, e.getMessage());
            }
            nodesDirectoryUpdateService.onAfterLoadBalancerStatusUpdate(tenantId, lb.getVirtualNetwork().getId(), lb.getId(), "updated");
            return commandResult;
        }
    }

    /**
     * Reprovision is deprovision followed by provision, each reported as one step of a two-step
     * progress state. A failed deprovision is returned at once, so provisioning never runs on top
     * of a half-removed load balancer. The provision result is returned as is.
     */
    private CommandResult reprovisionLoadBalancer(String tenantId, String loadBalancerId,
                                                  DKUtils.SmartLogTailBuilder smartLogTail) {
        CommandResult commandResult = new CommandResult();
        try (FutureProgress.AutocloseableFutureProgressState s1 = FutureProgress.pushAutoCloseableState("Reprovision load balancer", 2, FutureProgressState.StateUnit.NONE)) {
            try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement deprovisionStep = FutureProgress.pushAutoCloseableState("Deprovisioning load balancer", 1)) {
                commandResult = deprovisionLoadBalancer(tenantId, loadBalancerId, smartLogTail);
                if (!commandResult.success) {
                    return commandResult;
                }
            }
            try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement provisionStep = FutureProgress.pushAutoCloseableState("Provisioning load balancer", 1)) {
                commandResult = provisionLoadBalancer(tenantId, loadBalancerId, smartLogTail);
            }
            return commandResult;
        } catch (InterruptedException e) {
            logger.warnV("Thread reprovisioning load balancer has been interrupted");
            smartLogTail.appendLine("An error occurred while reprovisioning the load balancer.", logger, Priority.INFO);
            commandResult.statusMessages.withError(LOAD_BALANCER_REPROVISIONING_ERROR, e.getMessage());
            return commandResult;
        }
    }
}
