/*
 * Keeps an in-memory, per-instance list of commands for instance agents and lets server code wait
 * for their results. Server code calls enqueueCommand, usually through enqueueAndStartWait, which
 * marks the command QUEUED and wakes agents blocked in waitForCommand. The agent takes the first
 * QUEUED command, which becomes SENT, may push progress through updateState, and finishes with
 * acknowledgeCommandCompletion. AgentWaitFutureThread polls getState until the response has a
 * result or an error, then removes the command. All queue methods synchronize on the service
 * instance, which is also the monitor for wait and notifyAll.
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
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.futures.FMFutureThread;
import com.daltetra.fm.model.db.PhysicalInstance;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.agentapi.AgentAPIController;
import com.daltetra.fm.server.core.FMFutureService;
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

/**
 * Queue service maintaining a queue of requests for each instance.
 * This is used to request commands from agents
 */
public class InstanceAgentActionsQueueService {
	/**
	 * Deadline in milliseconds for waitForCommand before it hands back NO_OP; it is also the
	 * length of each single wait() call.
	 */
	private static final long WAIT_FOR_COMMAND_TIMEOUT = 60000;

	@Autowired
	private DatabaseAccessService dbService;
	@Autowired
	private FMFutureService futureService;
	@Autowired
	private InstancesEventLogService eventLogService;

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
	 * QUEUED until an agent picks the command up, SENT while the agent runs it, then DONE or
	 * FAILED as reported in the agent's acknowledgement.
	 */
	public enum CommandState {
		QUEUED,
		SENT,
		DONE,
		FAILED
	}

	/**
	 * Only commandId, type and payload reach JSON sent to the agent; Gson skips the transient
	 * fields, which track the command on the server side.
	 */
	public static class AgentCommand {
		public static String NO_OP_ID = "NO_OP";
		/**
		 * Shared instance returned to agents when no command arrives in time;
		 * acknowledgeCommandCompletion ignores acknowledgements carrying its id.
		 */
		public static AgentCommand NO_OP = create(NO_OP_ID, AgentCommandType.NO_OP);
		public String commandId;
		public AgentCommandType type;

		/** Opaque payload specific to the command type */
		public JsonObject payload;

		/** The state of the command. */
		public transient CommandState state;

		/**
		 * Holds hasResult, result and progress that the waiting future polls through getState.
		 */
		public transient FutureResponse<JsonObject> response;

		/**
		 * Set only for FAILED outcomes; once set, getState throws it instead of returning the
		 * response.
		 */
		public transient SerializedError error;

		public static AgentCommand create(String commandId, AgentCommandType type) {
			AgentCommand result = new AgentCommand();
			result.type = type;
			result.commandId = commandId;
			return result;
		}
	}

	/**
	 * Keyed by getKey; a list is created on the first enqueue for an instance and this class never
	 * removes it from the map. Only touched inside synchronized methods.
	 */
	private final Map<String, List<AgentCommand>> queuePerInstance = new HashMap<>();

	/**
	 * The key is the instance id alone; tenantId does not take part.
	 */
	private String getKey(String tenantId, String instanceId) {
		return instanceId;
	}

	/**
	 * Called by an agent to wait for the next command. This returns as soon as a new command is queued or when a timeout has expired.
	 */
	public synchronized AgentCommand waitForCommand(String tenantId, String instanceId) throws InterruptedException {
		String key = getKey(tenantId, instanceId);
		// The deadline is measured from this start time across all wake-ups, not reset by each
		// one.
		long startDate = System.currentTimeMillis();
		logger.infoV("Waiting for command tenant=%s instance=%s startDate=%d", tenantId, instanceId, startDate);
		while(true) {
			List<AgentCommand> pending = queuePerInstance.get(key);
			if (pending != null) {
				for (AgentCommand ac : pending) {
					// Only the first QUEUED command is handed out per call; marking it SENT keeps
					// later calls from returning it again.
					if (ac.state == CommandState.QUEUED) {
						ac.state = CommandState.SENT;

						logger.infoV("Sending to agent command tenant=%s instance=%s command=%s", tenantId, instanceId, JSON.log(ac));

						return ac;
					}
				}
			} else {
				logger.debugV("Agent requested command for tenant=%s instance=%s, but there was no queue for this instance.", tenantId, instanceId);
			}
			// Checked only after scanning the queue, so a command that is already queued is still
			// returned past the deadline.
			if (System.currentTimeMillis() >= startDate + WAIT_FOR_COMMAND_TIMEOUT) {
				logger.info("Timeout waiting for command. Sending NO_OP to agent.");
				return AgentCommand.NO_OP;
			}
			// Releases the monitor until notifyAll from enqueueCommand or 60 seconds pass; each
			// wake-up rescans the queue, since notifyAll also wakes agents of other instances.
			wait(WAIT_FOR_COMMAND_TIMEOUT);
		}
	}

