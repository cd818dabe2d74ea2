/*
 * Reads the local Azure instance metadata endpoint and returns its body, either as raw text or as
 * parsed JSON. An error status or I/O failure gives an empty string or empty JSON object instead
 * of an exception.
 */
package com.daltetra.fm.cloud.azure;

import com.daltetra.fm.cloud.aws.AWSInstanceMetadataReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class AzureInstanceMetadataReader {
    public static JSONObject getInstanceMetadata() {
        String response = getLocalMetadata("instance");
        // A blank body, which getLocalMetadata returns on any failure, becomes an empty object
        // rather than a parse error.
        if (StringUtils.isNotBlank(response)) {
            return new JSONObject(response);
        }
        return new JSONObject();
    }

    public static String getLocalMetadata(String path) {
        try {
            // The base address comes from AWSInstanceMetadataReader.METADATA_URL; a path of
            // "instance" gives "<base>/metadata/instance?api-version=2020-06-01".
            URL url = new URL(String.format("%s/metadata/%s?api-version=2020-06-01", AWSInstanceMetadataReader.METADATA_URL, path));
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            // Azure's metadata service rejects requests that lack the Metadata: true header.
            con.setRequestProperty("Metadata", "true");
            con.setConnectTimeout(15 * 1000);
            // Any status other than 200 yields an empty string, which callers treat the same as a
            // failed connection.
            if (con.getResponseCode() != 200) {
                return "";
            } else {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                    String inputLine;
                    StringBuilder response = new StringBuilder();
                    while ((inputLine = in.readLine()) != null) {
                        // Lines are joined without separators, which keeps JSON content intact.
                        response.append(inputLine);
                    }
                    return response.toString();
                }
            }
        } catch (IOException e) {
            // I/O errors are logged with the path and absorbed, so callers never see an exception
            // from this method.
            logger.warn("Unable to retrieve local metadata " + path, e);
            return "";
        }
    }

    private static final Logger logger = Logger.getLogger("dku.fm.azure.metadata");
}
