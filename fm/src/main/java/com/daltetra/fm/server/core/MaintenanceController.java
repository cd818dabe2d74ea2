/*
 * REST endpoints through which a tenant administrator lists, starts, fetches, downloads and
 * deletes diagnoses, delegating storage and lookup to DiagnosisService. Every endpoint
 * authenticates the user and runs checkOwnTenantAdmin first. The single-diagnosis endpoints
 * resolve the name from the path through checkDiagnosisExist, then act on that diagnosis's file.
 */
package com.daltetra.fm.server.core;

import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.security.FMPermissionsService;
import com.daltetra.fm.server.security.FMUIAuthService;

import java.util.Comparator;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class MaintenanceController extends DIPInternalControllerBase {

    private static final String MAX_NUMBER_DIAGNOSES = "20";

    @Autowired
    private FMUIAuthService uiAuthService;
    @Autowired
    private FMPermissionsService permissionsService;
    @Autowired
    private DiagnosisService diagnosisService;

    @RequestMapping(value = "/api/ui/maintenance/diagnoses", method = RequestMethod.GET)
    public void getDiagnoses(HttpServletRequest req, HttpServletResponse resp, @RequestParam(defaultValue = MAX_NUMBER_DIAGNOSES) Integer limit) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        // Sorts the diagnoses in reverse natural order and keeps the first limit of them. For
        // example, with 25 diagnoses and the default limit of 20, the 20 that sort highest are
        // returned. A limit of 0 gives an empty list, and a negative limit makes Stream.limit
        // throw IllegalArgumentException.
        writeJSON(resp, diagnosisService.getDiagnoses().values().stream().sorted(Comparator.reverseOrder()).limit(limit).collect(Collectors.toList()));
    }

    @RequestMapping(value = "/api/ui/maintenance/diagnoses", method = RequestMethod.POST)
    public void startDiagnosis(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        writeJSON(resp, diagnosisService.startDiagnosis(authCtx));
    }

    @RequestMapping(value = "/api/ui/maintenance/diagnoses/{diagnosisName}", method = RequestMethod.GET)
    public void getDiagnosis(HttpServletRequest req, HttpServletResponse resp, @PathVariable String diagnosisName) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        // The path name is resolved through the service before anything is returned, so an
        // arbitrary name is never used directly.
        Diagnosis diagnosis = diagnosisService.checkDiagnosisExist(diagnosisName);

        writeJSON(resp, diagnosis);
    }

    @RequestMapping(value = "/api/ui/maintenance/diagnoses/{diagnosisName}/zip", method = RequestMethod.GET, produces = "application/octet-stream")
    public void downloadDiagnosis(HttpServletRequest req, HttpServletResponse resp, @PathVariable String diagnosisName) throws Exception {
        // Uses the NoXSRF variant of the user lookup, unlike the other endpoints in this
        // controller.
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserNoXSRF(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        Diagnosis diagnosis = diagnosisService.checkDiagnosisExist(diagnosisName);

        // The content type is probed from the file, with a fallback supplied by the utility when
        // probing gives no answer. The download keeps the file's own name.
        String mimeType = DKUtils.probeContentTypeWithFallback(diagnosis.getFile());

        writeFileForDownload(resp, diagnosis.getFile(), mimeType, diagnosis.getFile().getName());
    }

    @RequestMapping(value = "/api/ui/maintenance/diagnoses/{diagnosisName}", method = RequestMethod.DELETE)
    public void deleteDiagnosis(HttpServletRequest req, HttpServletResponse resp, @PathVariable String diagnosisName) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        Diagnosis diagnosis = diagnosisService.checkDiagnosisExist(diagnosisName);

        // File.delete returns false instead of throwing when the file is not removed, so that
        // result is turned into an exception here. On success, the removed diagnosis is echoed
        // back.
        if (diagnosis.getFile().delete()) {
            writeJSON(resp, diagnosis);
        } else {
            throw new IllegalArgumentException("Couldn't delete diagnosis.");
        }
    }
}
