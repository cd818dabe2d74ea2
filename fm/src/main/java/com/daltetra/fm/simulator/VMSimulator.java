/*
 * Simulates a cloud VM's agent on its own thread. runAgent goes through the bootstrap, initialize
 * and DSS start stages and reports each one to the provisioning service. It then loops, taking
 * commands from the agent actions queue and acknowledging each outcome. If runAgent throws
 * SimulatedCrashException, run waits and starts the agent again. A nested heartbeat thread reports
 * the disk sizes every five seconds. Both threads poll the shared volatile stopRequested flag, and
 * each report goes through runInThread, which first appends the step to the in-memory log that
 * SEND_LOGS uploads.
 */
package com.daltetra.fm.simulator;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.server.agentapi.AgentAPIController;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.instances.InstanceAgentActionsQueueService;
import com.daltetra.fm.server.instances.InstanceService;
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
    private final InstanceService instanceService;
    private final String tenantId;
    private final String instanceId;
    /**
     * Written only through the synchronized logAgent, which both the agent thread and the
     * heartbeat thread call. Nothing clears it, so it keeps growing across agent restarts.
     */
    private final StringBuilder logs = new StringBuilder();
    private final CloudVM vm;
    private final CloudDisk disk;
    private final SimulatorVariables variables;

    /**
     * Checked before each stage and at the top of each loop round, so a stage that has already
     * begun runs to its end before the agent stops.
     */
    public volatile boolean stopRequested;
    /**
     * When false, the heartbeat thread keeps looping and sleeping but sends nothing, and the
     * instance stops receiving heartbeats.
     */
    public volatile boolean heartbeatActive = true;

    /**
     * All services are looked up through SpringUtils.getBean when the object is built, so
     * construction needs a context that can resolve those beans.
     */
    public VMSimulator(String tenantId, String instanceId, CloudVM cloudVM, CloudDisk disk, SimulatorVariables variables) {
        this.vm = cloudVM;
        this.variables = variables;
        this.queueService = SpringUtils.getBean(InstanceAgentActionsQueueService.class);
        this.provisioningService = SpringUtils.getBean(PhysicalInstanceProvisioningService.class);
        this.instancesCRUDService = SpringUtils.getBean(InstancesCRUDService.class);
        this.dbService = SpringUtils.getBean(DatabaseAccessService.class);
        this.instanceService = SpringUtils.getBean(InstanceService.class);
        this.tenantId = tenantId;
        this.instanceId = instanceId;
        this.disk = disk;
    }

    @Override
    public void run() {
        boolean autoRestartAgent;
        do {
            try {
                // Reset on every pass, so when runAgent returns normally the loop ends. Only a
                // crash sets it back to true.
                autoRestartAgent = false;
                runAgent();
            } catch (SimulatedCrashException e) {
                logAgent("Crashed... will auto restart.");
                autoRestartAgent = true;
                // Pauses for the delay configured under this step name before the next runAgent.
                // The crashed run's heartbeat thread was already interrupted in runAgent's finally
                // block.
                wait("agent.auto-restart");
            }
        } while (autoRestartAgent && !stopRequested && !currentThread().isInterrupted());
    }

    private void runAgent() throws SimulatedCrashException{
        logAgent("Starting Agent");

        // A new heartbeat thread is made on every runAgent call because a Thread can only be
        // started once. It is started only after the agent-alive report.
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
                heartbeatThread.start();
            }

            if (!stopRequested) {
                simulate("agent.initialize");

                // Install DSS
                if (!vm.dssInstalled) {
                    // The flag is set before the secrets are registered and lives on the shared
                    // vm. An agent restarted after a crash skips installation and does not
                    // generate a second admin password.
                    vm.dssInstalled = true;
                    runInThread("Install DSS", new Runnable() {
                        @Override
                        public void run() {
                            AgentAPIController.InstanceSecrets secrets = new AgentAPIController.InstanceSecrets();
                            secrets.adminPassword = generateRandomPassword();
                            instanceService.registerInstanceSecrets(tenantId, instanceId, secrets);
                        }
                    });
                }

                // Initializing completed
                runInThread("Instance state => Initialization complete", new Runnable() {
                    @Override
                    public void run() {
                        provisioningService.onInitializationComplete(tenantId, instanceId);
                    }
                });
            }

            if (!stopRequested) {
                // Only a SimulatedFailureException from the DSS start becomes a startup-failed
                // report. After either outcome the agent still logs that it started and goes on to
                // the command loop.
                try {
                    // DSS start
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

            while (! stopRequested && !currentThread().isInterrupted()) {
                InstanceAgentActionsQueueService.AgentCommand command = queueService.waitForCommand(tenantId, instanceId);
                // NO_OP commands are skipped without an acknowledgement, and the stop and
                // interrupt checks run again.
                if (command.type == InstanceAgentActionsQueueService.AgentCommandType.NO_OP) continue;

                final AgentAPIController.CommandResult commandResult = new AgentAPIController.CommandResult();
                logAgent("Received command " + JSON.prettyLog(command));
                // A SimulatedFailureException is acknowledged as FAILED with its serialized error.
                // Any other exception leaves runAgent without an acknowledgement.
                try {
                    executeCommand(command);
                    commandResult.outcome = InstanceAgentActionsQueueService.CommandState.DONE;
                } catch (SimulatedFailureException e) {
                    commandResult.outcome = InstanceAgentActionsQueueService.CommandState.FAILED;
                    commandResult.error = new SerializedError(e, true);
                }

                runInThread("Acknowledge completion of command " + command.commandId, new Runnable() {
                    @Override
                    public void run() {
                        queueService.acknowledgeCommandCompletion(tenantId, instanceId, command.commandId, commandResult);
                    }
                });
            }

        } catch (InterruptedException e) {
            // An interruption ends runAgent normally rather than by a crash, so run does not
            // restart the agent.
            logger.warn("Interrupting instance emulator due to InterruptedException", e);
        } finally {
            // Runs on every exit, including a simulated crash, so the heartbeat thread of a
            // finished agent run stops.
            heartbeatThread.interrupt();
        }
    }

    public void setHeartbeatActive(boolean value) {
        heartbeatActive = value;
    }

    /**
     * Each known command sleeps through its named simulated step. Command types not listed fall
     * through the default case and are still acknowledged as DONE by the caller.
     */
    private void executeCommand(InstanceAgentActionsQueueService.AgentCommand command) throws InterruptedException {
        switch (command.type) {
            case RESTART_DSS:
                logAgent("Restarting DSS");
                simulate("agent-command.restart-dss");
                break;
            case RESET_USER_PASSWORD:
                logAgent("Resetting user password");
                simulate("agent-command.reset-user-password");
                break;
            case GROW_FILESYSTEM:
                simulate("agent-command.grow-filesystem");
                break;
            case SEND_LOGS:
                simulate("agent-command.send-logs");
                runInThread("Sending logs", new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The whole log buffer, as it stands when this runnable runs, is sent
                            // as UTF-8 bytes.
                            instancesCRUDService.saveAgentLogs(tenantId, instanceId, new ByteArrayInputStream(logs.toString().getBytes(StandardCharsets.UTF_8)));
                        } catch (IOException e) {
                            logger.warn("Error occurred while saving agent logs", e);
                        }
                    }
                });
                break;
            default:
        }
    }

    /**
     * Each line is prefixed with the current UTC time in ISO form, for example "<timestamp> -
     * Agent started", and is also written to the class logger.
     */
    private synchronized void logAgent(String msg) {
        String logLine = DKUDateUtils.isoFormatUTCNow() + " - " + msg + "\n";
        logs.append(logLine);
        logger.info("Simulator agent - " + msg);
    }

    private void simulate(String step) throws InterruptedException {
        // A new SimulatorBasics is built from the shared variables on each call, and the step name
        // chooses which of its settings apply.
        new SimulatorBasics(variables).simulateInterruptable(step);
    }

    private void wait(String step) {
        new SimulatorBasics(variables).sleep(step);
    }

    private void runInThread(String message, Runnable runnable) throws InterruptedException {
        // The message is logged before the call is made, so the log records the step even when the
        // call then fails.
        logAgent(message);
        SimulatorUtils.runInThread(runnable, dbService);
    }

    private class InstanceHeartbeatEmulatorThread extends Thread {
        @Override
        public void run() {
            try {
                // Here currentThread() is the heartbeat thread, which the agent interrupts in its
                // finally block.
                while (!stopRequested && !currentThread().isInterrupted()) {
                    if (heartbeatActive) {
                        // The sizes are read into finals on every tick, so each heartbeat carries
                        // the values the disk has at that moment.
                        final long diskSizeGB = disk.sizeGB;
                        final long diskUsedGB = disk.usedGB;
                        runInThread("Sending heartbeat", new Runnable() {
                            @Override
                            public void run() {
                                AgentAPIController.HeartbeatState heartbeatState = new AgentAPIController.HeartbeatState();
                                heartbeatState.state = AgentAPIController.HeartbeatHealthState.HEALTHY;
                                // Gigabytes become bytes through 1024³ in long arithmetic, for
                                // example 100 GB gives 107374182400 bytes. With int arithmetic
                                // this would overflow.
                                heartbeatState.bytesUsed = diskUsedGB * (1024L * 1024L * 1024L);
                                heartbeatState.bytesTotal = diskSizeGB * (1024L * 1024L * 1024L);
                                heartbeatState.deviceSize = diskSizeGB * (1024L * 1024L * 1024L);
                                instanceService.onHeartbeatReceived(tenantId, instanceId, heartbeatState);
                            }
                        });
                    }
                    // The interrupt from runAgent's finally block usually lands here, and the
                    // InterruptedException ends the thread.
                    sleep(5000);
                }
            } catch (InterruptedException e) {
                logger.warn("Stopping instance heartbeat emulator", e);
            }
        }
    }

    /**
     * The ten-character result is uppercased, so it holds only digits and capital letters. A new
     * SecureRandom is created on every call.
     */
    private static String generateRandomPassword() {
        // Alphanumeric characters drawn from a cryptographically secure source
        return RandomStringUtils.random(10, 0, 0, true, true, null, new SecureRandom()).toUpperCase();
    }

    /**
     * One static logger is shared by every simulator instance and by both of its threads.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.fm.cloud.simulator.vm");
}
