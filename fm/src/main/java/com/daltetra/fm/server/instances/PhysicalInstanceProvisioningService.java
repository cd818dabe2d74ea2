/*
 * Runs the lifecycle of the cloud machines behind logical instances: provisioning and
 * reprovisioning (optionally from a data volume snapshot), start, stop, reboot, deprovision,
 * instance deletion, and snapshot creation and deletion. Long operations run inside future threads
 * handed to FMFutureService. These threads store a lifecycle stage on the PhysicalInstance row,
 * call the cloud service, then poll the database until the agent callbacks (alive, initialization,
 * startup complete or failed) move the stage to RUNNING or a failure stage. Deletions remove cloud
 * resources first and database rows second; most cloud failures become warnings on the result
 * instead of aborting. Snapshots share PhysicalInstanceCreationState rows with physical instances
 * and volumes, so deleting a creation state first checks who else uses it.
 */
package com.daltetra.fm.server.instances;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgress.AutocloseableFutureProgressState;
import com.daltetra.dip.futures.FutureProgress.AutocloseableFutureProgressStateWithAutoincrement;
import com.daltetra.dip.futures.FutureProgressState.StateUnit;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.license.License;
import com.daltetra.dip.license.LicenseRestrictionException;
import com.daltetra.dip.license.LicenseUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.JF.ObjectBuilder;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.com.google.common.base.Charsets;
import com.daltetra.fm.cloud.CloudInstanceService;
import com.daltetra.fm.cloud.TerminationProtectionException;
import com.daltetra.fm.cloud.VolumeNotFoundException;
import com.daltetra.fm.futures.SimpleFMFutureThread;
import com.daltetra.fm.license.MinimalDSSLicenseParser;
import com.daltetra.fm.license.MinimalDSSLicenseParser.FMLicenseFeaturesStatus;
import com.daltetra.fm.model.FMServerCodes;
import com.daltetra.fm.model.TerminatedPhysicalInstanceMetadata;
import com.daltetra.fm.model.db.DataVolumeSnapshot;
import com.daltetra.fm.model.db.InstanceSettingsTemplate;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.LogicalInstanceEvent;
import com.daltetra.fm.model.db.PhysicalDataVolume;
import com.daltetra.fm.model.db.PhysicalInstance;
import com.daltetra.fm.model.db.PhysicalInstance.LifecycleStage;
import com.daltetra.fm.model.db.PhysicalInstanceCreationState;
import com.daltetra.fm.model.published.CommandResult;
import com.daltetra.fm.model.published.DataVolumeSnapshotDTO;
import com.daltetra.fm.model.published.DeleteLogicalInstanceResult;
import com.daltetra.fm.model.published.DeleteSnapshotResult;
import com.daltetra.fm.model.published.PublicPhysicalInstanceStatus;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.agentapi.AgentAPIController.HeartbeatState;
import com.daltetra.fm.server.alerts.CheckDefinitionCRUDService;
import com.daltetra.fm.server.core.FMFutureService;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.db.DatabaseAccessService.ReadWriteTransaction;
import com.daltetra.fm.server.instances.InstanceAgentActionsQueueService.AgentCommand;
import com.daltetra.fm.server.instances.InstanceAgentActionsQueueService.AgentCommandType;
import com.daltetra.fm.server.instances.InstancesCRUDService.InstanceLicense;
import com.daltetra.fm.server.loadbalancers.LoadBalancerService;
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
 * Spring singleton shared by every caller. The public methods whose names begin with "start"
 * return a FutureResponse and do their work asynchronously, apart from any checks they run first.
 * The agent callbacks and snapshot/status methods run synchronously on the calling thread.
 */
@Service
public class PhysicalInstanceProvisioningService {
    
    @Autowired private FMFutureService futureService;
    @Autowired private DatabaseAccessService dbService; 
    @Autowired private CloudInstanceService cloudInstanceService;
    /**
     * Used only by the DSS restart path, to queue a command for the instance's agent and wait for
     * it.
     */
    @Autowired private InstanceAgentActionsQueueService actionsQueueService;
    @Autowired private InstancesCRUDService instancesService;
    @Autowired private InstancesEventLogService eventsLogService;
    /**
     * Told about instance state changes with the strings "started", "stopped", "unprovisioned" and
     * "provisioned", each sent only after the matching database change has been committed.
     */
    @Autowired private NodesDirectoryUpdateService nodesDirectoryUpdateService;
    @Autowired private LoadBalancerService loadBalancerService;
    /**
     * Notified only once an instance has reached RUNNING, so checks are set up for machines that
     * actually answer.
     */
    @Autowired private CheckDefinitionCRUDService checkDefinitionCRUDService;
    /**
     * Spring injects every InstanceLifecycleListener bean. deleteInstance calls their
     * beforeInstanceDeletion and collects failures. deprovision calls their
     * afterInstanceDeprovisioning in list order, and a failure there propagates.
     */
    @Autowired private List<InstanceLifecycleListener> instanceLifecycleListeners;
    
    /**
     * Builds the status in stages and stops at the first missing piece. An unknown instance yields
     * only a fatal ERR_INVALID_INSTANCE_NOT_DEPLOYED message. A logical instance without a
     * physical one gets its configuration fields plus ERR_INSTANCE_NOT_DEPLOYED. Only a fully
     * provisioned instance reaches the cloud-specific fill at the end. Every future thread in this
     * class returns this method's result as its final value.
     */
    public PublicPhysicalInstanceStatus getStatus(String tenantId, String instanceId) {
        PublicPhysicalInstanceStatus ret = new PublicPhysicalInstanceStatus();
        LogicalInstance li = InstancesHelper.getInstance(dbService, tenantId, instanceId);
        if (li == null) {
            logger.warnV("Cannot retrieve physical instance status, because instance does not exist: tenantId=%s, instanceId=%s", tenantId, instanceId);
            ret.statusMessages.withFatal(FMServerCodes.ERR_INVALID_INSTANCE_NOT_DEPLOYED, "Unknown instance");
            return ret;
        }
        
        // The logicalInstanceExists and hasPhysicalInstance flags are set as lookup progresses, so
        // a caller can tell how far it got without parsing the status messages.
        ret.logicalInstanceExists = true;

        ret.logicalInstanceLabel = li.getLabel();
        ret.instanceSettingsTemplateId = li.getInstanceSettingsTemplate().getId();
        ret.instanceSettingsTemplateLabel = li.getInstanceSettingsTemplate().getLabel();
        ret.virtualNetworkLabel = li.getVirtualNetwork().getLabel();
        ret.dataVolumeSizeGB = li.getDataVolumeSizeGB();
        ret.dataVolumeSizeMaxGB = li.getDataVolumeSizeMaxGB();

        PhysicalInstance pi = getPhysicalInstance(li);
        if (pi == null) {
            logger.warn("Did not currently have an associated PhysicalInstance");
            ret.statusMessages.withFatal(FMServerCodes.ERR_INSTANCE_NOT_DEPLOYED, "No physical instance");
            return ret;
        }

        ret.hasPhysicalInstance = true;
        // The image id comes from the creation state recorded when this physical instance was
        // built, not from the logical instance's current setting.
        ret.imageId = pi.getCreationState().getImageId();
        
        ret.stage = InstancesHelper.computeLifeCycleStage(pi);
        // The heartbeat is stored as a JSON string and is parsed on each call; an instance that
        // never sent a heartbeat reports null.
        ret.lastHeartbeatState = pi.getLastHeartbeatState() == null ? null : JSON.parse(pi.getLastHeartbeatState(), HeartbeatState.class); 
        ret.lastHeartbeatTimestamp = pi.getLastHeartbeatTimestamp();

        // Whatever getVolume returns is passed unchanged to the cloud service, which adds machine-
        // and disk-specific fields to the same status object.
        PhysicalDataVolume pdv = InstancesHelper.getVolume(dbService, li);
        cloudInstanceService.fillPhysicalStatusWithCloudSpecificData(pi, pdv, ret);
        
        return ret;
    }
    
