/*
 * Serves the HTTP endpoints that an agent on a managed instance calls, with each route scoped by
 * tenant id and instance id in the path. Every handler runs the agent auth check for that tenant
 * and instance, then hands the request to a service. Handlers that return data serialize it with
 * writeJSON, and the others send no body of their own. The agent uses these routes to pull queued
 * commands and report their progress and outcome, send heartbeats and lifecycle events, and fetch
 * settings, keys, the license and a bundle of agent code.
 */
package com.daltetra.fm.server.agentapi;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.util.Id;
import com.daltetra.fm.cloud.CloudCryptoService;
import com.daltetra.fm.model.SetupAction;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.published.InstanceSettingsTemplateDTO;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.instances.InstanceAgentActionsQueueService;
import com.daltetra.fm.server.instances.InstanceService;
import com.daltetra.fm.server.instances.InstanceSettingsTemplateCRUDService;
import com.daltetra.fm.server.instances.InstancesCRUDService;
import com.daltetra.fm.server.instances.PhysicalInstanceProvisioningService;
import com.daltetra.fm.server.security.FMAgentAuthService;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Each handler passes the tenant and instance ids from its path to verifyAgentAuth, so an agent
 * can only act on the ids it is authenticated for. The dev-bundle hash route and the SSH key
 * lookup also read state that is not passed through the instance services.
 */
@Controller
public class AgentAPIController extends PublicAPIControllerBase {

    /**
     * Body of register-instance-secrets, forwarded unchanged to
     * InstanceService.registerInstanceSecrets.
     */
    public static class InstanceSecrets {
        public String adminPassword;
        public String adminAPIKey;
    }

    public static enum HeartbeatHealthState {
        HEALTHY, UNHEALTHY, WARNING
    }

    /**
     * Body of the heartbeat route. The controller neither reads nor checks these fields, and the
     * whole object goes to InstanceService.onHeartbeatReceived.
     */
    public static class HeartbeatState {
        public HeartbeatHealthState state;
        public SerializedError error;

        public long bytesUsed;
        public long bytesTotal;
        public long deviceSize;
        public long osBytesUsed;
        public long osBytesTotal;
    }

    /**
     * Collaborators are filled by Spring field injection, and the handlers only delegate to them.
     */
    @Autowired
    private FMAgentAuthService agentAuthService;

    @Autowired
    private InstancesCRUDService instancesService;

    @Autowired
    private InstanceService instanceService;

    @Autowired
    private PhysicalInstanceProvisioningService provisionService;

    @Autowired
    private InstanceAgentActionsQueueService queueService;

    @Autowired
    private InstanceSettingsTemplateCRUDService instanceSettingsTemplateCRUDService;

    @Autowired
    private CloudCryptoService cryptoService;

    @Autowired
    private DatabaseAccessService dbService;

    @RequestMapping("/api/agent/tenants/{tenantId}/instances/{instanceId}/actions/register-instance-secrets")
    public void registerInstanceSecrets(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId) throws Exception {
        agentAuthService.verifyAgentAuth(tenantId, instanceId, req);
        instanceService.registerInstanceSecrets(tenantId, instanceId, getRequestBodyAs(req, InstanceSecrets.class));
    }

    @RequestMapping("/api/agent/tenants/{tenantId}/instances/{instanceId}/pending-commands/next")
    public void getNextPendingCommand(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId) throws Exception {
        agentAuthService.verifyAgentAuth(tenantId, instanceId, req);
        // The request stays in this handler until waitForCommand returns. Whatever it returns is
        // the JSON response.
        writeJSON(resp, queueService.waitForCommand(tenantId, instanceId));
    }

    @RequestMapping("/api/agent/tenants/{tenantId}/instances/{instanceId}/pending-commands/{commandId}/progress")
    public void updateRunningCommandProgress(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId, @PathVariable String commandId) throws Exception {
        // getRequestBodyAs is given the raw FutureResponse class, so through type erasure the
        // JsonObject type argument is not checked when the body is read. The body is read before
        // the auth check here.
        FutureResponse<JsonObject> fr = getRequestBodyAs(req, FutureResponse.class);
        agentAuthService.verifyAgentAuth(tenantId, instanceId, req);
        queueService.updateState(tenantId, instanceId, commandId, fr);
    }

    /**
     * Completion report sent by the agent. outcome uses the queue service's own CommandState
     * values.
     */
    public static class CommandResult {
        public InstanceAgentActionsQueueService.CommandState outcome;
        public SerializedError error;
        public JsonObject result;
    }

