/*
 * Runs operations on provisioned instances by turning each one into an agent command on the
 * actions queue and returning a future for the result. resetUserPassword and replaySetupActions
 * check that the instance is RUNNING, build a command with a JSON payload and may attach a
 * callback that runs when the command succeeds. disableUser instead starts a background future
 * thread. That thread walks the tenant's instances, sends an ENABLE_OR_DISABLE_USER command to
 * each selected one, waits for each reply in turn and records success or error per instance.
 */
package com.daltetra.fm.server.instances;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.NoRemoteFutureService;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.futures.SimpleFMFutureThread;
import com.daltetra.fm.model.FMServerCodes;
import com.daltetra.fm.model.SetupAction;
import com.daltetra.fm.model.db.InstanceSettingsTemplate;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.PhysicalInstance;
import com.daltetra.fm.model.published.PublicLogicalInstance;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service that execute command on a running physical instance
 *
 */
@Service
public class PhysicalInstanceCommandService {

    @Autowired
    private DatabaseAccessService dbService;

    @Autowired
    private InstanceAgentActionsQueueService instanceAgentActionsQueueService;

    @Autowired
    private InstancesCRUDService instancesService;

    @Autowired
    private NoRemoteFutureService futureService;

    @Autowired
    private PhysicalInstanceProvisioningService physicalInstancesService;

    /**
     * Reset a DSS user password on a running instance
     */
    public FutureResponse<JsonObject> resetUserPassword(FMAuthCtx authCtx, String instanceId, String username, String password) throws Exception {
        // The stage is checked before any command is built, so nothing is enqueued for an instance
        // that is not running.
        PhysicalInstance.LifecycleStage stage = InstancesHelper.getLifeCycleStage(dbService, authCtx.getTenantId(), instanceId);
        InstancesHelper.assertInstanceRunning(stage);
        InstanceAgentActionsQueueService.AgentCommand ac = new InstanceAgentActionsQueueService.AgentCommand();
        ac.commandId = "ac-" + SecretKeyGenerator.generate(8);
        ac.type = InstanceAgentActionsQueueService.AgentCommandType.RESET_USER_PASSWORD;
        // The new password goes to the agent as a plain field of the payload.
        ac.payload = JF.obj()
                .with("username", username)
                .with("password", password).get();

        // Read into a local before the lambda so the callback, which runs after the reply arrives,
        // uses this caller's tenant.
        String tenantId = authCtx.getTenantId();

        return instanceAgentActionsQueueService.enqueueAndStartWait(authCtx, instanceId, ac, (jsonObject, infoMessages) -> {
            // After a successful reset, the initial admin password kept for the instance is
            // cleared.
            instancesService.clearInitialAdminPassword(tenantId, instanceId);
        });
    }

    public FutureResponse<JsonObject> replaySetupActions(FMAuthCtx authCtx, String instanceId) throws Exception {
        PhysicalInstance.LifecycleStage stage = InstancesHelper.getLifeCycleStage(dbService, authCtx.getTenantId(), instanceId);
        InstancesHelper.assertInstanceRunning(stage);
        InstanceAgentActionsQueueService.AgentCommand ac = new InstanceAgentActionsQueueService.AgentCommand();
        ac.commandId = "ac-" + SecretKeyGenerator.generate(8);
        ac.type = InstanceAgentActionsQueueService.AgentCommandType.REPLAY_SETUP_ACTIONS;
        LogicalInstance li = InstancesHelper.getInstanceMandatory(dbService, authCtx.getTenantId(), instanceId);
        InstanceSettingsTemplate ist = li.getInstanceSettingsTemplate();
        // The setup actions come from the instance's settings template, stored as JSON.
        SetupAction.SetupActionList setupActions = JSonHelper.parseJsonSetupActions(ist.getSetupActions());

        SetupAction.SetupActionList replayActions = filterReplayActions(setupActions);
        // When nothing is replayable, an ApplicativeException naming the template is thrown and no
        // command is sent.
        if (replayActions.isEmpty()) {
            throw new ApplicativeException("No setup actions to replay",
                    String.format("The instance template '%s' does not contain any setup action that can be replayed on a running instance.", ist.getLabel()));
        }
        // Stays null unless at least one replayed action needs a restart; in that case a
        // WARN_NEED_INSTANCE_RESTART warning is added to the result messages.
        InstanceAgentActionsQueueService.OnCommandResultSuccess onCommandResultSuccess = null;
        if (replayActions.stream().anyMatch(SetupAction::needRestart)) {
            onCommandResultSuccess = (jsonObject, infoMessages) ->
                    infoMessages.withWarning(FMServerCodes.WARN_NEED_INSTANCE_RESTART, "Some setup actions require the instance to be restarted.");
        }

        // Only the filtered actions are sent, as an "actions" array.
        ac.payload = JF.obj().with("actions", JSON.toJsonArray(replayActions)).get();
        return instanceAgentActionsQueueService.enqueueAndStartWait(authCtx, instanceId, ac, onCommandResultSuccess);
    }

    /**
     * Keeps order. Example: [A enabled and replayable, B disabled, C enabled but not replayable]
     * gives [A].
     */
    private static SetupAction.SetupActionList filterReplayActions(SetupAction.SetupActionList setupActionList) {
        SetupAction.SetupActionList result = new SetupAction.SetupActionList();
        for (SetupAction setupAction : setupActionList) {
            if (setupAction.enabled && setupAction.canBeReplayed()) {
                result.add(setupAction);
            }
        }
        return result;
    }

