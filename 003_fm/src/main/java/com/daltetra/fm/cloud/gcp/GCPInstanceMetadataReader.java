/*
 * Finds the project, VPC network and subnetwork that the running Compute Engine VM is attached to.
 * It reads the project id, zone and instance name from the local metadata server through
 * getLocalMetadata. It then runs the gcloud CLI to describe the instance as JSON, and takes the
 * names from its first network interface. If the gcloud step fails, the method logs a warning and
 * returns an empty VirtualNetworkMetadata instead of throwing.
 */
package com.daltetra.fm.cloud.gcp;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.cloud.VirtualNetworkMetadata;
import com.daltetra.fm.server.FMApp;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class GCPInstanceMetadataReader {

    private static final Logger logger = Logger.getLogger("dku.fm.gcp.metadata");

    /**
     * Each failed metadata read yields "", so a later trim and substring still work. Failures in
     * running or parsing gcloud return the empty result. A reply without networkInterfaces, or
     * with an empty list, throws out of the method instead.
     */
    public VirtualNetworkMetadata getVirtualNetworkMetadata() {
        VirtualNetworkMetadata result = new VirtualNetworkMetadata();
        String projectId = getLocalMetadata("/project/project-id").trim();
        String zoneResource = getLocalMetadata("/instance/zone").trim();
        // The zone comes back as a resource path such as "projects/123/zones/europe-west1-b", and
        // the text after the last slash is "europe-west1-b". On an empty string, lastIndexOf gives
        // -1, so the substring starts at 0 and the zone stays "".
        String zone = zoneResource.substring(zoneResource.lastIndexOf('/') + 1);
        String instance = getLocalMetadata("/instance/name").trim();
        logger.info("Sniffing network/subnetwork of " + instance + " in " + zone + " of " + projectId);
        JsonObject info;
        try {
            // Build environment for gcloud, inheriting the current process environment
            final Map<String, String> envVars = new HashMap<>(System.getenv());

            ProxySettings proxySettings = FMApp.getFMSettingsUnsafe().proxySettings;
            // Pass the proxy to gcloud as an HTTP proxy when cloud proxy is enabled
            if (FMApp.isCloudProxyEnabled() && proxySettings.hasProxy()) {
                envVars.put("http_proxy", "http://" + proxySettings.getAsString());
                envVars.put("https_proxy", "http://" + proxySettings.getAsString());
            }

            DKUtils.ExecutionResults cmdResult = DKUtils.execAndGetOutputAndErrors(new String[]{
                    "gcloud", "compute", "instances", "describe", instance,
                    "--project", projectId,
                    "--zone", zone,
                    "--format=json"
            }, envVars);

            // A non-zero exit status means gcloud could not describe the instance. Its output is
            // logged, and the caller gets no network data.
            if (cmdResult.rv != 0) {
                logger.warn("Failed to get instance info: " + JSON.log(cmdResult));
                return result;
            }

            // Malformed JSON throws here and is caught below, giving the same empty result as a
            // failed command.
            info = JSON.parse(cmdResult.out, JsonObject.class);
        } catch (Exception e) {
            logger.warn("Failed to get instance info", e);
            return result;
        }
        // networkInterfaces[] describes the network, but we only consider the first one
        JsonArray networkInterfacesInfo = info.getAsJsonArray("networkInterfaces");
        JsonObject networkInterfaceInfo = networkInterfacesInfo.get(0).getAsJsonObject();
        String networkResource = networkInterfaceInfo.getAsJsonPrimitive("network").getAsString();
        String subnetworkResource = networkInterfaceInfo.getAsJsonPrimitive("subnetwork").getAsString();

        // Try and extract project ID from network resource, which may differ from the instance project ID.
        // Resource format is ".../projects/<project-id>/global/networks/<network-name>"
        Pattern projectIdPattern = Pattern.compile("^.*projects/([^/]+)/global/networks/.*$");
        Matcher projectIdMatcher = projectIdPattern.matcher(networkResource);
        if (projectIdMatcher.matches()) {
            result.gcpProjectId = projectIdMatcher.group(1);
        } else {
            // Fallback on instance project id
            result.gcpProjectId = projectId;
        }
        // Both names are the last path segment: ".../networks/vpc-a" gives "vpc-a", and
        // ".../regions/europe-west1/subnetworks/sub-a" gives "sub-a".
        result.gcpNetwork = networkResource.substring(networkResource.lastIndexOf('/') + 1);
        result.gcpSubnetwork = subnetworkResource.substring(subnetworkResource.lastIndexOf('/') + 1);

        return result;
    }

    /**
     * Fetches one value from the metadata server, where path is appended to the v1 root, for
     * example "/instance/name". The server answers only requests that carry the Metadata-Flavor:
     * Google header. Any non-200 status or IOException is logged and gives "", never null. Only a
     * connect timeout is set, so a server that accepts the connection and then stalls is waited on
     * under the default read behaviour.
     */
    public static String getLocalMetadata(String path) {
        try {
            URL url = new URL("http://metadata.google.internal/computeMetadata/v1" + path);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(15_000);
            con.setRequestProperty("Metadata-Flavor", "Google");
            int statusCode = con.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                    StringBuilder response = new StringBuilder();
                    String inputLine;
                    // readLine drops line terminators, so a multi-line value comes back joined
                    // into one line.
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    return response.toString();
                }
            } else {
                logger.warn("Unable to retrieve local metadata, HTTP " + statusCode + " : " + con.getResponseMessage());
            }
        } catch (IOException e) {
            logger.warn("Unable to retrieve local metadata " + path, e);
        }
        return "";
    }
}
