/*
 * Keeps an in-memory queue of commands for each tenant and instance, which agents pull by long
 * polling and report on, while server-side futures wait for the outcome. enqueueCommand appends a
 * command and wakes agents blocked in waitForCommand, which hands out the first QUEUED entry and
 * marks it SENT. The entry stays in the list so acknowledgeCommandCompletion, updateState and
 * getState can still find it by id. AgentWaitFutureThread polls getState until a result appears, a
 * timeout passes or the instance check throws, then removes the command. Every method touching the
 * shared map is synchronized on this service, which is also the monitor agents wait on.
 */
package com.daltetra.fm.server.instances;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressStateSnapshot;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.NoRemoteFutureService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.futures.FMFutureThread;
import com.daltetra.fm.model.db.PhysicalInstance;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.agentapi.AgentAPIController;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;

public class InstanceAgentActionsQueueService {

    /**
     * Longest time, in milliseconds, that one waitForCommand call blocks before answering with
     * NO_OP. It is also the wait() slice, so an empty queue gives one sleep of about 60 s and then
     * the NO_OP.
     */
    private static final long WAIT_FOR_COMMAND_TIMEOUT = 60000;

    @Autowired
    private DatabaseAccessService dbService;

    @Autowired
    private NoRemoteFutureService futureService;

    @Autowired
    private InstancesEventLogService eventSinkService;

    public enum AgentCommandType {
        NO_OP,
        PING,
        RESTART_DSS,
        RESET_USER_PASSWORD,
        UPDATE_INSTANCE_SETTINGS,
        REPLAY_SETUP_ACTIONS,
        GROW_FILESYSTEM,
        SEND_LOGS,
        UPDATE_NODES_DIRECTORY,
        UPDATE_LICENSE,
        GET_USER_INFO,
        ENABLE_OR_DISABLE_USER
    }

    /**
     * enqueueCommand sets QUEUED and waitForCommand moves it to SENT. acknowledgeCommandCompletion
     * then copies whatever outcome the agent reports, and FAILED also records an error.
     */
    public enum CommandState {
        QUEUED,
        SENT,
        DONE,
        FAILED
    }

    /**
     * Unit of work handed to an agent; commandId, type and payload describe it, while the
     * transient fields are server-side tracking.
     */
    public static class AgentCommand {
        /**
         * NO_OP_ID must stay declared before NO_OP: static fields initialise in order, so swapping
         * them would build the shared NO_OP with a null id.
         */
        public static String NO_OP_ID = "NO_OP";
        /**
         * Single shared instance returned on every waitForCommand timeout; this service never sets
         * its transient fields.
         */
        public static AgentCommand NO_OP = create(NO_OP_ID, AgentCommandType.NO_OP);

        public String commandId;
        public AgentCommandType type;
        public JsonObject payload;

        /**
         * transient keeps these out of serialized forms that honour the modifier, such as Gson's
         * defaults; enqueueCommand and the agent callbacks fill them.
         */
        public transient CommandState state;
        public transient FutureResponse<JsonObject> response;
        public transient SerializedError error;

        /**
         * Leaves payload and the transient fields unset; enqueueCommand later fills state and
         * response.
         */
        public static AgentCommand create(String commandId, AgentCommandType type) {
            AgentCommand result = new AgentCommand();
            result.type = type;
            result.commandId = commandId;
            return result;
        }
    }

    /**
     * Keyed by tenantId + "__" + instanceId, each list in insertion order and guarded by this
     * object's monitor. Lists are created on first enqueue and stay in the map even once emptied
     * by remove.
     */
    private final Map<String, List<AgentCommand>> queuePerInstance = new HashMap<>(); // basic form of message queue