	/**
	 * Called by an agent to ack a command that has been previously delivered via waitForCommand
	 */
	public synchronized void acknowledgeCommandCompletion(String tenantId, String instanceId, String commandId, AgentAPIController.CommandResult commandResult) {
		if (AgentCommand.NO_OP_ID.equals(commandId)) {
			// NO_OP commands are not tracked in the queue
			return;
		}
		String key = getKey(tenantId, instanceId);
		logger.infoV("Acknowledging command completion tenant=%s instance=%s commandId=%s result=%s", tenantId, instanceId, commandId, JSON.log(commandResult));
		List<AgentCommand> pending = queuePerInstance.get(key);
		if (pending != null) {
			for (AgentCommand ac : pending) {
				// Every entry with a matching id is updated; the command stays in the list until
				// remove is called, and its non-QUEUED state keeps it from being sent again.
				if (ac.commandId.equals(commandId)) {
					// Setting hasResult ends the polling loop in AgentWaitFutureThread.execute;
					// for a FAILED outcome getState throws the stored error before the flag is
					// ever read.
					ac.response.hasResult = true;
					ac.response.result = commandResult.result;
					ac.state = commandResult.outcome;
					if (commandResult.outcome == CommandState.FAILED) {
						// The error is kept on the command so the waiting side sees it through
						// getState; the event log gets only its detailed message.
						eventLogService.addEventASync_NT(tenantId, instanceId, null, "li-command-failed", JF.obj().with("commandType", ac.type.toString()).with("errorMessage", commandResult.error.detailedMessage));
						ac.error = commandResult.error;
					} else {
						eventLogService.addEventASync_NT(tenantId, instanceId, null, "li-command-completed", JF.obj().with("commandType", ac.type.toString()).with("responseResult", commandResult.result));
					}
				}
			}
		} else {
			logger.warnV("Agent sent command completion for tenant=%s instance=%s, but there was no queue for this instance.", tenantId, instanceId);
		}
	}

	/**
	 * Retrieve the state of a command.
	 * If the underlying command has an error, this will throw an error exception.
	 */
	public synchronized <T> FutureResponse<T> getState(String tenantId, String instanceId, String commandId) throws APIError.SerializedErrorException {
		String key = getKey(tenantId, instanceId);
		List<AgentCommand> pending = queuePerInstance.get(key);
		assert (pending != null);
		for (AgentCommand ac : pending) {
			if (ac.commandId.equals(commandId)) {
				logger.infoV("Returning state of command tenant=%s instance=%s commandId=%s -> %s", tenantId, instanceId, commandId, JSON.log(ac));
				// An error recorded by a FAILED acknowledgement is rethrown on every poll, which
				// ends the waiting thread's loop.
				if (ac.error != null) {
					throw new APIError.SerializedErrorException(ac.error);
				}
				// Unchecked cast: the stored response is a FutureResponse of JsonObject by field
				// type, whatever T the caller asks for.
				FutureResponse<T> r = (FutureResponse<T>) ac.response;
				return r;
			}
		}
		throw new IllegalStateException("Command not found");
	}

	public synchronized <JsonObjet> void updateState(String tenantId, String instanceId, String commandId, FutureResponse<JsonObject> state) {
		String key = getKey(tenantId, instanceId);
		final List<AgentCommand> pending = queuePerInstance.get(key);
		assert (pending != null);

		logger.infoV("Agent updating state of command tenant=%s instance=%s commandId=%s -> %s", tenantId, instanceId, commandId, JSON.log(state));

		for (AgentCommand ac : pending) {
			if (ac.commandId.equals(commandId)) {
				// Replaces the whole response object, so the agent's snapshot carries hasResult,
				// result and progress itself; acknowledgeCommandCompletion later writes into
				// whichever object is current.
				ac.response = state;
				return;
			}
		}
		throw new IllegalStateException("Command not found");
	}

