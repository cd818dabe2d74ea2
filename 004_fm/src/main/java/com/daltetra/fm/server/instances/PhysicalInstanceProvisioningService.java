/*
 * Manages the cloud machines behind logical instances: provisioning, reprovisioning from a
 * snapshot, start, stop, reboot, deprovisioning, deletion and snapshot handling. Long operations
 * run as future threads on the future service and report progress through nested FutureProgress
 * states. The agent callbacks persist each PhysicalInstance lifecycle stage, and waitStartupStages
 * polls the database until those stages move WAITING_AGENT, INITIALIZING, DSS_STARTING_UP, then
 * RUNNING, or stop on NOT_RESPONDING or FAILED. Cloud work is delegated to CloudInstanceService,
 * and database changes are made in short read-write transactions that each commit on their own.
 */
package com.daltetra.fm.server.instances;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.NoRemoteFutureService;
import com.daltetra.dip.license.License;
import com.daltetra.dip.license.LicenseRestrictionException;
import com.daltetra.dip.license.LicenseUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.base.Charsets;
import com.daltetra.fm.cloud.CloudInstanceService;
import com.daltetra.fm.cloud.VolumeNotFoundException;
import com.daltetra.fm.futures.SimpleFMFutureThread;
import com.daltetra.fm.license.MinimalDSSLicenseParser;
import com.daltetra.fm.model.FMServerCodes;
import com.daltetra.fm.model.db.DataVolumeSnapshot;
import com.daltetra.fm.model.db.InstanceSettingsTemplate;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.LogicalInstanceEvent;
import com.daltetra.fm.model.db.PhysicalDataVolume;
import com.daltetra.fm.model.db.PhysicalInstance;
import com.daltetra.fm.model.db.PhysicalInstanceCreationState;
import com.daltetra.fm.model.published.DataVolumeSnapshotDTO;
import com.daltetra.fm.model.published.DeleteLogicalInstanceResult;
import com.daltetra.fm.model.published.DeleteSnapshotResult;
import com.daltetra.fm.model.published.PublicPhysicalInstanceStatus;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.agentapi.AgentAPIController;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.snapshots.SnapshotsCRUDService;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service holding no mutable fields of its own; the inner future threads reach the injected
 * services through the enclosing instance, and all shared state lives in the database.
 */
@Service
public class PhysicalInstanceProvisioningService {
    /**
     * Runs each operation's future thread and returns its FutureResponse handle; every start
     * method passes 0 as the second argument and a TypeToken so the generic result type survives
     * erasure.
     */
    @Autowired
    private NoRemoteFutureService futureService;

    @Autowired
    private DatabaseAccessService dbService;

    @Autowired
    private CloudInstanceService cloudInstanceService;

    /**
     * Used only by startDSSRestart, to queue a command for the agent and wait for its outcome.
     */
    @Autowired
    private InstanceAgentActionsQueueService actionsQueueService;

    /**
     * Supplies the license lookup and instance listing for the limit checks, and builds a creation
     * state when a snapshot is taken of an unprovisioned instance.
     */
    @Autowired
    private InstancesCRUDService instancesService;

    /**
     * Records instance events asynchronously during termination, snapshotting and the agent
     * callbacks, so the operation does not wait on the event log.
     */
    @Autowired
    private InstancesEventLogService eventsLogService;

    /**
     * Told after an instance is provisioned, unprovisioned, started or stopped, always with the
     * tenant, virtual network and logical instance ids.
     */
    @Autowired
    private NodesDirectoryUpdateService nodesDirectoryUpdateService;

    /* Status of an instance, from its logical, physical and cloud state */
    public PublicPhysicalInstanceStatus getStatus(String tenantId, String instanceId) {
        // Filled step by step; each early return leaves the later flags false and adds one fatal
        // message, so callers should check logicalInstanceExists and hasPhysicalInstance before
        // reading the other fields.
        PublicPhysicalInstanceStatus ret = new PublicPhysicalInstanceStatus();

        // Fill status with information from the LogicalInstance
        LogicalInstance li = InstancesHelper.getInstance(dbService, tenantId, instanceId);
        // An unknown logical instance gets ERR_INVALID_INSTANCE_NOT_DEPLOYED, which differs from
        // the code used when only the physical instance is missing.
        if (li == null) {
            logger.warnV("Cannot retrieve physical instance status, because instance does not exist: tenantId=%s, instanceId=%s", tenantId, instanceId);
            ret.statusMessages.withFatal(FMServerCodes.ERR_INVALID_INSTANCE_NOT_DEPLOYED, "Unknown instance");
            return ret;
        }

        ret.logicalInstanceExists = true;
        ret.logicalInstanceLabel = li.getLabel();
        // The settings template and virtual network are read without null checks, so a logical
        // instance is expected to always carry both.
        ret.instanceSettingsTemplateId = li.getInstanceSettingsTemplate().getId();
        ret.instanceSettingsTemplateLabel = li.getInstanceSettingsTemplate().getLabel();
        ret.virtualNetworkLabel = li.getVirtualNetwork().getLabel();
        ret.dataVolumeSizeGB = li.getDataVolumeSizeGB();
        ret.dataVolumeSizeMaxGB = li.getDataVolumeSizeMaxGB();

        // Fill status with information from the PhysicalInstance
        PhysicalInstance pi = getPhysicalInstance(li);
        // The instance exists but is not provisioned: the logical fields set above are kept and
        // ERR_INSTANCE_NOT_DEPLOYED is added.
        if (pi == null) {
            logger.warn("Did not currently have an associated PhysicalInstance");
            ret.statusMessages.withFatal(FMServerCodes.ERR_INSTANCE_NOT_DEPLOYED, "No physical instance");
            return ret;
        }

        ret.hasPhysicalInstance = true;
        ret.imageId = pi.getCreationState().getImageId();
        // The stage is computed by InstancesHelper from the physical instance rather than copied
        // from its stored field.
        ret.stage = InstancesHelper.computeLifeCycleStage(pi);
        // The last heartbeat is stored as a JSON string; a missing one stays null instead of being
        // parsed.
        ret.lastHeartbeatState = pi.getLastHeartbeatState() == null ? null : JSON.parse(pi.getLastHeartbeatState(), AgentAPIController.HeartbeatState.class);
        ret.lastHeartbeatTimestamp = pi.getLastHeartbeatTimestamp();

        // Fill status with information from the CloudInstance
        PhysicalDataVolume pdv = InstancesHelper.getVolume(dbService, li);
        // The cloud service adds the cloud-side fields; startDSSRestart relies on this result for
        // cloudMachineExists and cloudMachineIsUp.
        cloudInstanceService.fillPhysicalStatusWithCloudSpecificData(pi, pdv, ret);

        return ret;
    }