    @RequestMapping("/api/agent/tenants/{tenantId}/instances/{instanceId}/pending-commands/{commandId}/complete")
    public void setCommandComplete(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId, @PathVariable String commandId) throws Exception {
        agentAuthService.verifyAgentAuth(tenantId, instanceId, req);
        CommandResult cr;
        // A body that fails to parse does not fail the request. A FAILED result is built instead,
        // so acknowledgeCommandCompletion is still called for this commandId. Exceptions other
        // than MalformedRequestException are not caught and propagate.
        try {
            cr = getRequestBodyAs(req, CommandResult.class);
        } catch (DKUControllerBase.MalformedRequestException e) {
            // Degraded mode.
            logger.error("The request body could not be deserialized as a CommandResult", e);
            cr = new CommandResult();
            cr.outcome = InstanceAgentActionsQueueService.CommandState.FAILED;
            cr.error = new SerializedError(e, true);
            // result is set to an empty object rather than left null, so the queue service always
            // receives a non-null result on this path.
            cr.result = new JsonObject();
        }

        queueService.acknowledgeCommandCompletion(tenantId, instanceId, commandId, cr);
    }

    @RequestMapping("/api/agent/tenants/{tenantId}/instances/{instanceId}/actions/heartbeat")
    public void heartbeat(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId) throws Exception {
        // The heartbeat body is parsed before the auth check.
        HeartbeatState hs = getRequestBodyAs(req, HeartbeatState.class);
        agentAuthService.verifyAgentAuth(tenantId, instanceId, req);
        instanceService.onHeartbeatReceived(tenantId, instanceId, hs);
    }

    @RequestMapping("/api/agent/tenants/{tenantId}/instances/{instanceId}/actions/save-agent-logs")
    public void saveAgentLogs(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId) throws Exception {
        agentAuthService.verifyAgentAuth(tenantId, instanceId, req);
        // The raw request stream is passed through without JSON parsing, so the service reads and
        // stores the log bytes itself.
        instancesService.saveAgentLogs(tenantId, instanceId, req.getInputStream());
    }

