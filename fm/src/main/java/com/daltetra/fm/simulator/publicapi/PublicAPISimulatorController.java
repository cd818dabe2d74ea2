/*
 * Exposes the cloud simulator over HTTP under /api/public/simulator. Each handler reads its path
 * variable and, where needed, a JSON body through helpers inherited from PublicAPIControllerBase,
 * then makes exactly one call on the injected CloudSimulatorService and writes either the
 * service's result or a fixed reply as JSON. The controller keeps no simulator state of its own;
 * all of it lives in the service, which the GET and PUT on the root path copy out and replace. A
 * reply is written only after the service call returns, so an exception from the service leaves
 * the handler before any reply is written.
 */
package com.daltetra.fm.simulator.publicapi;

import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.fm.simulator.CloudSimulatorService;
import com.daltetra.fm.simulator.model.CloudSimulatorState;
import com.daltetra.fm.simulator.model.CloudVMState;

import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Every mutating endpoint answers with the JSON string "OK" once the service call returns without
 * throwing.
 */
@Controller
public class PublicAPISimulatorController extends PublicAPIControllerBase {

    /**
     * Shared by every mutating handler and passed to writeJSONString rather than writeJSON.
     */
    private static final String RESPONSE_OK = "OK";

    /**
     * Set by Spring field injection; no handler assigns or checks it, so every route depends on it
     * being filled before the first request.
     */
    @Autowired
    private CloudSimulatorService cloudSimulatorService;

    /**
     * GET returns the whole simulator state as JSON. A PUT of that same body restores it through
     * loadState.
     */
    @RequestMapping(value = "/api/public/simulator", method = RequestMethod.GET)
    public void saveSimulatorState(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The service's snapshot is written as returned, with no wrapper object around it.
        writeJSON(resp, cloudSimulatorService.saveState());
    }

    @RequestMapping(value = "/api/public/simulator", method = RequestMethod.PUT)
    public void loadSimulatorState(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The service is reached only after this binding returns, so the body is read in full
        // before any state is touched.
        CloudSimulatorState state = getRequestBodyAs(req, CloudSimulatorState.class);
        // The bound object goes to loadState as is; the controller does no merging or checks of
        // its own.
        cloudSimulatorService.loadState(state);
        writeJSONString(resp, RESPONSE_OK);
    }

    @RequestMapping(value = "/api/public/simulator/vms/{vmId}", method = RequestMethod.GET)
    public void getVM(HttpServletRequest req, HttpServletResponse resp, @PathVariable String vmId) throws Exception {
        // Whatever the service returns for this id is serialized directly; the controller does no
        // lookup or not-found handling itself.
        writeJSON(resp, cloudSimulatorService.executeGetVM(vmId));
    }

    @RequestMapping(value = "/api/public/simulator/vms/{vmId}", method = RequestMethod.DELETE)
    public void deleteVM(HttpServletRequest req, HttpServletResponse resp, @PathVariable String vmId) throws Exception {
        // The id comes straight from the path segment, with no parsing or validation here.
        cloudSimulatorService.executeDeleteVM(vmId);
        writeJSONString(resp, RESPONSE_OK);
    }

    /**
     * Body of the VM PATCH. A body without "state" leaves it null, and that null is passed on as
     * is.
     */
    private static class UpdateVMArgs {
        CloudVMState state;
    }
    @RequestMapping(value = "/api/public/simulator/vms/{vmId}", method = RequestMethod.PATCH)
    public void updateVM(HttpServletRequest req, HttpServletResponse resp, @PathVariable String vmId) throws Exception {
        // Only the "state" field of the body is kept on UpdateVMArgs; the service sees nothing
        // else from the request.
        UpdateVMArgs args = getRequestBodyAs(req, UpdateVMArgs.class);
        cloudSimulatorService.executeUpdateVMState(vmId, args.state);
        writeJSONString(resp, RESPONSE_OK);
    }