	/**
	 * Removes an agent command from the queue
	 */
	public synchronized void remove(String tenantId, String instanceId, String commandId) {
		logger.infoV("Removing command tenant=%s instance=%s commandId=%s", tenantId, instanceId, commandId);
		String key = getKey(tenantId, instanceId);
		List<AgentCommand> pending = queuePerInstance.get(key);
		// Removes every entry with the given id; commands with other ids stay queued whatever
		// their state.
		ListIterator<AgentCommand> it = pending.listIterator();
		while (it.hasNext()) {
			AgentCommand ac = it.next();
			if (ac.commandId.equals(commandId)) {
				it.remove();
			}
		}
	}

	/**
	 * Enqueues an agent command executed through the agent API.
	 *
	 * The caller MUST call InstanceAgentActionsQueueService.remove() after getState return a result
	 */
	public synchronized void enqueueCommand(AuthCtx authCtx, String tenantId, String instanceId, AgentCommand command) {
		// The command starts QUEUED with a fresh response whose hasResult is false, which is the
		// flag the waiting thread polls on.
		command.state = CommandState.QUEUED;
		command.response = new FutureResponse<>();
		command.response.hasResult = false;

		logger.infoV("Enqueue command tenant=%s instance=%s command=%s", tenantId, instanceId, JSON.log(command));

		String key = getKey(tenantId, instanceId);
		List<AgentCommand> pending = queuePerInstance.get(key);
		if (pending == null) {
			pending = new ArrayList<>();
			queuePerInstance.put(key, pending);
		}
		eventLogService.addEventASync_NT(tenantId, instanceId, null, "li-command-enqueue", JF.obj().with("commandType", command.type.toString()));
		pending.add(command);
		// Wakes every thread blocked in waitForCommand, for any instance; each rechecks its own
		// queue.
		notifyAll();
	}

	/**
	 * Called once by the waiting thread when a result arrives, with the result object and the
	 * thread's info messages, just before the wait loop ends.
	 */
	public interface OnCommandResultSuccess {
		void onSuccess(JsonObject jsonObject, InfoMessage.InfoMessages currentInfoMessages);
	}

	/**
	 * Future that waits for one queued command: execute polls getState with a growing delay,
	 * copies the agent's progress into the local future progress, and removes the command in a
	 * finally block whenever the loop stops.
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
		/**
		 * Poll interval used once the summed sleep time reaches 20 minutes.
		 */
		private long delayForLostAgent = TimeUnit.SECONDS.toMillis(20);

		AgentWaitFutureThread(FMAuthCtx authCtx, String instanceId, String commandId, OnCommandResultSuccess onSuccess,
				long maxWaitTimeMS) throws IOException {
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

		@Override
		public JsonObject getResult() {
			if (currentReponse == null) {
				return null;
			}
			// infoMessages is added to the response's own result object, not a copy; with no
			// result a fresh empty object is used.
			JsonObject response = currentReponse.result;
			if(response == null) {
				response = new JsonObject();
			}
			response.add("infoMessages", JSON.toJsonElement(infoMessages));
			return response;
		}

		@Override
		public FutureProgressStateSnapshot getProgressSnapshot() {
			// Shows the agent's progress once a response has been read, otherwise the base class
			// snapshot.
			return (currentReponse!= null) ? currentReponse.progress : super.getProgressSnapshot();
		}

		@Override
		public void abort() { }

		@Override
		public void execute() throws Exception {
			try(DSSMetrics.MTimeCtx tctx = DSSMetrics.mtimeCtx("dku.futures.agentExecute.overall")) {
				final FutureProgress currentProgress = FutureProgress.getLocalDangerous();
				try {
					long start = System.currentTimeMillis();
					// Starting poll delay in milliseconds; duration sums only the sleeps, not time
					// spent in getState or the database checks.
					long delay = 50;
					Duration duration = Duration.ZERO;
					while (true) {
						Thread.sleep(delay);
						duration = duration.plusMillis(delay);
						// The delay grows 50, 100, 150 ... and the tenth sleep is the first at the
						// 500 ms cap, after 2250 ms of earlier sleep (50+100+...+450).
						delay = calculateNewDelay(delay, duration);
						currentReponse = InstanceAgentActionsQueueService.this.getState(tenantId, instanceId, commandId);
						// A FAILED command never reaches this check: getState throws its error
						// instead, which leaves the loop through the finally block.
						if (currentReponse.hasResult) {
							InstanceAgentActionsQueueService.logger.info("Command has result, interrupting wait loop");
							if (onSuccess != null) {
								onSuccess.onSuccess(currentReponse.result, infoMessages);
							}
							break;
						}

						if (currentProgress != null && currentReponse.progress != null) {
							// The state stack is replaced while holding the progress object's own
							// lock.
							synchronized (currentProgress) {
								currentProgress.stateStack = currentReponse.progress;
							}
						}

						// Checked only while no result has arrived; on timeout the response is
						// flagged aborted and the thrown IOException fails the future.
						if(maxWaitTimeMS > 0 && System.currentTimeMillis() - start > maxWaitTimeMS) {
							InstanceAgentActionsQueueService.logger.warn("Timeout waiting for agent response, bailing out ...");
							currentReponse.aborted = true;
							// stop waiting and throw an exception
							throw new IOException("Timeout waiting for agent to respond");
						}

						// close the entity manager because we can be waiting a long time
						PhysicalInstance instance = InstancesHelper.getPhysicalInstance(dbService, tenantId, instanceId);
						// Whatever assertInstanceRunning throws for a stage it rejects ends the
						// wait, and the finally block still removes the command.
						PhysicalInstance.LifecycleStage stage = InstancesHelper.computeLifeCycleStage(instance);
						InstancesHelper.assertInstanceRunning(stage);
						dbService.close();
					}
				} finally {
					// Runs on result, timeout or any exception, which meets enqueueCommand's
					// requirement that remove be called; the local progress stack is cleared
					// afterwards.
					InstanceAgentActionsQueueService.this.remove(tenantId, instanceId, commandId);
					if (currentProgress != null) {
						currentProgress.stateStack.clear();
					}
				}
			}
		}

		private long calculateNewDelay(long delay, Duration duration) {
			// After 20 minutes of summed sleep the interval jumps to 20 seconds; before that it
			// grows by 50 ms per poll, capped at 500 ms.
			if(duration.toMinutes() >= 20) {
				return delayForLostAgent;
			}
			return Math.min(delay + 50, 500);
		}
	}