    /**
     * Starts as success=true for each instance and is flipped to false, with the error filled in,
     * when that instance's work throws.
     */
    static class InstanceDisableUserResult {
        boolean success;
        SerializedError error;
    }

    static class DisableUserResult {
        /**
         * Keyed by instance id; instances skipped by the id filter or left over after an abort
         * have no entry.
         */
        Map<String, InstanceDisableUserResult> perInstanceResults = new HashMap<>();
    }

    class DisableUserThread extends SimpleFMFutureThread<DisableUserResult> {
        private final String username;
        private final List<String> instanceIds;

        public DisableUserThread(DatabaseAccessService dbService, FMAuthCtx owner, String username, List<String> instanceIds) {
            super(dbService, owner, "disableUser");
            this.username = username;
            this.instanceIds = instanceIds;
        }

        @Override
        protected DisableUserResult compute() throws Exception {
            List<PublicLogicalInstance> instances = instancesService.list(owner.getTenantId());
            DisableUserResult result = new DisableUserResult();
            // The progress total is the tenant's instance count, or the size of instanceIds when
            // it is non-empty. Example: 10 instances and ids [a, b] give 2 steps.
            double steps = instances.size();
            if (instanceIds != null && !instanceIds.isEmpty()) {
                steps = instanceIds.size();
            }

            try (FutureProgress.AutocloseableFutureProgressState state1 = FutureProgress.pushAutoCloseableState("Disabling user on instances", steps, FutureProgressState.StateUnit.NONE)) {
                for (PublicLogicalInstance pli : instances) {
                    // Abort is checked before each instance, so on abort the results collected so
                    // far are returned.
                    if (isAborted()) {
                        logger.info("Disable user aborted, skipping remaining instances");
                        return result;
                    }
                    // If instance ids are provided, only process those
                    if (instanceIds != null && !instanceIds.isEmpty() && !instanceIds.contains(pli.id)) {
                        continue;
                    }
                    // Counted when an instance is started, before its outcome is known.
                    FutureProgress.getState().increment(1);

                    InstanceDisableUserResult instanceResult = new InstanceDisableUserResult();
                    instanceResult.success = true;
                    // The entry is stored before the work starts, so a failure below still appears
                    // in the result.
                    result.perInstanceResults.put(pli.id, instanceResult);

                    try (FutureProgress.AutocloseableFutureProgressState state2 = FutureProgress.pushAutoCloseableState("Disabling user on " + pli.label)) {
                        LogicalInstance li = instancesService.getInternal(owner.getTenantId(), pli.id);
                        PhysicalInstance pi = physicalInstancesService.getPhysicalInstance(li);
                        if (pi == null) {
                            logger.info("Instance " + pli.id + " is not provisioned, skipping");
                            // The "not provisioned" and "not running" cases throw into the catch
                            // below, so they are recorded as failures with these messages and the
                            // loop moves on.
                            throw new IllegalStateException("Instance is not provisioned, cannot disable user");
                        }
                        if (pi.getLifecycleStage() != PhysicalInstance.LifecycleStage.RUNNING) {
                            logger.info("Instance " + pli.id + " is not running, skipping");
                            throw new IllegalStateException("Instance is not fully running, cannot disable user");
                        }
                        logger.info("Instance " + pli.id + " has physical instance " + pi.getId());

                        InstanceAgentActionsQueueService.AgentCommand ac = new InstanceAgentActionsQueueService.AgentCommand();
                        ac.commandId = "ac-" + SecretKeyGenerator.generate(8);
                        ac.type = InstanceAgentActionsQueueService.AgentCommandType.ENABLE_OR_DISABLE_USER;
                        ac.payload = JF.obj().with("username", username).with("enable", false).get();

                        // Uses a timeout of 30000 when enqueueing, and waitForFinalResponse then
                        // blocks, so instances are handled one after another.
                        FutureResponse<JsonObject> initialResponse = instanceAgentActionsQueueService.enqueueAndStartWaitWithTimeout(owner, pli.id, ac, 30000);

                        futureService.waitForFinalResponse(initialResponse);
                    } catch (Exception e) {
                        logger.info("Failed to disable user on instance " + pli.id, e);
                        instanceResult.success = false;
                        instanceResult.error = new SerializedError(e, false);
                    }
                    logger.info("Done on instance " + pli.id + " (" + pli.label + ")");
                }
            }
            return result;
        }

        @Override
        public FuturePayload getPayload() {
            // Describes the future with the username being disabled.
            return FuturePayload.newSimple("disable_user", "Disabling user " + username);
        }
    }

    public FutureResponse<DisableUserResult> disableUser(FMAuthCtx authCtx, String username, List<String> instanceIds) throws Exception {
        // The thread runs through the future service, and the TypeToken lets the typed
        // DisableUserResult response be serialized.
        return futureService.runFuture(new DisableUserThread(dbService, authCtx, username, instanceIds), 0,
                new TypeToken<FutureResponse<DisableUserResult>>() {});
    }


    /**
     * Shared with the inner DisableUserThread.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.fm.instances.commands");

}
