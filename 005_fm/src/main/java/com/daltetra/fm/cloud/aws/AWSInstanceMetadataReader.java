/*
 * Reads the VPC id and subnet id of the machine it runs on from the AWS instance metadata service.
 * A session token is first obtained with a PUT and then sent with each GET. The first listed
 * network interface MAC decides which interface's vpc-id and subnet-id are read. Both helpers go
 * through the configured proxy when the cloud proxy is enabled. On failure they log a warning and
 * return an empty string instead of throwing.
 */
package com.daltetra.fm.cloud.aws;

import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.fm.cloud.VirtualNetworkMetadata;
import com.daltetra.fm.server.FMApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class AWSInstanceMetadataReader {

	public VirtualNetworkMetadata getVirtualNetworkMetadata() {
		final VirtualNetworkMetadata result = new VirtualNetworkMetadata();
		final String imds_token = getIMDSToken();
		// split on an empty response gives one empty element, so a failed lookup leaves mac blank
		// and both fields unset; with several interfaces only the first listed MAC is used.
		String mac = getLocalMetadata("/meta-data/network/interfaces/macs", imds_token).split("\n")[0];
		if (StringUtils.isNotBlank(mac)) {
			// Taking element 0 drops the trailing newline that getLocalMetadata appends.
			result.awsVpcId = getLocalMetadata("/meta-data/network/interfaces/macs/" + mac + "/vpc-id", imds_token).split("\n")[0];
			result.awsSubnetId = getLocalMetadata("/meta-data/network/interfaces/macs/" + mac + "/subnet-id", imds_token).split("\n")[0];
		}
		return result;
	}

	private static String getIMDSToken() {
		try {
			URL url = new URL("http://169.254.169.254/latest/api/token");

			HttpURLConnection con;
			if (FMApp.isCloudProxyEnabled()) {
				con = (HttpURLConnection) url.openConnection(FMApp.getFMSettingsUnsafe().proxySettings.getProxy());
				con.setAuthenticator(ProxyUtils.getProxyAuthenticator(() -> FMApp.getFMSettingsUnsafe().proxySettings));
			} else {
				con = (HttpURLConnection) url.openConnection();
			}

			// The service issues a token only for a PUT that carries a TTL header; 21600 seconds
			// is six hours.
			con.setRequestMethod("PUT");
			con.setRequestProperty("X-aws-ec2-metadata-token-ttl-seconds", "21600");
			// 15-second connect timeout; no read timeout is set here.
			con.setConnectTimeout(15000);
			if (con.getResponseCode() == 200) {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
					// Lines are joined without separators, since the token is a single value.
					String inputLine; StringBuilder response = new StringBuilder();
					while ((inputLine = in.readLine()) != null) {
						response.append(inputLine);
					}
					return response.toString();
				}
			} else {
				logger.warn("Unable to retrieve IMDS Token. ResponseCode: " + con.getResponseCode());
				return "";
			}
		} catch (IOException e) {
			logger.warn("Unable to retrieve IMDS Token ", e);
			return "";
		}
	}

	/**
	 * Returns the response lines, each followed by a newline, or "" on failure.
	 */
	private static String getLocalMetadata(String path, String token) {
		try {
			URL url = new URL("http://169.254.169.254/latest" + path);

			HttpURLConnection con;
			if (FMApp.isCloudProxyEnabled()) {
				con = (HttpURLConnection) url.openConnection(FMApp.getFMSettingsUnsafe().proxySettings.getProxy());
				con.setAuthenticator(ProxyUtils.getProxyAuthenticator(() -> FMApp.getFMSettingsUnsafe().proxySettings));
			} else {
			 	con = (HttpURLConnection) url.openConnection();
			}

			// Each metadata read carries the token obtained by getIMDSToken.
			con.setRequestProperty("X-aws-ec2-metadata-token", token);
			con.setConnectTimeout(15000);
			if (con.getResponseCode() == 200) {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
					String inputLine; StringBuilder response = new StringBuilder();
					while ((inputLine = in.readLine()) != null) {
						// A newline is kept after each line so that callers can split list
						// responses; for example, two MACs come back as two lines.
						response.append(inputLine).append('\n');
					}
					return response.toString();
				}
			} else {
				logger.warn("Unable to retrieve local metadata " + path + " ResponseCode: " + con.getResponseCode());
				return "";
			}
		} catch (IOException e) {
			logger.warn("Unable to retrieve local metadata " + path, e);
			return "";
		}
	}

	private static final Logger logger  = Logger.getLogger("dku.fm.aws.metadata");
	
}
