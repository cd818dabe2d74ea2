/*
 * Runs load balancer lifecycle operations (provision, deprovision, update, reprovision, delete) as
 * tracked background futures, and keeps load balancer state in step with instance lifecycle
 * events. Each public start method creates a log tail builder and hands a worker lambda to the
 * future service; the worker reads the logical load balancer through the CRUD service, validates
 * its configuration, drives the cloud service, then persists changes inside a read-write
 * transaction. Successful cloud work is followed by a call to the nodes directory service, so that
 * other parts of the system see the new state. Instance callbacks look up the matching load
 * balancer and update or remove its node mappings in their own transactions.
 */
package com.daltetra.fm.server.loadbalancers;

import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;
import com.daltetra.fm.cloud.CloudLoadBalancerServiceInterface;
import com.daltetra.fm.cloud.DNSService;
import com.daltetra.fm.cloud.DnsZoneResolverService;
import com.daltetra.fm.model.TerminatedPhysicalInstanceMetadata;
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
import com.daltetra.fm.server.instances.InstanceLifecycleListener;
import com.daltetra.fm.server.instances.InstancesCRUDService;
import com.daltetra.fm.server.instances.NodesDirectoryUpdateService;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.jspecify.annotations.NullMarked;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LoadBalancerService implements InstanceLifecycleListener {
    /**
     * Log category shared by all methods here; several messages are also mirrored into the
     * per-operation log tail through appendLine.
     */
    private static final DKULogger logger = DKULogger.getLogger("fm.lb");
    private final DatabaseAccessService dbService;
    private final CloudLoadBalancerServiceInterface cloudLoadBalancerService;
    private final NodesDirectoryUpdateService nodesDirectoryUpdateService;
    private final FMFutureService futureService;
    private final InstancesCRUDService instancesCRUDService;
    private final LoadBalancersCRUDService loadBalancersCRUDService;
    /**
     * Used only by the validation step, to tell whether the virtual network lacks a public or a
     * private DNS zone.
     */
    private final DnsZoneResolverService<?> dnsZoneResolverService;

    @Autowired
    public LoadBalancerService(
        DatabaseAccessService dbService,
        CloudLoadBalancerServiceInterface cloudLoadBalancerService,
        NodesDirectoryUpdateService nodesDirectoryUpdateService,
        FMFutureService futureService,
        InstancesCRUDService instancesCRUDService,
        LoadBalancersCRUDService loadBalancersCRUDService,
        DnsZoneResolverService<?> dnsZoneResolverService
    ) {
        this.dbService = dbService;
        this.cloudLoadBalancerService = cloudLoadBalancerService;
        this.nodesDirectoryUpdateService = nodesDirectoryUpdateService;
        this.futureService = futureService;
        this.instancesCRUDService = instancesCRUDService;
        this.loadBalancersCRUDService = loadBalancersCRUDService;
        this.dnsZoneResolverService = dnsZoneResolverService;
    }

    public FutureResponse<CommandResult> startDeprovisionLoadBalancer(FMAuthCtx authCtx, String loadBalancerId) throws Exception {
        // One builder per operation: the future service receives it for display, and the worker
        // lambda appends to the same instance, so the progress text written during the work is
        // what the caller of the future sees.
        SmartLogTailBuilder smartLogTailBuilder = new DKUtils.SmartLogTailBuilder();
        return futureService.runFuture(authCtx,
                FMFutureResponse.Action.DEPROVISION,
                0,
                loadBalancerId,
                FMFutureResponse.SourceObjectType.LOAD_BALANCER,
                smartLogTailBuilder,
                () -> deprovisionLoadBalancer(authCtx.getTenantId(), loadBalancerId, smartLogTailBuilder));
    }

    public FutureResponse<CommandResult> startProvisionLoadBalancer(FMAuthCtx authCtx, String loadBalancerId) throws Exception {
        SmartLogTailBuilder smartLogTailBuilder = new DKUtils.SmartLogTailBuilder();
        return futureService.runFuture(
                authCtx,
                FMFutureResponse.Action.PROVISION,
                0,
                loadBalancerId,
                FMFutureResponse.SourceObjectType.LOAD_BALANCER,
                smartLogTailBuilder,
                () -> provisionLoadBalancer(authCtx.getTenantId(), loadBalancerId, smartLogTailBuilder));
    }

    public FutureResponse<CommandResult> startDeleteLoadBalancer(FMAuthCtx authCtx, String loadBalancerId) throws Exception {
        SmartLogTailBuilder smartLogTailBuilder = new DKUtils.SmartLogTailBuilder();
        return futureService.runFuture(authCtx,
                FMFutureResponse.Action.DELETE,
                0,
                loadBalancerId,
                FMFutureResponse.SourceObjectType.LOAD_BALANCER,
                smartLogTailBuilder,
                () -> loadBalancersCRUDService.deleteLoadBalancer(authCtx.getTenantId(), loadBalancerId, smartLogTailBuilder));
    }


    public FutureResponse<CommandResult> startReprovisionLoadBalancer(FMAuthCtx authCtx, String loadBalancerId) throws Exception {
        SmartLogTailBuilder smartLogTailBuilder = new DKUtils.SmartLogTailBuilder();
        return futureService.runFuture(authCtx,
                FMFutureResponse.Action.REPROVISION,
                0,
                loadBalancerId,
                FMFutureResponse.SourceObjectType.LOAD_BALANCER,
                smartLogTailBuilder,
                () -> reprovisionLoadBalancer(authCtx.getTenantId(), loadBalancerId, smartLogTailBuilder));
    }

    public FutureResponse<CommandResult> startUpdateLoadBalancer(FMAuthCtx authCtx, String loadBalancerId) throws Exception {
        SmartLogTailBuilder smartLogTailBuilder = new DKUtils.SmartLogTailBuilder();
        return futureService.runFuture(authCtx,
                FMFutureResponse.Action.UPDATE,
                0,
                loadBalancerId,
                FMFutureResponse.SourceObjectType.LOAD_BALANCER,
                smartLogTailBuilder,
                () -> updateLoadBalancer(authCtx.getTenantId(), loadBalancerId, smartLogTailBuilder));
    }

    public LoadBalancerPhysicalStatus getPhysicalLoadBalancerStatus(String tenantId, String loadBalancerId) {
        // Resolves the id through the mandatory lookup, then delegates to the entity overload
        // below.
        LogicalLoadBalancer loadBalancer = loadBalancersCRUDService.getLoadBalancerMand(tenantId, loadBalancerId);
        return getPhysicalLoadBalancerStatus(loadBalancer);
    }

    public LoadBalancerPhysicalStatus getPhysicalLoadBalancerStatus(LogicalLoadBalancer loadBalancer) {
        // With no current physical load balancer, the result is NOT_PROVISIONED without asking the
        // cloud service; otherwise the cloud service decides the status.
        if (loadBalancer.getCurrentPhysicalLoadBalancer() == null) {
            return new LoadBalancerPhysicalStatus(LoadBalancerDTO.PhysicalStatus.NOT_PROVISIONED);
        }
        return cloudLoadBalancerService.getPhysicalLoadBalancerStatus(loadBalancer);
    }

    public LoadBalancerDTO save(String tenantId, LoadBalancerDTO loadBalancerDTO) {
        LogicalLoadBalancer loadBalancer = loadBalancersCRUDService.getLoadBalancerMand(tenantId, loadBalancerDTO.id);
        // Collects ids of node mappings the cloud service reports as provisioned, for example
        // mappings A, B and C where only A and C are live give {A, C}; the CRUD save receives this
        // set together with the incoming DTO.
        Set<String> provisionNodeIdSet = loadBalancer.getLoadBalancerNodeMapping().stream()
            .filter(loadBalancerNodeMapping -> cloudLoadBalancerService.isLoadBalancerNodeMappingProvisioned(loadBalancer, loadBalancerNodeMapping))
            .map(LoadBalancerNodeMapping::getId)
            .collect(Collectors.toSet());
        return loadBalancersCRUDService.save(tenantId, loadBalancerDTO, provisionNodeIdSet);
    }

    /**
     * linked instance status update
     */
    public void afterInstanceStatusUpdate(LogicalInstance logicalInstance) {
        // The lookup key is the instance's id; when no load balancer matches, nothing happens and
        // no transaction is opened.
        loadBalancersCRUDService.getLoadBalancer(logicalInstance.getId()).ifPresent(loadBalancer -> {
            try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
                // The cloud service adjusts the load balancer for the instance's new physical
                // state, and the load balancer is then persisted and committed in the same
                // transaction.
                cloudLoadBalancerService.onInstancePhysicalStateChange(loadBalancer, logicalInstance);
                rwt.getThreadEM().persist(loadBalancer);
                rwt.commit();
            }
        });
    }

    public void afterInstanceStatusUpdate(String tenantId, String logicalInstanceId) {
        // Loads the instance through the mandatory lookup and reuses the entity overload above.
        LogicalInstance logicalInstance = instancesCRUDService.getLogicalInstanceMand(tenantId, logicalInstanceId);
        afterInstanceStatusUpdate(logicalInstance);
    }

    private Optional<CommandResult> checkLoadBalancerError(LogicalLoadBalancer loadBalancer) {
        // Checks run in a fixed order and the first failure is returned, so a caller only ever
        // sees one configuration error at a time; an empty result means the load balancer passed
        // every check.
        VirtualNetwork virtualNetwork = loadBalancer.getVirtualNetwork();
        if (loadBalancer.getCertificateMode() == CertificateMode.NO_CERTIFICATE &&
                virtualNetwork.getHttpsStrategy() != VirtualNetwork.HTTPSStrategy.NONE) {
            return Optional.of(
                    CommandResult.withSuccess(false)
                            .withError(LoadBalancerCodes.LOAD_BALANCER_CONFIGURATION_INVALID,"HTTP Load Balancer cannot work with an HTTPS Virtual Network.")
            );
        }

        // Public or private is decided once here, and it also chooses which of the two DNS zone
        // checks below can trigger: a public load balancer is only tested for a public zone, a
        // private one only for a private zone.
        boolean isLoadBalancerPublic = loadBalancer.getPublicIpMode().isPublicIp();
        if (loadBalancer.getCertificateMode() == CertificateMode.AWS_CERTIFICATE_MANAGER && !isLoadBalancerPublic) {
            return Optional.of(
                    CommandResult.withSuccess(false)
                            .withError(LoadBalancerCodes.LOAD_BALANCER_CONFIGURATION_INVALID,"Certificate Manager cannot issue certificated for private Load Balancers. Please use a Certificate ARN.")
            );
        }

        if (dnsZoneResolverService.isDnsZoneIdMissing(virtualNetwork, DNSService.ZoneType.PUBLIC) && isLoadBalancerPublic) {
            return Optional.of(
                    CommandResult.withSuccess(false)
                            .withError(LoadBalancerCodes.LOAD_BALANCER_CONFIGURATION_INVALID,"Public load balancers require a Public DNS zone on the virtual network when using VN-specific cloud DNS.")
            );
        }

        if (dnsZoneResolverService.isDnsZoneIdMissing(virtualNetwork, DNSService.ZoneType.PRIVATE) && !isLoadBalancerPublic) {
            return Optional.of(
                    CommandResult.withSuccess(false).withError(LoadBalancerCodes.LOAD_BALANCER_CONFIGURATION_INVALID,"Private load balancers require a Private DNS zone on the virtual network when using VN-specific cloud DNS.")
            );
        }

        // Hostname conflicts are checked last; the names of the conflicting load balancers are
        // joined with commas, so conflicts named "a" and "b" produce "Hostname conflicts detected
        // with Load Balancers: a,b".
        List<LogicalLoadBalancer> loadBalancersWithConflicts = loadBalancersCRUDService.getLoadBalancersWithConflictingSubdomainOrFQDN(loadBalancer.getId());
        if (!loadBalancersWithConflicts.isEmpty()) {
            return Optional.of(
                    CommandResult.withSuccess(false).withError(LoadBalancerCodes.LOAD_BALANCER_CONFLICTING_CONFIGURATION,"Hostname conflicts detected with Load Balancers: " + String.join(",", loadBalancersWithConflicts.stream().map(LogicalLoadBalancer::getName).toList()))
            );
        }

        return Optional.empty();
    }


    private CommandResult provisionLoadBalancer(String tenantId, String loadBalancerId, SmartLogTailBuilder smartLogTail) {
        logger.infoV("Starting load balancer provisioning");
        Tenant tenant = dbService.getSingleResultById(Tenant.class, tenantId);
        // Only checked when assertions are enabled; the tenant itself is not used further in this
        // method.
        assert tenant != null;
        LogicalLoadBalancer lb = loadBalancersCRUDService.getLoadBalancerMand(tenantId, loadBalancerId);

        // Validation runs before any progress state is pushed or any cloud call is made, so an
        // invalid configuration returns its error with nothing created.
        Optional<CommandResult> checkResult = checkLoadBalancerError(lb);
        if (checkResult.isPresent()) {
            return checkResult.get();
        }

        // The outer progress state has 2 units, and each inner auto-incrementing state adds 1 when
        // it closes: after the create step progress is 1 of 2, after the wait step 2 of 2.
        try (FutureProgress.AutocloseableFutureProgressState globalState = FutureProgress.pushAutoCloseableState("Creating load balancer", 2,  FutureProgressState.StateUnit.NONE)) {

            smartLogTail.appendLine("Starting the setup of load balancer components in the cloud", logger, Level.INFO);
            // Create Gateway and provision it
            try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement s1 = FutureProgress.pushAutoCloseableState("Creating load balancer components", 1)) {
                cloudLoadBalancerService.createPhysicalLoadBalancer(loadBalancerId, smartLogTail);
            }

            // Wait for Gateway and Load balancer to be created
            try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement s2 = FutureProgress.pushAutoCloseableState("Provisioning load balancer components in the cloud", 1)) {
                // Reloaded after the create call so that the polling below sees whatever the cloud
                // service recorded while creating the physical load balancer.
                LogicalLoadBalancer logicalLoadBalancer = loadBalancersCRUDService.getLoadBalancerMand(tenantId, loadBalancerId);
                // When the cloud already reports the load balancer as not provisioning, the wait
                // and the status check are both skipped.
                if (cloudLoadBalancerService.isLoadBalancerProvisioning(logicalLoadBalancer)) {
                    int count = 0;
                    smartLogTail.appendLine("Awaiting the provisioning of load balancer components...", logger, Level.INFO);
                    do {
                        // Polls every 2000 ms until the cloud stops reporting provisioning; the
                        // same entity object is checked on each pass.
                        Thread.sleep(2000);
                        count++;
                        // Each pass rewrites the last log line with one more dot: after three
                        // passes the text ends in six dots, three fixed and three added.
                        smartLogTail.replaceLastLine("Awaiting the provisioning of load balancer components..." + ".".repeat(count), logger, Level.INFO);
                        logger.debugV("Checking physical load balancer status to see if the load balancer components were provisioned");
                    } while (cloudLoadBalancerService.isLoadBalancerProvisioning(logicalLoadBalancer));
                    // Leaving provisioning for a status that is not provisioned means the
                    // components failed to come up.
                    LoadBalancerDTO.PhysicalStatus status = getPhysicalLoadBalancerStatus(logicalLoadBalancer).getPhysicalStatus();
                    // Both statuses end the wait without usable components; throwing sends control
                    // to the catch below, which turns the message into a PROVISIONING_ERROR
                    // result.
                    if (status == LoadBalancerDTO.PhysicalStatus.NOT_PROVISIONED || status == LoadBalancerDTO.PhysicalStatus.NEED_REPROVISIONING) {
                        throw new IllegalStateException("Load balancer components failed to provision: " + status);
                    }
                }
            }

            smartLogTail.appendLine("Load balancer has been successfully provisioned.", logger, Level.INFO);
            // The directory notification is sent only on success; the error path returns without
            // calling it.
            nodesDirectoryUpdateService.onAfterLoadBalancerStatusUpdate(tenantId, lb.getVirtualNetwork().getId(), lb.getId(), "provisioned");
            return CommandResult.withSuccess(true);
        } catch (Exception e) {
            logger.error("Could not provision physical LB.",e);
            smartLogTail.appendLine("An error occurred during load balancer provisioning. Fix configuration (if applicable) and reprovision to retry.", logger, Level.ERROR);

            CommandResult commandResult = CommandResult.withSuccess(false);
            // The exception message becomes the error text shown to the caller, such as "Load
            // balancer components failed to provision: NOT_PROVISIONED".
            commandResult.statusMessages.withError(LoadBalancerCodes.LOAD_BALANCER_PROVISIONING_ERROR, e.getMessage());
            return commandResult;
        }
    }

    private CommandResult deprovisionLoadBalancer(String tenantId, String loadBalancerId, SmartLogTailBuilder smartLogTail) {
        // All reads and writes below share this transaction; it stays open across the cloud delete
        // call.
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            Tenant tenant = rwt.getThreadEM().find(Tenant.class, tenantId);
            assert tenant != null;
            LogicalLoadBalancer lb = loadBalancersCRUDService.getLoadBalancerMand(tenantId, loadBalancerId);
            PhysicalLoadBalancer currentPhysicalLoadBalancer = lb.getCurrentPhysicalLoadBalancer();
            // Returns success without committing and without notifying the nodes directory, so
            // running deprovision twice in a row is harmless.
            if (currentPhysicalLoadBalancer == null) {
                FutureProgress.pushState("Already deprovisioned.");
                return CommandResult.withSuccess(true);
            }

            CommandResult commandResult = null;
            try {
                // Cloud resources are deleted before any database rows, so if the cloud call
                // throws, the physical load balancer record is still present and a later
                // deprovision can try again.
                cloudLoadBalancerService.deletePhysicalLoadBalancer(lb, rwt, smartLogTail);
                // Clean all the "inactive" nodes
                for (LoadBalancerNodeMapping node : lb.getLoadBalancerNodeMapping()) {
                    if (node.getStatus() == LoadBalancerNodeMapping.Status.INACTIVE) {
                        dbService.getThreadEM().remove(node);
                    }
                }
                lb.getLoadBalancerNodeMapping().removeIf((nodeMapping) -> nodeMapping.getStatus() == LoadBalancerNodeMapping.Status.INACTIVE);
                rwt.getThreadEM().remove(currentPhysicalLoadBalancer);
                // Clearing the reference is what later makes getPhysicalLoadBalancerStatus return
                // NOT_PROVISIONED without contacting the cloud.
                lb.setCurrentPhysicalLoadBalancer(null);
                rwt.getThreadEM().persist(lb);
                rwt.commit();
                commandResult = CommandResult.withSuccess(true);
            } catch (Exception e) {
                logger.error("Could not deprovision physical LB.", e);
                logger.info("Saving current LB physical state: " + currentPhysicalLoadBalancer);
                // On failure the physical load balancer and the logical one are persisted and
                // committed as they stand, keeping whatever state the cloud service set before it
                // failed.
                rwt.getThreadEM().persist(currentPhysicalLoadBalancer);
                rwt.getThreadEM().persist(lb);
                rwt.commit();
                commandResult = CommandResult.withSuccess(false);
                commandResult.statusMessages.withError(LoadBalancerCodes.LOAD_BALANCER_DEPROVISIONING_ERROR, e.getMessage());
            }

            // Runs on both the success and the failure path, each time with the "deprovisioned"
            // label.
            nodesDirectoryUpdateService.onAfterLoadBalancerStatusUpdate(tenantId, lb.getVirtualNetwork().getId(), lb.getId(), "deprovisioned");
            return commandResult;
        }
    }

    private CommandResult updateLoadBalancer(String tenantId, String loadBalancerId, SmartLogTailBuilder smartLogTail) {
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            Tenant tenant = rwt.getThreadEM().find(Tenant.class, tenantId);
            assert tenant != null;
            LogicalLoadBalancer lb = loadBalancersCRUDService.getLoadBalancerMand(tenantId, loadBalancerId);
            PhysicalLoadBalancer currentPhysicalLoadBalancer = lb.getCurrentPhysicalLoadBalancer();
            // Thrown rather than returned as a result, so it propagates out of the worker to the
            // future service instead of producing a CommandResult.
            if (currentPhysicalLoadBalancer == null) {
                throw new IllegalStateException("Application gateway not provisioned. Please provision or re-provision instead.");
            }

            // Validation happens after the provisioned check, so a load balancer with no physical
            // part gets the exception above even if its configuration is also invalid.
            Optional<CommandResult> checkResult = checkLoadBalancerError(lb);
            if (checkResult.isPresent()) {
                return checkResult.get();
            }

            LoadBalancerPhysicalStatus physicalLoadBalancerPhysicalStatus = cloudLoadBalancerService.getPhysicalLoadBalancerStatus(lb);
            // Any status other than NEED_UPDATING (for example, already up to date or needing
            // reprovisioning) stops here with a failed result and no cloud call.
            if (physicalLoadBalancerPhysicalStatus.getPhysicalStatus() != LoadBalancerDTO.PhysicalStatus.NEED_UPDATING) {
                logger.warn("Could not update physical LB with status: " + physicalLoadBalancerPhysicalStatus.getPhysicalStatus());
                CommandResult commandResult = CommandResult.withSuccess(false);
                commandResult.statusMessages.withError(LoadBalancerCodes.LOAD_BALANCER_DEPROVISIONING_ERROR, "Could not update physical LB with status: " + physicalLoadBalancerPhysicalStatus.getPhysicalStatus());
                return commandResult;
            }

            CommandResult commandResult = null;
            try {
                // The current physical load balancer is passed in so the cloud service changes the
                // existing resources instead of creating new ones.
                cloudLoadBalancerService.updatePhysicalLoadBalancer(lb, rwt, smartLogTail, currentPhysicalLoadBalancer);
                // Clean all the "inactive" nodes
                for (LoadBalancerNodeMapping node : lb.getLoadBalancerNodeMapping()) {
                    if (node.getStatus() == LoadBalancerNodeMapping.Status.INACTIVE) {
                        dbService.getThreadEM().remove(node);
                    }
                }
                lb.getLoadBalancerNodeMapping().removeIf((nodeMapping) -> nodeMapping.getStatus() == LoadBalancerNodeMapping.Status.INACTIVE);
                rwt.getThreadEM().persist(lb);
                rwt.commit();
                commandResult = CommandResult.withSuccess(true);
            } catch (Exception e) {
                logger.error("Could not update physical LB.",e);
                commandResult = CommandResult.withSuccess(false);
                commandResult.statusMessages.withError(LoadBalancerCodes.LOAD_BALANCER_UPDATE_ERROR, e.getMessage());
            }

            // Called whether or not the update succeeded, each time with the "updated" label.
            nodesDirectoryUpdateService.onAfterLoadBalancerStatusUpdate(tenantId, lb.getVirtualNetwork().getId(), lb.getId(), "updated");
            return commandResult;
        }
    }

    private CommandResult reprovisionLoadBalancer(String tenantId, String loadBalancerId, SmartLogTailBuilder smartLogTail) {
        // Starts as an empty result so the interrupt handler below always has an object to attach
        // its error to.
        CommandResult commandResult = new CommandResult();
        // Two units of progress: the deprovision step fills the first and the provision step fills
        // the second.
        try (FutureProgress.AutocloseableFutureProgressState s1 = FutureProgress.pushAutoCloseableState("Reprovision load balancer", 2, FutureProgressState.StateUnit.NONE)) {
            try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement deprovisionStep = FutureProgress.pushAutoCloseableState("Deprovisioning load balancer", 1)) {
                commandResult = deprovisionLoadBalancer(tenantId, loadBalancerId, smartLogTail);
                // A failed deprovision returns at once, so provisioning never runs on top of
                // physical resources that could not be removed.
                if (!commandResult.success) {
                    return commandResult;
                }
            }

            try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement provisionStep = FutureProgress.pushAutoCloseableState("Provisioning load balancer", 1)) {
                // The provision outcome, success or failure, becomes the reprovision outcome.
                commandResult = provisionLoadBalancer(tenantId, loadBalancerId, smartLogTail);
            }
        } catch (InterruptedException e) {
            logger.warnV("Thread reprovisioning load balancer has been interrupted");
            smartLogTail.appendLine("An error occurred while reprovisioning the load balancer.", logger, Level.INFO);
            commandResult.statusMessages.withError(LoadBalancerCodes.LOAD_BALANCER_REPROVISIONING_ERROR, e.getMessage());
            return commandResult;
        }
        return commandResult;
    }

    @Override
    @NullMarked
    public void afterInstanceDeprovisioning(LogicalInstance logicalInstance, TerminatedPhysicalInstanceMetadata terminatedPhysicalInstanceMetadata) {
        logger.infoV("After deprovisioning - Load balancer - logical instance ID=%s name=%s", logicalInstance.getId(), logicalInstance.getLabel());
        // After an instance is deprovisioned, the load balancer is updated through the same path
        // as any other instance status change.
        afterInstanceStatusUpdate(logicalInstance);
    }

    @Override
    @NullMarked
    public void beforeInstanceDeletion(LogicalInstance logicalInstance) {
        // Instances with no matching load balancer are skipped; otherwise the node mapping must
        // exist for the lookup below to return it.
        loadBalancersCRUDService.getLoadBalancer(logicalInstance.getId()).ifPresent(loadBalancer -> {
            try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
                // check if the node exist in the LB
                LoadBalancerNodeMapping nodeMapping = loadBalancersCRUDService.getNodeMappingMandatory(rwt, loadBalancer, logicalInstance);
                // The cloud mapping is removed before the database row, and the commit comes only
                // after both calls return, so a failure in either leaves the transaction
                // uncommitted.
                cloudLoadBalancerService.deleteNodeMapping(loadBalancer, nodeMapping);
                loadBalancersCRUDService.deleteNodeMapping(rwt, loadBalancer, nodeMapping);
                rwt.commit();
            }
        });
    }
}