    /**
     * Long-poll entry point for an agent. It returns the oldest QUEUED command for the key,
     * marking it SENT so the next call skips it, or NO_OP once WAIT_FOR_COMMAND_TIMEOUT has passed
     * since the call began.
     */
    public synchronized AgentCommand waitForCommand(String tenantId, String instanceId) throws InterruptedException {
        String key = tenantId + "__" + instanceId;
        long startDate = System.currentTimeMillis();

        logger.infoV("Waiting for command tenant=%s instance=%s startDate=%d", tenantId, instanceId, startDate);
        while (true) {
            List<AgentCommand> pending = queuePerInstance.get(key);
            if (pending != null) {
                for (AgentCommand ac : pending) {
                    // Commands already SENT, DONE or FAILED stay listed until removed, so only
                    // QUEUED ones are eligible; list order makes delivery first-in first-out.
                    if (ac.state == CommandState.QUEUED) {
                        ac.state = CommandState.SENT;
                        logger.infoV("Sending to agent command tenant=%s instance=%s command=%s", tenantId, instanceId, JSON.json(ac));
                        return ac;
                    }
                }
            } else {
                logger.debugV("Agent requested command for tenant=%s instance=%s, but there was no queue for this instance.", tenantId, instanceId);
            }

            // Checked after the scan so a command queued during the last wait is still delivered.
            // Example: called at t=0 with nothing queued, the wait ends near t=60000, the rescan
            // finds nothing and this branch returns NO_OP. A wake-up at t=59000 for another
            // instance's command instead loops and waits another full slice.
            if (System.currentTimeMillis() >= startDate + WAIT_FOR_COMMAND_TIMEOUT) {
                logger.info("Timeout waiting for command. Sending NO_OP to agent.");
                return AgentCommand.NO_OP;
            }

            // wait releases the monitor so enqueueCommand can run; its notifyAll wakes every
            // waiting agent, and each one rescans its own key.
            wait(WAIT_FOR_COMMAND_TIMEOUT);
        }
    }

    /**
     * Records an agent's final report on a command: marks the response as having a result, stores
     * the result and outcome, and logs an li-command event. Reports for NO_OP are dropped before
     * any lookup.
     */
    public synchronized void acknowledgeCommandCompletion(String tenantId, String instanceId, String commandId, AgentAPIController.CommandResult commandResult) {
        if (AgentCommand.NO_OP_ID.equals(commandId)) return;
        String key = tenantId + "__" + instanceId;
        logger.infoV("Acknowledging command completion tenant=%s instance=%s commandId=%s result=%s", tenantId, instanceId, commandId, JSON.json(commandResult));

        List<AgentCommand> pending = queuePerInstance.get(key);
        if (pending != null) {
            // Every entry with a matching id is updated; an id with no match leaves the queue
            // unchanged and logs nothing.
            for (AgentCommand ac : pending) {
                if (ac.commandId.equals(commandId)) {
                    // hasResult is set even on failure, yet the waiting future does not succeed,
                    // because getState throws the stored error before returning the response.
                    ac.response.hasResult = true;
                    ac.response.result = commandResult.result;
                    ac.state = commandResult.outcome;
                    if(commandResult.outcome == CommandState.FAILED){
                        eventSinkService.addEventASync_NT(tenantId, instanceId, null, "li-command-failed",
                                JF.obj().with("commandType", ac.type.toString()).with("errorMessage", commandResult.error.detailedMessage));
                        ac.error = commandResult.error;
                    }else{
                        eventSinkService.addEventASync_NT(tenantId, instanceId, null, "li-command-completed",
                                JF.obj().with("commandType", ac.type.toString()).with("responseResult", commandResult.result));
                    }
                }
            }
        } else {
            logger.warnV("Agent sent command completion for tenant=%s instance=%s, but there was no queue for this instance.", tenantId, instanceId);
        }
    }

    /**
     * Finds a command by id under the key and returns its response, unchecked-cast to the caller's
     * type. A stored agent error is rethrown as SerializedErrorException, and an unknown id raises
     * IllegalStateException.
     */
    public synchronized <T> FutureResponse<T> getState(String tenantId, String instanceId, String commandId) throws APIError.SerializedErrorException {
        String key = tenantId + "__" + instanceId;
        List<AgentCommand> pending = queuePerInstance.get(key);

        assert pending != null;
        for (AgentCommand ac : pending) {
            if (ac.commandId.equals(commandId)) {
                logger.infoV("Returning state of command tenant=%s instance=%s commandId=%s -> %s", tenantId, instanceId, commandId, JSON.json(ac));
                if (ac.error != null){
                    throw new APIError.SerializedErrorException(ac.error);
                }
                return (FutureResponse<T>) ac.response;
            }
        }

        throw new IllegalStateException("Command not found");
    }

    /**
     * Replaces the command's whole response object with the agent's interim state, which is how
     * progress reaches AgentWaitFutureThread. A state with hasResult true also ends that wait, and
     * a later acknowledgement writes into this new object.
     */
    public synchronized <JsonObjet> void updateState(String tenantId, String instanceId, String commandId, FutureResponse<JsonObject> state) {
        String key = tenantId + "__" + instanceId;
        List<AgentCommand> pending = queuePerInstance.get(key);

        assert pending != null;
        logger.infoV("Agent updating state of command tenant=%s instance=%s commandId=%s -> %s", tenantId, instanceId, commandId, JSON.json(state));

        for (AgentCommand ac : pending) {
            if (ac.commandId.equals(commandId)) {
                ac.response = state;
                return;
            }
        }

        throw new IllegalStateException("Command not found");
    }