    /* Checks the license node limits, then terminates any previous physical instance (snapshotting its volume)
     * and launches a new physical instance. */
    public FutureResponse<PublicPhysicalInstanceStatus> startReprovision(FMAuthCtx authCtx, String instanceId) throws Exception {
        // Limits are enforced only when the instance carries a license; without one, no node count
        // is checked and the reprovision starts directly.
        InstancesCRUDService.InstanceLicense license = instancesService.getLicense(authCtx.getTenantId(), instanceId);
        if (license.hasLicense) {
            logger.info("Instance has a license, performing limit checks");
            // Counts ids of instances that are currently provisioned and have a node type, grouped
            // into a set per type; unprovisioned or untyped instances are not counted.
            Map<String, Set<String>> idsByNodeType = instancesService.listInternal(authCtx.getTenantId()).stream()
                    .filter(li -> li.getCurrentPhysicalInstance() != null && li.getDssNodeType() != null)
                    .collect(Collectors.groupingBy(
                            LogicalInstance::getDssNodeType,
                            Collectors.mapping(LogicalInstance::getId, Collectors.toSet())
                    ));
            // Logs one count per type, for example "design=2, automation=1".
            logger.info("Currently provisioned :" + idsByNodeType.entrySet().stream()
                    .map(e -> String.format("%s=%d", e.getKey(), e.getValue().size()))
                    .collect(Collectors.joining(", "))
            );
            LogicalInstance instanceToProvision = instancesService.getInternal(authCtx.getTenantId(), instanceId);
            // Adds the target instance to its own type's set. Because these are sets, an instance
            // that is already provisioned is counted once: with a design limit of 2 and two design
            // nodes provisioned, reprovisioning one of them keeps the size at 2 and passes, while
            // a third one raises it to 3 and fails. A blank type lands under the empty key, which
            // no check reads.
            idsByNodeType.computeIfAbsent(StringUtils.defaultIfBlank(instanceToProvision.getDssNodeType(), ""), t -> new HashSet<>())
                    .add(instanceToProvision.getId());

            // The license field is parsed directly as JSON here, without the base64 fallback that
            // parseLicense applies.
            License licenseObj = JSON.parse(license.license, License.class);
            MinimalDSSLicenseParser.FMLicenseFeaturesStatus status = MinimalDSSLicenseParser.parse(licenseObj);
            logger.info("License status: " + JSON.json(status));

            // Only the design, automation and deployer keys are limited; other node types are
            // never checked against the license.
            checkInstanceTypeLimit(status.fmMaxDesignNodes, "design", idsByNodeType);
            checkInstanceTypeLimit(status.fmMaxAutomationNodes, "automation", idsByNodeType);
            checkInstanceTypeLimit(status.fmMaxDeployerNodes, "deployer", idsByNodeType);
        }
        // Limit violations are thrown before the future exists, so callers see them at once rather
        // than as a failed future.
        return futureService.runFuture(new InstanceReprovisionFutureThread(authCtx, "reprovision", instanceId), 0, new TypeToken<FutureResponse<PublicPhysicalInstanceStatus>>() {});
    }

    /**
     * A null or negative maximum means no limit. The count must exceed the maximum to fail, so a
     * maximum of 0 rejects any set holding at least one id.
     */
    private void checkInstanceTypeLimit(Integer maxInstances, String nodeType, Map<String, Set<String>> idsByNodeType) throws LicenseRestrictionException {
        int nbProvisioned = idsByNodeType.getOrDefault(nodeType, new HashSet<>()).size();
        if (maxInstances != null && maxInstances >= 0 && nbProvisioned > maxInstances) {
            throw new LicenseRestrictionException("You have exceeded your max of " + maxInstances + " deployed " + nodeType + " nodes");
        }
    }

    /**
     * Replaces the instance's machine: terminates and snapshots the current one, creates a new one
     * and waits for the agent to bring it to RUNNING.
     */
    private class InstanceReprovisionFutureThread extends SimpleFMFutureThread<PublicPhysicalInstanceStatus> {
        private final String instanceId;

        public InstanceReprovisionFutureThread(FMAuthCtx owner, String prefix, String instanceId) {
            super(dbService, owner, prefix);
            this.instanceId = instanceId;
        }

        @Override
        protected PublicPhysicalInstanceStatus compute() throws Exception {
            // Five progress units: 1 after termination, 2 after creation, then waitStartupStages
            // reads 2 as its base and moves to 3 and 4.
            try(FutureProgress.AutocloseableFutureProgressState globalState = FutureProgress.pushAutoCloseableState("Provisioning instance", 5, FutureProgressState.StateUnit.NONE)) {
                // Fails the future when the logical instance does not exist; nothing has been
                // terminated yet at that point.
                LogicalInstance li = getInstanceMandatory(tenantId, instanceId);
                try (FutureProgress.AutocloseableFutureProgressState terminateState = FutureProgress.pushAutoCloseableState("Terminating existing instance")) {
                    // Terminate instance if exists
                    terminatePreviousPhysicalInstance(li, "Before reprovision");
                }
                FutureProgress.updateState(1);
                String physicalInstanceId;
                try (FutureProgress.AutocloseableFutureProgressState startState = FutureProgress.pushAutoCloseableState("Starting up new instance")) {
                    // Create new instance
                    physicalInstanceId = cloudInstanceService.createPhysicalInstance(li);
                }
                FutureProgress.updateState(2);
                // Blocks until RUNNING, or throws when the agent reports failure, which fails the
                // whole future.
                waitStartupStages(physicalInstanceId);

                // Returns a freshly loaded status rather than the entities held in this thread.
                return getStatus(tenantId, instanceId);
            }
        }

        @Override
        public FuturePayload getPayload() {
            return null;
        }
    }

    /**
     * Reads the current progress index as its base, so the same helper serves flows with different
     * step counts. Example: reprovision reaches it at 2 and sets 3 for INITIALIZING and 4 for
     * DSS_STARTING_UP; start and reboot reach it at 1 and set 2 and 3.
     */
    private void waitStartupStages(String physicalInstanceId) throws Exception {
        double startingStateIndex = FutureProgress.getState().cur;
        // Each stage gets its own child progress state, which is popped before the next stage
        // pushes a new one.
        FutureProgress.pushAutoCloseableState("Waiting for agent to start up");
        // Starts from WAITING_AGENT, so the first wait returns on the first stage the agent
        // reports; start and reboot store WAITING_AGENT before the cloud call so a stale RUNNING
        // cannot end the wait early.
        PhysicalInstance.LifecycleStage current = PhysicalInstance.LifecycleStage.WAITING_AGENT;
        while (true) {
            PhysicalInstance pi = waitForStageChange(physicalInstanceId, current);

            // Stored so the next wait looks for a change away from the stage just seen.
            current = pi.getLifecycleStage();
            switch (pi.getLifecycleStage()) {
                // The first wait never returns WAITING_AGENT, so seeing it later means the stage
                // went backwards; that is raised as an Error, not an exception.
                case WAITING_AGENT:
                    throw new Error("bad state");
                case INITIALIZING:
                    FutureProgress.popState();
                    FutureProgress.updateState(startingStateIndex + 1);
                    FutureProgress.pushAutoCloseableState("Preparing instance");
                    break;
                case DSS_STARTING_UP:
                    FutureProgress.popState();
                    FutureProgress.updateState(startingStateIndex + 2);
                    FutureProgress.pushAutoCloseableState("Starting DSS");
                    break;
                // RUNNING ends the wait normally after closing the child state.
                case RUNNING:
                    FutureProgress.popState();
                    return;
                // NOT_RESPONDING and FAILED fail the operation; the details are expected in the
                // instance events, where onStartupFailed stores the agent's error.
                case NOT_RESPONDING:
                    FutureProgress.popState();
                    throw new IllegalStateException("DSS didn't respond. Check events for more information");
                case FAILED:
                    FutureProgress.popState();
                    throw new IllegalStateException("DSS startup failed. Check events for more information");
            }
        }
    }

    /* Reprovision instance with a data volume recreated from a previous snapshot */
    public FutureResponse<PublicPhysicalInstanceStatus> startReprovisionFromPreviousSnapshot(FMAuthCtx authCtx, String instanceId, String snapshotId) throws Exception {
        // Runs the restore in a future; the snapshot id is checked inside the thread, so an
        // unknown id shows up as a failed future.
        return futureService.runFuture(new InstanceReprovisionFromPreviousSnapshotFutureThread(authCtx, "x", instanceId, snapshotId), 0, new TypeToken<FutureResponse<PublicPhysicalInstanceStatus>>() {});
    }

    /**
     * Restores an instance from one of its own snapshots: terminates the current machine, detaches
     * the current volume, builds a new volume from the snapshot, restores the snapshot's settings,
     * instance type and image, then starts a new machine.
     */
    private class InstanceReprovisionFromPreviousSnapshotFutureThread extends SimpleFMFutureThread<PublicPhysicalInstanceStatus> {
        private final String instanceId;
        private final String snapshotId;

        public InstanceReprovisionFromPreviousSnapshotFutureThread(FMAuthCtx owner, String prefix, String instanceId, String snapshotId) {
            super(dbService, owner, prefix);
            this.instanceId = instanceId;
            this.snapshotId = snapshotId;
        }

