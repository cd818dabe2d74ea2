/*
 * Runs administrative commands on provisioned instances by queueing agent commands and returning
 * futures. resetUserPassword and replaySetupActions first check that the instance is running. They
 * then build a typed AgentCommand with a JSON payload and pass it to enqueueAndStartWait, with an
 * optional success callback. disableUser starts a background future thread instead. The thread
 * walks the tenant's instances, sends a disable command to each selected one with a fixed timeout,
 * and waits for each final response in turn. It collects a per-instance success or error map.
 */
package com.daltetra.fm.server.instances;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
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
import com.daltetra.fm.server.core.FMFutureService;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PhysicalInstanceCommandService {
    @Autowired private DatabaseAccessService dbService;
    @Autowired private InstanceAgentActionsQueueService instanceAgentActionsQueueService;
    @Autowired private InstancesCRUDService instancesCRUDService;
    @Autowired private FMFutureService futureService;
    @Autowired private PhysicalInstanceProvisioningService physicalInstancesService;
    @Autowired private InstanceService instanceService;

    // Tasks that require instance to be running

    public FutureResponse<JsonObject> resetUserPassword(FMAuthCtx authCtx, final String instanceId,
                                                        String username, String password) throws Exception {
        // The command is built and queued only after the stage passes assertInstanceRunning.
        PhysicalInstance.LifecycleStage stage = InstancesHelper.getLifeCycleStage(dbService, authCtx.getTenantId(), instanceId);
        InstancesHelper.assertInstanceRunning(stage);

        InstanceAgentActionsQueueService.AgentCommand ac = new InstanceAgentActionsQueueService.AgentCommand();
        ac.commandId = "ac-" + SecretKeyGenerator.generate(8);
        ac.type = InstanceAgentActionsQueueService.AgentCommandType.RESET_USER_PASSWORD;
        // Payload sent to the agent: the target username and the new password.
        ac.payload = JF.obj()
                .with("username", username)
                .with("password", password)
                .get();
        String tenantId = authCtx.getTenantId();
        // On success, the stored initial admin password of the instance is cleared. The callback
        // receives only the result, so the tenant and instance ids are captured here.
        return this.instanceAgentActionsQueueService.enqueueAndStartWait(authCtx, instanceId, ac, (jsonObject, infoMessages) ->
                this.instanceService.clearInitialAdminPassword(tenantId, instanceId));
    }

    public FutureResponse<JsonObject> replaySetupActions(FMAuthCtx authCtx, final String instanceId) throws Exception {
        PhysicalInstance.LifecycleStage stage = InstancesHelper.getLifeCycleStage(dbService, authCtx.getTenantId(), instanceId);
        InstancesHelper.assertInstanceRunning(stage);

        InstanceAgentActionsQueueService.AgentCommand ac = new InstanceAgentActionsQueueService.AgentCommand();
        ac.commandId = "ac-" + SecretKeyGenerator.generate(8);
        ac.type = InstanceAgentActionsQueueService.AgentCommandType.REPLAY_SETUP_ACTIONS;

        // Setup actions come from the instance's settings template, stored as JSON and parsed
        // here.
        LogicalInstance li = InstancesHelper.getInstanceMandatory(dbService, authCtx.getTenantId(), instanceId);
        InstanceSettingsTemplate ist = li.getInstanceSettingsTemplate();
        SetupAction.SetupActionList setupActions = JSonHelper.parseJsonSetupActions(ist.getSetupActions());
        SetupAction.SetupActionList replayActions = filterReplayActions(setupActions);
        // When no action qualifies, an ApplicativeException with a title and message is thrown and
        // nothing is queued.
        if (replayActions.isEmpty()) {
            throw new ApplicativeException("No setup actions to replay", String.format("The instance template '%s' does not contain any setup action that can be replayed on a running instance.", ist.getLabel()));
        }
        // The callback stays null unless an action needs a restart. In that case it adds
        // WARN_NEED_INSTANCE_RESTART to the info messages of a successful result.
        InstanceAgentActionsQueueService.OnCommandResultSuccess onCommandResultSuccess = null;
        if (replayActions.stream().anyMatch(SetupAction::needRestart)) {
            onCommandResultSuccess = (jsonObject, infoMessages) -> infoMessages.withWarning(FMServerCodes.WARN_NEED_INSTANCE_RESTART, "Some setup actions require the instance to be restarted.");
        }
        ac.payload = JF.obj()
                .with("actions", JSON.toJsonArray(replayActions))
                .get();

        return this.instanceAgentActionsQueueService.enqueueAndStartWait(authCtx, instanceId, ac, onCommandResultSuccess);
    }

    /**
     * Keeps, in order, the actions that are both enabled and replayable. For example, [A enabled
     * replayable, B disabled replayable, C enabled not replayable] gives [A].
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
     * Inner class: it reaches the outer service's injected beans through
     * PhysicalInstanceCommandService.this.
     */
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
            List<PublicLogicalInstance> instances = PhysicalInstanceCommandService.this.instanceService.list(owner.getTenantId());

            DisableUserResult result = new DisableUserResult();
            // Progress total: all instances, or the size of the selection when one is given. For
            // example, 10 instances with ids [a, b] gives 2 steps.
            double steps = instances.size();
            if (instanceIds != null && !instanceIds.isEmpty()) {
                steps = instanceIds.size();
            }
            try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Disabling user on instances", steps, FutureProgressState.StateUnit.NONE)) {

                for (PublicLogicalInstance pli : instances) {
                    // Abort is checked between instances. An aborted run returns the results
                    // gathered so far.
                    if (isAborted()) {
                        logger.info("Disable user aborted, skipping remaining instances");
                        return result;
                    }
                    // A null or empty id list selects every instance of the tenant.
                    if (instanceIds == null || instanceIds.isEmpty() || instanceIds.contains(pli.id)) {

                        // Progress moves before the attempt, so failed instances count too.
                        FutureProgress.getState().increment(1.0);
                        InstanceDisableUserResult instanceResult = new InstanceDisableUserResult();
                        // Each selected instance gets an entry up front marked successful. The
                        // catch below flips it on failure.
                        instanceResult.success = true;
                        result.perInstanceResults.put(pli.id, instanceResult);
                        try (FutureProgress.AutocloseableFutureProgressState ignored2 = FutureProgress.pushAutoCloseableState("Disabling user on " + pli.label)) {
                            LogicalInstance li = instancesCRUDService.getInternal(owner.getTenantId(), pli.id);
                            PhysicalInstance pi = physicalInstancesService.getPhysicalInstance(li);
                            // A missing physical instance or a stage other than RUNNING or
                            // DEPROVISIONING, including NOT_RESPONDING, throws. The catch records
                            // it as that instance's error.
                            if (pi == null) {
                                logger.info("Instance " + pli.id + " is not provisioned, skipping");
                                throw new IllegalStateException("Instance is not provisioned, cannot disable user");
                            } else if (pi.getLifecycleStage() != PhysicalInstance.LifecycleStage.RUNNING
                                    && pi.getLifecycleStage() != PhysicalInstance.LifecycleStage.DEPROVISIONING) {
                                logger.info("Instance " + pli.id + " is not running, skipping");
                                throw new IllegalStateException("Instance is not fully running, cannot disable user");
                            } else {
                                logger.info("Instance " + pli.id + " has physical instance " + pi.getId());
                                InstanceAgentActionsQueueService.AgentCommand ac = new InstanceAgentActionsQueueService.AgentCommand();
                                ac.commandId = "ac-" + SecretKeyGenerator.generate(8);
                                ac.type = InstanceAgentActionsQueueService.AgentCommandType.ENABLE_OR_DISABLE_USER;
                                ac.payload = JF.obj().with("username", username).with("enable", false).get();

                                // Sent with a 30 * 1000 timeout. The next line blocks until the
                                // final response, so instances are handled one at a time.
                                FutureResponse<JsonObject> initialResponse = PhysicalInstanceCommandService.this.instanceAgentActionsQueueService.enqueueAndStartWaitWithTimeout(owner, pli.id, ac, 30 * 1000);
                                PhysicalInstanceCommandService.this.futureService.waitForFinalResponse(initialResponse);
                            }
                        } catch (Exception e) {
                            logger.info("Failed to disable user on instance " + pli.id, e);
                            instanceResult.success = false;
                            instanceResult.error = new SerializedError(e, false);
                        }
                        logger.info("Done on instance " + pli.id + " (" + pli.label + ")");
                    }

                }
            }
            return result;
        }

        /**
         * Describes the future as a "disable_user" job naming the user.
         */
        public FuturePayload getPayload() {
            return FuturePayload.newSimple("disable_user",
                "Disabling user " + username);
        }
    }

    /**
     * Starts the thread through the future service and returns its response. The TypeToken lets
     * the service type the DisableUserResult.
     */
    public FutureResponse<DisableUserResult> disableUser(FMAuthCtx authCtx, String username, List<String> instanceIds) throws Exception {
        return futureService.runFuture(new DisableUserThread(dbService, authCtx, username, instanceIds), 0L,
                new TypeToken<FutureResponse<DisableUserResult>>(){});
    }

    /**
     * error is set only when success is false.
     */
    static class InstanceDisableUserResult {
        boolean success;
        SerializedError error;
    }

    static class DisableUserResult {
        /**
         * Keyed by logical instance id; only the selected instances appear.
         */
        Map<String, InstanceDisableUserResult> perInstanceResults = new HashMap<>();
    }

    private static DKULogger logger = DKULogger.getLogger("dku.fm.instances.commands");
}
