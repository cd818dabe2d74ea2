/*
 * Static helpers for Azure: choosing the resource group for created resources, building tag maps
 * that carry a Name tag, and building API credentials and the cloud environment from configuration
 * strings.
 */
package com.daltetra.fm.cloud.azure;

import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.CloudTag;
import com.daltetra.fm.model.published.CloudTagList;
import com.microsoft.azure.AzureEnvironment;
import com.microsoft.azure.credentials.ApplicationTokenCredentials;
import com.microsoft.azure.credentials.AzureTokenCredentials;
import com.microsoft.azure.credentials.MSICredentials;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class AzureUtils {

	public static String getResourceGroupForCreatedResources(VirtualNetwork vn) {
		// A blank created-resources group falls back to the network's own resource group.
		return StringUtils.defaultIfBlank(vn.getAzureRgNameForCreatedResources(), vn.getAzureRgName());
	}

	/**
	 * One value per key (the last one given wins), with a Name tag that overrides any Name among the given tags.
	 */
	public static Map<String, String> getTagsWithName(String name, CloudTagList cloudTags) {
		// Name is appended after the given tags, so it is the last Name entry that deduplicate
		// sees.
		final CloudTagList tags = new CloudTagList().with(cloudTags).with("Name", name);
		tags.deduplicate();
		return tags.asMap();
	}

	public static Map<String, String> getTagsForResource(LogicalInstance li,
														 String resourceName)
	{
		// Same tags with no additional ones.
		return getTagsForResource(li, resourceName, null);
	}

	public static Map<String, String> getTagsForResource(LogicalInstance li,
														 String resourceName,
														 CloudTagList additionalTags)
	{
		// Order of appending: the two fm identifiers, then additionalTags, then tenant tags, then
		// instance tags; deduplicate sees the entries in this order.
		final CloudTagList tags = new CloudTagList()
				.with("fm:tenantId", li.getTenant().getId())
				.with("fm:logicalInstanceId", li.getId())
				.with(additionalTags)
				.with(CloudTagList.fromJSON(li.getTenant().getCloudTags()))
				.with(CloudTagList.fromJSON(li.getCloudTags()));
		tags.deduplicate();

		// A Name tag is added, at position 0, only when none of the merged tags already supplies
		// Name; a null resourceName adds nothing.
		if (!tags.hasTag("Name") && resourceName != null)
			tags.add(0, new CloudTag("Name", resourceName));

		return tags.asMap();
	}

	public static AzureTokenCredentials getTokenCredentials(String clientId,
														String domain,
														String certificatePath,
														String password,
														String secret,
														String environment,
														String managedIdentityId)
	{
		// Precedence: a managed identity ID wins; otherwise an empty secret means certificate
		// authentication, and a non-empty secret means secret authentication.
		if (StringUtils.isNotEmpty(managedIdentityId)) {
			return new MSICredentials(getAzureEnvironment(environment)).withIdentityId(managedIdentityId);
		} else if (StringUtils.isEmpty(secret)) {
			if (StringUtils.isEmpty(certificatePath))
				throw new IllegalStateException("CertificatePath cannot be null if secret is null");

			try {
				// The whole certificate file is read into memory and passed with its password.
				return new ApplicationTokenCredentials(clientId, domain, Files.readAllBytes(Paths.get(certificatePath)), password, getAzureEnvironment(environment));
			} catch (IOException e) {
				// A read failure becomes an IllegalArgumentException that names the certificate
				// path.
				throw new IllegalArgumentException("Cannot read certificate at address: " + certificatePath);
			}
		} else {
			return new ApplicationTokenCredentials(clientId, domain, secret, getAzureEnvironment(environment));
		}
	}

	public static AzureEnvironment getAzureEnvironment(String environment) {
		if (StringUtils.isEmpty(environment)){
			return AzureEnvironment.AZURE;
		}
		// The match ignores case, so "azure_china" selects AZURE_CHINA; null, empty or unknown
		// names select the public AZURE environment.
		switch (environment.toUpperCase()) {
			case "AZURE_CHINA":
				return AzureEnvironment.AZURE_CHINA;
			case "AZURE_GERMANY":
				return AzureEnvironment.AZURE_GERMANY;
			case "AZURE_US_GOVERNMENT":
				return AzureEnvironment.AZURE_US_GOVERNMENT;
			default:
				return AzureEnvironment.AZURE;
		}
	}
}
