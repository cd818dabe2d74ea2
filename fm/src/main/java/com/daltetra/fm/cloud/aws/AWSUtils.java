/*
 * Turns FM model objects into AWS inputs. It builds account and authentication descriptors for
 * AWSClientService from a cloud account, decrypting stored secrets when the account is flagged
 * encrypted. It also builds EC2 tags, as SDK v2 tag sets and SDK v1 tag specifications. The tag
 * builders merge several CloudTagLists in a fixed order, deduplicate them with
 * CloudTagList.deduplicate, and send null or empty values as empty strings. The instance-scoped
 * and network-scoped variants also add fm:tenantId and an fm: id tag for the owning object.
 */
package com.daltetra.fm.cloud.aws;

import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.ResourceType;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.Tag;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.TagSpecification;
import com.daltetra.fm.cloud.CloudCryptoService;
import com.daltetra.fm.cloud.CloudCryptoServiceInterface;
import com.daltetra.fm.model.db.CloudAccount;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.CloudTag;
import com.daltetra.fm.model.published.CloudTagList;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class AWSUtils {

	public static final String NAME_TAG_KEY = "Name";

	/**
	 * The account of the network (or the tenant's own), in the network's region (or the one of the settings).
	 */
	public static AWSClientService.Account buildAWSAccount(VirtualNetwork vn, CloudCryptoService cryptoService, FMSettings settings) {
		return buildAWSAccount(vn.getCloudAccountOrVirtualCloudAccount(), vn.getAwsRegionOrSettingsDefault(settings), cryptoService);
	}

	/**
	 * Convenience overload that reads the current FM settings for the region fallback.
	 */
	public static AWSClientService.Account buildAWSAccount(VirtualNetwork vn, CloudCryptoService cryptoService) {
		return buildAWSAccount(vn, cryptoService, FMApp.getFMSettingsUnsafe());
	}

	public static AWSClientService.Account buildAWSAccount(CloudAccount cloudAccount, String region, CloudCryptoService cryptoService) {
		// The account label is carried along with the region and the authentication info.
		return new AWSClientService.Account(region, cloudAccount.getLabel(), buildAWSAuthenticationInfo(cloudAccount, cryptoService));
	}

	/**
	 * Empty for the default instance credentials. Secrets of an encrypted account are decrypted first.
	 */
	public static Optional<AWSClientService.AuthenticationInfo> buildAWSAuthenticationInfo(CloudAccount cloudAccount, CloudCryptoServiceInterface cryptoService) {
		// A null mode is checked before the switch, because switching on a null enum throws
		// NullPointerException.
		if (cloudAccount.getAwsAuthenticationMode() == null) {
			return Optional.empty();
		}
		switch (cloudAccount.getAwsAuthenticationMode()) {
		case IAM_ROLE:
			// Only the external id is decrypted, not the role ARN. After decryption a blank value
			// becomes an empty Optional; for example, "  " trims to null and gives
			// Optional.empty().
			return Optional.of(new AWSClientService.IamRole(cloudAccount.getAwsIAMRoleARN(),
					Optional.ofNullable(StringUtils.trimToNull(decryptIfNeeded(cloudAccount, cloudAccount.getAwsIAMRoleExternalId(), cryptoService)))));
		case KEYPAIR:
			// Only the secret key is decrypted; the access key id is used exactly as stored.
			return Optional.of(new AWSClientService.KeyPair(cloudAccount.getAwsAccessKeyId(),
					decryptIfNeeded(cloudAccount, cloudAccount.getAwsSecretAccessKey(), cryptoService)));
		default:
			return Optional.empty();
		}
	}

	private static String decryptIfNeeded(CloudAccount cloudAccount, String value, CloudCryptoServiceInterface cryptoService) {
		// Null or empty values skip the decrypt call even on encrypted accounts, so nothing is
		// sent to KMS for them. Decryption uses the account's tenant.
		return cloudAccount.isEncrypted() && StringUtils.isNotEmpty(value) ? cryptoService.decrypt(cloudAccount.getTenant(), value) : value;
	}

	/**
	 * SDK v2 tags, one per key (the last value given for a key wins). Null or empty values become "".
	 */
	public static Set<com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.Tag> getTags(CloudTagList cloudTags) {
		// Deduplicates a freshly built list rather than calling deduplicate on the argument
		// itself.
		CloudTagList tags = new CloudTagList().with(cloudTags);
		tags.deduplicate();
		return tags.stream()
				.map(tag -> com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.Tag.builder()
						.key(tag.key).value(StringUtils.defaultIfEmpty(tag.value, "")).build())
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	public static com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.TagSpecification getTagSpecification(
			com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.ResourceType resourceType, CloudTagList cloudTags) {
		return com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.TagSpecification.builder()
				.resourceType(resourceType).tags(getTags(cloudTags)).build();
	}

	/**
	 * Same as getTagSpecification, with a Name tag that overrides any Name among the given tags.
	 */
	public static com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.TagSpecification getTagsWithName(
			com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.ResourceType resourceType, String name, CloudTagList cloudTags) {
		return getTagSpecification(resourceType, new CloudTagList().with(cloudTags).with(NAME_TAG_KEY, name));
	}

	/**
	 * Builds the tag specification for an AWS resource linked to this logical instance.
	 */
	public static TagSpecification getInstanceScopedTagsForResource(LogicalInstance li, ResourceType resourceType, String resourceName, CloudTagList additionalTags) {
		// Merge order is the two fm: id tags, then the tenant's JSON tags, then the instance's,
		// then the additional tags, and Name is appended last when given.
		final CloudTagList tags = new CloudTagList()
			.with("fm:tenantId", li.getTenant().getId())
			.with("fm:logicalInstanceId", li.getId())
			.with(CloudTagList.fromJSON(li.getTenant().getCloudTags()))
			.with(CloudTagList.fromJSON(li.getCloudTags()))
			.with(additionalTags);
		// A null resource name adds no Name tag, leaving any Name that came from the merged lists.
		if (resourceName != null) {
			tags.add(new CloudTag("Name", resourceName));
		}
		tags.deduplicate();
		return fromCloudTags(resourceType, tags);
	}
	
	/**
	 * Unlike the instance variant, the network's own tags come before the tenant's tags here.
	 */
	public static TagSpecification getVirtualNetworkScopedTagsForResource(VirtualNetwork vn, ResourceType resourceType, String resourceName, CloudTagList additionalTags) {
		final CloudTagList tags = new CloudTagList()
			.with("fm:tenantId", vn.getTenant().getId())
			.with("fm:virtualNetworkId", vn.getId())
			.with(CloudTagList.fromJSON(vn.getCloudTags()))
			.with(CloudTagList.fromJSON(vn.getTenant().getCloudTags()))
			.with(additionalTags);
		if (resourceName != null) {
			tags.add(new CloudTag("Name", resourceName));
		}
		tags.deduplicate();
		return fromCloudTags(resourceType, tags);
	}
	
	/**
	 * Converts each tag to SDK v1 form in list order, turning null or empty values into "".
	 */
	private static TagSpecification fromCloudTags(ResourceType resourceType, CloudTagList tags) {
		TagSpecification ts = new TagSpecification();
		ts.withResourceType(resourceType);
		for (CloudTag tag : tags) {
			ts.withTags(new Tag().withKey(tag.key).withValue(StringUtils.defaultIfEmpty(tag.value, "")));
		}
		return ts;
	}
}
