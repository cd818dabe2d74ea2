/*
 * Emulates a cloud VM's agent on its own thread: it walks the instance through bootstrap,
 * initialization and DSS startup, then serves queued agent commands until stopped. Each step first
 * waits through simulate over the shared SimulatorVariables. It then reports to the
 * Spring-provided services through runInThread. A nested thread sends a heartbeat every five
 * seconds while the agent runs, reading the shared CloudDisk sizes and the heartbeatActive flag.
 * Agent log lines collect in one buffer, written under this object's lock, and are uploaded on a
 * SEND_LOGS command.
 */
package com.daltetra.fm.simulator;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.server.agentapi.AgentAPIController;
import com.daltetra.fm.server.agentapi.AgentAPIController.HeartbeatHealthState;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.instances.InstanceAgentActionsQueueService;
import com.daltetra.fm.server.instances.InstanceAgentActionsQueueService.AgentCommand;
import com.daltetra.fm.server.instances.InstanceAgentActionsQueueService.AgentCommandType;
import com.daltetra.fm.server.instances.InstanceAgentActionsQueueService.CommandState;
import com.daltetra.fm.server.instances.InstancesCRUDService;
import com.daltetra.fm.server.instances.PhysicalInstanceProvisioningService;
import com.daltetra.fm.simulator.model.CloudDisk;
import com.daltetra.fm.simulator.model.CloudVM;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.apache.commons.lang.RandomStringUtils;

public class VMSimulator extends Thread {
    private final InstanceAgentActionsQueueService queueService;
    private final PhysicalInstanceProvisioningService provisioningService;
    private final InstancesCRUDService instancesCRUDService;
    private final DatabaseAccessService dbService;

    private final String tenantId;
    private final String instanceId;
    private final StringBuilder logs = new StringBuilder();
    private final CloudVM vm;
    private final CloudDisk disk;
    private final SimulatorVariables variables;
    /**
     * Set from other threads to end the run. Each startup phase, the command loop and the
     * heartbeat loop check it before going on, so a stop takes effect at the next check rather
     * than at once.
     */
    public volatile boolean stopRequested;
    /**
     * When false, the heartbeat thread keeps looping and sleeping but sends nothing.
     */
    public volatile boolean heartbeatActive = true;

    /**
     * The four services are fetched by type through SpringUtils rather than passed in; tenantId
     * and instanceId name the instance that every callback reports on.
     */
    public VMSimulator(String tenantId, String instanceId, CloudVM cloudVM, CloudDisk disk,
            SimulatorVariables variables) {
        vm = cloudVM;
        this.variables = variables;
        queueService = (InstanceAgentActionsQueueService) SpringUtils
                .getBean(InstanceAgentActionsQueueService.class);
        provisioningService = (PhysicalInstanceProvisioningService) SpringUtils
                .getBean(PhysicalInstanceProvisioningService.class);
        instancesCRUDService = (InstancesCRUDService) SpringUtils
                .getBean(InstancesCRUDService.class);
        dbService = (DatabaseAccessService) SpringUtils.getBean(DatabaseAccessService.class);
        this.tenantId = tenantId;
        this.instanceId = instanceId;
        this.disk = disk;
    }

    @Override
    public void run() {
        // The agent is restarted only after a simulated crash, once the agent.auto-restart wait
        // (1000 by default) has passed; a normal return from runAgent, a stop request or an
        // interrupt ends the thread.
        do {
            boolean autoRestartAgent;
            try {
                autoRestartAgent = false;
                runAgent();
            } catch (SimulatedCrashException e) {
                logAgent("Crashed... will auto restart.");
                autoRestartAgent = true;
                wait("agent.auto-restart");
            }
            if (!autoRestartAgent || stopRequested || currentThread().isInterrupted()) {
                return;
            }
        } while (true);
    }

