/*
 * Exposes the instance-management HTTP endpoints of the UI API, each a thin handler that does the
 * same three steps in order. It resolves the caller into an FMAuthCtx from the request, runs the
 * tenant-admin permission check, and then hands the tenant id or the whole context to one of the
 * injected services, whose result is written back as JSON. No handler keeps state between
 * requests; the autowired services are the only shared fields. Instance lookups are always keyed
 * by the caller's own tenant id, never by a tenant taken from the request.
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

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class InstancesController extends DIPInternalControllerBase {
	
    @Autowired
    private FMUIAuthService uiAuthService;
    @Autowired
    private DatabaseAccessService dbService;
    @Autowired
    private FMPermissionsService permissionsService;

    @Autowired
    private InstancesCRUDService instancesService;
    @Autowired
    private PhysicalInstanceCommandService commandService;
    @Autowired
    private PhysicalInstanceProvisioningService reprovisionService;
    @Autowired
    private InstanceSettingsTemplateCRUDService istCRUDService;
    @Autowired
    private InstancesEventLogService eventLogService;
    @Autowired
    private NodesDirectoryUpdateService nodesDiredctoryUpdateService;
    
    /**
     * Lists only the caller's tenant instances, since the tenant id comes from the auth context
     * rather than from a request parameter.
     */
    @RequestMapping("/api/ui/instances/list")
    public void listTenantInstances(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        List<PublicLogicalInstance> ret = instancesService.list(authCtx.getTenantId());
        writeJSON(resp, ret);
    }
    
    /**
     * The instance parameter is a JSON string, parsed into a PublicProtoLogicalInstance before the
     * caller is resolved. The tenant it is created under is taken from the auth context, not from
     * the payload.
     */
    @RequestMapping("/api/ui/instances/create")
    public void createInstance(HttpServletRequest req, HttpServletResponse resp, @RequestParam String instance) throws Exception {
    	PublicProtoLogicalInstance ppli = JSON.parse(instance, PublicProtoLogicalInstance.class);
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        PublicLogicalInstance pli = instancesService.create(authCtx.getTenantId(), ppli);
        writeJSON(resp, pli);
    }
    
    @RequestMapping("/api/ui/instances/get")
    public void getInstance(HttpServletRequest req, HttpServletResponse resp, @RequestParam String instanceId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        writeJSON(resp, instancesService.get(authCtx.getTenantId(), instanceId));
    }
        
    /**
     * Returns whatever getInitialAdminPassword yields for this tenant and instance, serialized as
     * JSON like the other handlers.
     */
    @RequestMapping("/api/ui/instances/get-initial-admin-password")
    public void getInitialPassword(HttpServletRequest req, HttpServletResponse resp, @RequestParam String instanceId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        writeJSON(resp, instancesService.getInitialAdminPassword(authCtx.getTenantId(), instanceId));
    }
        
    /**
     * Limited to POST, unlike the plain read endpoints. The full auth context, not just the tenant
     * id, is handed to the command service together with the target username and new password.
     */
    @RequestMapping(value="/api/ui/instances/reset-user-password", method=RequestMethod.POST)
    public void resetUserPassword(HttpServletRequest req, HttpServletResponse resp,
    		@RequestParam String instanceId,
    		@RequestParam String username,
    		@RequestParam String password) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        writeJSON(resp, commandService.resetUserPassword(authCtx, instanceId, username, password));
    }
        
        
    /**
     * POST-only. The command service receives the full auth context and the instance id and its
     * result is returned as JSON.
     */
    @RequestMapping(value="/api/ui/instances/replay-setup-actions", method=RequestMethod.POST)
    public void replaySetupActions(HttpServletRequest req, HttpServletResponse resp,
    		@RequestParam String instanceId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        writeJSON(resp, commandService.replaySetupActions(authCtx, instanceId));
    }
    
    /**
     * POST-only. The service method name is used as it stands, and its return value is serialized
     * directly as the reply.
     */
    @RequestMapping(value="/api/ui/instances/update-nodes-directory", method=RequestMethod.POST)
    public void updateNodesDirectory(HttpServletRequest req, HttpServletResponse resp,
    		@RequestParam String instanceId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        writeJSON(resp, nodesDiredctoryUpdateService.updateNodesDirectoryOnNode_Future(authCtx, instanceId));
    }
    
    /**
     * The parameter is a full PublicLogicalInstance as JSON. Its id, label and externalURL are
     * checked by the two service calls below before any database transaction is opened, so a
     * failed check leaves nothing to commit.
     */
    @RequestMapping("/api/ui/instances/save")
    public void saveInstance(HttpServletRequest req, HttpServletResponse resp, @RequestParam String instance) throws Exception {
    	PublicLogicalInstance dto = JSON.parse(instance, PublicLogicalInstance.class);
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        
        instancesService.checkIfInstanceCreatedAndLabelChanges(authCtx.getTenantId(), dto.id, dto.label);
        instancesService.checkIfExternalURLIsValid(dto.externalURL);
        
        // The update runs in a read-write transaction opened by try-with-resources. The JSON reply
        // is written inside it, before commit is called; if update throws, commit is skipped and
        // the transaction is only closed.
        try(DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
        	writeJSON(resp, instancesService.update(authCtx.getTenantId(), dto));
            rwt.commit();
        }
    }

    /**
     * Status comes from the provisioning service, which is also used by the start-* endpoints
     * below.
     */
    @RequestMapping("/api/ui/instances/get-physical-instance-status")
    public void getPhysicalInstanceStatus(HttpServletRequest req, HttpServletResponse resp, @RequestParam String instanceId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        writeJSON(resp, reprovisionService.getStatus(authCtx.getTenantId(), instanceId));
    }
    
    /**
     * getInternal returns the stored LogicalInstance entity, which getInstanceLog needs to filter
     * events. The limit of 100 means at most the 100 newest events are requested, since the log
     * query orders by timestamp descending.
     */
    @RequestMapping("/api/ui/instances/get-events-log")
    public void getEventsLog(HttpServletRequest req, HttpServletResponse resp, @RequestParam String instanceId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        
        LogicalInstance li = instancesService.getInternal(authCtx.getTenantId(), instanceId);
        writeJSON(resp, eventLogService.getInstanceLog(li, 100));
    }
    
    /**
     * Plain holder of an id and a label. The no-argument constructor leaves both fields null.
     */
    public static class IdAndLabel {
    	String id;
    	String label;
    	
    	public IdAndLabel() {}
    	public IdAndLabel(String id, String label) {
    		this.id = id;
    		this.label = label;
    	}
    }
    
    /**
     * Holder for a virtual network's id, label and its two strategy enums. The four-argument
     * constructor takes label before id, the opposite of the field order, so callers must pass
     * arguments in the constructor's order.
     */
    static class VirtualNetworkSummary {
    	String id;
    	String label;
    	VirtualNetwork.HTTPSStrategy httpsStrategy;
    	VirtualNetwork.HTTPStrategy httpStrategy;
    	
    	public VirtualNetworkSummary() {
    	}
    	
    	public VirtualNetworkSummary(String label, String id, VirtualNetwork.HTTPSStrategy httpsStrategy, VirtualNetwork.HTTPStrategy httpStrategy) {
    		this.label = label;
    		this.id = id;
    		this.httpsStrategy = httpsStrategy;
    		this.httpStrategy = httpStrategy;
    	}
    }
    
    /**
     * Holder for a sublicense id and label; as with VirtualNetworkSummary, the constructor takes
     * label first and id second.
     */
    static class SublicenseSummary {
    	String id;
    	String label;
    	
    	public SublicenseSummary() {
    	}
    	
    	public SublicenseSummary(String label, String id) {
    		this.label = label;
    		this.id = id;
    	}
    }
    
    
    
    /**
     * Gathers everything the creation form needs for this tenant through the static
     * CreationDataUtils helper, rather than through an injected service.
     */
    @RequestMapping("/api/ui/instances/get-creation-data")
    public void getCreationData(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        
        CreationDataUtils.InstanceCreationData ret = CreationDataUtils.getInstanceCreationData(authCtx.getTenantId());
        
        writeJSON(resp, ret);
    }
    

    /**
     * Each start-* handler below passes the full auth context and the instance id to the
     * provisioning service and returns that service's result as JSON, so they differ only in the
     * service method called.
     */
    @RequestMapping("/api/ui/instances/start-reprovision")
    public void startReprovision(HttpServletRequest req, HttpServletResponse resp, @RequestParam String instanceId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        writeJSON(resp, reprovisionService.startReprovision(authCtx, instanceId));
    }
    
    @RequestMapping("/api/ui/instances/start-deprovision")
    public void startDeprovision(HttpServletRequest req, HttpServletResponse resp, @RequestParam String instanceId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        writeJSON(resp, reprovisionService.startDeprovision(authCtx, instanceId));
    }
    
    @RequestMapping("/api/ui/instances/start-delete")
    public void startDelete(HttpServletRequest req, HttpServletResponse resp, @RequestParam String instanceId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        writeJSON(resp, reprovisionService.startDeleteInstance(authCtx, instanceId));
    }
    
    @RequestMapping("/api/ui/instances/start-physical-start")
    public void startPhysicalStart(HttpServletRequest req, HttpServletResponse resp, @RequestParam String instanceId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        writeJSON(resp, reprovisionService.startPhysicalStart(authCtx, instanceId));
    }
    @RequestMapping("/api/ui/instances/start-physical-stop")
    public void startPhysicalStop(HttpServletRequest req, HttpServletResponse resp, @RequestParam String instanceId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        writeJSON(resp, reprovisionService.startPhysicalStop(authCtx, instanceId));
    }
    @RequestMapping("/api/ui/instances/start-physical-reboot")
    public void startPhysicalReboot(HttpServletRequest req, HttpServletResponse resp, @RequestParam String instanceId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        writeJSON(resp, reprovisionService.startPhysicalReboot(authCtx, instanceId));
    }
    @RequestMapping("/api/ui/instances/start-restart-dss")
    public void startRestartDSS(HttpServletRequest req, HttpServletResponse resp, @RequestParam String instanceId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        writeJSON(resp, reprovisionService.startDSSRestart(authCtx, instanceId));
    }
    

    /**
     * Hands the full auth context to the CRUD service, unlike readAgentLogs and downloadAgentLogs,
     * which only pass the tenant id to read an existing file.
     */
    @RequestMapping("/api/ui/instances/fetch-agent-logs")
    public void fetchAgentLogs(HttpServletRequest req, HttpServletResponse resp, @RequestParam String instanceId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        
        writeJSON(resp, instancesService.fetchAgentLogs(authCtx, instanceId));
    }
    
    /**
     * nbLines is passed straight to the tail helper as the number of lines to read. When no agent
     * log file is known for the instance, an empty SmartLogTail is returned instead of an error,
     * so the client always receives a JSON object.
     */
    @RequestMapping("/api/ui/instances/read-agent-logs")
    public void readAgentLogs(HttpServletRequest req, HttpServletResponse resp, @RequestParam String instanceId, @RequestParam int nbLines) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        
        File agentLogFile = instancesService.getAgentLogFile(authCtx.getTenantId(), instanceId);
        SmartLogTail logTail;
        if (agentLogFile != null)
        	logTail = DKUtils.smartTailFile(agentLogFile, nbLines);
        else
        	logTail = new SmartLogTail();
        writeJSON(resp, logTail);
    }
    
    /**
     * Resolves the caller with getMandatoryUserNoXSRF and a cast, unlike every other handler here.
     * The reply is raw text rather than JSON.
     */
    @RequestMapping("/api/ui/instances/download-agent-logs")
    public void downloadAgentLogs(HttpServletRequest req, HttpServletResponse resp, @RequestParam String instanceId) throws Exception {
        FMAuthCtx authCtx = (FMAuthCtx) uiAuthService.getMandatoryUserNoXSRF(req);
        permissionsService.checkOwnTenantAdmin(authCtx);
        
        File agentLogFile = instancesService.getAgentLogFile(authCtx.getTenantId(), instanceId);
        if (agentLogFile != null) {
            resp.setContentType("text/plain; charset=UTF-8");
	        // The file stream is closed by try-with-resources. The response output stream is left
	        // to the servlet container.
	        try(FileInputStream fis = new FileInputStream(agentLogFile)) {
	        	IOUtils.copy(fis, resp.getOutputStream());
	        }
        } else {
        	// A missing log file gives a 404 with a plain-text message instead of an empty body.
        	resp.setStatus(404);
        	resp.getWriter().write("Agent log file not found.");
        }
    }
    
    /**
     * instanceId may repeat to target several instances; because it is optional, instanceIds is
     * null when no instanceId is sent, and that null goes to disableUser unchanged.
     */
    @RequestMapping("/api/ui/instances/disable-user")
    public void disableUser(HttpServletRequest req, HttpServletResponse resp,
    		@RequestParam String username,
    		@RequestParam(value="instanceId",required=false) List<String> instanceIds) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        writeJSON(resp, commandService.disableUser(authCtx, username, instanceIds));
    }
}
