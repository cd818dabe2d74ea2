/*
 * Serves the UI's HTTP endpoints for a tenant's instances: listing, creating, reading and saving
 * them, lifecycle actions such as reprovision, deprovision, delete, start, stop, reboot and
 * service restart, agent log access, and user commands on instances. Each handler follows the same
 * order: it resolves the caller through uiAuthService, runs
 * permissionsService.checkOwnTenantAdmin, delegates to one injected service, and passes that
 * service's result to the inherited writeJSON. The injected services are the only shared state,
 * and a handler keeps nothing between requests. Read-style calls get only the caller's tenant id,
 * while command and lifecycle calls get the whole auth context. The nested summary classes are
 * plain field holders whose values are read only through serialization.
 */
package com.daltetra.fm.server.instances;

import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.PublicLogicalInstance;
import com.daltetra.fm.model.published.PublicProtoLogicalInstance;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.security.FMPermissionsService;
import com.daltetra.fm.server.security.FMUIAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Every endpoint resolves the caller, requires them to be admin of their own tenant, and then
 * works only within that tenant: either the tenant id or the whole auth context is passed down,
 * never a tenant id from the request.
 */
@Controller
public class InstancesController extends DIPInternalControllerBase {

    /**
     * Resolves the caller for every handler; downloadAgentLogs uses its no-XSRF lookup, and all
     * other handlers use the typed lookup.
     */
    @Autowired
    private FMUIAuthService uiAuthService;

    /**
     * Used only by saveInstance, to open the read-write transaction around the update.
     */
    @Autowired
    private DatabaseAccessService dbService;

    /**
     * Its tenant-admin check runs in every handler after the caller is resolved and before any
     * service call.
     */
    @Autowired
    private FMPermissionsService permissionsService;

    /**
     * Provides the save-time validations, the internal instance lookup for the events log, and
     * agent log fetching and file lookup.
     */
    @Autowired
    private InstancesCRUDService instancesCRUDService;

    /**
     * Receives the whole auth context for password reset, setup-action replay and user disabling.
     */
    @Autowired
    private PhysicalInstanceCommandService commandService;

    /**
     * Serves both the read-only status lookup, which gets only the tenant id, and every lifecycle
     * action, which gets the full auth context.
     */
    @Autowired
    private PhysicalInstanceProvisioningService reprovisionService;

    @Autowired
    private InstanceSettingsTemplateCRUDService istCRUDService;

    @Autowired
    private InstancesEventLogService eventLogService;

    /**
     * Used only by updateNodesDirectory.
     */
    @Autowired
    private NodesDirectoryUpdateService nodesDirectoryUpdateService;

    /**
     * Handles list, create, get, update and initial-password lookups, always with the caller's
     * tenant id as the first argument.
     */
    @Autowired
    private InstanceService instanceService;

    /**
     * Builds the data the UI needs before creating an instance, scoped to the caller's tenant.
     */
    @Autowired
    private InstanceCreationDataService instanceCreationDataService;

    @RequestMapping("/api/ui/instances/list")
    public void listTenantInstances(final HttpServletRequest req, final HttpServletResponse resp) throws Exception {
        // The tenant id used by every later call in this handler comes from this context, never
        // from request parameters.
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        // Placed before the service call, so if this check throws, the request stops before any
        // instance data is read.
        permissionsService.checkOwnTenantAdmin(authCtx);

        // The list is scoped to the caller's tenant, so instances of other tenants never appear
        // here.
        final List<PublicLogicalInstance> ret = instanceService.list(authCtx.getTenantId());
        writeJSON(resp, ret);
    }

    @RequestMapping("/api/ui/instances/create")
    public void createInstance(final HttpServletRequest req, final HttpServletResponse resp,
                               @RequestParam final String instance) throws Exception {
        // The JSON body is parsed before the caller is resolved, so malformed input fails before
        // the permission check runs.
        final PublicProtoLogicalInstance ppli = JSON.parse(instance, PublicProtoLogicalInstance.class);
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        // The service's returned instance, not the parsed proto, is written back, so the client
        // sees whatever values the service produced.
        PublicLogicalInstance pli = instanceService.create(authCtx.getTenantId(), ppli);
        writeJSON(resp, pli);
    }