    /**
     * Runs one agent lifetime: three startup phases, each skipped once stopRequested is set, then
     * the command loop. The heartbeat thread is created up front so the finally block can
     * interrupt it on every exit path, including a crash; interrupting it when it never started
     * does nothing.
     */
    private void runAgent() throws SimulatedCrashException {
        logAgent("Starting Agent");
        InstanceHeartbeatEmulatorThread heartbeatThread = new InstanceHeartbeatEmulatorThread();
        try {
            if (!stopRequested) {
                simulate("agent.bootstrap");

                runInThread("Instance state => Agent alive", new Runnable() {
                    @Override
                    public void run() {
                        provisioningService.onAgentAlive(tenantId, instanceId);
                    }
                });

                // Heartbeats start only after the alive callback, so no beat is reported before
                // the instance is marked alive.
                heartbeatThread.start();
            }

            if (!stopRequested) {
                simulate("agent.initialize");

                // The flag is set before the install runs, so after a crash and auto-restart the
                // same VM skips installation and registers its secrets once.
                if (!vm.dssInstalled) {
                    vm.dssInstalled = true;
                    runInThread("Install DSS", new Runnable() {
                        @Override
                        public void run() {
                            AgentAPIController.InstanceSecrets secrets = new AgentAPIController.InstanceSecrets();
                            secrets.adminPassword = generateRandomPassword();
                            instancesCRUDService.registerInstanceSecrets(tenantId, instanceId,
                                    secrets);
                        }
                    });
                }

                runInThread("Instance state => Initialization complete", new Runnable() {
                    @Override
                    public void run() {
                        provisioningService.onInitializationComplete(tenantId, instanceId);
                    }
                });
            }

            if (!stopRequested) {
                // A SimulatedFailureException in this phase becomes a startup-failed report
                // instead of ending the agent, which still goes on into the command loop.
                try {
                    simulate("agent.start-dss");
                    runInThread("Instance state => Startup complete", new Runnable() {
                        @Override
                        public void run() {
                            provisioningService.onStartupComplete(tenantId, instanceId);
                        }
                    });
                } catch (SimulatedFailureException e) {
                    final SerializedError se = new SerializedError(e, false);
                    runInThread("Instance state => Startup failed", new Runnable() {
                        @Override
                        public void run() {
                            provisioningService.onStartupFailed(tenantId, instanceId, se);
                        }
                    });
                }
            }

            logAgent("Agent started");

            // A NO_OP from waitForCommand is skipped without acknowledgment; every other command
            // is acknowledged, whether it succeeded or failed.
            while (!stopRequested && !currentThread().isInterrupted()) {
                final AgentCommand command = queueService.waitForCommand(tenantId, instanceId);
                if (command.type == AgentCommandType.NO_OP) {
                    continue;
                }

                final AgentAPIController.CommandResult commandResult = new AgentAPIController.CommandResult();

                logAgent("Received command " + JSON.pretty(command));

                // A SimulatedFailureException marks the result FAILED and carries the error back;
                // any other exception leaves the loop before the command is acknowledged.
                try {
                    executeCommand(command);
                    commandResult.outcome = CommandState.DONE;
                } catch (SimulatedFailureException e) {
                    commandResult.outcome = CommandState.FAILED;
                    commandResult.error = new SerializedError(e, true);
                }

                runInThread("Acknowledge completion of command " + command.commandId,
                        new Runnable() {
                            @Override
                            public void run() {
                                queueService.acknowledgeCommandCompletion(tenantId, instanceId,
                                        command.commandId, commandResult);
                            }
                        });
            }
        } catch (InterruptedException e) {
            // The agent ends here without auto-restart, because run sees autoRestartAgent still
            // false.
            logger.warn("Interrupting instance emulator due to InterruptedException", e);
        } finally {
            heartbeatThread.interrupt();
        }
    }

    /**
     * Pauses or resumes heartbeats without stopping the agent; the heartbeat thread picks up the
     * change on its next five-second round.
     */
    public void setHeartbeatActive(boolean value) {
        heartbeatActive = value;
    }

