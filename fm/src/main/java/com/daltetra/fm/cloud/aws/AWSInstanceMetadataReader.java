/*
 * Reads the VPC id and subnet id of the machine's first network interface from the EC2 instance
 * metadata service. It uses the IMDSv2 flow: a PUT obtains a session token, and each later GET
 * sends that token in a header. Both HTTP helpers catch I/O errors and non-200 answers, log a
 * warning and return an empty string. So when the first interface can't be read, the result's AWS
 * fields stay unset. A failure on a later lookup sets that field to an empty string.
 */
package com.daltetra.fm.cloud.aws;

import com.daltetra.fm.cloud.VirtualNetworkMetadata;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class AWSInstanceMetadataReader {

	public VirtualNetworkMetadata getVirtualNetworkMetadata() {
		VirtualNetworkMetadata result = new VirtualNetworkMetadata();
		String imds_token = getIMDSToken();
		// The macs listing has one entry per line and only the first is used; with two interfaces,
		// the second line is ignored. An empty response splits into one empty string, which then
		// fails the blank check.
		String mac = getLocalMetadata("/meta-data/network/interfaces/macs", imds_token).split("\n")[0];
		if (StringUtils.isNotBlank(mac)) {
			result.awsVpcId = getLocalMetadata("/meta-data/network/interfaces/macs/"+ mac+"/vpc-id", imds_token).split("\n")[0];
			result.awsSubnetId = getLocalMetadata("/meta-data/network/interfaces/macs/"+ mac+"/subnet-id", imds_token).split("\n")[0];
		}
		return result;
	}

	private static String getIMDSToken(){
		// get token for IMDSv2
		try{
			final URL url = new URL(METADATA_URL + "/latest/api/token");
			final HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("PUT");
			// Requests a token valid for 21600 seconds (six hours). A new token is still requested
			// on every getVirtualNetworkMetadata call.
			con.setRequestProperty("X-aws-ec2-metadata-token-ttl-seconds", "21600");
			// Only connecting is bounded, at 15000 ms.
			con.setConnectTimeout(15000);
			if (con.getResponseCode() == 200) {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))){
					String inputLine;
					StringBuilder response = new StringBuilder();
					while ((inputLine = in.readLine()) != null) {
						// Token lines are joined with no separator.
						response.append(inputLine);
					}
					return response.toString();
				}
			} else {
				logger.warn("Unable to retrieve IMDS Token. ResponseCode: " + con.getResponseCode());
			}
		}catch(IOException e) {
			logger.warn("Unable to retrieve IMDS Token ", e);
		}
		return "";
	}
	
	private static String getLocalMetadata(String path, String token){
		try{
			final URL url = new URL(METADATA_URL + "/latest" + path);
			final HttpURLConnection con = (HttpURLConnection) url.openConnection();
			// When getIMDSToken failed, an empty token is sent in this header.
			con.setRequestProperty("X-aws-ec2-metadata-token", token);
			con.setConnectTimeout(15000);
			if (con.getResponseCode() == 200) {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))){
					String inputLine;
					StringBuilder response = new StringBuilder();
					while ((inputLine = in.readLine()) != null) {
						// Lines are rejoined with '\n' so callers can split list responses, and no
						// trailing newline is added.
						if (response.length() > 0) {
							response.append('\n');
						}
						response.append(inputLine);
					}
					return response.toString();
				}
			} else {
				logger.warn("Unable to retrieve local metadata " + path + " ResponseCode: " + con.getResponseCode());
			}
		}catch(IOException e) {
			logger.warn("Unable to retrieve local metadata " + path, e);
		}
		return "";
	}

	
	
	// The link-local metadata address; the setting points it elsewhere (this machine in tests and local runs).
	public static final String METADATA_URL = System.getProperty("dku.fm.instanceMetadataURL", "http://169.254.169.254");
	private static final Logger logger = Logger.getLogger("dku.fm.aws.metadata");
}