    @RequestMapping("/api/ui/instances/get")
    public void getInstance(final HttpServletRequest req, final HttpServletResponse resp,
                            @RequestParam final String instanceId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        // The instanceId is looked up together with the caller's tenant id, so an id from another
        // tenant is resolved within the caller's tenant.
        writeJSON(resp, instanceService.get(authCtx.getTenantId(), instanceId));
    }

    @RequestMapping("/api/ui/instances/get-initial-admin-password")
    public void getInitialPassword(final HttpServletRequest req, final HttpServletResponse resp,
                                   @RequestParam final String instanceId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        // The initial admin password is returned only to callers who passed the tenant-admin check
        // above.
        writeJSON(resp, instanceService.getInitialAdminPassword(authCtx.getTenantId(), instanceId));
    }

    /**
     * POST only; the new password arrives as a request parameter and is handed to the command
     * service unchanged.
     */
    @RequestMapping(value = "/api/ui/instances/reset-user-password", method = RequestMethod.POST)
    public void resetUserPassword(final HttpServletRequest req, final HttpServletResponse resp, @RequestParam final String instanceId, @RequestParam final String username, @RequestParam final String password) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        // The username and password go to the command service together with the full auth context;
        // nothing here checks or changes them.
        writeJSON(resp, commandService.resetUserPassword(authCtx, instanceId, username, password));
    }

    @RequestMapping(value = "/api/ui/instances/replay-setup-actions", method = RequestMethod.POST)
    public void replaySetupActions(final HttpServletRequest req, final HttpServletResponse resp, @RequestParam final String instanceId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        // Like the other command-style endpoints, this one passes the whole auth context rather
        // than only the tenant id.
        writeJSON(resp, commandService.replaySetupActions(authCtx, instanceId));
    }

    @RequestMapping(value = "/api/ui/instances/update-nodes-directory", method = RequestMethod.POST)
    public void updateNodesDirectory(final HttpServletRequest req, final HttpServletResponse resp, @RequestParam final String instanceId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        // Whatever the nodes-directory update returns is written directly as the response body,
        // without any processing here.
        writeJSON(resp, nodesDirectoryUpdateService.updateNodesDirectoryOnNode_Future(authCtx, instanceId));
    }

    @RequestMapping("/api/ui/instances/save")
    public void saveInstance(final HttpServletRequest req, final HttpServletResponse resp,
                             @RequestParam final String instance) throws Exception {
        // As in createInstance, parsing happens before the caller is resolved, so malformed JSON
        // fails first.
        final PublicLogicalInstance dto = JSON.parse(instance, PublicLogicalInstance.class);
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        // Both validations run before the transaction opens, so a rejected label change or
        // external URL writes nothing.
        instancesCRUDService.checkIfInstanceCreatedAndLabelChanges(authCtx.getTenantId(), dto.id, dto.label);
        instancesCRUDService.checkIfExternalURLIsValid(dto.externalURL);

        // The update and the commit share one read-write transaction; if update throws, commit is
        // skipped and the resource is still closed.
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            // The response is written inside the transaction, before commit runs.
            writeJSON(resp, instanceService.update(authCtx.getTenantId(), dto));
            rwt.commit();
        }
    }

    @RequestMapping("/api/ui/instances/get-physical-instance-status")
    public void getPhysicalInstanceStatus(final HttpServletRequest req, final HttpServletResponse resp, @RequestParam final String instanceId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        // The status lookup receives only the tenant id, while the reprovision actions further
        // down receive the full auth context.
        writeJSON(resp, reprovisionService.getStatus(authCtx.getTenantId(), instanceId));
    }

    @RequestMapping("/api/ui/instances/get-events-log")
    public void getEventsLog(final HttpServletRequest req, final HttpServletResponse resp, @RequestParam final String instanceId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        // Resolves the instance within the caller's tenant first, so the log lookup gets an entity
        // instead of a raw id.
        LogicalInstance li = instancesCRUDService.getInternal(authCtx.getTenantId(), instanceId);
        // The fixed value 100 is passed as the second argument; this endpoint offers no parameter
        // to change it.
        writeJSON(resp, eventLogService.getInstanceLog(li, 100));
    }

    /**
     * Fields have no getters and are read only through serialization, hence the suppressed unused
     * warnings.
     */
    @SuppressWarnings("unused")
    public static class IdAndLabel {
        /**
         * Both fields are package-private and have no accessors, so only same-package code or
         * serialization can read them.
         */
        String id;
        String label;

        /**
         * The no-arg constructor lets the JSON layer create an empty instance before filling its
         * fields.
         */
        public IdAndLabel() {
        }

        /**
         * Unlike the other summary classes, this constructor takes id before label, matching the
         * field order.
         */
        public IdAndLabel(final String id, final String label) {
            this.id = id;
            this.label = label;
        }
    }

    @SuppressWarnings("unused")
    public static class VirtualNetworkSummary {
        String id;
        String label;
        String publicDnsZone;
        String privateDnsZone;
        /**
         * The three strategy fields are typed by VirtualNetwork's nested types, so the summary
         * carries the same values that type defines.
         */
        VirtualNetwork.HTTPSStrategy httpsStrategy;
        VirtualNetwork.HTTPStrategy httpStrategy;
        VirtualNetwork.DNSStrategy dnsStrategy;
        /**
         * A primitive boolean, so an instance built with the no-arg constructor has it set to
         * false rather than null.
         */
        boolean isEnabled;

        /**
         * An empty constructor for building the object before its fields are filled.
         */
        public VirtualNetworkSummary() {
        }

        /**
         * This constructor takes label before id, the reverse of the field order; swapping the
         * arguments compiles silently.
         */
        public VirtualNetworkSummary(String label, String id, VirtualNetwork.HTTPSStrategy httpsStrategy, VirtualNetwork.HTTPStrategy httpStrategy, boolean isEnabled, String publicDnsZone, String privateDnsZone, VirtualNetwork.DNSStrategy dnsStrategy) {
            this.label = label;
            this.id = id;
            this.httpsStrategy = httpsStrategy;
            this.httpStrategy = httpStrategy;
            this.isEnabled = isEnabled;
            this.publicDnsZone = publicDnsZone;
            this.privateDnsZone = privateDnsZone;
            this.dnsStrategy = dnsStrategy;
        }

        public VirtualNetworkSummary(String label, String id, VirtualNetwork.HTTPSStrategy httpsStrategy, VirtualNetwork.HTTPStrategy httpStrategy) {
            // Delegates with isEnabled false and null DNS zones and DNS strategy; for example,
            // passing ("Net A", "vn1", h, p) yields label "Net A", id "vn1", isEnabled false and
            // both zones null.
            this(label, id, httpsStrategy, httpStrategy, false, null, null, null);
        }
    }

    /**
     * Package-private and without the unused-warning suppression, unlike the two public summary
     * classes above.
     */
    static class SublicenseSummary {
        String id;
        String label;

        /**
         * This constructor also takes label before id, so callers must keep that order.
         */
        public SublicenseSummary(String label, String id) {
            this.label = label;
            this.id = id;
        }

        /**
         * The no-arg constructor leaves both fields null.
         */
        public SublicenseSummary() {
        }
    }

    @RequestMapping("/api/ui/instances/get-creation-data")
    public void getCreationData(final HttpServletRequest req, final HttpServletResponse resp) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        // The creation data is built only for the caller's tenant id.
        final InstanceCreationDataService.InstanceCreationData ret =
                instanceCreationDataService.getInstanceCreationData(authCtx.getTenantId());
        writeJSON(resp, ret);
    }

    @RequestMapping("/api/ui/instances/start-reprovision")
    public void startReprovision(final HttpServletRequest req, final HttpServletResponse resp, @RequestParam final String instanceId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        // This and the following start and refresh endpoints pass the full auth context and write
        // back whatever the reprovision service returns.
        writeJSON(resp, reprovisionService.startReprovision(authCtx, instanceId));
    }

    @RequestMapping("/api/ui/instances/start-deprovision")
    public void startDeprovision(final HttpServletRequest req, final HttpServletResponse resp, @RequestParam final String instanceId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        writeJSON(resp, reprovisionService.startDeprovision(authCtx, instanceId));
    }

    @RequestMapping("/api/ui/instances/start-delete")
    public void startDelete(final HttpServletRequest req, final HttpServletResponse resp, @RequestParam final String instanceId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        writeJSON(resp, reprovisionService.startDeleteInstance(authCtx, instanceId));
    }

    @RequestMapping("/api/ui/instances/refresh-load-balancer")
    public void refreshLoadBalancer(final HttpServletRequest req, final HttpServletResponse resp, @RequestParam final String instanceId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        writeJSON(resp, reprovisionService.refreshLoadBalancer(authCtx, instanceId));
    }

    @RequestMapping("/api/ui/instances/start-physical-start")
    public void startPhysicalStart(final HttpServletRequest req, final HttpServletResponse resp, @RequestParam final String instanceId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        writeJSON(resp, reprovisionService.startPhysicalStart(authCtx, instanceId));
    }

    @RequestMapping("/api/ui/instances/start-physical-stop")
    public void startPhysicalStop(final HttpServletRequest req, final HttpServletResponse resp, @RequestParam final String instanceId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        writeJSON(resp, reprovisionService.startPhysicalStop(authCtx, instanceId));
    }

    @RequestMapping("/api/ui/instances/start-physical-reboot")
    public void startPhysicalReboot(final HttpServletRequest req, final HttpServletResponse resp, @RequestParam final String instanceId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        writeJSON(resp, reprovisionService.startPhysicalReboot(authCtx, instanceId));
    }

    @RequestMapping("/api/ui/instances/start-restart-dss")
    public void startRestartDSS(final HttpServletRequest req, final HttpServletResponse resp, @RequestParam final String instanceId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        writeJSON(resp, reprovisionService.startDSSRestart(authCtx, instanceId));
    }

    @RequestMapping("/api/ui/instances/fetch-agent-logs")
    public void fetchAgentLogs(final HttpServletRequest req, final HttpServletResponse resp, @RequestParam final String instanceId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        // Fetching goes through the CRUD service with the full context; reading the fetched file
        // is handled by readAgentLogs and downloadAgentLogs.
        writeJSON(resp, instancesCRUDService.fetchAgentLogs(authCtx, instanceId));
    }

    @RequestMapping("/api/ui/instances/read-agent-logs")
    public void readAgentLogs(final HttpServletRequest req, final HttpServletResponse resp, @RequestParam final String instanceId, @RequestParam final int nbLines) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        // May return null, and both branches below handle that case.
        File agentLogFile = instancesCRUDService.getAgentLogFile(authCtx.getTenantId(), instanceId);
        final SmartLogTail logTail;
        if (agentLogFile != null) {
            // nbLines is passed through without any range check here; because the parameter is an
            // int, a non-numeric value fails Spring's binding before the handler runs.
            logTail = DKUtils.smartTailFile(agentLogFile, nbLines);
        } else {
            // When no file exists, an empty tail is written with a normal response instead of an
            // error, which keeps the client on a single response shape.
            logTail = new SmartLogTail();
        }
        writeJSON(resp, logTail);
    }

    @RequestMapping("/api/ui/instances/download-agent-logs")
    public void downloadAgentLogs(final HttpServletRequest req, final HttpServletResponse resp, @RequestParam final String instanceId) throws Exception {
        // Uses the no-XSRF variant, so a plain browser download without the XSRF token is
        // accepted; the tenant-admin check below still applies.
        FMAuthCtx authCtx = (FMAuthCtx) uiAuthService.getMandatoryUserNoXSRF(req);
        permissionsService.checkOwnTenantAdmin(authCtx);
        File agentLogFile = instancesCRUDService.getAgentLogFile(authCtx.getTenantId(), instanceId);
        if (agentLogFile != null) {
            // The content type must be set before the copy starts writing the body, after which
            // headers can no longer change.
            resp.setContentType("text/plain; charset=UTF-8");
            try (FileInputStream fis = new FileInputStream(agentLogFile)) {
                // The whole file is streamed to the response; try-with-resources closes only the
                // file stream, while the response stream is left to the servlet container.
                IOUtils.copy(fis, resp.getOutputStream());
            }
        } else {
            // Unlike readAgentLogs, a missing file is reported as a 404 with a plain-text message.
            resp.setStatus(404);
            // The status is set before the writer is used, because the status can only change
            // before the response is committed.
            resp.getWriter().write("Agent log file not found.");
        }
    }

    @RequestMapping("/api/ui/instances/disable-user")
    public void disableUser(final HttpServletRequest req, final HttpServletResponse resp, @RequestParam final String username, @RequestParam(value = "instanceId", required = false) final List<String> instanceIds) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        // The optional list, which may be null, is forwarded unchanged together with the full auth
        // context, so the command service decides what an absent list means.
        writeJSON(resp, commandService.disableUser(authCtx, username, instanceIds));
    }
}