    /**
     * Types without a case fall to the default branch and return at once, so they are still
     * acknowledged as DONE.
     */
    private void executeCommand(AgentCommand command) throws InterruptedException {
        switch (command.type) {
            case RESTART_DSS: {
                logAgent("Restarting DSS");
                simulate("agent-command.restart-dss");
                break;
            }

            case RESET_USER_PASSWORD: {
                logAgent("Resetting user password");
                simulate("agent-command.reset-user-password");
                break;
            }

            case SEND_LOGS: {
                simulate("agent-command.send-logs");

                runInThread("Sending logs", new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The upload takes the whole log buffer as it stands, encoded as
                            // UTF-8; an IOException is only logged, so the command still counts as
                            // DONE.
                            instancesCRUDService.saveAgentLogs(tenantId, instanceId,
                                    new ByteArrayInputStream(
                                            logs.toString().getBytes(StandardCharsets.UTF_8)));
                        } catch (IOException e) {
                            logger.warn("Error occurred while saving agent logs", e);
                        }
                    }
                });

                break;
            }

            case GROW_FILESYSTEM: {
                simulate("agent-command.grow-filesystem");
                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * Synchronized because the agent thread and the heartbeat thread both append to the same
     * StringBuilder; each line is prefixed with the current UTC time in ISO form.
     */
    private synchronized void logAgent(String msg) {
        String logLine = DKUDateUtils.isoFormatUTCNow() + " - " + msg + "\n";
        logs.append(logLine);
        logger.info("Simulator agent - " + msg);
    }

    /**
     * Builds a new SimulatorBasics over the shared variables for every step; unlike wait, this can
     * throw InterruptedException and so end the agent.
     */
    private void simulate(final String step) throws InterruptedException {
        new SimulatorBasics(variables).simulateInterruptable(step);
    }

    /**
     * Unrelated to Object.wait despite the name; it is used only for the auto-restart pause and
     * throws no checked exception.
     */
    private void wait(final String step) {
        new SimulatorBasics(variables).sleep(step);
    }

    /**
     * Writes the message to the agent log before handing the runnable to SimulatorUtils together
     * with the database service.
     */
    private void runInThread(String message, final Runnable runnable) throws InterruptedException {
        logAgent(message);
        SimulatorUtils.runInThread(runnable, dbService);
    }

    private static final SecureRandom secureRandom = new SecureRandom();

    /**
     * Ten random letters and digits drawn with SecureRandom, then upper-cased.
     */
    private static String generateRandomPassword() {
        return RandomStringUtils.random(10, 0, 0, true, true, null, secureRandom).toUpperCase();
    }

    /**
     * Repeats a HEALTHY heartbeat and a five-second sleep until stopRequested or an interrupt; an
     * interrupt during the sleep or during runInThread ends the thread with a warning.
     */
    private class InstanceHeartbeatEmulatorThread extends Thread {
        @Override
        public void run() {
            try {
                while (!stopRequested && !currentThread().isInterrupted()) {
                    if (heartbeatActive) {
                        // Sizes are copied into long locals for the runnable, so converting GB to
                        // bytes cannot overflow int: 100 GB becomes 100 × 1024³ = 107,374,182,400
                        // bytes.
                        final long diskSizeGB = disk.sizeGB;
                        final long diskUsedGB = disk.usedGB;

                        runInThread("Sending heartbeat", new Runnable() {
                            @Override
                            public void run() {
                                AgentAPIController.HeartbeatState heartbeatState = new AgentAPIController.HeartbeatState();
                                heartbeatState.state = HeartbeatHealthState.HEALTHY;
                                heartbeatState.bytesUsed = diskUsedGB * 1024 * 1024 * 1024;
                                heartbeatState.bytesTotal = diskSizeGB * 1024 * 1024 * 1024;
                                // The device size is reported as equal to the total size.
                                heartbeatState.deviceSize = diskSizeGB * 1024 * 1024 * 1024;
                                instancesCRUDService.onHeartbeatReceived(tenantId, instanceId,
                                        heartbeatState);
                            }
                        });
                    }

                    // The sleep runs even while heartbeats are paused, so the loop rechecks its
                    // flags every five seconds without spinning.
                    sleep(5000);
                }
            } catch (InterruptedException e) {
                logger.warn("Stopping instance heartbeat emulator", e);
            }
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.fm.cloud.simulator.vm");
}