    /**
     * License limits are checked synchronously, before any future is created, so a
     * LicenseRestrictionException reaches the caller directly and nothing is terminated. Without a
     * license, reprovisioning starts without any count check.
     */
    public FutureResponse<PublicPhysicalInstanceStatus> startReprovision(FMAuthCtx authCtx, String instanceId) throws Exception {
        InstanceLicense license = instancesService.getLicense(authCtx.getTenantId(), instanceId);

        if (license.hasLicense) {
            logger.info("Instance has a license, performing limit checks");
            // Groups the ids of the tenant's currently provisioned instances by node type;
            // instances without a physical instance or without a node type are not counted.
            Map<String, Set<String>> idsByNodeType = instancesService.listInternal(authCtx.getTenantId()).stream()
            .filter(li -> li.getCurrentPhysicalInstance() != null && li.getDssNodeType() != null)
            .collect(Collectors.groupingBy(LogicalInstance::getDssNodeType, Collectors.mapping(LogicalInstance::getId, Collectors.toSet())));
    
            logger.info("Currently provisioned :"+idsByNodeType.entrySet().stream().map(e -> String.format("%s=%d", e.getKey(), e.getValue().size())).collect(Collectors.joining(", ")));
    
            LogicalInstance instanceToProvision = instancesService.getInternal(authCtx.getTenantId(), instanceId);
            // The target instance is added to its type's set. Because it is a set, an instance
            // that is already provisioned is not counted twice. For example, with a design limit
            // of 2 and two design instances provisioned, reprovisioning one of them keeps the
            // count at 2 and passes, while provisioning a third makes it 3 and fails. A blank node
            // type goes under the "" key, which no limit check reads.
            idsByNodeType.computeIfAbsent(StringUtils.defaultIfBlank(instanceToProvision.getDssNodeType(), ""), t -> new HashSet<>()).add(instanceToProvision.getId());
    
            License licenseObj = JSON.parse(license.license, License.class);
            FMLicenseFeaturesStatus status = MinimalDSSLicenseParser.parse(licenseObj);
            logger.info("License status: "+JSON.log(status));
    
            // Each node type is checked on its own; the first type over its limit throws, and the
            // later checks do not run.
            checkInstanceTypeLimit(status.fmMaxDesignNodes, "design", idsByNodeType);
            checkInstanceTypeLimit(status.fmMaxAutomationNodes, "automation", idsByNodeType);
            checkInstanceTypeLimit(status.fmMaxDeployerNodes, "deployer", idsByNodeType);
        }

        // The thread is labelled "reprovision"; all termination, creation and waiting happen in
        // its compute method.
        return futureService.runFuture(new InstanceReprovisionFutureThread(authCtx, "reprovision", instanceId), 0, new TypeToken<FutureResponse<PublicPhysicalInstanceStatus>>() {});
    }
    
    /**
     * A null or negative maximum means no limit. The comparison is strict, so reaching the maximum
     * is allowed and only going over it throws. For example, with max 0 a single provisioned node
     * gives 1 > 0 and throws. A node type absent from the map counts as 0.
     */
    private void checkInstanceTypeLimit(Integer maxInstances, String nodeType, Map<String, Set<String>> idsByNodeType) throws LicenseRestrictionException {
        int nbProvisioned = idsByNodeType.getOrDefault(nodeType, new HashSet<>()).size();
        if (maxInstances != null && maxInstances >= 0 && nbProvisioned > maxInstances) {
            throw new LicenseRestrictionException("You have exceeded your max of "+ maxInstances + " deployed "+nodeType +" nodes");
        }
    }

    /**
     * Runs only the load balancer update inside a future and reports success whenever that call
     * returns without throwing.
     */
    public FutureResponse<CommandResult> refreshLoadBalancer(FMAuthCtx authCtx, String instanceId) throws Exception {
        return futureService.runFuture(new InstanceFutureThread(authCtx, "delete", instanceId) {
            @Override
            public CommandResult action(String tenantId, String instanceId, SmartLogTailBuilder smartLogTail) {
                loadBalancerService.afterInstanceStatusUpdate(tenantId, instanceId);
                return CommandResult.withSuccess(true);
            }
            
        }, 0, new TypeToken<FutureResponse<CommandResult>>() {});
    }

    /**
     * Base for futures that run one action under a two-step progress state. Subclasses supply
     * action() and may append to the shared log builder, which getLog exposes.
     */
    private abstract class InstanceFutureThread extends SimpleFMFutureThread<CommandResult> {
        private final String instanceId;
        private final String label;

        public InstanceFutureThread(FMAuthCtx owner, String action, String instanceId) {
            super(dbService, owner, action);
            this.instanceId = instanceId;
            // The stored label already ends with " load balancer", and compute appends that suffix
            // again when it pushes the progress state.
            this.label = action + " load balancer";
        }

        /**
         * Created with the thread and passed into action(), so whatever the action logs appears in
         * the future's log tail.
         */
        final DKUtils.SmartLogTailBuilder smartLogTail = new DKUtils.SmartLogTailBuilder();

        @Override
        protected CommandResult compute() {
            // Try-with-resources pops the progress state even when action() throws, so the
            // progress stack stays balanced.
            try (AutocloseableFutureProgressState globalState = FutureProgress.pushAutoCloseableState(label+" load balancer", 2, StateUnit.NONE) ) {
                return action(tenantId, instanceId, smartLogTail);
            }
        }

        public abstract CommandResult action(String tenantId, String instanceId, SmartLogTailBuilder smartLogTail);

        /**
         * These futures carry no payload beyond their computed result.
         */
        public FuturePayload getPayload() {
            return null;
        }

        @Override
        public SmartLogTail getLog() {
            return smartLogTail.get();
        }
    }
    
    /**
     * Reprovision sequence: mark the current machine DEPROVISIONING, terminate it (taking an
     * automatic snapshot), create a new machine, wait for RUNNING, then refresh the load balancer.
     */
    private class InstanceReprovisionFutureThread extends SimpleFMFutureThread<PublicPhysicalInstanceStatus> {
        private final String instanceId;

        public InstanceReprovisionFutureThread(FMAuthCtx owner, String prefix, String instanceId) {
            super(dbService, owner, prefix);
            this.instanceId = instanceId;
        }

        /**
         * Passed to createPhysicalInstance so that the cloud creation output appears in this
         * future's log.
         */
        final DKUtils.SmartLogTailBuilder smartLogTail = new DKUtils.SmartLogTailBuilder();

        @Override
        public SmartLogTail getLog() {
            return smartLogTail.get();
        }
        @Override
        protected PublicPhysicalInstanceStatus compute() throws Exception {
            // Five steps in total. Progress is set to 1 after termination and to 2 after creation,
            // and waitStartupStages then moves it to 3 and 4 relative to that index.
            try (AutocloseableFutureProgressState globalState = FutureProgress.pushAutoCloseableState("Provisioning instance", 5, StateUnit.NONE) ) {

                LogicalInstance li = getInstanceMandatory(tenantId, instanceId);
                // The DEPROVISIONING stage is committed in its own transaction before termination
                // starts, so the stored stage is already set even if the cloud termination then
                // fails.
                if (li.getCurrentPhysicalInstance() != null) {
                    try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
                        li.getCurrentPhysicalInstance().setLifecycleStage(PhysicalInstance.LifecycleStage.DEPROVISIONING);
                        rwt.getThreadEM().merge(li);
                        rwt.commit();
                    }
                }

                try (AutocloseableFutureProgressState s1 = FutureProgress.pushAutoCloseableState("Terminating existing instance") ) {
                    // Besides terminating the machine, this snapshots the data volume and unlinks
                    // and removes the old PhysicalInstance row. The string passed here becomes the
                    // snapshot reason.
                    terminatePreviousPhysicalInstance(li, "Before reprovision");
                }
                FutureProgress.updateState(1);

                String physicalInstanceId;
                try (AutocloseableFutureProgressState s2 = FutureProgress.pushAutoCloseableState("Starting up new instance") ) {
                    // Returns the id of the new PhysicalInstance, which waitStartupStages polls by
                    // id.
                    physicalInstanceId = cloudInstanceService.createPhysicalInstance(li, smartLogTail );
                }
                FutureProgress.updateState(2);

                // Blocks this future thread until the agent callbacks drive the new machine to
                // RUNNING; a failure stage throws and the load balancer is not touched.
                waitStartupStages(physicalInstanceId);
                try (AutocloseableFutureProgressState s3 = FutureProgress.pushAutoCloseableState("Updating the load balancer") ) {
                    // Runs only after the instance is RUNNING, so the load balancer never points
                    // at a machine that is still booting.
                    loadBalancerService.afterInstanceStatusUpdate(tenantId, instanceId);
                }

                return getStatus(tenantId, instanceId);
            }
        }

