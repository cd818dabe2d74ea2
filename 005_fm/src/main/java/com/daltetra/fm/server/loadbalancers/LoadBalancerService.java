/*
 * Runs load balancer lifecycle operations as background futures: each start method hands one
 * operation to futureService.runFuture with the caller's tenant and a fresh log tail builder.
 * Provisioning validates the configuration, has the cloud service create the components, marks
 * node mappings ACTIVE, commits, and then polls the cloud status until it leaves PROVISIONING.
 * Deprovisioning and updating call the cloud service, drop INACTIVE node mappings and commit.
 * Reprovisioning chains deprovision and then provision. Each operation works inside its own
 * read-write transaction, and a successful provision, deprovision or update ends by notifying the
 * nodes directory service.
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
import com.daltetra.fm.cloud.CloudLoadBalancerService;
import com.daltetra.fm.model.db.CertificateMode;
import com.daltetra.fm.model.db.LoadBalancerNodeMapping;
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
import com.daltetra.fm.server.instances.NodesDirectoryUpdateService;

import java.util.List;
import java.util.Optional;

import org.apache.log4j.Priority;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LoadBalancerService {
    private static final DKULogger logger = DKULogger.getLogger("fm.lb");

    private final DatabaseAccessService dbService;
    private final CloudLoadBalancerService cloudLoadBalancerService;
    private final LoadBalancersCRUDService crudService;
    private final NodesDirectoryUpdateService nodesDirectoryUpdateService;
    private final FMFutureService futureService;

    /**
     * Dependencies arrive through constructor injection, so every field is final and set once.
     */
    @Autowired
    public LoadBalancerService(
            DatabaseAccessService dbService,
            CloudLoadBalancerService cloudLoadBalancerService,
            LoadBalancersCRUDService crudService,
            NodesDirectoryUpdateService nodesDirectoryUpdateService,
            FMFutureService futureService
    ) {
        this.dbService = dbService;
        this.cloudLoadBalancerService = cloudLoadBalancerService;
        this.crudService = crudService;
        this.nodesDirectoryUpdateService = nodesDirectoryUpdateService;
        this.futureService = futureService;
    }

    /**
     * The same SmartLogTailBuilder goes to runFuture and is captured by the task, so lines the
     * task appends land in the builder the future service was given. The tenant id comes from
     * authCtx, so lookups stay within the caller's tenant.
     */
    public FutureResponse<CommandResult> startDeprovisionLoadBalancer(FMAuthCtx authCtx, String loadBalancerId) throws Exception {
        DKUtils.SmartLogTailBuilder smartLogTailBuilder = new DKUtils.SmartLogTailBuilder();
        return futureService.runFuture(
                authCtx, FMFutureResponse.Action.DEPROVISION, 0, loadBalancerId, FMFutureResponse.SourceObjectType.LOAD_BALANCER, smartLogTailBuilder,
                () -> deprovisionLoadBalancer(authCtx.getTenantId(), loadBalancerId, smartLogTailBuilder)
        );
    }

    public FutureResponse<CommandResult> startProvisionLoadBalancer(FMAuthCtx authCtx, String loadBalancerId) throws Exception {
        DKUtils.SmartLogTailBuilder smartLogTailBuilder = new DKUtils.SmartLogTailBuilder();
        return futureService.runFuture(
                authCtx, FMFutureResponse.Action.PROVISION, 0, loadBalancerId, FMFutureResponse.SourceObjectType.LOAD_BALANCER, smartLogTailBuilder,
                () -> provisionLoadBalancer(authCtx.getTenantId(), loadBalancerId, smartLogTailBuilder)
        );
    }

    /**
     * Deletion is delegated directly to the CRUD service instead of going through a method of this
     * class.
     */
    public FutureResponse<CommandResult> startDeleteLoadBalancer(FMAuthCtx authCtx, String loadBalancerId) throws Exception {
        DKUtils.SmartLogTailBuilder smartLogTailBuilder = new DKUtils.SmartLogTailBuilder();
        return futureService.runFuture(
                authCtx, FMFutureResponse.Action.DELETE, 0, loadBalancerId, FMFutureResponse.SourceObjectType.LOAD_BALANCER, smartLogTailBuilder,
                () -> crudService.deleteLoadBalancer(authCtx.getTenantId(), loadBalancerId, smartLogTailBuilder)
        );
    }

    public FutureResponse<CommandResult> startReprovisionLoadBalancer(FMAuthCtx authCtx, String loadBalancerId) throws Exception {
        DKUtils.SmartLogTailBuilder smartLogTailBuilder = new DKUtils.SmartLogTailBuilder();
        return futureService.runFuture(
                authCtx, FMFutureResponse.Action.REPROVISION, 0, loadBalancerId, FMFutureResponse.SourceObjectType.LOAD_BALANCER, smartLogTailBuilder,
                () -> reprovisionLoadBalancer(authCtx.getTenantId(), loadBalancerId, smartLogTailBuilder)
        );
    }

    /**
     * Updates apply only to a provisioned load balancer whose cloud status is NEED_UPDATING; see
     * updateLoadBalancer.
     */
    public FutureResponse<CommandResult> startUpdateLoadBalancer(FMAuthCtx authCtx, String loadBalancerId) throws Exception {
        DKUtils.SmartLogTailBuilder smartLogTailBuilder = new DKUtils.SmartLogTailBuilder();
        return futureService.runFuture(
                authCtx, FMFutureResponse.Action.UPDATE, 0, loadBalancerId, FMFutureResponse.SourceObjectType.LOAD_BALANCER, smartLogTailBuilder,
                () -> updateLoadBalancer(authCtx.getTenantId(), loadBalancerId, smartLogTailBuilder)
        );
    }

    /**
     * Looks up the load balancer within the tenant through getLoadBalancerMand before asking for
     * its status. The provisioning wait calls this overload on every poll, so each check reloads
     * it.
     */
    public LoadBalancerPhysicalStatus getPhysicalLoadBalancerStatus(String tenantId, String loadBalancerId) {
        LogicalLoadBalancer loadBalancer = crudService.getLoadBalancerMand(tenantId, loadBalancerId);
        return getPhysicalLoadBalancerStatus(loadBalancer);
    }

    public LoadBalancerPhysicalStatus getPhysicalLoadBalancerStatus(LogicalLoadBalancer loadBalancer) {
        // With no current physical load balancer, the cloud is not queried and NOT_PROVISIONED is
        // reported directly.
        if (loadBalancer.getCurrentPhysicalLoadBalancer() == null) {
            return new LoadBalancerPhysicalStatus(LoadBalancerDTO.PhysicalStatus.NOT_PROVISIONED);
        }
        return cloudLoadBalancerService.getPhysicalLoadBalancerStatus(loadBalancer);
    }

    /**
     * Returns a failed result for the first problem found, or empty when both checks pass.
     * Provision and update return that result before any cloud call.
     */
    private Optional<CommandResult> checkLoadBalancerError(LogicalLoadBalancer loadBalancer) {
        // Example: certificate mode NO_CERTIFICATE on a network whose HTTPS strategy is anything
        // other than NONE is rejected, so a plain HTTP load balancer needs a network with HTTPS
        // strategy NONE.
        if (loadBalancer.getCertificateMode() == CertificateMode.NO_CERTIFICATE && loadBalancer.getVirtualNetwork().getHttpsStrategy() != VirtualNetwork.HTTPSStrategy.NONE) {
            return Optional.of(CommandResult.withSuccess(false).withError(
                    LOAD_BALANCER_CONFIGURATION_INVALID,
                    "HTTP Load Balancer cannot work with an HTTPS Virtual Network."
            ));
        }

        // Names of conflicting load balancers are joined with commas, so conflicts with lb-a and
        // lb-b produce "Hostname conflicts detected with Load Balancers: lb-a,lb-b".
        List<LogicalLoadBalancer> loadBalancersWithConflicts = crudService.getLoadBalancersWithConflictingSubdomainOrFQDN(loadBalancer.getId());
            if (!loadBalancersWithConflicts.isEmpty()) {
            return Optional.of(CommandResult.withSuccess(false)
                    .withError(
                            LOAD_BALANCER_CONFLICTING_CONFIGURATION,
                            "Hostname conflicts detected with Load Balancers: " + String.join(",", loadBalancersWithConflicts.stream().map(LogicalLoadBalancer::getName).toList())
                    )
            );
        }
        return Optional.empty();
    }

    /**
     * The whole run shares one read-write transaction. The failed-check and failed-provisioning
     * returns exit without the success log line and without notifying the nodes directory.
     */
    private CommandResult provisionLoadBalancer(String tenantId, String loadBalancerId, DKUtils.SmartLogTailBuilder smartLogTail) {
        logger.infoV("Starting load balancer provisioning");

        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            Tenant tenant = dbService.getSingleResultById(Tenant.class, tenantId);
            assert tenant != null;

            LogicalLoadBalancer lb = crudService.getLoadBalancerMand(tenantId, loadBalancerId);
            Optional<CommandResult> checkResult = checkLoadBalancerError(lb);
            if (checkResult.isPresent()) {
                return checkResult.get();
            }

            // The parent state counts two steps, and each nested state below is pushed with a step
            // of 1: first creating the components, then waiting for them.
            try (FutureProgress.AutocloseableFutureProgressState globalState = FutureProgress.pushAutoCloseableState("Creating load balancer", 2, FutureProgressState.StateUnit.NONE)) {
                smartLogTail.appendLine("Starting the setup of load balancer components in the cloud", logger, Priority.INFO);
                try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement s1 = FutureProgress.pushAutoCloseableState("Creating load balancer components", 1)) {
                    cloudLoadBalancerService.createPhysicalLoadBalancer(lb, rwt, smartLogTail);

                    // Every mapping not yet ACTIVE becomes ACTIVE, and its public and private DNS
                    // records, when present, are persisted before the mapping itself.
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

                    // lb's current physical load balancer is read after the cloud creation call
                    // and persisted together with lb.
                    rwt.getThreadEM().persist(lb.getCurrentPhysicalLoadBalancer());
                    rwt.getThreadEM().persist(lb);

                    // Committing before the wait keeps the created components recorded even if
                    // polling later fails or is interrupted.
                    rwt.commit();
                }

                try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement s2 = FutureProgress.pushAutoCloseableState("Provisioning load balancer components in the cloud", 1)) {
                    // Polling happens only if the cloud reports PROVISIONING right after creation.
                    // Any other status skips the wait and the run counts as a success.
                    LoadBalancerDTO.PhysicalStatus initialStatus = getPhysicalLoadBalancerStatus(tenantId, loadBalancerId).getPhysicalStatus();
                    if (initialStatus == LoadBalancerDTO.PhysicalStatus.PROVISIONING) {
                        LoadBalancerDTO.PhysicalStatus newStatus;
                        int count = 0;
                        smartLogTail.appendLine("Awaiting the provisioning of load balancer components...", logger, Priority.INFO);
                        // Checks every 2000 ms and exits only when the status differs from the
                        // initial one. Each pass adds a dot, so after three checks, about 6
                        // seconds in, the line ends with three extra dots after the original
                        // ellipsis.
                        do {
                            Thread.sleep(2000);
                            count++;
                            smartLogTail.replaceLastLine("Awaiting the provisioning of load balancer components..." + ".".repeat(count), logger, Priority.INFO);
                            logger.debugV("Checking physical load balancer status to see if the load balancer components were provisioned");
                            newStatus = getPhysicalLoadBalancerStatus(tenantId, loadBalancerId).getPhysicalStatus();
                        } while (initialStatus.equals(newStatus));
                        // Leaving PROVISIONING for a status that is not provisioned means the
                        // components failed to come up.
                        if (newStatus == LoadBalancerDTO.PhysicalStatus.NOT_PROVISIONED || newStatus == LoadBalancerDTO.PhysicalStatus.NEED_REPROVISIONING) {
                            return CommandResult.withSuccess(false).withError(LOAD_BALANCER_PROVISIONING_ERROR, "Load balancer components failed to provision: " + newStatus);
                        }
                    }
                }
            } catch (InterruptedException e) {
                // Thread.sleep in the wait loop can raise this. Cleanup calls
                // deprovisionLoadBalancer, which opens its own transaction, and then a failed
                // result carrying the exception message is returned.
                logger.error("Could not provision physical LB.", e);
                smartLogTail.appendLine("An error occurred during load balancer provisioning; initiating cleanup.", logger, Priority.ERROR);
                deprovisionLoadBalancer(tenantId, loadBalancerId, smartLogTail);
                CommandResult commandResult = CommandResult.withSuccess(false);
                commandResult.statusMessages.withError(LOAD_BALANCER_PROVISIONING_ERROR, e.getMessage());
                return commandResult;
            }
            smartLogTail.appendLine("Load balancer has been successfully provisioned.", logger, Priority.INFO);
            // Only a successful provision reaches this notification, which passes the load
            // balancer's virtual network id.
            nodesDirectoryUpdateService.onAfterLoadBalancerStatusUpdate(tenantId, lb.getVirtualNetwork().getId(), lb.getId(), "provisioned");
            return CommandResult.withSuccess(true);
        }
    }

    /**
     * Returns success at once when there is no current physical load balancer, so deprovisioning
     * twice succeeds the second time without a cloud call.
     */
    private CommandResult deprovisionLoadBalancer(String tenantId, String loadBalancerId, DKUtils.SmartLogTailBuilder smartLogTail) {
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            Tenant tenant = rwt.getThreadEM().find(Tenant.class, tenantId);
            assert tenant != null;

            LogicalLoadBalancer lb = crudService.getLoadBalancerMand(tenantId, loadBalancerId);
            PhysicalLoadBalancer currentPhysicalLoadBalancer = lb.getCurrentPhysicalLoadBalancer();

            if (currentPhysicalLoadBalancer == null) {
                FutureProgress.pushState("Already deprovisioned.");
                // Already deprovisioned
                return CommandResult.withSuccess(true);
            }
            CommandResult commandResult = null;
            try {

                // If the cloud deletion throws, the rest of this block is skipped and the catch
                // keeps the physical record.
                cloudLoadBalancerService.deletePhysicalLoadBalancer(lb, rwt, smartLogTail);

                // INACTIVE mappings are removed both as entities and from lb's collection, so the
                // list persisted with lb no longer holds rows just deleted.
                for (LoadBalancerNodeMapping node : lb.getLoadBalancerNodeMapping()) {
                    if (node.getStatus() == LoadBalancerNodeMapping.Status.INACTIVE) {
                        dbService.getThreadEM().remove(node);
                    }
                }
                lb.getLoadBalancerNodeMapping().removeIf(
                        nodeMapping -> nodeMapping.getStatus() == LoadBalancerNodeMapping.Status.INACTIVE
                );
                // The physical record is removed and lb detached from it only after the cloud
                // deletion succeeds. That null reference is what getPhysicalLoadBalancerStatus
                // reports as NOT_PROVISIONED.
                rwt.getThreadEM().remove(currentPhysicalLoadBalancer);
                lb.setCurrentPhysicalLoadBalancer(null);
                rwt.getThreadEM().persist(lb);
                rwt.commit();
                commandResult = CommandResult.withSuccess(true);
            } catch (Exception e) {
                // On failure, the physical record and lb are persisted and committed as they stand
                // after the attempt, so lb still references its physical load balancer and the
                // result carries DEPROVISIONING_ERROR.
                logger.error("Could not deprovision physical LB.", e);
                logger.info("Saving current LB physical state: " + currentPhysicalLoadBalancer);
                rwt.getThreadEM().persist(currentPhysicalLoadBalancer);
                rwt.getThreadEM().persist(lb);
                rwt.commit();
                commandResult = CommandResult.withSuccess(false);
                commandResult.statusMessages.withError(LOAD_BALANCER_DEPROVISIONING_ERROR, e.getMessage());
            }
            // Reached after either outcome of the cloud call, so the nodes directory is notified
            // on failure too. The early already-deprovisioned return skips this.
            nodesDirectoryUpdateService.onAfterLoadBalancerStatusUpdate(tenantId, lb.getVirtualNetwork().getId(), lb.getId(), "deprovisioned");
            return commandResult;
        }
    }

    /**
     * Requires an existing physical load balancer, throwing IllegalStateException otherwise, and
     * then applies the same configuration checks as provisioning.
     */
    private CommandResult updateLoadBalancer(String tenantId, String loadBalancerId, DKUtils.SmartLogTailBuilder smartLogTail) {
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            Tenant tenant = rwt.getThreadEM().find(Tenant.class, tenantId);
            assert tenant != null;

            LogicalLoadBalancer lb = crudService.getLoadBalancerMand(tenantId, loadBalancerId);
            if (lb.getCurrentPhysicalLoadBalancer() == null) {
                throw new IllegalStateException("Application gateway not provisioned. Please provision or re-provision instead.");
            }

            Optional<CommandResult> checkResult = checkLoadBalancerError(lb);
            if (checkResult.isPresent()) {
                return checkResult.get();
            }

            // Only NEED_UPDATING is accepted. Any other status yields an UPDATE_ERROR result with
            // no cloud call and no commit.
            LoadBalancerPhysicalStatus physicalLoadBalancerPhysicalStatus = cloudLoadBalancerService.getPhysicalLoadBalancerStatus(lb);
            if (physicalLoadBalancerPhysicalStatus.getPhysicalStatus() != LoadBalancerDTO.PhysicalStatus.NEED_UPDATING) {
                logger.warn("Could not update physical LB with status: " + physicalLoadBalancerPhysicalStatus.getPhysicalStatus());
                CommandResult commandResult = CommandResult.withSuccess(false);
                commandResult.statusMessages.withError(LOAD_BALANCER_UPDATE_ERROR, "Could not update physical LB with status: " + physicalLoadBalancerPhysicalStatus.getPhysicalStatus());
                return commandResult;
            }
            CommandResult commandResult = null;
            try {
                // The current physical load balancer is passed alongside lb, and INACTIVE mappings
                // are then pruned the same way as in deprovisioning.
                cloudLoadBalancerService.updatePhysicalLoadBalancer(lb, rwt, smartLogTail, lb.getCurrentPhysicalLoadBalancer());

                for (LoadBalancerNodeMapping node : lb.getLoadBalancerNodeMapping()) {
                    if (node.getStatus() == LoadBalancerNodeMapping.Status.INACTIVE) {
                        dbService.getThreadEM().remove(node);
                    }
                }
                lb.getLoadBalancerNodeMapping().removeIf(
                        nodeMapping -> nodeMapping.getStatus() == LoadBalancerNodeMapping.Status.INACTIVE
                );
                rwt.getThreadEM().persist(lb);
                rwt.commit();
                commandResult = CommandResult.withSuccess(true);
            } catch (Exception e) {
                // Unlike a failed deprovision, a failed update commits nothing; only the error
                // result is built.
                logger.error("Could not update physical LB.", e);
                commandResult = CommandResult.withSuccess(false);
                commandResult.statusMessages.withError(LOAD_BALANCER_UPDATE_ERROR, e.getMessage());
            }
            // The notification follows both success and failure of the cloud update.
            nodesDirectoryUpdateService.onAfterLoadBalancerStatusUpdate(tenantId, lb.getVirtualNetwork().getId(), lb.getId(), "updated");
            return commandResult;
        }
    }

    /**
     * Runs deprovision and then provision, each a one-unit step of a two-step progress state. A
     * failed deprovision is returned at once. A provision failure is returned as is, after the
     * deprovision has already been committed.
     */
    private CommandResult reprovisionLoadBalancer(String tenantId, String loadBalancerId, DKUtils.SmartLogTailBuilder smartLogTail) {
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
            // On interruption, the reprovisioning error is added to whichever result was last
            // assigned, which is the initial empty one if the interruption came before
            // deprovisioning returned.
            logger.warnV("Thread reprovisioning load balancer has been interrupted");
            smartLogTail.appendLine("An error occurred while reprovisioning the load balancer.", logger, Priority.INFO);
            commandResult.statusMessages.withError(LOAD_BALANCER_REPROVISIONING_ERROR, e.getMessage());
            return commandResult;
        }
    }
}