	/**
	 * Helper method to enqueue a command and start a wait future
	 */
	public FutureResponse<JsonObject> enqueueAndStartWait(FMAuthCtx authCtx, String instanceId, AgentCommand command,
			OnCommandResultSuccess onSuccess) throws Exception {
		// The tenant is taken from the auth context. The command is queued before the future
		// starts, so an agent can pick it up before polling begins.
		enqueueCommand(authCtx, authCtx.getTenantId(), instanceId, command);
		// -1 disables the overall timeout, so the wait ends only on a result, an error or a failed
		// instance check.
		AgentWaitFutureThread awt = new AgentWaitFutureThread(authCtx, instanceId, command.commandId, onSuccess, -1);
		// The anonymous TypeToken subclass captures the generic response type for runFuture.
		return futureService.runFuture(awt, 0, new TypeToken<FutureResponse<JsonObject>>() {
		});
	}

	/**
	 * Helper method to enqueue a command and start a wait future with a maximum timeout
	 */
	public FutureResponse<JsonObject> enqueueAndStartWaitWithTimeout(FMAuthCtx authCtx, String instanceId, AgentCommand command,
			OnCommandResultSuccess onSuccess, long maxWaitTimeMS) throws Exception {
		enqueueCommand(authCtx, authCtx.getTenantId(), instanceId, command);
		// Same as enqueueAndStartWait but with maxWaitTimeMS as the limit; a positive value makes
		// execute throw an IOException once exceeded.
		AgentWaitFutureThread awt = new AgentWaitFutureThread(authCtx, instanceId, command.commandId, onSuccess,
				maxWaitTimeMS);
		return futureService.runFuture(awt, 0, new TypeToken<FutureResponse<JsonObject>>() {
		});
	}

	/**
	 * Helper method to enqueue a command and start a wait future
	 */
	public FutureResponse<JsonObject> enqueueAndStartWait(FMAuthCtx authCtx, String instanceId, AgentCommand command)
			throws Exception {
		return enqueueAndStartWait(authCtx, instanceId, command, null);
	}

	/**
	 * Helper method to enqueue a command and start a wait future with a maximum timeout
	 */
	public FutureResponse<JsonObject> enqueueAndStartWaitWithTimeout(FMAuthCtx authCtx, String instanceId, AgentCommand command,
			long maxWaitTimeMS) throws Exception {
		return enqueueAndStartWaitWithTimeout(authCtx, instanceId, command, null, maxWaitTimeMS);
	}

	private static DKULogger logger = DKULogger.getLogger("dku.fm.commands");
}
