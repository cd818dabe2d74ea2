/*
 * Finds which GCP project, network and subnetwork the current VM is attached to. It first reads
 * the VM's project id, zone and name from the local metadata server, then runs `gcloud compute
 * instances describe` on that VM and parses its first network interface. Any failure on the gcloud
 * step returns a result whose fields are left unset. Metadata reads never throw; they return an
 * empty string instead.
 */
package com.daltetra.fm.cloud.gcp;

import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.cloud.VirtualNetworkMetadata;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class GCPInstanceMetadataReader {

    private static final Logger logger = Logger.getLogger("dku.fm.gcp.metadata");


    public VirtualNetworkMetadata getVirtualNetworkMetadata() {
        VirtualNetworkMetadata result = new VirtualNetworkMetadata();

        // Find instance info (zone, name, project)
        String projectId = getLocalMetadata("/project/project-id").trim();
        // The metadata server returns the zone as a resource path. Only its last segment is kept,
        // for example "projects/123/zones/europe-west1-b" becomes "europe-west1-b". An empty
        // response stays empty, because lastIndexOf gives -1 and substring(0) is used.
        String zoneResource = getLocalMetadata("/instance/zone").trim();
        String zone = zoneResource.substring(zoneResource.lastIndexOf('/')+1);
        String instance = getLocalMetadata("/instance/name").trim();

        logger.info("Sniffing network/subnetwork of " + instance + " in " + zone + " of " + projectId);

        // Get instance info
        JsonObject info;
        try {
            // The full process environment is passed so that gcloud sees the same PATH and
            // configuration as this JVM.
            DKUtils.ExecutionResults cmdResult = DKUtils.execAndGetOutputAndErrors(new String[] {
                    "gcloud", "compute", "instances", "describe", instance,
                    "--project", projectId,
                    "--zone", zone,
                    "--format=json"
                }, System.getenv()
            );
            // A non-zero exit code and a parse or exec exception both lead to the same outcome: a
            // warning and the unfilled result.
            if (cmdResult.rv != 0) {
                logger.warn("Failed to get instance info: " + JSON.json(cmdResult));
                return result;
            }
            info = JSON.parse(cmdResult.out, JsonObject.class);
        } catch (Exception e) {
            logger.warn("Failed to get instance info", e);
            return result;
        }

        // Scan it
        JsonArray networkInterfacesInfo = info.getAsJsonArray("networkInterfaces");
        // Only the first network interface is read; any others are ignored.
        JsonObject networkInterfaceInfo = networkInterfacesInfo.get(0).getAsJsonObject();
        String networkResource = networkInterfaceInfo.getAsJsonPrimitive("network").getAsString();
        String subnetworkResource = networkInterfaceInfo.getAsJsonPrimitive("subnetwork").getAsString();
        // The network may belong to a different project than the VM. The project is taken from the
        // network self-link, for example ".../projects/host-proj/global/networks/default" gives
        // "host-proj". If the link does not match, the VM's own project is used.
        Pattern projectIdPattern = Pattern.compile("^.*projects/([^/]+)/global/networks/.*$");
        Matcher projectIdMatcher = projectIdPattern.matcher(networkResource);
        if (projectIdMatcher.matches()) {
            result.gcpProjectId = projectIdMatcher.group(1);
        } else {
            result.gcpProjectId = projectId;
        }
        // Network and subnetwork are reduced to the last segment of their self-links, for example
        // ".../subnetworks/sub-a" gives "sub-a".
        result.gcpNetwork = networkResource.substring(networkResource.lastIndexOf('/')+1);
        result.gcpSubnetwork = subnetworkResource.substring(subnetworkResource.lastIndexOf('/')+1);

        return result;
    }

    public static String getLocalMetadata(String path) {
        try {
            // The metadata server only answers requests that carry the "Metadata-Flavor: Google"
            // header. The connect timeout is 15 seconds.
            URL url = new URL("http://metadata.google.internal/computeMetadata/v1" + path);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(15000);
            con.setRequestProperty("Metadata-Flavor", "Google");

            int statusCode = con.getResponseCode();
            if (statusCode == 200) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                    StringBuilder response = new StringBuilder();
                    String inputLine;
                    // Lines are concatenated without separators, so a multi-line value comes back
                    // joined into one line.
                    while ((inputLine = reader.readLine()) != null) {
                        response.append(inputLine);
                    }
                    return response.toString();
                }
            } else {
                logger.warn("Unable to retrieve local metadata, HTTP " + statusCode + " : " + con.getResponseMessage());
                // A non-200 status and an I/O error both yield "". Callers then trim and use that
                // empty string as the value.
                return "";
            }
        } catch (IOException ex) {
            logger.warn("Unable to retrieve local metadata " + path, ex);
            return "";
        }
    }
}
