package com.daltetra.fm.cloud.aws;

import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.ResourceType;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.Tag;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.TagSpecification;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.CloudTag;
import com.daltetra.fm.model.published.CloudTagList;

import org.apache.commons.lang.StringUtils;

/**
 * Builds EC2 tag specifications from FM tags.
 */
public class AWSUtils {

	/**
	 * Builds the tag specification for an AWS resource linked to this logical instance.
	 */
	public static TagSpecification getInstanceScopedTagsForResource(LogicalInstance li, ResourceType resourceType, String resourceName, CloudTagList additionalTags) {
		// Tags are added in order: FM ids, tenant tags, instance tags, caller tags, then Name.
		// deduplicate() settles repeated keys, so reordering these calls can change which value
		// survives.
		final CloudTagList tags = new CloudTagList()
			.with("fm:tenantId", li.getTenant().getId())
			.with("fm:logicalInstanceId", li.getId())
			.with(CloudTagList.fromJSON(li.getTenant().getCloudTags()))
			.with(CloudTagList.fromJSON(li.getCloudTags()))
			.with(additionalTags);
		// A null name adds no Name tag.
		if (resourceName != null) {
			tags.add(new CloudTag("Name", resourceName));
		}
		tags.deduplicate();
		return fromCloudTags(resourceType, tags);
	}
	
	public static TagSpecification getVirtualNetworkScopedTagsForResource(VirtualNetwork vn, ResourceType resourceType, String resourceName, CloudTagList additionalTags) {
		// Here the network's own tags come before the tenant's, the reverse of the instance-scoped
		// order.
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
	
	private static TagSpecification fromCloudTags(ResourceType resourceType, CloudTagList tags) {
		TagSpecification ts = new TagSpecification();
		ts.withResourceType(resourceType);
		for (CloudTag tag : tags) {
			// Null or empty values become "", so every tag carries a value.
			ts.withTags(new Tag().withKey(tag.key).withValue(StringUtils.defaultIfEmpty(tag.value, "")));
		}
		return ts;
	}
}
