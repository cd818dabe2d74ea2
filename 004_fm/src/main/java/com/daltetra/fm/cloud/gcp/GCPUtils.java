package com.daltetra.fm.cloud.gcp;

import com.daltetra.dss.shadelib.com.google.api.services.compute.Compute;
import com.daltetra.dss.shadelib.com.google.api.services.compute.ComputeRequest;
import com.daltetra.dss.shadelib.com.google.api.services.compute.model.Operation;
import com.daltetra.dss.shadelib.com.google.api.services.compute.model.Zone;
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
     * Return the region from the zone
     */
    public static String getRegionOfZone(String projectId, String zone, Compute apiClient)
            throws InterruptedException, IOException, GeneralSecurityException {
        Zone zoneInfo = apiClient.zones().get(projectId, zone).execute();
        String regionSelfLink = zoneInfo.getRegion();
        // Greedy ".*" makes group 1 the last path segment, with an optional trailing slash. For
        // example, ".../regions/us-central1/" gives "us-central1".
        Pattern regionSelfLinkPattern = Pattern.compile(".*/([^/]+)/?");
        Matcher regionSelfLinkMatcher = regionSelfLinkPattern.matcher(regionSelfLink);
        if (regionSelfLinkMatcher.matches()) {
            return regionSelfLinkMatcher.group(1);
        } else {
            throw new IllegalArgumentException("Unable to find region for zone " + zone);
        }
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Waiting for an operation.
    // ----------------------------------------------------------------------------------------------------------------
    private static String getLastWordFromUrl(String url) {
        if (url != null) {
            String[] bits = url.split("/");
            url = bits[bits.length - 1];
        }
        return url;
    }

    /**
     * Runs the request once, then polls every 5 s until the status is DONE, with no overall
     * timeout. Operation errors are not checked here; waitForOperationOrThrow does that.
     */
    public static Operation waitForOperation(ComputeRequest<Operation> computeRequest, String projectId, Compute apiClient)
        throws InterruptedException, IOException {

        // Perform the initial request
        Operation operation = computeRequest.execute();

        // Find the identifier of the zone or region where the operation occurred.
        String zone = getLastWordFromUrl(operation.getZone());
        // Whichever of zone and region is set picks the endpoint getRefresh polls. If both are
        // blank, the operation is global.
        String region = getLastWordFromUrl(operation.getRegion());

        // Poll until the operation is done
        while (operation != null && !operation.getStatus().equalsIgnoreCase("DONE")) {

            // This is where we sleep for 5s *not* at the beginning of the method
            Thread.sleep(5000L);

            operation = getRefresh(zone, region, projectId, apiClient, operation.getName());
        }
        return operation;
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Waiting for an operation, then checking its errors
    // ----------------------------------------------------------------------------------------------------------------
    public static Operation waitForOperationOrThrow(ComputeRequest<Operation> computeRequest, String projectId, Compute apiClient)
            throws InterruptedException, IOException {
        Operation operation = waitForOperation(computeRequest, projectId, apiClient);
        if (operation != null) {
            throwIfError(operation);
        }
        return operation;
    }

    private static Operation getRefresh(String zone, String region, String projectId, Compute apiClient, String operation)
            throws IOException {
        // Zone takes precedence over region when both are set.
        if (StringUtils.isNotBlank(zone)) {
            Compute.ZoneOperations.Get get = apiClient.zoneOperations()
                    .get(projectId, zone, operation);
            return get.execute();

        } else if (StringUtils.isNotBlank(region)) {
            Compute.RegionOperations.Get get = apiClient.regionOperations()
                    .get(projectId, region, operation);
            return get.execute();
        } else {
            Compute.GlobalOperations.Get get = apiClient.globalOperations().get(projectId, operation);
            return get.execute();
        }
    }

    /**
     * Throws only when the error list is non-empty. A single error gives "Operation failed: CODE:
     * msg". Several are joined with " | ", and each is prefixed by a space.
     */
    private static void throwIfError(Operation operation) throws IOException {
        if (operation.getError() != null
                && operation.getError().getErrors() != null
                && !operation.getError().getErrors().isEmpty()) {
            List<Operation.Error.Errors> errors = operation.getError().getErrors();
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

    /**
     * Callback that fetches the current state of an operation from its name.
     */
    public interface OperationRefresh {
        Operation get(String operationName) throws IOException;
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Tags & Labels utilities
    // A CloudTag can go anywhere. Wherever the destination is, we might need to sanitize keys or values.
    // The destination here is Google Cloud and it has specifications concerning labels.
    // Sanitizing labels is performed when they are associated to the targeted resource.
    // ----------------------------------------------------------------------------------------------------------------

    /**
     * Sanitize a label value: lowercase, anything but [a-z0-9_-] replaced by '_'
     */
    public static String sanitizeLabel(String v) {
        if (StringUtils.isEmpty(v)) {
            return "";
        }
        // Label length is not limited. For example, "My Team.1" gives "my_team_1".
        return v.toLowerCase().replaceAll("[^a-z0-9_-]","_");
    }

    /**
     * Sanitize a label key: camel case to underscores, ':' to '-', then as a label value
     */
    public static String sanitizeKey(String v) {
        if (StringUtils.isEmpty(v)) {
            return "";
        }
        // Camel case must be split before lowercasing, or the word boundaries are lost. For
        // example, "fm:tenantId" gives "fm:tenant_id" here and then "fm-tenant_id".
        v = CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, v);
        // ':' becomes '-' here because the final regex would otherwise turn it into '_'.
        v = v.replace(":", "-");
        return v.toLowerCase().replaceAll("[^a-z0-9_-]","_");
    }

    /**
     * Get a Map of instance-scoped tags ready to apply on a resource
     */
    public static Map<String,String> getInstanceScopedTagsForResource(LogicalInstance li, CloudTagList additionalTags) {
        // Tags are added from most general to most specific: fixed ids, then tenant tags, then
        // instance tags, then the caller's tags.
        CloudTagList tags = new CloudTagList()
                .with("fm:tenantId", li.getTenant().getId())
                .with("fm:logicalInstanceId", li.getId())
                .with(CloudTagList.fromJSON(li.getTenant().getCloudTags()))
                .with(CloudTagList.fromJSON(li.getCloudTags()))
                .with(additionalTags);
        tags.deduplicate();
        return fromCloudTags(tags);
    }

    /**
     * Format appropriately a set of cloud tags
     */
    private static Map<String,String> fromCloudTags(CloudTagList tags) {
        // If two tags sanitize to the same key, for example "a.b" and "a_b", the later, more
        // specific tag wins. sanitizeLabel never returns null, which toMap would reject.
        return tags.stream().collect(Collectors.toMap(t -> sanitizeKey(t.key), t -> sanitizeLabel(t.value), (a, b) -> b));
    }


    // ----------------------------------------------------------------------------------------------------------------
    // GCP Project id depends on the target
    // ----------------------------------------------------------------------------------------------------------------

    public static String getInstanceProjectId(PhysicalInstance pi, FMSettings settings) {
        return getInstanceProjectId(pi.getLogicalInstance(), settings);
    }

    public static String getInstanceProjectId(LogicalInstance li, FMSettings settings) {
        return getInstanceProjectId(li.getVirtualNetwork(), li.getTenant(), settings);
    }

    /**
     * The given tenant is used instead of the logical instance's own tenant.
     */
    public static String getInstanceProjectId(PhysicalInstance pi, Tenant tenant, FMSettings settings) {
        return getInstanceProjectId(pi.getLogicalInstance(), tenant, settings);
    }

    public static String getInstanceProjectId(LogicalInstance li, Tenant tenant, FMSettings settings) {
        return getInstanceProjectId(li.getVirtualNetwork(), tenant, settings);
    }

    /**
     * GCP Project Id depends on the kind of object to be created, in this order :
     * VirtualNetwork created resources > VirtualNetwork's > Tenant > FM's
     */
    public static String getInstanceProjectId(VirtualNetwork vn, Tenant tenant, FMSettings settings) {
        // Blank values (null, empty or whitespace) fall through to the next level. The FM-wide
        // setting is returned as is, even if blank.
        if (StringUtils.isNotBlank(vn.getGcpProjectIdForCreatedResources())) {
            return vn.getGcpProjectIdForCreatedResources();
        }

        if (StringUtils.isNotBlank(vn.getGcpProjectId())) {
            return vn.getGcpProjectId();
        }

        if (StringUtils.isNotBlank(tenant.getGcpProjectId())) {
            return tenant.getGcpProjectId();
        }

        return settings.gcpSettings.projectId;
    }

    public static String getNetworkProjectId(VirtualNetwork vn, Tenant tenant, FMSettings settings) {
        return getNetworkProjectId(vn.getGcpProjectId(), tenant, settings);
    }

    /**
     * Unlike getInstanceProjectId, the created-resources project is not considered. The order is
     * the given id, then the tenant, then the FM settings.
     */
    public static String getNetworkProjectId(String projectId, Tenant tenant, FMSettings settings) {
        if (StringUtils.isNotBlank(projectId)) {
            return projectId;
        }

        if (StringUtils.isNotBlank(tenant.getGcpProjectId())) {
            return tenant.getGcpProjectId();
        }

        return settings.gcpSettings.projectId;
    }
}