    @RequestMapping("/api/agent/tenants/{tenantId}/instances/{instanceId}/expanded-settings")
    public void getExpandedInstanceSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId) throws Exception {
        agentAuthService.verifyAgentAuth(tenantId, instanceId, req);
        writeJSON(resp, instancesService.getExpandedInstanceSettings(tenantId, instanceId));
    }

    @RequestMapping("/api/agent/tenants/{tenantId}/instances/{instanceId}/ssl-certificate-key")
    public void getSSLCertificateKey(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId) throws Exception {
        agentAuthService.verifyAgentAuth(tenantId, instanceId, req);
        // The key string is wrapped in an Id before writeJSON, so the response is that object's
        // JSON form rather than a bare string.
        writeJSON(resp, new Id(instancesService.getSSLCertificateKey(tenantId, instanceId)));
    }

    @RequestMapping("/api/agent/tenants/{tenantId}/instances/{instanceId}/ssh-private-key/{alias}")
    public void getSSHPrivateKey(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId,
                                 @PathVariable String alias) throws Exception {
        agentAuthService.verifyAgentAuth(tenantId, instanceId, req);
        // The instance's instanceSettingsTemplateId selects the settings template whose setup
        // actions hold the SSH keys.
        InstanceSettingsTemplateDTO instanceSettingsTemplate = instanceSettingsTemplateCRUDService.get(tenantId, instanceService.get(tenantId, instanceId).instanceSettingsTemplateId);
        // The code keeps only ADD_SSH_KEY actions whose "alias" param equals the path alias, and
        // findFirst takes the first in list order. If two actions both use alias "deploy", the
        // earlier one's key is returned.
        String privateKey = instanceSettingsTemplate.setupActions.stream()
                .filter(s -> s.type == SetupAction.SetupActionType.ADD_SSH_KEY)
                .filter(s -> alias.equals(s.params.get("alias").getAsString()))
                .findFirst()
                .map(s -> {
                    // The tenant is loaded only once a matching action is found, because the
                    // mapping lambda runs only on a present Optional.
                    Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
                    // The stored "privateKey" param is decrypted with the tenant master key, and
                    // the plaintext is what gets returned.
                    return cryptoService.decryptUsingTenantMasterKey(tenant, s.params.get("privateKey").getAsString());

                })
                .orElseThrow(() -> new IllegalArgumentException("Alias '" + alias + "' doesn't exist for instance  '" + instanceId + "'"));
        writeJSON(resp, new Id(privateKey));
    }

    @RequestMapping("/api/agent/tenants/{tenantId}/instances/{instanceId}/license")
    public void getLicense(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId) throws Exception {
        agentAuthService.verifyAgentAuth(tenantId, instanceId, req);
        // Delegates to InstancesCRUDService, and the license it returns is written as JSON.
        writeJSON(resp, instancesService.getLicense(tenantId, instanceId));
    }

    @RequestMapping("/api/agent/tenants/{tenantId}/instances/{instanceId}/daltetra-aws-keypair")
    public void getDaltetraAWSKeypair(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId) throws Exception {
        agentAuthService.verifyAgentAuth(tenantId, instanceId, req);
        // Delegates to InstancesCRUDService, and the key pair it returns is written as JSON.
        writeJSON(resp, instancesService.getDaltetraAwsKeypair(tenantId, instanceId));
    }

    @RequestMapping("/api/agent/tenants/{tenantId}/instances/{instanceId}/nodes-directory")
    public void getNodesDirectory(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId) throws Exception {
        agentAuthService.verifyAgentAuth(tenantId, instanceId, req);
        // This reads from InstanceService, unlike the settings and license routes, which use
        // InstancesCRUDService.
        writeJSON(resp, instanceService.getNodesDirectory(tenantId, instanceId));
    }

    @RequestMapping("/api/agent/tenants/{tenantId}/instances/{instanceId}/events/agent-alive")
    public void onAgentAlive(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId) throws Exception {
        agentAuthService.verifyAgentAuth(tenantId, instanceId, req);
        // Lifecycle event with no body, passed to the provisioning service.
        provisionService.onAgentAlive(tenantId, instanceId);
    }

    @RequestMapping("/api/agent/tenants/{tenantId}/instances/{instanceId}/events/initialization-startup")
    public void onInitializationStartup(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId) throws Exception {
        agentAuthService.verifyAgentAuth(tenantId, instanceId, req);
        // Lifecycle event with no body, passed to the provisioning service.
        provisionService.onInitializationStartup(tenantId, instanceId);
    }

    @RequestMapping("/api/agent/tenants/{tenantId}/instances/{instanceId}/events/initialization-complete")
    public void onInitializationComplete(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId) throws Exception {
        agentAuthService.verifyAgentAuth(tenantId, instanceId, req);
        // Lifecycle event with no body, passed to the provisioning service.
        provisionService.onInitializationComplete(tenantId, instanceId);
    }

    @RequestMapping("/api/agent/tenants/{tenantId}/instances/{instanceId}/events/startup-complete")
    public void onStartupComplete(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId) throws Exception {
        agentAuthService.verifyAgentAuth(tenantId, instanceId, req);
        // Lifecycle event with no body, passed to the provisioning service.
        provisionService.onStartupComplete(tenantId, instanceId);
    }

    @RequestMapping("/api/agent/tenants/{tenantId}/instances/{instanceId}/events/startup-failed")
    public void onStartupFailed(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId) throws Exception {
        agentAuthService.verifyAgentAuth(tenantId, instanceId, req);
        // Unlike the other lifecycle events, startup-failed carries a SerializedError body
        // describing the failure.
        SerializedError se = getRequestBodyAs(req, SerializedError.class);
        provisionService.onStartupFailed(tenantId, instanceId, se);
    }

    @RequestMapping("/api/agent/tenants/{tenantId}/instances/{instanceId}/agent-dev-bundle-hash")
    public void getAgentDevBundleHash(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId) throws Exception {
        agentAuthService.verifyAgentAuth(tenantId, instanceId, req);
        // The written value comes from a static FMApp call and takes no tenant or instance
        // argument, so every authenticated agent receives the same response. The path ids serve
        // only the auth check.
        writeJSON(resp, FMApp.getDevAgentCode());
    }

    @RequestMapping("/api/agent/tenants/{tenantId}/instances/{instanceId}/agent-dev-bundle")
    public void getAgentDevBundle(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId, @PathVariable String instanceId) throws Exception {
        agentAuthService.verifyAgentAuth(tenantId, instanceId, req);
        // The body is deserialized as a String and used as the hash handed to
        // FMApp.streamDevAgentCode. That call writes straight to the servlet response, so no
        // writeJSON follows.
        String hash = getRequestBodyAs(req, String.class);
        FMApp.streamDevAgentCode(hash, resp);
    }
}