        @Override
        protected PublicPhysicalInstanceStatus compute() throws Exception {
            // Six progress units: 1 after termination, 2 after the volume swap, 3 after creation,
            // then waitStartupStages moves to 4 and 5.
            try(FutureProgress.AutocloseableFutureProgressState globalState = FutureProgress.pushAutoCloseableState("Reprovisioning instance", 6, FutureProgressState.StateUnit.NONE)) {
                LogicalInstance li = getInstanceMandatory(tenantId, instanceId);
                // Checked before termination so that a wrong id fails without touching the running
                // instance; it is looked up again inside the transaction below.
                if (getSnapshotOfInstance(li, snapshotId) == null) {
                    throw new IllegalArgumentException("Unable to reprovision from snapshot " + snapshotId + " because it does not exist.");
                }

                try (FutureProgress.AutocloseableFutureProgressState terminateState = FutureProgress.pushAutoCloseableState("Terminating existing instance")) {
                    // Terminate instance if exists
                    terminatePreviousPhysicalInstance(li, "Before reprovision from snapshot");
                }
                FutureProgress.updateState(1);

                // The volume swap and the settings restore share one transaction and commit
                // together.
                try (FutureProgress.AutocloseableFutureProgressState volumeState = FutureProgress.pushAutoCloseableState("Creating data volume from snapshot");
                     DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {

                    // Reloaded because termination committed its own transaction that unlinked the
                    // physical instance.
                    li = getInstanceMandatory(tenantId, instanceId);

                    PhysicalDataVolume existingPdv = InstancesHelper.getVolume(dbService, li);

                    // A missing current volume is only logged; the restore continues and creates
                    // the new volume anyway.
                    if (existingPdv == null) {
                        logger.warn("Did not have a PhysicalDataVolume!?");
                    } else {
                        logger.infoV("Removing PhysicalDataVolume: ebs=%s azure=%s gcp=%s", existingPdv.getAwsEBSId(), existingPdv.getAzureDiskId(), existingPdv.getGcpDiskId());
                        // The old volume is kept as a detached row rather than deleted;
                        // deleteInstance later removes detached volumes along with the others.
                        detachVolume(rwt, existingPdv);
                    }

                    DataVolumeSnapshot dvs = getSnapshotOfInstance(li, snapshotId);
                    if (dvs == null) {
                        throw new IllegalArgumentException("Unable to reprovision from snapshot " + snapshotId + " because it does not exist.");
                    }
                    logger.infoV("Reprovision from snapshot %s", cloudId(dvs));

                    // Runs inside the open transaction, so the new volume is committed together
                    // with the settings changes below.
                    cloudInstanceService.createPhysicalDataVolumeFromSnapshot(rwt, li, snapshotId);

                    // The creation state records the instance type, image and settings template
                    // that were in use when the snapshot was taken.
                    PhysicalInstanceCreationState pics = dvs.getCreationState();

                    // Usually the IST will be a copy for this snapshot, but sometimes we will reuse another IST (e.g. if instance was never provisioned)
                    InstanceSettingsTemplate istSnapshot = pics.getInstanceSettingsTemplate();

                    // These assertions run only when the JVM has assertions enabled; they do not
                    // guard production runs otherwise.
                    assert (istSnapshot.isForSnapshot());
                    assert (istSnapshot.getTenant() != null);
                    assert (li.getTenant().getId().equals(istSnapshot.getTenant().getId()));

                    // If the instance's current template already matches the snapshot's copy, the
                    // instance keeps it and no template changes.
                    if (!istSnapshot.sameAs(li.getInstanceSettingsTemplate())) {
                        InstanceSettingsTemplate newIST;
                        // The snapshot copy points to the template it was copied from; a null or
                        // empty id returns null without a query.
                        InstanceSettingsTemplate originalIst = getInstanceSettingsTemplate(istSnapshot.getCopiedFromId());
                        // When the original template matches the snapshot copy again, the instance
                        // is pointed back to the original and no new row is created.
                        if (istSnapshot.sameAs(originalIst)) {
                            // somebody changed the instance back to preciesly match the snapshot's, so we don't need the additional copy anymore
                            newIST = originalIst;
                        } else {
                            // Otherwise a standalone copy is made for the instance. Its id starts
                            // with "ist-restore-from-", it is not marked for snapshot and has no
                            // copied-from link, so deleteCreationState, which removes only
                            // snapshot templates, never removes it.
                            newIST = istSnapshot.copyWithoutId();
                            assert (newIST.getTenant() != null);
                            assert (newIST.getTenant().getId().equals(li.getTenant().getId()));

                            newIST.setId("ist-restore-from-" + istSnapshot.getId() + "-" + SecretKeyGenerator.generate(12));
                            newIST.setCopiedFromId(null);
                            newIST.setForSnapshot(false);

                            rwt.getThreadEM().persist(newIST);
                        }
                        li.setInstanceSettingsTemplate(newIST);
                    }
                    // The new machine uses the snapshot's instance type and image, not the
                    // instance's current ones.
                    li.setCloudInstanceType(pics.getCloudInstanceType());
                    li.setImageId(pics.getImageId());
                    rwt.getThreadEM().persist(li);
                    // Committed before createPhysicalInstance so the new machine is built from the
                    // restored settings and the new volume.
                    rwt.commit();
                }
                FutureProgress.updateState(2);

                String physicalInstanceId;
                try (FutureProgress.AutocloseableFutureProgressState startState = FutureProgress.pushAutoCloseableState("Starting up new instance")) {
                    // Create new instance
                    physicalInstanceId = cloudInstanceService.createPhysicalInstance(li);
                }
                FutureProgress.updateState(3);
                waitStartupStages(physicalInstanceId);

                return getStatus(tenantId, instanceId);
            }
        }

        @Override
        public FuturePayload getPayload() {
            return null;
        }
    }

    /* Deprovision instance, keeping volume snapshot for later re-provisioning */
    public FutureResponse<PublicPhysicalInstanceStatus> startDeprovision(FMAuthCtx authCtx, String instanceId) throws Exception {
        // Runs deprovision in a future; an instance that is not provisioned fails the future
        // instead of throwing here.
        return futureService.runFuture(new InstanceDeprovisionFutureThread(authCtx, instanceId), 0, new TypeToken<FutureResponse<PublicPhysicalInstanceStatus>>() {});
    }

    private class InstanceDeprovisionFutureThread extends SimpleFMFutureThread<PublicPhysicalInstanceStatus> {
        private final String instanceId;

        public InstanceDeprovisionFutureThread(FMAuthCtx owner, String instanceId) {
            super(dbService, owner, "deprovision");
            this.instanceId = instanceId;
        }

        @Override
        protected PublicPhysicalInstanceStatus compute() {
            try(FutureProgress.AutocloseableFutureProgressState globalState = FutureProgress.pushAutoCloseableState("Deprovisioning instance", 2, FutureProgressState.StateUnit.NONE)) {
                // Terminates, snapshots and unlinks the machine; the returned status then reports
                // no physical instance.
                deprovision(tenantId, instanceId);
                return getStatus(tenantId, instanceId);
            }
        }

        @Override
        public FuturePayload getPayload() {
            return null;
        }
    }

    /**
     * Sets and persists the lifecycle stage in its own transaction, committed before the caller
     * goes on.
     */
    private void saveState(PhysicalInstance pi, PhysicalInstance.LifecycleStage stage) throws Exception {
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            pi.setLifecycleStage(stage);
            rwt.getThreadEM().persist(pi);
            rwt.commit();
        }
    }

    public FutureResponse<PublicPhysicalInstanceStatus> startPhysicalStart(FMAuthCtx authCtx, String instanceId) throws Exception {
        return futureService.runFuture(new InstanceStartFutureThread(authCtx, instanceId), 0, new TypeToken<FutureResponse<PublicPhysicalInstanceStatus>>() {});
    }

    private class InstanceStartFutureThread extends SimpleFMFutureThread<PublicPhysicalInstanceStatus>{
        private final String instanceId;