        public FuturePayload getPayload() {
            return null;
        }
    }
    
    /*
     * The stages involved in the physical start are:
     * 
     *   - WAITING_AGENT : Waiting for the agent to call us back.
     *      
     *   - INITIALIZING : Agent contacted
     *   
     *   - DSS_STARTING_UP : Agent told us we could start DSS
     *   
     *   - RUNNING : Everything is ok and DSS is running
     *   
     * Startup can fail at any stage, in which case an exception is thrown.
     */
    /**
     * Starting with the instance waiting for its agent, this method waits for the RUNNING state
     */
    private void waitStartupStages(String physicalInstanceId) throws Exception {
        // Progress inside startup is placed relative to the caller's current index. For example,
        // reprovision calls this at index 2, so INITIALIZING sets 3 and DSS_STARTING_UP sets 4.
        double startingStateIndex = FutureProgress.getState().cur;
        // This sub-state is not tied to a try block. Each case below pops it by hand before
        // pushing the next sub-state, throwing or returning.
        FutureProgress.pushAutoCloseableState("Waiting for agent to start up");
        
        // The baseline is WAITING_AGENT. Start and reboot store that stage before their cloud
        // call. A stage reached before the first poll still counts as a change, because polling
        // compares against this baseline.
        PhysicalInstance.LifecycleStage current = PhysicalInstance.LifecycleStage.WAITING_AGENT;
                
        NEXT_STAGE: while (true) {
            // Returns only when the stored stage differs from the stage last seen. Repeating the
            // same stage, such as a second INITIALIZING, is not noticed.
            PhysicalInstance pi = waitForStageChange(physicalInstanceId, current);
            current = pi.getLifecycleStage();

            // INITIALIZING and DSS_STARTING_UP advance progress and keep polling from the new
            // stage. NOT_RESPONDING, DEPROVISIONING and FAILED throw IllegalStateException, which
            // fails the calling future. RUNNING returns.
            switch (pi.getLifecycleStage()) {
            case WAITING_AGENT:
                // Returning to WAITING_AGENT after having left it is treated as impossible during
                // startup and raises an Error.
                throw new Error("bad state");

            case INITIALIZING:
                FutureProgress.popState();
                FutureProgress.updateState(startingStateIndex+1);
                FutureProgress.pushAutoCloseableState("Preparing instance");
                continue NEXT_STAGE;

            case DSS_STARTING_UP:
                FutureProgress.popState();
                FutureProgress.updateState(startingStateIndex+2);
                FutureProgress.pushAutoCloseableState("Starting DSS");
                continue NEXT_STAGE;

            case NOT_RESPONDING:
                FutureProgress.popState();
                throw new IllegalStateException("DSS didn't respond. Check events for more information");

            case DEPROVISIONING:
                FutureProgress.popState();
                throw new IllegalStateException("Internal error occurred, this state should not have been reached during startup");
                
            case FAILED:
                FutureProgress.popState();
                throw new IllegalStateException("DSS startup failed. Check events for more information");

            case RUNNING:
                FutureProgress.popState();
                return;
            }
        }        
    }
    
    /**
     * Unlike startReprovision, this entry point runs no license count check before starting its
     * future.
     */
    public FutureResponse<PublicPhysicalInstanceStatus> startReprovisionFromPreviousSnapshot(FMAuthCtx authCtx, String instanceId, String snapshotId) throws Exception {
        return futureService.runFuture(new InstanceReprovisionFromPreviousSnapshotFutureThread(authCtx, "x", instanceId, snapshotId), 0, new TypeToken<FutureResponse<PublicPhysicalInstanceStatus>>() {});
    }
    /**
     * Same sequence as plain reprovision, with an extra step in between: the old data volume is
     * replaced by one built from the snapshot, and the instance settings, machine type and image
     * recorded with that snapshot are restored.
     */
    private class InstanceReprovisionFromPreviousSnapshotFutureThread extends SimpleFMFutureThread<PublicPhysicalInstanceStatus> {
        private final String instanceId;
        private final String snapshotId;

        public InstanceReprovisionFromPreviousSnapshotFutureThread(FMAuthCtx owner, String prefix, String instanceId, String snapshotId) {
            super(dbService, owner, prefix);
            this.instanceId = instanceId;
            this.snapshotId = snapshotId;
        }

        final DKUtils.SmartLogTailBuilder smartLogTail = new DKUtils.SmartLogTailBuilder();

        @Override
        public SmartLogTail getLog() {
            return smartLogTail.get();
        }

        @Override
        protected PublicPhysicalInstanceStatus compute() throws Exception {
            // Six steps in total. Progress is set directly to 2 before creation and 3 after, and
            // waitStartupStages then moves it to 4 and 5.
            try (AutocloseableFutureProgressState globalState = FutureProgress.pushAutoCloseableState("Reprovisioning instance", 6, StateUnit.NONE) ) {

                LogicalInstance li = getInstanceMandatory(tenantId, instanceId);
                if (li.getCurrentPhysicalInstance() != null) {
                    try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
                        li.getCurrentPhysicalInstance().setLifecycleStage(PhysicalInstance.LifecycleStage.DEPROVISIONING);
                        rwt.getThreadEM().merge(li);
                        rwt.commit();
                    }
                }

                // The reason string is stored on the automatic snapshot of the current volume, so
                // its data remains available after the volume is replaced.
                try (AutocloseableFutureProgressState s1 = FutureProgress.pushAutoCloseableState("Terminating existing instance") ) {
                    terminatePreviousPhysicalInstance(li, "Before reprovision from snapshot");
                }

                try (AutocloseableFutureProgressState s2 = FutureProgress.pushAutoCloseableState("Creating data volume from snapshot") ) {
                    // Detaching the old volume, creating the new one, restoring the template and
                    // updating the instance all share one transaction, committed only at the end.
                    // A failure anywhere leaves none of these database changes.
                    try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
                        // Reloaded because terminatePreviousPhysicalInstance modified and
                        // committed the instance (clearing its current physical instance).
                        li = getInstanceMandatory(tenantId, instanceId);
    
                        // The old volume row is kept but marked detached, and its creation state
                        // is deleted. A missing volume is only logged and does not stop the
                        // restore.
                        PhysicalDataVolume existingPdv = InstancesHelper.getVolume(dbService, li); 
                        if (existingPdv == null) {
                            logger.warn("Did not have a PhysicalDataVolume!?");
                        } else {
                            logger.infoV("Removing PhysicalDataVolume: ebs=%s azure=%s gcp=%s", existingPdv.getAwsEBSId(), existingPdv.getAzureDiskId(), existingPdv.getGcpDiskId());
                            detachVolume(rwt, existingPdv);
                        }
    
                        DataVolumeSnapshot dvs = dbService.getThreadEM().find(DataVolumeSnapshot.class, snapshotId);
                        logger.infoV("Reprovision from snapshot %s", SnapshotsHelper.cloudId(dvs));
                        
                        // The instance takes the snapshot's size when the cloud reports a positive
                        // one. For example, a 200 GB snapshot sets a 100 GB instance to 200; a
                        // result of 0 keeps the stored size.
                        int snapshotSizeGB = cloudInstanceService.getDataVolumeSnapshotSizeGB(dvs);
                        if (snapshotSizeGB> 0) {
                            li.setDataVolumeSizeGB(snapshotSizeGB);
                        }
    
                        // Gets the open transaction, so the new volume row commits together with
                        // the instance changes below.
                        cloudInstanceService.createPhysicalDataVolumeFromSnapshot(rwt, li, snapshotId);
    
                        PhysicalInstanceCreationState pics = dvs.getCreationState();
    
                        // Restore the instance settings template stored with the snapshot
                        // Two cases:
                        // 1. The snapshot's template is the same as the one it was copied from: reuse that original template
                        // 2. Otherwise, persist a fresh copy of the snapshot's template
                        InstanceSettingsTemplate istSnapshot = pics.getInstanceSettingsTemplate();
                        // These asserts run only when the JVM has assertions enabled; otherwise
                        // the template is used without these checks.
                        assert (istSnapshot.isForSnapshot());
                        assert (istSnapshot.getTenant() != null);
                        assert (li.getTenant().getId().equals(istSnapshot.getTenant().getId()));
                        // If the snapshot's template matches the instance's current template, the
                        // instance keeps it. Otherwise the template it was copied from is looked
                        // up; an empty or null source id yields null.
                        if (!istSnapshot.sameAs(li.getInstanceSettingsTemplate())) {
                            InstanceSettingsTemplate originalIst = getInstanceSettingsTemplate(istSnapshot.getCopiedFromId());
                            final InstanceSettingsTemplate newIST;
                            if (istSnapshot.sameAs(originalIst)) {
                                // Case 1, just use the original IST
                                newIST = originalIst;
                            } else {
                                // Case 2, use the IST from the snapshot
                                newIST = istSnapshot.copyWithoutId();
                                assert (newIST.getTenant() != null);
                                assert (newIST.getTenant().getId().equals(li.getTenant().getId()));
                                // The new id combines a fixed prefix, the snapshot template's id
                                // and a random suffix, so restoring the same snapshot repeatedly
                                // never collides.
                                newIST.setId("ist-restore-from-" + istSnapshot.getId() + "-" + SecretKeyGenerator.generate(12));
                                // Clearing the snapshot flag matters because deleteCreationState
                                // removes templates that are flagged for a snapshot or whose id
                                // starts with "ist-snap-". The restored template has neither, so
                                // later snapshot cleanup leaves it alone.
                                newIST.setCopiedFromId(null);
                                newIST.setForSnapshot(false);
                                rwt.getThreadEM().persist(newIST);
                            }
                            li.setInstanceSettingsTemplate(newIST);
                        }
    
                        // Machine type and image come from the snapshot's creation state, so the
                        // new machine is built like the one the snapshot was taken from.
                        li.setCloudInstanceType(pics.getCloudInstanceType());
                        li.setImageId(pics.getImageId());
                        rwt.getThreadEM().persist(li);
    
                        rwt.commit();
                    }
                }

                String physicalInstanceId;
                // Progress jumps straight to 2; the termination and volume steps do not update the
                // index separately.
                FutureProgress.updateState(2);
                try (AutocloseableFutureProgressState s3 = FutureProgress.pushAutoCloseableState("Starting up new instance") ) {
                    physicalInstanceId = cloudInstanceService.createPhysicalInstance(li, smartLogTail );
                }
                FutureProgress.updateState(3);

                waitStartupStages(physicalInstanceId);
                // Uses the instance reloaded inside the volume transaction, which carries the
                // restored template, type and image.
                loadBalancerService.afterInstanceStatusUpdate(li);

                return getStatus(tenantId, instanceId);
            }
        }

        public FuturePayload getPayload() {
            return null;
        }
    }

    /**
     * Performs everything needed to bring down the VM running a logical instance
     */
    public FutureResponse<PublicPhysicalInstanceStatus> startDeprovision(FMAuthCtx authCtx, String instanceId) throws Exception {
        // The deprovision future has no progress total of its own; deprovision pushes a two-step
        // state when it runs.
        return futureService.runFuture(new InstanceDeprovisionFutureThread(authCtx, instanceId), 0, new TypeToken<FutureResponse<PublicPhysicalInstanceStatus>>() {});
    }
    private class InstanceDeprovisionFutureThread extends SimpleFMFutureThread<PublicPhysicalInstanceStatus> {
        private final String instanceId;

        public InstanceDeprovisionFutureThread(FMAuthCtx owner, String instanceId) {
            super(dbService, owner, "deprovision");
            this.instanceId = instanceId;
        }

        @Override
        protected PublicPhysicalInstanceStatus compute() throws InterruptedException {
            // The status is read after the PhysicalInstance row has been removed, so a successful
            // run reports the instance without a physical machine.
            deprovision(tenantId, instanceId);
            return getStatus(tenantId, instanceId);
        }

        public FuturePayload getPayload() {
            return null;
        }
    }
    
    public FutureResponse<PublicPhysicalInstanceStatus> startPhysicalStart(FMAuthCtx authCtx, String instanceId) throws Exception {
        return futureService.runFuture(new InstanceStartFutureThread(authCtx, instanceId), 0, new TypeToken<FutureResponse<PublicPhysicalInstanceStatus>>() {});
    }
    private class InstanceStartFutureThread extends SimpleFMFutureThread<PublicPhysicalInstanceStatus> {
        private final String instanceId;

        public InstanceStartFutureThread(FMAuthCtx owner, String instanceId) {
            super(dbService, owner, "startPhysical");
            this.instanceId = instanceId;
        }

        @Override
        protected PublicPhysicalInstanceStatus compute() throws Exception {
            // Four steps in total. Progress is set to 1 after the cloud start, and
            // waitStartupStages then moves it to 2 and 3.
            try (AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Starting instance", 4, StateUnit.NONE) ) {
                LogicalInstance li = getInstanceMandatory(tenantId, instanceId);
                PhysicalInstance pi = getPhysicalInstance(li);
                if (pi == null) {
                    throw new IllegalStateException("Instance is currently not provisioned");
                }
                // WAITING_AGENT is stored before the machine is started. If it were stored
                // afterwards, an agent that calls back quickly could have its INITIALIZING
                // overwritten, and the wait below would not see the change.
                saveState(pi, PhysicalInstance.LifecycleStage.WAITING_AGENT);
                
                try {
                    cloudInstanceService.startPhysicalInstance(pi);
                } catch (Exception e) {
                    logger.error("Starting the physical instance failed", e);
                    throw e;
                }
                
                FutureProgress.updateState(1);
                waitStartupStages(pi.getId());
                
                // The nodes directory and load balancer are told only after the instance is
                // RUNNING.
                nodesDirectoryUpdateService.onAfterInstanceStatusUpdate(tenantId, li.getVirtualNetwork().getId(), instanceId, "started");
                loadBalancerService.afterInstanceStatusUpdate(li);
                return getStatus(tenantId, instanceId);
            }
        }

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
            // Two steps are declared, but no progress index is updated; the state closes when the
            // block ends.
            try (AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Stopping instance", 2, StateUnit.NONE) ) {
                LogicalInstance li = getInstanceMandatory(tenantId, instanceId);
                PhysicalInstance pi = getPhysicalInstance(li);
                if (pi == null) {
                    throw new IllegalStateException("Instance is currently not provisioned");
                }

                try {
                    // The cloud stop call runs first; if it throws, the stored stage is left
                    // untouched.
                    cloudInstanceService.stopPhysicalInstance(pi);
                } catch (Exception e) {
                    logger.error("Stopping the physical instance failed", e);
                    throw e;
                }			
                // After a stop, the instance is stored as WAITING_AGENT, so a later start waits
                // for the agent again. Stopping itself never waits for any stage.
                saveState(pi, PhysicalInstance.LifecycleStage.WAITING_AGENT);

                nodesDirectoryUpdateService.onAfterInstanceStatusUpdate(tenantId, li.getVirtualNetwork().getId(), instanceId, "stopped");
                return getStatus(tenantId, instanceId);
            }
        }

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
            // Same shape as start, except that the WAITING_AGENT stage is saved with an inline
            // transaction and the nodes directory is not notified.
            try (AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Rebooting instance", 4, StateUnit.NONE) ) {
                LogicalInstance li = getInstanceMandatory(tenantId, instanceId);
                PhysicalInstance pi = getPhysicalInstance(li);
                if (pi == null) {
                    throw new IllegalStateException("Instance is currently not provisioned");
                }
            
                // Mark the instance as waiting for its agent before rebooting it
                try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
                    pi.setLifecycleStage(PhysicalInstance.LifecycleStage.WAITING_AGENT);
                    rwt.getThreadEM().persist(pi);
                    rwt.commit();
                }

                try {
                    cloudInstanceService.rebootPhysicalInstance(pi);
                } catch (Exception e) {
                    logger.error("Rebooting the physical instance failed", e);
                    throw e;
                }

                FutureProgress.updateState(1);
                waitStartupStages(pi.getId());

                // The load balancer is refreshed only once the rebooted machine reports RUNNING.
                loadBalancerService.afterInstanceStatusUpdate(li);
                return getStatus(tenantId, instanceId);
            }
        }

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
            // A provisioned instance is refused with an error result rather than an exception, so
            // the future completes normally with success false.
            return deleteInstance(tenantId, instanceId);
        }

        public FuturePayload getPayload() {
            return null;
        }

        final DKUtils.SmartLogTailBuilder smartLogTail = new DKUtils.SmartLogTailBuilder();

        @Override
        public SmartLogTail getLog() {
            return smartLogTail.get();
        }
    }
    
    /**
     * Runs synchronously. The cloud snapshot is taken first, and its creation state is attached
     * afterwards in a separate transaction.
     */
    public DataVolumeSnapshotDTO snapshot(String tenantId, String instanceId, String reasonForSnapshot) {
        logger.infoV("Creating manual snapshot: tenantId=%s, liId=%s, reason=%s", tenantId, instanceId, reasonForSnapshot);
        LogicalInstance li = getInstanceMandatory(tenantId, instanceId);
        DataVolumeSnapshot dvs = cloudInstanceService.createPhysicalDataVolumeSnapshot(li, "manual", reasonForSnapshot);
        logger.infoV("Created manual snapshot: snapshotId=%s, awsSnapshotId=%s, azureSnapshotId=%s", dvs.getId(), dvs.getAwsSnapshotId(), dvs.getAzureSnapshotId());

        try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
            PhysicalInstance physicalInstance = getPhysicalInstance(li);
            // With no deployed machine, a fresh creation state is built from the logical instance
            // and persisted, because no existing row describes it. Otherwise the snapshot shares
            // the deployed machine's creation state. This sharing is why snapshot deletion checks
            // who else uses a state.
            if (physicalInstance == null) {
                PhysicalInstanceCreationState pics = instancesService.createStateSnapshot(rwt, li);
                dvs.setCreationState(pics);

                rwt.getThreadEM().persist(pics);
            } else {
                dvs.setCreationState(physicalInstance.getCreationState());
            }

            rwt.getThreadEM().persist(dvs);
            rwt.commit();
        }

        // Converted to a DTO after commit, so the result carries the id assigned to the persisted
        // row.
        return SnapshotsCRUDService.convertToDTO(dvs);
    }
    
    public FutureResponse<DeleteSnapshotResult> startDeleteSnapshot(FMAuthCtx authCtx, String instanceId, String snapshotId)
            throws Exception {
        return futureService.runFuture(new DeleteSnapshotFutureThread(authCtx, instanceId, snapshotId), 0,
                new TypeToken<FutureResponse<DeleteSnapshotResult>>() {
                });
    }

    public FutureResponse<DeleteSnapshotResult> startDeleteSnapshots(FMAuthCtx authCtx, String instanceId,
            List<String> snapshots) throws Exception {
        return futureService.runFuture(new DeleteSnapshotsFutureThread(authCtx, instanceId, snapshots), 0,
                new TypeToken<FutureResponse<DeleteSnapshotResult>>() {
                });
    }

    /**
     * Wraps a single deleteSnapshot call in a two-step progress state. A cloud deletion failure
     * arrives as a warning on the result, while an unknown snapshot id throws and fails the
     * future.
     */
    private class DeleteSnapshotFutureThread extends SimpleFMFutureThread<DeleteSnapshotResult> {
        private final String instanceId;
        private final String snapshotId;

        public DeleteSnapshotFutureThread(FMAuthCtx owner, String instanceId, String snapshotId) {
            super(dbService, owner, "delete");
            this.instanceId = instanceId;
            this.snapshotId = snapshotId;
        }

        @Override
        protected DeleteSnapshotResult compute() throws InterruptedException {
            try (AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Deleting snapshot", 2,
                    StateUnit.NONE)) {
                return deleteSnapshot(tenantId, instanceId, snapshotId);
            }
        }

        public FuturePayload getPayload() {
            return null;
        }
    }

    /**
     * Deletes several snapshots in order without stopping at a failure, and merges every warning
     * into one result.
     */
    private class DeleteSnapshotsFutureThread extends SimpleFMFutureThread<DeleteSnapshotResult> {

        private final List<String> snapshotIds;
        private final String instanceId;

        public DeleteSnapshotsFutureThread(FMAuthCtx owner, String instanceId, List<String> snapshotIds) {
            super(dbService, owner, "delete");
            this.instanceId = instanceId;
            this.snapshotIds = snapshotIds;
        }

        @Override
        protected DeleteSnapshotResult compute() throws InterruptedException {
            DeleteSnapshotResult results = new DeleteSnapshotResult();
            try (AutocloseableFutureProgressState progress = FutureProgress.pushAutoCloseableState("Deleting snapshots",
                    snapshotIds.size(), StateUnit.NONE)) {
                for (String id : snapshotIds) {
                    // A fresh flag for each snapshot lets the catch below skip logging an error
                    // that deleteSnapshot has already recorded.
                    AtomicBoolean reported = new AtomicBoolean(false);
                    try {
                        results.statusMessages
                                .mergeFrom(deleteSnapshot(tenantId, instanceId, id, reported).statusMessages);
                        progress.increment(1);
                    } catch (Exception exc) {
                        if (!reported.get()) {
                            logger.error("Error during snapshot deletion", exc);
                            results.statusMessages.withWarning(InfoMessage.GenericCodes.ERR_UNKNOWN, exc.getMessage());
                        }
                    }
                }
            }
            return results;
        }

        public FuturePayload getPayload() {
            return null;
        }

    }

    /**
     * Single-snapshot form; no flag is needed because the caller does not track repeated reports.
     */
    public DeleteSnapshotResult deleteSnapshot(String tenantId, String instanceId, String snapshotId) {
        return deleteSnapshot(tenantId, instanceId, snapshotId, null);
    }

    /**
     * An unknown snapshot id throws before anything else happens. A RuntimeException from the
     * cloud deletion or the database removal is turned into a warning, and success is set true
     * only when both steps finish. errorReported may be null.
     */
    public DeleteSnapshotResult deleteSnapshot(String tenantId, String instanceId, String snapshotId,
            AtomicBoolean errorReported) {
        logger.infoV("Deleting snapshot tenantId=%s liId=%s snapshotId=%s", tenantId, instanceId, snapshotId);
        DataVolumeSnapshot snapshot = dbService.getThreadEM().find(DataVolumeSnapshot.class, snapshotId);
        if (snapshot == null) {
            throw new IllegalArgumentException(
                    "Unable to delete snapshot " + snapshotId + " because it does not exist.");
        }

        DeleteSnapshotResult result = new DeleteSnapshotResult();

        LogicalInstance li = getInstanceMandatory(tenantId, instanceId);
        logger.infoV("Deleting Data volume snapshot %s", SnapshotsHelper.cloudId(snapshot));
        try {
            cloudInstanceService.deletePhysicalDataVolumeSnapshot(snapshot, li);
            // The database row is removed only after the cloud deletion succeeds, so when cloud
            // deletion fails the snapshot row stays in place and can be deleted again later.
            removeSnapshotAndConditionallyRemoveCreationState(snapshot, li);
            result.success = true;
        } catch (RuntimeException e) {
            logger.warnV(e, "Unable to delete data volume snapshot %s", SnapshotsHelper.cloudId(snapshot));
            result.statusMessages.withWarning(InfoMessage.GenericCodes.ERR_UNKNOWN,
                    "Snapshot " + SnapshotsHelper.cloudId(snapshot) + " deletion failure: " + e.getMessage());
            if (errorReported != null) {
                errorReported.set(true);
            }
        }

        return result;
    }

    private void removeSnapshotAndConditionallyRemoveCreationState(DataVolumeSnapshot snapshot, LogicalInstance li) {
        PhysicalInstanceCreationState creationState = snapshot.getCreationState();
        try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
            // Remove 'creationState' only if it is NOT the creation state of the currently
            // deployed physical instance, AND no other snapshot uses it.

            PhysicalInstance pi = getPhysicalInstance(li);
            // A creation state still used by the deployed machine is always kept.
            boolean deleteCreationState = pi == null || !sameCreationState(creationState, pi.getCreationState());

            if (deleteCreationState) {
                // The count runs before this snapshot's row is removed, so 1 means only this
                // snapshot uses the state. For example, two snapshots sharing a state give 2 and
                // the state is kept; deleting the second later gives 1 and the state is removed.
                deleteCreationState = countSnapshotsUsingCreationState(li, creationState) == 1;
            }

            if (deleteCreationState) {
                deleteCreationState(rwt, creationState);
            }

            // The snapshot row and, if chosen, its creation state go away in the same commit.
            rwt.getThreadEM().remove(snapshot);
            rwt.commit();
        }
    }

    /**
     * Count the number of snapshots of the logical instance using the specified creation state
     */
    private int countSnapshotsUsingCreationState(LogicalInstance li, PhysicalInstanceCreationState creationState) {
        logger.debugV("Counting number of snapshots using PhysicalInstanceCreationState %d", creationState.getId());
        // Only snapshots of this logical instance are counted, so a state shared across instances
        // would not be seen here.
        List<DataVolumeSnapshot> snapshotsUsingCreationState = dbService.listResults(DataVolumeSnapshot.class,
                "SELECT dvs from datavolumesnapshot dvs WHERE dvs.logicalInstance=?1 and creationState=?2", li,
                creationState);
        int result = snapshotsUsingCreationState.size();
        logger.debugV("=> %d snapshots", result);
        return result;
    }

    /**
     * Order of deletion: refuse if provisioned, let listeners clear dependencies, delete
     * snapshots, then remove volumes, events and the instance row. Cloud failures along the way
     * only add warnings.
     */
    private DeleteLogicalInstanceResult deleteInstance(String tenantId, String instanceId) {

        DeleteLogicalInstanceResult result = new DeleteLogicalInstanceResult();

        LogicalInstance li = getInstanceMandatory(tenantId, instanceId);
        PhysicalInstance pi = getPhysicalInstance(li);
        if (pi != null) {
            result.withError(FMServerCodes.ERR_INSTANCE_CURRENTLY_PROVISIONED,
                    "Instance is currently provisioned. Deprovision it first to delete it.");
            result.success = false;
            return result;
        }

        try (AutocloseableFutureProgressState deleteDependencies = FutureProgress
                .pushAutoCloseableState("Deleting dependencies", 1, StateUnit.NONE)) {
            // Every listener runs even after another one fails. Each failure is recorded as an
            // error on the result, and any failure stops the deletion.
            result.success = true;
            instanceLifecycleListeners.forEach(listener -> {
                try {
                    listener.beforeInstanceDeletion(li);
                } catch (Exception e) {
                    result.withError(FMServerCodes.ERR_INSTANCE_DEPENDENCIES_DELETION_IMPOSSIBLE, e.getMessage());
                    result.success = false;
                }
            });

            // Any listener failure stops here, before snapshots, volumes or the instance are
            // touched; all listener errors are already on the result.
            if (!result.success) {
                return result;
            }
        }

        try (AutocloseableFutureProgressState globalState = FutureProgress.pushAutoCloseableState("Deleting instance",
                2, StateUnit.NONE)) {

            // Snapshots are deleted in their own committed transaction, so they stay deleted even
            // if the later transaction for volumes, events and the instance fails.
            try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
                this.deleteVolumeSnapshotsIgnoringFailures(rwt, li, result);
                rwt.commit();
            }

            try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
                deleteVolumes(rwt, li, result);
                deleteEvents(rwt, li);
                // The row is removed through a reference obtained in this transaction's entity
                // manager, instead of the instance loaded earlier.
                rwt.getThreadEM().remove(rwt.getThreadEM().getReference(LogicalInstance.class, li.getId()));
                rwt.commit();
            }
        }

        // Reported as success even when cloud deletions added warnings.
        result.success = true;
        return result;
    }

    /**
     * The creation state is always removed. Its template is removed only when it is snapshot-only,
     * meaning flagged for a snapshot or with an id starting "ist-snap-", so templates shared with
     * instances survive.
     */
    private void deleteCreationState(ReadWriteTransaction rwt, PhysicalInstanceCreationState creationState) {
        InstanceSettingsTemplate instanceSettingsTemplate = creationState.getInstanceSettingsTemplate();
        if (instanceSettingsTemplate.isForSnapshot()
                || instanceSettingsTemplate.getId().startsWith("ist-snap-")) {
            rwt.getThreadEM().remove(instanceSettingsTemplate);
        }
        rwt.getThreadEM().remove(creationState);
    }

    /**
     * Each snapshot's database rows are removed whether or not its cloud deletion succeeded; a
     * cloud failure becomes a warning carrying the exception message.
     */
    private void deleteVolumeSnapshotsIgnoringFailures(ReadWriteTransaction rwt, LogicalInstance li,
            DeleteLogicalInstanceResult result) {
        List<DataVolumeSnapshot> snapshots = dbService.listResults(DataVolumeSnapshot.class,
                "SELECT dvs from datavolumesnapshot dvs where dvs.logicalInstance=?1", li);
        for (DataVolumeSnapshot snapshot : snapshots) {
            logger.infoV("Deleting Data volume snapshot %s", SnapshotsHelper.cloudId(snapshot));
            try {
                cloudInstanceService.deletePhysicalDataVolumeSnapshot(snapshot, li);
            } catch (RuntimeException e) {
                logger.warnV(e, "Unable to delete data volume snapshot %s", SnapshotsHelper.cloudId(snapshot));
                result.statusMessages.withWarning(InfoMessage.GenericCodes.ERR_UNKNOWN, e.getMessage());
            }
            deleteCreationState(rwt, snapshot.getCreationState());
            rwt.getThreadEM().remove(snapshot);
        }
    }

    /**
     * Keeps the volume row but marks it detached. The creation state is deleted and the link
     * cleared first, so the persisted volume no longer points at a removed row.
     */
    private void detachVolume(ReadWriteTransaction rwt, PhysicalDataVolume volume) {
        PhysicalInstanceCreationState creationState = volume.getCreationState();
        if (creationState != null) {
            this.deleteCreationState(rwt, creationState);
            volume.setCreationState(null);
        }
        volume.setDetached(true);
        rwt.getThreadEM().persist(volume);
    }

    /**
     * The volume row itself is removed, so its creation state is deleted without clearing the
     * link.
     */
    private void removeVolumeFromDB(ReadWriteTransaction rwt, PhysicalDataVolume volume) {
        PhysicalInstanceCreationState creationState = volume.getCreationState();
        if (creationState != null) {
            this.deleteCreationState(rwt, creationState);
        }
        rwt.getThreadEM().remove(volume);
    }

    /**
     * Same pattern as snapshots: try the cloud deletion, turn a failure into a warning, and always
     * drop the database rows.
     */
    private void deleteVolumes(ReadWriteTransaction rwt, LogicalInstance li, DeleteLogicalInstanceResult result) {
        List<PhysicalDataVolume> volumes = dbService.listResults(PhysicalDataVolume.class,
                "SELECT dv from physicaldatavolume dv where dv.logicalInstance=?1", li);
        for (PhysicalDataVolume volume : volumes) {
            logger.infoV("Deleting Data volume %s", SnapshotsHelper.cloudId(volume));
            try {
                cloudInstanceService.deletePhysicalDataVolume(volume, li);
            } catch (RuntimeException e) {
                logger.warnV(e, "Unable to delete data volume %s", SnapshotsHelper.cloudId(volume));
                result.statusMessages.withWarning(InfoMessage.GenericCodes.ERR_UNKNOWN, e.getMessage());
            }
            this.removeVolumeFromDB(rwt, volume);
        }
    }

    /**
     * Events are removed one by one inside the caller's transaction, before the instance row
     * itself is removed there.
     */
    private void deleteEvents(ReadWriteTransaction rwt, LogicalInstance li) {
        List<LogicalInstanceEvent> events = dbService.listResults(LogicalInstanceEvent.class,
                "SELECT lie from logicalinstanceevent lie where lie.logicalInstance=?1", li);
        for (LogicalInstanceEvent event : events) {
            rwt.getThreadEM().remove(event);
        }
    }

    private void deprovision(String tenantId, String instanceId) throws InterruptedException {
        try (AutocloseableFutureProgressState globalState = FutureProgress.pushAutoCloseableState("Deprovisioning instance",
                2, StateUnit.NONE)) {

            LogicalInstance li = getInstanceMandatory(tenantId, instanceId);
            PhysicalInstance pi = getPhysicalInstance(li);
            if (pi == null) {
                throw new IllegalStateException("Instance is currently not provisioned");
            }

            // Captured while the PhysicalInstance still exists, because listeners receive it only
            // after the row has been removed.
            TerminatedPhysicalInstanceMetadata terminatedPhysicalInstanceMetadata = buildTerminatedPhysicalInstanceMetadata(
                    pi);

            // DEPROVISIONING is committed before the cloud termination, so the stage is stored
            // even if termination fails.
            try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
                pi.setLifecycleStage(PhysicalInstance.LifecycleStage.DEPROVISIONING);
                rwt.getThreadEM().merge(li);
                rwt.commit();
            }

            // An InterruptedException from this block is logged and swallowed, so the database
            // cleanup below still runs after termination instead of leaving the instance half
            // deprovisioned.
            try (AutocloseableFutureProgressStateWithAutoincrement terminateInstanceStep = FutureProgress
                    .pushAutoCloseableState("Terminating physical instance", 1)) {
                cloudInstanceService.terminatePhysicalInstance(pi);
            } catch (InterruptedException e) {
                logger.warn(
                        "Ignoring user interruption of instance deprovisioning (during the termination of the physical instance) because termination is finished.");
            }

            try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
                // Detach the physical instance from the Logical Instance
                li.setCurrentPhysicalInstance(null);
                rwt.getThreadEM().merge(li);
                // The physical instance is merged before removal because JPA can only remove a
                // managed entity, and this one was loaded outside the current transaction.
                rwt.getThreadEM().remove(rwt.getThreadEM().merge(pi));
                rwt.commit();
            }

            try (AutocloseableFutureProgressStateWithAutoincrement postDeprovisionSteps = FutureProgress
                    .pushAutoCloseableState("Executing post-deprovision steps", 1)) {
                // Listeners run in list order after the database cleanup has been committed. An
                // exception other than an interruption propagates and skips the remaining
                // listeners.
                for (InstanceLifecycleListener listener : instanceLifecycleListeners) {
                    listener.afterInstanceDeprovisioning(li, terminatedPhysicalInstanceMetadata);
                }
            } catch (InterruptedException e) {
                logger.warn(
                        "Ignoring user interruption of instance deprovisioning (during the post-deprovision steps) because termination is finished.");
            }
        }
    }

    /**
     * The metadata carries only the terminated machine's creation state.
     */
    private TerminatedPhysicalInstanceMetadata buildTerminatedPhysicalInstanceMetadata(PhysicalInstance physicalInstance) {
        return new TerminatedPhysicalInstanceMetadata(physicalInstance.getCreationState());
    }

    /**
     * With no physical instance this only logs and returns, so no snapshot is taken. Otherwise it
     * terminates the machine, takes an automatic snapshot, then unlinks and removes the physical
     * instance in one transaction.
     */
    private void terminatePreviousPhysicalInstance(LogicalInstance li, String reasonForSnapshot) {
        PhysicalInstance pi = getPhysicalInstance(li);
        if (pi == null) {
            logger.warn("Did not currently have an associated PhysicalInstance");
            return;
        }

        eventsLogService.addEventASync_NT(li, null, "pi-unprovision-start", getEventObj(pi));
        try {
            cloudInstanceService.terminatePhysicalInstance(pi);
            eventsLogService.addEventASync_NT(li, null, "pi-unprovision-done", getEventObj(pi));
        } catch (TerminationProtectionException e) {
            logger.error("Instance cannot be deleted because it is locked against deletion.");
            throw e;
        } catch (Exception e) {
            logger.warn("Failed to terminate previous physical instance, ignoring", e);
            eventsLogService.addEventASync_NT(li, null, "pi-unprovision-failed", getEventObj(pi));
        }
        // Read before the row is removed; the snapshot keeps this state so that a restore can
        // recover the template, machine type and image.
        PhysicalInstanceCreationState pics = pi.getCreationState();
        
        String tenantId = li.getTenant().getId();
        String vnId = li.getVirtualNetwork().getId();
        String liId = li.getId();
        
        // A missing volume must not prevent creating the new physical instance, so that failure is ignored.
        
        DataVolumeSnapshot dvs = null;
        // Only VolumeNotFoundException is tolerated here. Any other snapshot failure propagates
        // and leaves the physical instance linked in the database.
        try {
            dvs = cloudInstanceService.createPhysicalDataVolumeSnapshot(li, "automatic", reasonForSnapshot);
        } catch (VolumeNotFoundException e) {
            logger.warn(String.format("Failed to take a snapshot of instance %s, ignoring.", liId), e);
        }
        
        try (ReadWriteTransaction rwt = dbService.rwTransaction()) {

            if (dvs != null) {
                // The snapshot shares the terminated machine's creation state rather than copying
                // it, which is what the sharing count in snapshot deletion relies on.
                dvs.setCreationState(pics);
                rwt.getThreadEM().persist(dvs);
                eventsLogService.addEventASync_NT(li, null, "li-snapshot-created",
                        getEventObj(dvs).with("cloudInstanceType", pics.getCloudInstanceType()).with("imageId", pics.getImageId()));
            } else {
                logger.warn(String.format("Snapshot for logical instance '%s' was not created, not persisting it to the database.", liId));
            }
            
            // Detach the physical instance from the Logical Instance
            li.setCurrentPhysicalInstance(null);
            rwt.getThreadEM().persist(li);
            rwt.getThreadEM().remove(pi);

            rwt.commit();
        }

        // Sent after the commit, so the directory sees the machine only once it is gone from the
        // database.
        nodesDirectoryUpdateService.onAfterInstanceStatusUpdate(tenantId, vnId, liId, "unprovisioned");
    }

    /**
     * Agent callback. Like the other callbacks, it throws IllegalStateException when no machine is
     * provisioned. INITIALIZING is what makes waitStartupStages leave WAITING_AGENT.
     */
    public void onAgentAlive(String tenantId, String instanceId) {
        LogicalInstance li = getInstanceMandatory(tenantId, instanceId);
        PhysicalInstance pi = getPhysicalInstance(li);
        if (pi == null) {
            throw new IllegalStateException(String.format("Received agent message for instance id=%s, tenantId=%s but " +
                    "there is no provisioned physical instance.", instanceId, tenantId));
        }
        try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
            pi.setLifecycleStage(PhysicalInstance.LifecycleStage.INITIALIZING);
            rwt.getThreadEM().persist(pi);
            rwt.commit();
        }

        eventsLogService.addEventASync_NT(li, null, "pi-agent-alive", getEventObj(pi));
    }

    /**
     * Cloud configuration runs before the stage is saved, so a configuration failure leaves the
     * stage unchanged. Saving INITIALIZING again is not seen as a change by a poller that is
     * already at INITIALIZING.
     */
    public void onInitializationStartup(String tenantId, String instanceId) {
        LogicalInstance li = getInstanceMandatory(tenantId, instanceId);
        PhysicalInstance pi = getPhysicalInstance(li);
        if (pi == null) {
            throw new IllegalStateException(String.format("Received agent message for instance id=%s, tenantId=%s but " +
                    "there is no provisioned physical instance.", instanceId, tenantId));
        }
        cloudInstanceService.configurePhysicalInstanceBeforeStartupPhase(pi);

        try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
            pi.setLifecycleStage(PhysicalInstance.LifecycleStage.INITIALIZING);
            rwt.getThreadEM().persist(pi);
            rwt.commit();
        }

        eventsLogService.addEventASync_NT(li, null, "pi-initialization-startup", getEventObj(pi));
    }

    /**
     * Configures the machine for after the startup phase, then moves to DSS_STARTING_UP, which
     * advances the startup progress to its last phase.
     */
    public void onInitializationComplete(String tenantId, String instanceId) {
        LogicalInstance li = getInstanceMandatory(tenantId, instanceId);
        PhysicalInstance pi = getPhysicalInstance(li);

        if (pi == null) {
            throw new IllegalStateException(String.format("Received agent message for instance id=%s, tenantId=%s but " +
                    "there is no provisioned physical instance.", instanceId, tenantId));
        }
        
        cloudInstanceService.configurePhysicalInstanceAfterStartupPhase(pi);

        try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
            pi.setLifecycleStage(PhysicalInstance.LifecycleStage.DSS_STARTING_UP);
            rwt.getThreadEM().persist(pi);
            rwt.commit();
        }

        eventsLogService.addEventASync_NT(li, null, "pi-initialization-complete", getEventObj(pi));
    }

    public void onStartupComplete(String tenantId, String instanceId) {
        LogicalInstance li = getInstanceMandatory(tenantId, instanceId);
        PhysicalInstance pi = getPhysicalInstance(li);

        if (pi == null) {
            throw new IllegalStateException(String.format("Received agent message for instance id=%s, tenantId=%s but " +
                    "there is no provisioned physical instance.", instanceId, tenantId));
        }

        // Completion is accepted only from DSS_STARTING_UP; a callback arriving in any other stage
        // throws without changing anything.
        if (pi.getLifecycleStage() != PhysicalInstance.LifecycleStage.DSS_STARTING_UP) {
            throw new IllegalStateException("Bad lifecycle stage, got " + pi.getLifecycleStage());
        }

        String virtualNetworkId = li.getVirtualNetwork().getId();

        try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
            pi.setLifecycleStage(PhysicalInstance.LifecycleStage.RUNNING);
            // The heartbeat timestamp is set to now when the instance becomes RUNNING, so
            // heartbeat tracking starts from the moment DSS is open.
            pi.setLastHeartbeatTimestamp(System.currentTimeMillis());
            rwt.getThreadEM().persist(pi);
            rwt.commit();
        }

        // These notifications run after the RUNNING commit; the event is queued last.
        nodesDirectoryUpdateService.onAfterInstanceStatusUpdate(tenantId, virtualNetworkId, instanceId, "provisioned");
        checkDefinitionCRUDService.onAfterInstanceProvision(tenantId, li.getId());

        eventsLogService.addEventASync_NT(li, null, "pi-service-open", getEventObj(pi));
    }

    /**
     * Sets FAILED, which makes a waiting startup future throw "DSS startup failed". The serialized
     * error is stored in the event, not on the instance.
     */
    public void onStartupFailed(String tenantId, String instanceId, SerializedError se) {
        LogicalInstance li = getInstanceMandatory(tenantId, instanceId);
        PhysicalInstance pi = getPhysicalInstance(li);
        if (pi == null) {
            throw new IllegalStateException(String.format("Received agent message for instance id=%s, tenantId=%s but " +
                    "there is no provisioned physical instance.", instanceId, tenantId));
        }

        try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
            pi.setLifecycleStage(PhysicalInstance.LifecycleStage.FAILED);
            rwt.getThreadEM().persist(pi);
            rwt.commit();
        }

        eventsLogService.addEventASync_NT(li, null, "pi-initialization-failed", getEventObj(pi).withJSON("error", se));
    }
 
    /**
     * Waits until the lifecycle stage of a physical instance changes
     */
    private PhysicalInstance waitForStageChange(String physicalInstanceId, LifecycleStage previousStage) throws InterruptedException {
        logger.infoV("Waiting for physical instance %s to transition from stage %s", physicalInstanceId, previousStage);
        while (true) {
            PhysicalInstance pi = dbService.getSingleResult(PhysicalInstance.class, "SELECT pi from physicalinstance pi where pi.id=?1", physicalInstanceId);
            if (pi == null) {
                throw new IllegalStateException("Cannot wait for PhysicalInstance stage change: no PhysicalInstance");
            } else if (pi.getLifecycleStage() != previousStage) {
                logger.debugV("Physical instance %s has transitioned to stage: %s", physicalInstanceId, pi.getLifecycleStage());
                return pi;
            } else {
                logger.debugV("Physical instance %s is still at stage: %s", physicalInstanceId, pi.getLifecycleStage());
            }
            Thread.sleep(2 * 1000);
            // Clearing the entity manager makes the next query read the row from the database
            // instead of returning the cached entity with its old stage.
            dbService.getThreadEM().clear();
        }
    }
    
    public FutureResponse<JsonObject> startDSSRestart(FMAuthCtx authCtx, String instanceId) throws Exception {
        // All checks run synchronously, so an unprovisioned, stopped or not-RUNNING instance fails
        // the call before any command is queued.
        PublicPhysicalInstanceStatus physicalInstanceStatus = getStatus(authCtx.getTenantId(), instanceId);
        
        if (!physicalInstanceStatus.hasPhysicalInstance || !physicalInstanceStatus.cloudMachineExists) {
            throw new IllegalStateException("Instance is not provisioned. Provision this instance to start DSS.");
        } else if (!physicalInstanceStatus.cloudMachineIsUp) {
            throw new IllegalStateException("Instance is not running. Please wait or start it manually.");
        }
		LifecycleStage stage = InstancesHelper.getLifeCycleStage(dbService, authCtx.getTenantId(), instanceId);
        InstancesHelper.assertInstanceRunning(stage);

        AgentCommand ac = new AgentCommand();
        // Each command gets a fresh random id with an "ac-" prefix. The future returned waits for
        // the agent to process the command.
        ac.commandId = "ac-" + SecretKeyGenerator.generate(8);
        ac.type = AgentCommandType.RESTART_DSS;
        return actionsQueueService.enqueueAndStartWait(authCtx, instanceId, ac);
    }

    /**
     * Adds the machine id under a key specific to the configured cloud. A cloud value not listed
     * leaves only physicalInstanceId.
     */
    private JF.ObjectBuilder getEventObj(PhysicalInstance pi) {
        ObjectBuilder ob = JF.obj().with("physicalInstanceId", pi.getId());
        
        switch (FMApp.getFMSettingsUnsafe().cloud) {
            case AWS: ob.with("ec2InstanceId", pi.getAwsEC2InstanceId());
                      break;
            case AZURE: ob.with("vmInstanceId", pi.getAzureVMInstanceId());
                        break;
            case GCP: ob.with("gceInstanceId", pi.getGcpGCEInstanceId());
                      break;
        }
        
        return ob;
    }
    
    /**
     * Same per-cloud keying as the machine variant, applied to the snapshot's cloud id.
     */
    private JF.ObjectBuilder getEventObj(DataVolumeSnapshot dvs) {
        ObjectBuilder ob = JF.obj().with("snapshotId", dvs.getId());
        
        switch (FMApp.getFMSettingsUnsafe().cloud) {
            case AWS: ob.with("ec2SnapshotId", dvs.getAwsSnapshotId());
                      break;
            case AZURE: ob.with("vmSnapshotId", dvs.getAzureSnapshotId());
                        break;
            case GCP: ob.with("gceSnapshotId", dvs.getGcpSnapshotId());
                      break;
        }
        
        return ob;
    }

    private LogicalInstance getInstanceMandatory(String tenantId, String instanceId) {
        return InstancesHelper.getInstanceMandatory(dbService, tenantId, instanceId);
    }

    /**
     * Public because other services resolve an instance's current machine through this same
     * helper.
     */
    public PhysicalInstance getPhysicalInstance(LogicalInstance li) {
        return InstancesHelper.getPhysicalInstance(dbService, li);
    }

    /**
     * Stores the stage in its own committed transaction.
     */
    private void saveState(PhysicalInstance pi, LifecycleStage stage) throws Exception {
        try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
            pi.setLifecycleStage(stage);
            rwt.getThreadEM().persist(pi);
            rwt.commit();
        }
    }

    /**
     * A null or empty id returns null without querying, which is what the template restore
     * receives when a snapshot template records no source.
     */
    private InstanceSettingsTemplate getInstanceSettingsTemplate(String istId) {
        if (istId == null || istId.length() == 0) {
            return null;
        }
        
        return dbService.getThreadEM().find(InstanceSettingsTemplate.class, istId);
    }

    /**
     * Creation states are compared by id alone, so two states with identical fields but different
     * ids count as different.
     */
    private static boolean sameCreationState(PhysicalInstanceCreationState state1, PhysicalInstanceCreationState state2) {
        return state1.getId() == state2.getId();
    }

    /**
     * Any failure, whether parsing, decoding or verification, is reported as one "Invalid license"
     * error naming the template's label.
     */
    private static void validateLicense(LogicalInstance li) throws ApplicativeException {
        InstanceSettingsTemplate ist = li.getInstanceSettingsTemplate();
        String license = ist.getLicense();
        try {
            License lic = JSON.parse(parseLicense(license), License.class);
            LicenseUtils.verify(lic);
        } catch (Exception e) {
            throw new ApplicativeException("Invalid license", String.format("The license provided in the Instance Template '%s' is invalid: %s", ist.getLabel(), e.getMessage()));
        }
    }

    /**
     * Accepts raw JSON or Base64-encoded JSON. Text that contains "{" after trimming is returned
     * as is; otherwise it is decoded as UTF-8 and must then contain "{". A failed check inside the
     * try is caught and rethrown with the same message, so both failures look identical. Blank
     * input is reported separately as "No license provided".
     */
    private static String parseLicense(String license) throws ApplicativeException {
        if (StringUtils.isBlank(license)) {
            throw new ApplicativeException("Invalid license", "No license provided");
        }
        license = license.trim();

        if (license.contains("{")) {
            return license;
        }

        try {
            String l2 = new String(Base64.decodeBase64(license), Charsets.UTF_8);
            if (!l2.contains("{")) {
                throw new ApplicativeException("Invalid license", "It does not look like a valid DSS license");
            }
            return l2;
        } catch (Exception e) {
            throw new ApplicativeException("Invalid license", "It does not look like a valid DSS license");
        }
    }
    
    /**
     * Static logger shared by all the future threads, since they are inner classes of this
     * service.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.fm.instances");
}