    /**
     * Each action route below maps to its own service method, and none of them reads a request
     * body.
     */
    @RequestMapping(value = "/api/public/simulator/vms/{vmId}/actions/start-agent", method = RequestMethod.POST)
    public void startAgent(HttpServletRequest req, HttpServletResponse resp, @PathVariable String vmId) throws Exception {
        cloudSimulatorService.executeStartAgent(vmId);
        writeJSONString(resp, RESPONSE_OK);
    }

    @RequestMapping(value = "/api/public/simulator/vms/{vmId}/actions/stop-agent", method = RequestMethod.POST)
    public void stopAgent(HttpServletRequest req, HttpServletResponse resp, @PathVariable String vmId) throws Exception {
        cloudSimulatorService.executeStopAgent(vmId);
        writeJSONString(resp, RESPONSE_OK);
    }

    @RequestMapping(value = "/api/public/simulator/vms/{vmId}/actions/start-agent-heartbeat", method = RequestMethod.POST)
    public void startAgentHeartbeat(HttpServletRequest req, HttpServletResponse resp, @PathVariable String vmId) throws Exception {
        // Starting and stopping the heartbeat go through one service call, told apart only by this
        // flag.
        cloudSimulatorService.executeStartStopAgentHeartbeat(vmId, true);
        writeJSONString(resp, RESPONSE_OK);
    }

    @RequestMapping(value = "/api/public/simulator/vms/{vmId}/actions/stop-agent-heartbeat", method = RequestMethod.POST)
    public void stopAgentHeartbeat(HttpServletRequest req, HttpServletResponse resp, @PathVariable String vmId) throws Exception {
        // Passing false here is what turns the shared heartbeat call into a stop.
        cloudSimulatorService.executeStartStopAgentHeartbeat(vmId, false);
        writeJSONString(resp, RESPONSE_OK);
    }

    @RequestMapping(value = "/api/public/simulator/vms/{vmId}/actions/start", method = RequestMethod.POST)
    public void startVM(HttpServletRequest req, HttpServletResponse resp, @PathVariable String vmId) throws Exception {
        // Like the agent actions, starting and stopping the VM take only the id; any effect on the
        // VM's state is up to the service.
        cloudSimulatorService.executeStartVM(vmId);
        writeJSONString(resp, RESPONSE_OK);
    }

    @RequestMapping(value = "/api/public/simulator/vms/{vmId}/actions/stop", method = RequestMethod.POST)
    public void stopVM(HttpServletRequest req, HttpServletResponse resp, @PathVariable String vmId) throws Exception {
        cloudSimulatorService.executeStopVM(vmId);
        writeJSONString(resp, RESPONSE_OK);
    }

    /**
     * Boxed Integers, so a field left out of the body arrives as null rather than 0. The service
     * gets both values as sent.
     */
    private static class UpdateDiskArgs {
        Integer sizeGB;
        Integer usedGB;
    }
    @RequestMapping(value = "/api/public/simulator/disks/{diskId}", method = RequestMethod.PATCH)
    public void updateDisk(HttpServletRequest req, HttpServletResponse resp, @PathVariable String diskId) throws Exception {
        // A body with only usedGB, for example, leaves sizeGB null.
        UpdateDiskArgs args = getRequestBodyAs(req, UpdateDiskArgs.class);
        // Both values go to the service in one call, nulls included, so deciding what a missing
        // field means is up to the service.
        cloudSimulatorService.executeUpdateDisk(diskId, args.sizeGB, args.usedGB);
        writeJSONString(resp, RESPONSE_OK);
    }

    @RequestMapping(value = "/api/public/simulator/variables", method = RequestMethod.PATCH)
    public void updateVariables(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The body is read as a flat map of variable names to values and handed over as one batch.
        Map<String, String> variables = getRequestBodyAs(req, Map.class);
        // The whole map is handed over in one call, so an empty JSON object results in a call with
        // an empty map.
        cloudSimulatorService.executeUpdateVariables(variables);
        writeJSONString(resp, RESPONSE_OK);
    }

}