        public InstanceStartFutureThread(FMAuthCtx owner, String instanceId) {
            super(dbService, owner, "startPhysical");
            this.instanceId = instanceId;
        }

        @Override
        protected PublicPhysicalInstanceStatus compute() throws Exception {
            // Four progress units: 1 after the cloud start call, then waitStartupStages moves to 2
            // and 3.
            try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Starting instance", 4, FutureProgressState.StateUnit.NONE)) {
                LogicalInstance li = getInstanceMandatory(tenantId, instanceId);
                PhysicalInstance pi = getPhysicalInstance(li);
                if (pi == null) {
                    throw new IllegalStateException("Instance is currently not provisioned");
                }

                // Stored before the cloud call, so the agent's callbacks during boot move the
                // stage forward from WAITING_AGENT and the wait below cannot return on an old
                // RUNNING value.
                saveState(pi, PhysicalInstance.LifecycleStage.WAITING_AGENT);

                try {
                    // A failed cloud call is logged and rethrown, which fails the future and
                    // leaves the stage at WAITING_AGENT.
                    cloudInstanceService.startPhysicalInstance(pi);
                } catch (Exception e) {
                    logger.error("Starting the physical instance failed", e);
                    throw e;
                }

                FutureProgress.updateState(1);

                waitStartupStages(pi.getId());
                // The directory is updated only after RUNNING is reached; a failed startup throws
                // before this.
                nodesDirectoryUpdateService.onAfterStatusUpdate(tenantId, li.getVirtualNetwork().getId(), instanceId, "started");
                return getStatus(tenantId, instanceId);
            }
        }

