/*
 * Static helpers for Google Compute Engine. They resolve a zone's region and poll long-running
 * Operations until they are DONE, turning reported errors into IOException. They also sanitize tag
 * keys and values into label form, and choose the project id for instances and networks through a
 * chain of fallbacks. The class keeps no state, and each helper depends only on its arguments and
 * the API client it is given.
 */
package com.daltetra.fm.cloud.gcp;

import com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.compute.Compute;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.compute.ComputeRequest;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.compute.model.Operation;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.compute.model.Zone;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.PhysicalInstance;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.CloudTagList;
import com.daltetra.fm.model.settings.FMSettings;
import com.google.common.base.CaseFormat;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class GCPUtils {
    /**
     * The zone's region is a self link URL. The pattern keeps its last path segment and allows a
     * trailing slash, so ".../regions/us-central1/" gives "us-central1".
     */
    public static String getRegionOfZone(String projectId, String zone, Compute apiClient) throws InterruptedException, IOException, GeneralSecurityException {
        Zone zoneInfo = apiClient.zones().get(projectId, zone).execute();
        String regionSelfLink = zoneInfo.getRegion();
        Pattern regionSelfLinkPattern = Pattern.compile(".*/([^/]+)/?");
        Matcher regionSelfLinkMatcher = regionSelfLinkPattern.matcher(regionSelfLink);
        if (regionSelfLinkMatcher.matches()) {
            return regionSelfLinkMatcher.group(1);
        } else {
            throw new IllegalArgumentException("Unable to find region for zone " + zone);
        }
    }

    /**
     * "projects/p/zones/us-east1-b" gives "us-east1-b", and a null URL stays null.
     */
    private static String getLastWordFromUrl(String url) {
        if (url != null) {
            String[] bits = url.split("/");
            url = bits[bits.length - 1];
        }
        return url;
    }

    /**
     * Runs the request, then polls every 5 seconds with no limit on attempts until the status is
     * DONE or a refresh returns null. The zone and region are taken once from the first response
     * and decide which operations endpoint is polled.
     */
    public static Operation waitForOperation(ComputeRequest<Operation> computeRequest, String projectId, Compute apiClient) throws InterruptedException, IOException {
        Operation operation = computeRequest.execute();
        String zone = getLastWordFromUrl(operation.getZone());
        String region = getLastWordFromUrl(operation.getRegion());

        while (operation != null && !operation.getStatus().equalsIgnoreCase("DONE")) {
            Thread.sleep(5000);
            operation = getRefresh(zone, region, projectId, apiClient, operation.getName());
        }
        return operation;
    }

    public static Operation waitForOperationOrThrow(ComputeRequest<Operation> computeRequest, String projectId, Compute apiClient) throws InterruptedException, IOException {
        Operation operation = waitForOperation(computeRequest, projectId, apiClient);
        if (operation != null) {
            throwIfError(operation);
        }
        return operation;
    }

    private static Operation getRefresh(String zone, String region, String projectId, Compute apiClient, String operation) throws IOException {
        // A zonal operation is polled through zoneOperations, a regional one through
        // regionOperations, and one with neither is treated as global.
        if (StringUtils.isNotBlank(zone)) {
            Compute.ZoneOperations.Get get = apiClient.zoneOperations().get(projectId, zone, operation);
            return get.execute();
        } else if (StringUtils.isNotBlank(region)) {
            Compute.RegionOperations.Get get = apiClient.regionOperations().get(projectId, region, operation);
            return get.execute();
        } else {
            Compute.GlobalOperations.Get get = apiClient.globalOperations().get(projectId, operation);
            return get.execute();
        }
    }

    private static void throwIfError(Operation operation) throws IOException {
        if (operation.getError() != null
                && operation.getError().getErrors() != null
                && !operation.getError().getErrors().isEmpty()) {
            List<Operation.Error.Errors> errors = operation.getError().getErrors();
            // One error gives "Operation failed: CODE: msg". Several errors give "Operation
            // failed:  A: x |  B: y", with the extra space coming from each mapped entry.
            if (errors.size() == 1) {
                Operation.Error.Errors error = errors.get(0);
                throw new IOException("Operation failed: " + error.getCode() + ": " + error.getMessage());
            } else {
                throw new IOException("Operation failed: " + errors.stream()
                        .map(error -> " " + error.getCode() + ": " + error.getMessage())
                        .collect(Collectors.joining(" | ")));
            }
        }
    }

    public interface OperationRefresh {
        Operation get(String operationName) throws IOException;
    }

    /**
     * Lower-cases the value and turns every character outside a-z, 0-9, '_' and '-' into '_'. For
     * example, "Prod Env!" becomes "prod_env_". Null or empty input gives "", and the length is
     * not capped.
     */
    public static String sanitizeLabel(String v) {
        if (StringUtils.isEmpty(v)) return "";
        return v.toLowerCase().replaceAll("[^a-z0-9_-]", "_");
    }

    public static String sanitizeKey(String v) {
        if (StringUtils.isEmpty(v)) return "";

        // "CostCenter" becomes "cost_center". The result is then cut to 62 characters, and since
        // the later replacements swap characters one for one, it stays within that length. A ':'
        // becomes '-', so "team:owner" gives "team-owner".
        v = CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, v);
        v = v.substring(0, Math.min(v.length(), 63 - 1));
        v = v.replace(":", "-");

        return v.toLowerCase().replaceAll("[^a-z0-9_-]", "_");
    }

    public static Map<String, String> fromCloudTags(CloudTagList tags) {
        // If two tags sanitize to the same key, for example "a:b" and "a-b", the later, more
        // specific tag wins. Values are never null.
        return tags.stream().collect(Collectors.toMap(t -> GCPUtils.sanitizeKey(t.key), t -> GCPUtils.sanitizeLabel(t.value), (a, b) -> b));
    }

    /**
     * The instance overloads all reach the VirtualNetwork version through the logical instance's
     * network. The tenant comes from the logical instance unless one is passed.
     */
    public static String getInstanceProjectId(PhysicalInstance pi, FMSettings settings) {
        return getInstanceProjectId(pi.getLogicalInstance(), settings);
    }

    public static String getInstanceProjectId(LogicalInstance li, FMSettings settings) {
        return getInstanceProjectId(li.getVirtualNetwork(), li.getTenant(), settings);
    }

    public static String getInstanceProjectId(PhysicalInstance pi, Tenant tenant, FMSettings settings) {
        return getInstanceProjectId(pi.getLogicalInstance(), tenant, settings);
    }

    public static String getInstanceProjectId(LogicalInstance li, Tenant tenant, FMSettings settings) {
        return getInstanceProjectId(li.getVirtualNetwork(), tenant, settings);
    }

    /**
     * Returns which project id should be used for creation of resources required for an instance: the virtual network's
     * project for created resources, else the virtual network's project, else the cloud account's project, else the
     * system-wide default.
     */
    public static String getInstanceProjectId(VirtualNetwork vn, Tenant tenant, FMSettings settings) {
        if (StringUtils.isNotBlank(vn.getGcpProjectIdForCreatedResources())) {
            return vn.getGcpProjectIdForCreatedResources();
        }
        if (StringUtils.isNotBlank(vn.getGcpProjectId())) {
            return vn.getGcpProjectId();
        }
        // A project id set on the network's cloud account, or its virtual cloud account, is used
        // only when both network-level ids are blank.
        if (StringUtils.isNotBlank(vn.getCloudAccountOrVirtualCloudAccount().getGcpProjectId())) {
            return vn.getCloudAccountOrVirtualCloudAccount().getGcpProjectId();
        }
        return settings.gcpSettings.projectId;
    }

    public static String getNetworkProjectId(VirtualNetwork vn, Tenant tenant, FMSettings settings) {
        return getNetworkProjectId(vn.getGcpProjectId(), tenant, settings);
    }

    /**
     * Chooses the project for network-scoped resources such as DNS zones: the given id if not
     * blank, else the tenant's virtual cloud account project, else the global setting. Unlike
     * getInstanceProjectId, it ignores the project set for created resources.
     */
    public static String getNetworkProjectId(String projectId, Tenant tenant, FMSettings settings) {
        if (StringUtils.isNotBlank(projectId)) {
            return projectId;
        }
        if (StringUtils.isNotBlank(tenant.getVirtualCloudAccount(settings).getGcpProjectId())) {
            return tenant.getVirtualCloudAccount(settings).getGcpProjectId();
        }

        return settings.gcpSettings.projectId;
    }
}