    /**
     * Drops every entry with the given id from the key's list; the list itself stays in the map.
     */
    public synchronized void remove(String tenantId, String instanceId, String commandId) {
        logger.infoV("Removing command tenant=%s instance=%s commandId=%s", tenantId, instanceId, commandId);
        String key = tenantId + "__" + instanceId;
        List<AgentCommand> pending = queuePerInstance.get(key);

        ListIterator<AgentCommand> it = pending.listIterator();
        while (it.hasNext()) {
            AgentCommand ac = it.next();
            if (ac.commandId.equals(commandId)) {
                it.remove();
            }
        }
    }

    /**
     * Sets state to QUEUED and gives the command a new, empty response before queuing it;
     * hasResult false is what keeps AgentWaitFutureThread polling.
     */
    public synchronized void enqueueCommand(AuthCtx authCtx, String tenantId, String instanceId, AgentCommand command) {
        command.state = CommandState.QUEUED;
        command.response = new FutureResponse<JsonObject>();
        command.response.hasResult = false;

        logger.infoV("Enqueue command tenant=%s instance=%s command=%s", tenantId, instanceId, JSON.json(command));
        String key = tenantId + "__" + instanceId;

        List<AgentCommand> pending = queuePerInstance.get(key);
        if (pending == null) {
            pending = new ArrayList<AgentCommand>();
            queuePerInstance.put(key, pending);
        }

        eventSinkService.addEventASync_NT(tenantId, instanceId, null, "li-command-enqueue",
                JF.obj().with("commandType", command.type.toString()));

        pending.add(command);

        // notifyAll rather than notify, since agents for different instances share this monitor
        // and only those whose key matches can take the command.
        this.notifyAll(); // wake up listening agents
    }

    /**
     * Called from the wait thread once the command has a result, with that result and the info
     * messages that getResult later attaches.
     */
    public interface OnCommandResultSuccess {
        public void onSuccess(JsonObject result, InfoMessage.InfoMessages infoMessages);
    }

    /**
     * Future body that waits for one queued command by polling getState with a growing delay. It
     * mirrors the agent's progress into the local future and ends on a result, a timeout or an
     * exception.
     */
    public class AgentWaitFutureThread extends FMFutureThread<JsonObject> {
        private final InfoMessage.InfoMessages infoMessages;
        private FutureResponse<JsonObject> currentReponse;
        private String instanceId;
        private String commandId;
        private OnCommandResultSuccess onSuccess;
        /**
         * Zero or negative means no limit; enqueueAndStartWait passes -1.
         */
        private final long maxWaitTimeMS;

        // Polling delay used once the wait has lasted 20 minutes or more
        private long delayForLostAgent = TimeUnit.SECONDS.toMillis(20);

        AgentWaitFutureThread(FMAuthCtx authCtx, String instanceId, String commandId, OnCommandResultSuccess onSuccess, long maxWaitTimeMS) throws IOException {
            super(authCtx, "x");
            this.instanceId = instanceId;
            this.commandId = commandId;
            this.onSuccess = onSuccess;
            this.maxWaitTimeMS = maxWaitTimeMS;
            this.infoMessages = new InfoMessage.InfoMessages();
        }

        @Override
        public FuturePayload getPayload() {
            return null;
        }

        @Override
        public double getDangerosity() {
            return 0;
        }

        /**
         * Returns the agent's result with the collected info messages added under infoMessages,
         * modifying that result object in place; a null result becomes an empty object. Before the
         * first poll there is no response, so this returns null.
         */
        @Override
        public JsonObject getResult() {
            if (currentReponse == null) {
                return null;
            }
            JsonObject response = (JsonObject) currentReponse.result;
            if (response == null){
                response = new JsonObject();
            }
            response.add("infoMessages", JSON.toJsonElement(infoMessages));
            return response;
        }

        @Override
        public FutureProgressStateSnapshot getProgressSnapshot() {
            // Shows the agent-reported progress once a response has been fetched, and the default
            // snapshot before that.
            return currentReponse != null ? currentReponse.progress : super.getProgressSnapshot();
        }

        @Override
        public void abort() {

        }