        @Override
        public FuturePayload getPayload() {
            return null;
        }
    }

    public FutureResponse<PublicPhysicalInstanceStatus> startPhysicalStop(FMAuthCtx authCtx, String instanceId) throws Exception {
        return futureService.runFuture(new InstanceStopFutureThread(authCtx, instanceId), 0, new TypeToken<FutureResponse<PublicPhysicalInstanceStatus>>() {});
    }

    private class InstanceStopFutureThread extends SimpleFMFutureThread<PublicPhysicalInstanceStatus> {
        private final String instanceId;

        public InstanceStopFutureThread(FMAuthCtx owner, String instanceId) {
            super(dbService, owner, "stopPhysical");
            this.instanceId = instanceId;
        }

        @Override
        protected PublicPhysicalInstanceStatus compute() throws Exception {
            // Stopping does not wait for any agent stage; it returns once the cloud call and the
            // stage update are done.
            try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Stopping instance", 2, FutureProgressState.StateUnit.NONE)) {
                LogicalInstance li = getInstanceMandatory(tenantId, instanceId);
                PhysicalInstance pi = getPhysicalInstance(li);
                if (pi == null) {
                    throw new IllegalStateException("Instance is currently not provisioned");
                }

                try {
                    // The cloud stop comes first; if it throws, the stored stage is left as it
                    // was.
                    cloudInstanceService.stopPhysicalInstance(pi);
                } catch (Exception e) {
                    logger.error("Stopping the physical instance failed", e);
                    throw e;
                }

                // After a stop the stage goes back to WAITING_AGENT, the stage a later start
                // expects to move away from.
                saveState(pi, PhysicalInstance.LifecycleStage.WAITING_AGENT);
                nodesDirectoryUpdateService.onAfterStatusUpdate(tenantId, li.getVirtualNetwork().getId(), instanceId, "stopped");
                return getStatus(tenantId, instanceId);
            }
        }

        @Override
        public FuturePayload getPayload() {
            return null;
        }
    }

    public FutureResponse<PublicPhysicalInstanceStatus> startPhysicalReboot(FMAuthCtx authCtx, String instanceId) throws Exception {
        return futureService.runFuture(new InstanceRebootFutureThread(authCtx, instanceId), 0, new TypeToken<FutureResponse<PublicPhysicalInstanceStatus>>() {});
    }

    private class InstanceRebootFutureThread extends SimpleFMFutureThread<PublicPhysicalInstanceStatus> {
        private final String instanceId;

        public InstanceRebootFutureThread(FMAuthCtx owner, String instanceId) {
            super(dbService, owner, "rebootPhysical");
            this.instanceId = instanceId;
        }

        @Override
        protected PublicPhysicalInstanceStatus compute() throws Exception {
            try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Rebooting instance", 4, FutureProgressState.StateUnit.NONE)) {
                LogicalInstance li = getInstanceMandatory(tenantId, instanceId);
                PhysicalInstance pi = getPhysicalInstance(li);
                if (pi == null) {
                    throw new IllegalStateException("Instance is currently not provisioned");
                }

                // Same step as saveState: WAITING_AGENT is committed before the reboot so the wait
                // below sees a fresh stage.
                try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
                    pi.setLifecycleStage(PhysicalInstance.LifecycleStage.WAITING_AGENT);
                    rwt.getThreadEM().persist(pi);
                    rwt.commit();
                }

                try {
                    // Unlike start and stop, a reboot does not notify the nodes directory.
                    cloudInstanceService.rebootPhysicalInstance(pi);
                } catch (Exception e) {
                    logger.error("Rebooting the physical instance failed", e);
                    throw e;
                }

                FutureProgress.updateState(1);

                waitStartupStages(pi.getId());
                // Returns once the rebooted machine is back to RUNNING.
                return getStatus(tenantId, instanceId);
            }
        }

        @Override
        public FuturePayload getPayload() {
            return null;
        }
    }

    public FutureResponse<DeleteLogicalInstanceResult> startDeleteInstance(FMAuthCtx authCtx, String instanceId) throws Exception {
        return futureService.runFuture(new InstanceDeleteFutureThread(authCtx, instanceId), 0, new TypeToken<FutureResponse<DeleteLogicalInstanceResult>>() {});
    }

    private class InstanceDeleteFutureThread extends SimpleFMFutureThread<DeleteLogicalInstanceResult> {
        private final String instanceId;

        public InstanceDeleteFutureThread(FMAuthCtx owner, String instanceId) {
            super(dbService, owner, "delete");
            this.instanceId = instanceId;
        }

        @Override
        protected DeleteLogicalInstanceResult compute() {
            try(FutureProgress.AutocloseableFutureProgressState globalState = FutureProgress.pushAutoCloseableState("Deleting instance", 2, FutureProgressState.StateUnit.NONE)) {
                // deleteInstance refuses a provisioned instance, so the caller must deprovision
                // first.
                return deleteInstance(tenantId, instanceId);
            }
        }

        @Override
        public FuturePayload getPayload() {
            return null;
        }
    }

    /**
     * Takes a snapshot synchronously and links it to a creation state. If the instance is
     * provisioned, the snapshot shares that machine's creation state; otherwise a new one is built
     * from the instance's current settings. That sharing is why deleteSnapshot counts users before
     * removing a state.
     */
    public DataVolumeSnapshotDTO snapshot(String tenantId, String instanceId, String reasonForSnapshot) {
        logger.infoV("Creating manual snapshot: tenantId=%s, liId=%s, reason=%s", tenantId, instanceId, reasonForSnapshot);
        LogicalInstance li = getInstanceMandatory(tenantId, instanceId);
        DataVolumeSnapshot dvs = cloudInstanceService.createPhysicalDataVolumeSnapshot(li, "manual", reasonForSnapshot);
        logger.infoV("Created manual snapshot: snapshotId=%s, awsSnapshotId=%s, azureSnapshotId=%s", dvs.getId(), dvs.getAwsSnapshotId(), dvs.getAzureSnapshotId());
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            PhysicalInstance physicalInstance = getPhysicalInstance(li);
            if (physicalInstance == null) {
                // The new creation state is persisted here because no physical instance owns it.
                PhysicalInstanceCreationState pics = instancesService.createStateSnapshot(rwt, li);
                dvs.setCreationState(pics);
                rwt.getThreadEM().persist(pics);
            } else {
                dvs.setCreationState(physicalInstance.getCreationState());
            }
            rwt.getThreadEM().persist(dvs);
            rwt.commit();
        }
        // Returns a DTO built from the stored snapshot, including the creation state just linked.
        return SnapshotsCRUDService.convertToDTO(dvs);
    }

    public FutureResponse<DeleteSnapshotResult> startDeleteSnapshot(FMAuthCtx authCtx, String instanceId, String snapshotId) throws Exception {
        return futureService.runFuture(new DeleteSnapshotFutureThread(authCtx, instanceId, snapshotId), 0, new TypeToken<FutureResponse<DeleteSnapshotResult>>() {});
    }

    /**
     * Deletes several snapshots in one future; failures are gathered as warnings instead of
     * stopping the batch.
     */
    public FutureResponse<DeleteSnapshotResult> startDeleteSnapshots(FMAuthCtx authCtx, String instanceId, List<String> snapshots) throws Exception {
        return futureService.runFuture(new DeleteSnapshotsFutureThread(authCtx, instanceId, snapshots), 0, new TypeToken<FutureResponse<DeleteSnapshotResult>>() {});
    }

    private class DeleteSnapshotFutureThread extends SimpleFMFutureThread<DeleteSnapshotResult> {
        private final String instanceId;
        private final String snapshotId;

        public DeleteSnapshotFutureThread(FMAuthCtx owner, String instanceId, String snapshotId) {
            super(dbService, owner, "delete");
            this.instanceId = instanceId;
            this.snapshotId = snapshotId;
        }

        @Override
        protected DeleteSnapshotResult compute() {
            try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Deleting snapshot", 2, FutureProgressState.StateUnit.NONE)) {
                return deleteSnapshot(tenantId, instanceId, snapshotId);
            }
        }

        @Override
        public FuturePayload getPayload() {
            return null;
        }
    }

    /**
     * Deletes each listed snapshot in turn, merging their messages into one result; one failing id
     * does not stop the rest.
     */
    private class DeleteSnapshotsFutureThread extends SimpleFMFutureThread<DeleteSnapshotResult> {
        private final String instanceId;
        private final List<String> snapshotIds;

        public DeleteSnapshotsFutureThread(FMAuthCtx owner, String instanceId, List<String> snapshotIds) {
            super(dbService, owner, "delete");
            this.instanceId = instanceId;
            this.snapshotIds = snapshotIds;
        }

        @Override
        protected DeleteSnapshotResult compute() {
            DeleteSnapshotResult results = new DeleteSnapshotResult();
            // Progress total equals the number of ids and advances only for successful deletions;
            // an empty list returns an empty result at once.
            try (FutureProgress.AutocloseableFutureProgressState progress = FutureProgress.pushAutoCloseableState("Deleting snapshots", snapshotIds.size(), FutureProgressState.StateUnit.NONE)) {
                for (String id : snapshotIds) {
                    // A new flag for each id: deleteSnapshot sets it when it has already recorded
                    // a cloud failure, and the catch below then adds no second, generic warning.
                    AtomicBoolean reported = new AtomicBoolean(false);
                    try {
                        results.statusMessages.mergeFrom(deleteSnapshot(tenantId, instanceId, id, reported).statusMessages);
                        progress.increment(1);
                    } catch (Exception exc) {
                        if (!reported.get()) {
                            logger.error("Error during snapshot deletion", exc);
                            // An unknown id or a database error becomes a warning with the
                            // exception message, not a failure of the whole future.
                            results.statusMessages.withWarning(InfoMessage.GenericCodes.ERR_UNKNOWN, exc.getMessage());
                        }
                    }
                }
                return results;
            }
        }

        @Override
        public FuturePayload getPayload() {
            return null;
        }
    }

    public DeleteSnapshotResult deleteSnapshot(String tenantId, String instanceId, String snapshotId) {
        // Single deletion without a reporting flag; cloud failures still appear as warnings in the
        // result.
        return deleteSnapshot(tenantId, instanceId, snapshotId, null);
    }

    /**
     * The snapshot must belong to the given instance, so an id from another instance is treated as
     * missing and throws. A failing cloud deletion is logged and turned into a warning, and the
     * database rows are still removed, so the result reports success with that warning.
     */
    public DeleteSnapshotResult deleteSnapshot(String tenantId, String instanceId, String snapshotId, AtomicBoolean errorReported) {
        logger.infoV("Deleting snapshot tenantId=%s liId=%s snapshotId=%s", tenantId, instanceId, snapshotId);
        LogicalInstance li = getInstanceMandatory(tenantId, instanceId);
        DataVolumeSnapshot snapshot = getSnapshotOfInstance(li, snapshotId);
        if (snapshot == null) {
            throw new IllegalArgumentException("Unable to delete snapshot " + snapshotId + " because it does not exist.");
        }
        DeleteSnapshotResult result = new DeleteSnapshotResult();
        logger.infoV("Deleting Data volume snapshot %s", cloudId(snapshot));
        try {
            cloudInstanceService.deletePhysicalDataVolumeSnapshot(snapshot, li);
        } catch (RuntimeException e) {
            logger.warnV(e, "Unable to delete data volume snapshot %s", cloudId(snapshot));
            result.statusMessages.withWarning(InfoMessage.GenericCodes.ERR_UNKNOWN, "Snapshot " + cloudId(snapshot) + " deletion failure: " + e.getMessage());
            if (errorReported != null) errorReported.set(true);
        }
        // A creation state may be shared by the current physical instance and by several
        // snapshots.
        PhysicalInstanceCreationState creationState = snapshot.getCreationState();
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            // Delete creation state if no longer in use and no snapshot is using it:
            PhysicalInstance pi = getPhysicalInstance(li);
            // The state is removed only when the current machine does not use it and this snapshot
            // is its last user. The count still includes this snapshot: with two snapshots sharing
            // one state, deleting the first sees 2 and keeps it, deleting the second sees 1 and
            // removes it.
            if ((pi == null || !sameCreationState(creationState, pi.getCreationState())) &&
                    countSnapshotsUsingCreationState(li, creationState) == 1) {
                // last one: safe to delete
                InstanceSettingsTemplate instanceSettingsTemplate = creationState.getInstanceSettingsTemplate();
                // The template goes too only when it is a snapshot copy, marked for snapshot or
                // with an "ist-snap-" id; templates used by live instances are kept.
                if (instanceSettingsTemplate.isForSnapshot() || instanceSettingsTemplate.getId().startsWith("ist-snap-")) {
                    rwt.getThreadEM().remove(instanceSettingsTemplate);
                }
                rwt.getThreadEM().remove(creationState);
            }
            // The snapshot row itself is always removed, whatever happened to its creation state.
            rwt.getThreadEM().remove(snapshot);
            rwt.commit();
        }
        result.success = true;
        return result;
    }

    private DataVolumeSnapshot getSnapshotOfInstance(LogicalInstance li, String snapshotId) {
        // Matches both the id and the owning instance, and returns the first match or null.
        List<DataVolumeSnapshot> snapshots = dbService.listResults(DataVolumeSnapshot.class,
                "SELECT dvs from datavolumesnapshot dvs WHERE dvs.id=?1 and dvs.logicalInstance=?2", snapshotId, li
        );
        return snapshots.isEmpty() ? null : snapshots.get(0);
    }

    private int countSnapshotsUsingCreationState(LogicalInstance li, PhysicalInstanceCreationState creationState) {
        logger.debugV("Counting number of snapshots using PhysicalInstanceCreationState %d", creationState.getId());
        // Counts every snapshot of this instance linked to the given state, including the one
        // being deleted.
        List<DataVolumeSnapshot> snapshotsUsingCreationState = dbService.listResults(DataVolumeSnapshot.class,
                "SELECT dvs from datavolumesnapshot dvs WHERE dvs.logicalInstance=?1 and creationState=?2", li, creationState
        );
        int result = snapshotsUsingCreationState.size();
        logger.debugV("=> %d snapshots", result);
        return result;
    }

    /**
     * Removes an unprovisioned instance with all its snapshots, volumes and events. Cloud deletion
     * failures become warnings, and the database rows are removed either way. A provisioned
     * instance is refused before anything changes.
     */
    private DeleteLogicalInstanceResult deleteInstance(String tenantId, String instanceId) {
        DeleteLogicalInstanceResult result = new DeleteLogicalInstanceResult();
        LogicalInstance li = getInstanceMandatory(tenantId, instanceId);
        PhysicalInstance pi = getPhysicalInstance(li);
        if (pi != null) {
            throw new IllegalStateException("Instance is currently provisioned. Deprovision it first to delete it.");
        }

        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            // Snapshots are removed and committed in a first transaction; if the second one fails,
            // those deletions stay committed.
            deleteVolumeSnapshots(rwt, li, result);
            rwt.commit();
        }
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            deleteVolumes(rwt, li, result);
            deleteEvents(rwt, li);
            // Events are removed before the instance row, in the same transaction.
            rwt.getThreadEM().remove(li);
            rwt.commit();
        }

        result.success = true;
        return result;
    }

    /**
     * Removes a creation state, and its template only when that template is a snapshot copy; this
     * is the same rule deleteSnapshot applies inline.
     */
    private void deleteCreationState(DatabaseAccessService.ReadWriteTransaction rwt, PhysicalInstanceCreationState creationState) {
        InstanceSettingsTemplate instanceSettingsTemplate = creationState.getInstanceSettingsTemplate();
        if (instanceSettingsTemplate.isForSnapshot() || instanceSettingsTemplate.getId().startsWith("ist-snap-")) {
            rwt.getThreadEM().remove(instanceSettingsTemplate);
        }
        rwt.getThreadEM().remove(creationState);
    }

    /**
     * Every snapshot of the instance is deleted, together with its creation state, without the
     * sharing count deleteSnapshot uses, since no snapshot of the instance is kept. A failed cloud
     * deletion adds a warning and the rows are removed anyway.
     */
    private void deleteVolumeSnapshots(DatabaseAccessService.ReadWriteTransaction rwt, LogicalInstance li, DeleteLogicalInstanceResult result) {
        List<DataVolumeSnapshot> snapshots = dbService.listResults(DataVolumeSnapshot.class, "SELECT dvs from datavolumesnapshot dvs where dvs.logicalInstance=?1", li);
        for (DataVolumeSnapshot snapshot : snapshots) {
            logger.infoV("Deleting Data volume snapshot %s", cloudId(snapshot));
            try {
                cloudInstanceService.deletePhysicalDataVolumeSnapshot(snapshot, li);
            } catch (RuntimeException e) {
                logger.warnV(e, "Unable to delete data volume snapshot %s", cloudId(snapshot));
                result.statusMessages.withWarning(InfoMessage.GenericCodes.ERR_UNKNOWN, e.getMessage());
            }
            deleteCreationState(rwt, snapshot.getCreationState());
            rwt.getThreadEM().remove(snapshot);
        }
    }

    /**
     * Keeps the volume row but marks it detached and drops its creation state, clearing the
     * reference so the volume does not point at a removed row. The cloud disk is not touched here.
     */
    private void detachVolume(DatabaseAccessService.ReadWriteTransaction rwt, PhysicalDataVolume volume) {
        PhysicalInstanceCreationState creationState = volume.getCreationState();
        if (creationState != null) {
            deleteCreationState(rwt, creationState);
            volume.setCreationState(null);
        }
        volume.setDetached(true);
        rwt.getThreadEM().persist(volume);
    }

    /**
     * Removes the volume row and its creation state, if any, from the database only; the cloud
     * disk is handled by the caller.
     */
    private void removeVolumeFromDB(DatabaseAccessService.ReadWriteTransaction rwt, PhysicalDataVolume volume) {
        PhysicalInstanceCreationState creationState = volume.getCreationState();
        if (creationState != null) {
            deleteCreationState(rwt, creationState);
        }
        rwt.getThreadEM().remove(volume);
    }

    private void deleteVolumes(DatabaseAccessService.ReadWriteTransaction rwt, LogicalInstance li, DeleteLogicalInstanceResult result) {
        // No filter on the detached flag, so volumes detached by a snapshot restore are deleted
        // here too.
        List<PhysicalDataVolume> volumes = dbService.listResults(PhysicalDataVolume.class, "SELECT dv from physicaldatavolume dv where dv.logicalInstance=?1", li);
        for (PhysicalDataVolume volume : volumes) {
            logger.infoV("Deleting Data volume %s", cloudId(volume));
            try {
                cloudInstanceService.deletePhysicalDataVolume(volume, li);
            } catch (RuntimeException e) {
                logger.warnV(e, "Unable to delete data volume %s", cloudId(volume));
                result.statusMessages.withWarning(InfoMessage.GenericCodes.ERR_UNKNOWN, e.getMessage());
            }
            removeVolumeFromDB(rwt, volume);
        }
    }

    private void deleteEvents(DatabaseAccessService.ReadWriteTransaction rwt, LogicalInstance li) {
        // Removes every event row of the instance, one by one, in the caller's transaction.
        List<LogicalInstanceEvent> events = dbService.listResults(LogicalInstanceEvent.class, "SELECT lie from logicalinstanceevent lie where lie.logicalInstance=?1", li);
        for (LogicalInstanceEvent event : events) {
            rwt.getThreadEM().remove(event);
        }
    }

    /**
     * Terminates the machine, snapshots its volume and unlinks it. A failed termination is logged
     * and ignored so the database is still cleaned. A missing volume skips the snapshot. When a
     * snapshot exists, it takes over the machine's creation state, so a later restore from it
     * brings back the same settings, type and image.
     */
    private void deprovision(String tenantId, String instanceId) {
        LogicalInstance li = getInstanceMandatory(tenantId, instanceId);
        PhysicalInstance pi = getPhysicalInstance(li);
        if (pi == null) {
            throw new IllegalStateException("Instance is currently not provisioned");
        }

        try {
            cloudInstanceService.terminatePhysicalInstance(pi);
        } catch (Exception e) {
            logger.warn("Terminating the physical instance failed - ignoring", e);
        }

        PhysicalInstanceCreationState pics = pi.getCreationState();

        DataVolumeSnapshot volumeSnapshot = null;
        try {
            // Tagged "automatic" with the reason "deprovision"; only VolumeNotFoundException is
            // caught, so any other snapshot failure fails the deprovision before the database
            // changes.
            volumeSnapshot = cloudInstanceService.createPhysicalDataVolumeSnapshot(li, "automatic", "deprovision");
            logger.infoV("Snapshot to %s", cloudId(volumeSnapshot));
        } catch (VolumeNotFoundException e) {
            logger.warnV(e, "Unable to create a snapshot of volume %s because it does not exist. Deprovisioning instance without doing the snapshot.", e.volumeId);
        }

        // Ids are read before the transaction and used after its commit for the directory update.
        String vnId = li.getVirtualNetwork().getId();
        String liId = li.getId();

        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            if (volumeSnapshot != null) {
                volumeSnapshot.setCreationState(pics);
                rwt.getThreadEM().persist(volumeSnapshot);
            }

            // The link is cleared before the physical instance row is removed, within one commit.
            li.setCurrentPhysicalInstance(null);
            rwt.getThreadEM().persist(li);
            rwt.getThreadEM().remove(pi);

            rwt.commit();
        }

        nodesDirectoryUpdateService.onAfterStatusUpdate(tenantId, vnId, liId, "unprovisioned");
    }

    /**
     * Used by both reprovision flows: same steps as deprovision, plus start, done or failed
     * events. With no current machine it only logs a warning and changes nothing.
     */
    private void terminatePreviousPhysicalInstance(LogicalInstance li, String reasonForSnapshot) {
        PhysicalInstance pi = getPhysicalInstance(li);
        if (pi == null) {
            logger.warn("Did not currently have an associated PhysicalInstance");
        } else {
            // delete current instance
            eventsLogService.addEventASync_NT(li, null, "pi-unprovision-start", getEventObj(pi));
            try {
                cloudInstanceService.terminatePhysicalInstance(pi);
                eventsLogService.addEventASync_NT(li, null, "pi-unprovision-done", getEventObj(pi));
            } catch (Exception e) {
                // A failed termination does not stop the flow; the snapshot and database cleanup
                // still run.
                logger.warn("Failed to terminate previous physical instance, ignoring", e);
                eventsLogService.addEventASync_NT(li, null, "pi-unprovision-failed", getEventObj(pi));
            }

            // Taken before the physical instance row is removed so it can be attached to the
            // snapshot.
            PhysicalInstanceCreationState pics = pi.getCreationState();

            // save previous version on the instance
            String tenantId = li.getTenant().getId();
            String vnId = li.getVirtualNetwork().getId();
            String liId = li.getId();

            DataVolumeSnapshot dvs = null;
            try {
                // Snapshot reason comes from the caller, for example "Before reprovision".
                dvs = cloudInstanceService.createPhysicalDataVolumeSnapshot(li, "automatic", reasonForSnapshot);
            } catch (VolumeNotFoundException e) {
                logger.warn(String.format("Failed to take a snapshot of instance %s, ignoring.", liId), e);
            }

            try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
                if (dvs != null) {
                    dvs.setCreationState(pics);
                    rwt.getThreadEM().persist(dvs);
                    // The event also records the snapshot's instance type and image, taken from
                    // the creation state.
                    eventsLogService.addEventASync_NT(li, null, "li-snapshot-created", getEventObj(dvs)
                            .with("cloudInstanceType", pics.getCloudInstanceType())
                            .with("imageId", pics.getImageId()));
                } else {
                    logger.warn(String.format("Snapshot for logical instance '%s' was not created, not persisting it to the database.", liId));
                }

                // Unlinking and removing the physical instance happen in the same transaction as
                // the snapshot insert.
                li.setCurrentPhysicalInstance(null);
                rwt.getThreadEM().persist(li);
                rwt.getThreadEM().remove(pi);
                rwt.commit();
            }

            // Sent after the commit, only when a machine was actually terminated.
            nodesDirectoryUpdateService.onAfterStatusUpdate(tenantId, vnId, liId, "unprovisioned");
        }
    }

    // -- Agent callbacks

    public void onAgentAlive(String tenantId, String instanceId) {
        // First agent callback: moves the stage from WAITING_AGENT to INITIALIZING, the first
        // change waitStartupStages sees. A message for an unprovisioned instance throws.
        LogicalInstance li = getInstanceMandatory(tenantId, instanceId);
        PhysicalInstance pi = getPhysicalInstance(li);
        if (pi == null) {
            throw new IllegalStateException(String.format("Received agent message for instance id=%s, tenantId=%s but there is no provisioned physical instance.", instanceId, tenantId));
        }

        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            pi.setLifecycleStage(PhysicalInstance.LifecycleStage.INITIALIZING);
            rwt.getThreadEM().persist(pi);
            rwt.commit();
        }

        eventsLogService.addEventASync_NT(li, null, "pi-agent-alive", getEventObj(pi));
    }

    /**
     * Runs the cloud setup for the startup phase before storing INITIALIZING; if that setup
     * throws, the stage and event are not recorded. Storing INITIALIZING again after onAgentAlive
     * changes nothing for the waiter.
     */
    public void onInitializationStartup(String tenantId, String instanceId) {
        LogicalInstance li = getInstanceMandatory(tenantId, instanceId);
        PhysicalInstance pi = getPhysicalInstance(li);
        if (pi == null) {
            throw new IllegalStateException(String.format("Received agent message for instance id=%s, tenantId=%s but there is no provisioned physical instance.", instanceId, tenantId));
        }

        // Cloud setup runs outside any transaction, before the stage is stored.
        cloudInstanceService.configurePhysicalInstanceBeforeStartupPhase(pi);

        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            pi.setLifecycleStage(PhysicalInstance.LifecycleStage.INITIALIZING);
            rwt.getThreadEM().persist(pi);
            rwt.commit();
        }

        eventsLogService.addEventASync_NT(li, null, "pi-initialization-startup", getEventObj(pi));
    }

    /**
     * After the cloud setup for the end of the startup phase, moves the stage to DSS_STARTING_UP;
     * if the setup throws, the stage stays at INITIALIZING.
     */
    public void onInitializationComplete(String tenantId, String instanceId) {
        LogicalInstance li = getInstanceMandatory(tenantId, instanceId);
        PhysicalInstance pi = getPhysicalInstance(li);
        if (pi == null) {
            throw new IllegalStateException(String.format("Received agent message for instance id=%s, tenantId=%s but there is no provisioned physical instance.", instanceId, tenantId));
        }

        cloudInstanceService.configurePhysicalInstanceAfterStartupPhase(pi);

        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            pi.setLifecycleStage(PhysicalInstance.LifecycleStage.DSS_STARTING_UP);
            rwt.getThreadEM().persist(pi);
            rwt.commit();
        }

        eventsLogService.addEventASync_NT(li, null, "pi-initialization-complete", getEventObj(pi));
    }

    /**
     * Accepted only from DSS_STARTING_UP, so an out-of-order message cannot mark the instance
     * RUNNING. The heartbeat time is set to now so a freshly running instance starts with a
     * current heartbeat.
     */
    public void onStartupComplete(String tenantId, String instanceId) {
        LogicalInstance li = getInstanceMandatory(tenantId, instanceId);
        PhysicalInstance pi = getPhysicalInstance(li);
        if (pi == null) {
            throw new IllegalStateException(String.format("Received agent message for instance id=%s, tenantId=%s but there is no provisioned physical instance.", instanceId, tenantId));
        }
        if (pi.getLifecycleStage() != PhysicalInstance.LifecycleStage.DSS_STARTING_UP) {
            throw new IllegalStateException("Bad lifecycle stage, got " + pi.getLifecycleStage());
        }

        // Read before the transaction and used for the directory update after the commit.
        String virtualNetworkId = li.getVirtualNetwork().getId();
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            pi.setLifecycleStage(PhysicalInstance.LifecycleStage.RUNNING);
            pi.setLastHeartbeatTimestamp(System.currentTimeMillis());
            rwt.getThreadEM().persist(pi);
            rwt.commit();
        }

        // The directory hears "provisioned" only once RUNNING has been committed.
        nodesDirectoryUpdateService.onAfterStatusUpdate(tenantId, virtualNetworkId, instanceId, "provisioned");
        eventsLogService.addEventASync_NT(li, null, "pi-service-open", getEventObj(pi));
    }

    /**
     * Marks FAILED from any stage, which ends waitStartupStages with an exception; the agent's
     * error is stored as JSON in the event.
     */
    public void onStartupFailed(String tenantId, String instanceId, SerializedError se) {
        LogicalInstance li = getInstanceMandatory(tenantId, instanceId);
        PhysicalInstance pi = getPhysicalInstance(li);
        if (pi == null) {
            throw new IllegalStateException(String.format("Received agent message for instance id=%s, tenantId=%s but there is no provisioned physical instance.", instanceId, tenantId));
        }

        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            pi.setLifecycleStage(PhysicalInstance.LifecycleStage.FAILED);
            rwt.getThreadEM().persist(pi);
            rwt.commit();
        }

        eventsLogService.addEventASync_NT(li, null, "pi-initialization-failed", getEventObj(pi).withJSON("error", se));
    }

    // -- Misc

    private PhysicalInstance waitForStageChange(String physicalInstanceId, PhysicalInstance.LifecycleStage previousStage) throws InterruptedException {
        // Polls the stored stage every two seconds with no timeout and returns the first reading
        // that differs from the given stage. It throws if the physical instance row disappears,
        // for example after a concurrent deprovision.
        logger.infoV("Waiting for physical instance %s to transition from stage %s", physicalInstanceId, previousStage);
        while (true) {
            // Re-read on every pass, since the stage is changed by agent callbacks running in
            // other threads.
            PhysicalInstance pi = dbService.getSingleResult(PhysicalInstance.class, "SELECT pi from physicalinstance pi where pi.id=?1", physicalInstanceId);
            if (pi == null) {
                throw new IllegalStateException("Cannot wait for PhysicalInstance stage change: no PhysicalInstance");
            }
            if (pi.getLifecycleStage() != previousStage) {
                logger.debugV("Physical instance %s has transitioned to stage: %s", physicalInstanceId, pi.getLifecycleStage());
                return pi;
            } else {
                logger.debugV("Physical instance %s is still at stage: %s", physicalInstanceId, pi.getLifecycleStage());
            }
            // todo: we should have a mechanism in place so that the agent calls us back when the state changes, rather than polling every 2 seconds
            Thread.sleep(2000);
            // Clears the thread's entity manager so the next query reloads the row from the
            // database; without this the cached entity would keep returning the old stage.
            dbService.getThreadEM().clear();
        }
    }

    // -- Visible API for restart actions

    public FutureResponse<JsonObject> startDSSRestart(FMAuthCtx authCtx, String instanceId) throws Exception {
        // All checks run synchronously before any command is queued, so a rejected restart throws
        // here instead of failing a future.
        PublicPhysicalInstanceStatus physicalInstanceStatus = getStatus(authCtx.getTenantId(), instanceId);

        // Requires both a physical instance and an existing cloud machine; otherwise the instance
        // is reported as not provisioned.
        if (physicalInstanceStatus.hasPhysicalInstance && physicalInstanceStatus.cloudMachineExists) {
            // A machine that exists but is down must be started first.
            if (!physicalInstanceStatus.cloudMachineIsUp) {
                throw new IllegalStateException("Instance is not running. Please wait or start it manually.");
            }

            PhysicalInstance.LifecycleStage stage = InstancesHelper.getLifeCycleStage(dbService, authCtx.getTenantId(), instanceId);
            // Also requires the stored lifecycle stage to pass InstancesHelper's running check.
            InstancesHelper.assertInstanceRunning(stage);

            // todo: acquire some sort of lock?

            InstanceAgentActionsQueueService.AgentCommand ac = new InstanceAgentActionsQueueService.AgentCommand();
            // Random command id with an "ac-" prefix, letting the queue tell this command apart
            // from others.
            ac.commandId = "ac-" + SecretKeyGenerator.generate(8);
            ac.type = InstanceAgentActionsQueueService.AgentCommandType.RESTART_DSS;
            // Queues the restart for the agent and returns a future that waits for its result.
            return actionsQueueService.enqueueAndStartWait(authCtx, instanceId, ac);
        } else {
            throw new IllegalStateException("Instance is not provisioned. Provision this instance to start DSS.");
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////

    private JF.ObjectBuilder getEventObj(PhysicalInstance pi) {
        // Event payload with the physical instance id plus the machine id field matching the
        // configured cloud, for example ec2InstanceId on AWS; any other cloud value adds only the
        // base id.
        JF.ObjectBuilder ob = JF.obj().with("physicalInstanceId", pi.getId());

        switch (FMApp.getFMSettingsUnsafe().cloud) {
            case AWS:
                ob.with("ec2InstanceId", pi.getAwsEC2InstanceId());
                break;
            case AZURE:
                ob.with("vmInstanceId", pi.getAzureVMInstanceId());
                break;
            case GCP:
                ob.with("gceInstanceId", pi.getGcpGCEInstanceId());
                break;
        }

        return ob;
    }

    private JF.ObjectBuilder getEventObj(DataVolumeSnapshot dvs) {
        // Same scheme for snapshots: the snapshot id plus the cloud snapshot id under a
        // cloud-specific key.
        JF.ObjectBuilder ob = JF.obj().with("snapshotId", dvs.getId());

        switch (FMApp.getFMSettingsUnsafe().cloud) {
            case AWS:
                ob.with("ec2SnapshotId", dvs.getAwsSnapshotId());
                break;
            case AZURE:
                ob.with("vmSnapshotId", dvs.getAzureSnapshotId());
                break;
            case GCP:
                ob.with("gceSnapshotId", dvs.getGcpSnapshotId());
                break;
        }

        return ob;
    }

    /////////////////////////////////////////////////////////////////////////////////////////

    private LogicalInstance getInstanceMandatory(String tenantId, String instanceId) {
        // Throws when the instance does not exist in the tenant, which ends the calling operation
        // or future.
        return InstancesHelper.getInstanceMandatory(dbService, tenantId, instanceId);
    }

    public PhysicalInstance getPhysicalInstance(LogicalInstance li) {
        // Returns null when the logical instance has no current physical instance; most callers
        // check for that.
        return InstancesHelper.getPhysicalInstance(dbService, li);
    }

    private InstanceSettingsTemplate getInstanceSettingsTemplate(String istId) {
        // A null or empty id returns null without a lookup; otherwise the template is found by
        // primary key in the thread's entity manager.
        if (istId == null || istId.length() == 0) {
            return null;
        }
        return dbService.getThreadEM().find(InstanceSettingsTemplate.class, istId);
    }

    private static String cloudId(PhysicalDataVolume volume) {
        // Picks the cloud-side id that matches the configured cloud, used mainly in log and
        // warning text; a cloud value with no case throws.
        FMSettings.Cloud cloud = FMApp.getFMSettingsUnsafe().cloud;
        switch (cloud) {
            case AWS:
                return volume.getAwsEBSId();
            case AZURE:
                return volume.getAzureDiskId();
            case GCP:
                return volume.getGcpDiskId();
        }
        throw new IllegalArgumentException("Cloud type not supported:" + cloud.toString());
    }

    private static String cloudId(DataVolumeSnapshot snapshot) {
        // Same selection for snapshots, returning the AWS, Azure or GCP snapshot id.
        FMSettings.Cloud cloud = FMApp.getFMSettingsUnsafe().cloud;
        switch (cloud) {
            case AWS:
                return snapshot.getAwsSnapshotId();
            case AZURE:
                return snapshot.getAzureSnapshotId();
            case GCP:
                return snapshot.getGcpSnapshotId();
        }
        throw new IllegalArgumentException("Cloud type not supported:" + cloud.toString());
    }

    private static boolean sameCreationState(PhysicalInstanceCreationState state1, PhysicalInstanceCreationState state2) {
        // Two creation states count as the same when their ids compare equal with ==.
        return state1.getId() == state2.getId();
    }

    /////////////////////////////////////////////////////////////////////////////////////////

    private static void validateLicense(LogicalInstance li) throws ApplicativeException {
        // Decodes the template's license with parseLicense and verifies it; any failure, including
        // parseLicense's own errors, is rethrown as one error naming the template label.
        InstanceSettingsTemplate ist = li.getInstanceSettingsTemplate();
        String license = ist.getLicense();
        try {
            License lic = JSON.parse(parseLicense(license), License.class);
            LicenseUtils.verify(lic);
        } catch (Exception e) {
            throw new ApplicativeException("Invalid license", String.format("The license provided in the Instance Template '%s' is invalid: %s", ist.getLabel(), e.getMessage()));
        }
    }

    private static String parseLicense(String license) throws ApplicativeException {
        // A blank or missing license is rejected before any decoding.
        if (StringUtils.isBlank(license)) throw new ApplicativeException("Invalid license", "No license provided");

        license = license.trim();
        // Text holding a brace is taken as plain JSON; for example, "  {...}  " is returned
        // trimmed.
        if (license.contains("{")) { // already in plain text
            return license;
        }
        // assume it's base64
        try {
            // Anything else is decoded as base64 into UTF-8 text and must then contain a brace;
            // both a missing brace and a decoding error end in the same "does not look like a
            // valid" message.
            String l2 = new String(Base64.decodeBase64(license), Charsets.UTF_8);
            if (!l2.contains("{")) {
                throw new ApplicativeException("Invalid license", "It does not look like a valid DSS license");
            } else {
                return l2;
            }
        } catch(Exception e) {
            throw new ApplicativeException("Invalid license", "It does not look like a valid DSS license");
        }
    }

    /**
     * Shared by all methods and the inner future threads of this service.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.fm.instances");
}