        @Override
        public void execute() throws Exception {
            try (DSSMetrics.MTimeCtx tctx = DSSMetrics.mtimeCtx("dku.futures.agentExecute.overall")) {
                FutureProgress currentProgress = FutureProgress.getLocalDangerous();
                try {
                    long start = System.currentTimeMillis();
                    // The delay starts at 50 ms; duration sums only the sleeps, not time spent in
                    // getState or the database lookups.
                    long delay = 50L;
                    Duration duration = Duration.ZERO;

                    while (true) {
                        Thread.sleep(delay);
                        duration = duration.plusMillis(delay);
                        delay = calculateNewDelay(delay, duration);

                        // A stored agent error is rethrown here, which leaves the loop through the
                        // finally block.
                        currentReponse = InstanceAgentActionsQueueService.this.getState(tenantId, instanceId, commandId);
                        if (currentReponse.hasResult) {
                            logger.info("Command has result, interrupting wait loop");
                            if (onSuccess != null) onSuccess.onSuccess(currentReponse.result, infoMessages);
                            break;
                        } else {
                            // Copies the agent's progress stack into this future's progress under
                            // that progress object's monitor.
                            if (currentProgress != null && currentReponse.progress != null) {
                                synchronized (currentProgress) {
                                    currentProgress.stateStack = currentReponse.progress;
                                }
                            }
                        }
                        // Example: with maxWaitTimeMS 30000, a command still pending after 30 s
                        // marks the response aborted and fails the future with IOException; with
                        // -1 this check never fires.
                        if (maxWaitTimeMS > 0 && System.currentTimeMillis() - start > maxWaitTimeMS) {
                            logger.warn("Timeout waiting for agent response, bailing out ...");
                            currentReponse.aborted = true;
                            throw new IOException("Timeout waiting for agent to respond");
                        }

                        // Reloads the instance on each pass; if assertInstanceRunning throws for
                        // the computed lifecycle stage, the loop ends with that exception.
                        PhysicalInstance instance = InstancesHelper.getPhysicalInstance(dbService, tenantId, instanceId);
                        PhysicalInstance.LifecycleStage stage = InstancesHelper.computeLifeCycleStage(instance);
                        InstancesHelper.assertInstanceRunning(stage);
                    }
                } finally {
                    // Runs on every exit (result, agent error, timeout or instance check),
                    // dropping the command from the queue and clearing the mirrored progress
                    // stack.
                    remove(tenantId, instanceId, commandId);
                    if (currentProgress != null) {
                        currentProgress.stateStack.clear();
                    }
                }
            }
        }

        /**
         * Adds 50 ms per pass up to 500 ms: 50, 100, 150 and so on, reaching 500 after nine steps.
         * Once the summed sleeps reach 20 minutes it returns delayForLostAgent instead.
         */
        private long calculateNewDelay(long delay, Duration duration) {
            if (duration.toMinutes() >= 20L) {
                return delayForLostAgent;
            }
            return Math.min(delay + 50L, 500L);
        }
    }

    /**
     * Enqueues before starting the future so its first getState finds the command rather than
     * raising IllegalStateException; -1 disables the timeout.
     */
    public FutureResponse<JsonObject> enqueueAndStartWait(FMAuthCtx authCtx, String instanceId, AgentCommand command, OnCommandResultSuccess onSuccess) throws Exception {
        enqueueCommand(authCtx, authCtx.getTenantId(), instanceId, command);
        AgentWaitFutureThread awt = new AgentWaitFutureThread(authCtx, instanceId, command.commandId, onSuccess, -1);
        return futureService.runFuture(awt, 0, new TypeToken<FutureResponse<JsonObject>>() {
        });
    }
    
    /**
     * Same flow as enqueueAndStartWait, but the future fails with IOException once maxWaitTimeMS
     * passes without a result.
     */
    public FutureResponse<JsonObject> enqueueAndStartWaitWithTimeout(FMAuthCtx authCtx, String instanceId, AgentCommand command, OnCommandResultSuccess onSuccess, long maxWaitTimeMS) throws Exception {
        enqueueCommand(authCtx, authCtx.getTenantId(), instanceId, command);
        AgentWaitFutureThread awt = new AgentWaitFutureThread(authCtx, instanceId, command.commandId, onSuccess,  maxWaitTimeMS);
        return futureService.runFuture(awt, 0, new TypeToken<FutureResponse<JsonObject>>() {
        });
    }

    /**
     * Variant without a success callback, also with no timeout.
     */
    public FutureResponse<JsonObject> enqueueAndStartWait(FMAuthCtx authCtx, String instanceId, AgentCommand command) throws Exception {
        return enqueueAndStartWait(authCtx, instanceId, command, null);
    }

    /**
     * Variant with a timeout but no success callback.
     */
    public FutureResponse<JsonObject> enqueueAndStartWaitWithTimeout(FMAuthCtx authCtx, String instanceId, AgentCommand command, long maxWaitTimeMS) throws Exception {
        return enqueueAndStartWaitWithTimeout(authCtx, instanceId, command, null, maxWaitTimeMS);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.fm.commands");
}
