/*
 * Builds EC2 SDK requests to describe instances, read one resource's tags, and add or remove tags.
 * The tag writers skip the call entirely when there are no tags. Other EC2 operations use the same
 * client through getClient. Under @NullMarked, arguments are never null, so callers pass empty
 * sets instead.
 */
package com.daltetra.fm.cloud.aws.sdk;

import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.Ec2Client;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.CreateTagsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.DeleteTagsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.DescribeInstancesRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.DescribeInstancesResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.DescribeTagsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.DescribeTagsResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.Filter;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.Tag;

import java.util.Set;

import org.jspecify.annotations.NullMarked;

/**
 * Thin wrapper over the EC2 client for the tag and instance calls; getClient gives the same client for the rest.
 */
@NullMarked
public class Ec2ClientWrapper {

    /**
     * Supplied by the caller, who keeps ownership; the wrapper never closes it.
     */
    private final Ec2Client ec2Client;

    public Ec2ClientWrapper(Ec2Client ec2Client) {
        this.ec2Client = ec2Client;
    }

    public Ec2Client getClient() {
        // Returns the very same instance, so direct calls share this wrapper's configuration and
        // credentials.
        return ec2Client;
    }

    public DescribeInstancesResponse describeInstances(Set<String> instanceIds) {
        // The ids are sent as given. With an empty set, EC2 describes every instance visible to
        // the client rather than none.
        return ec2Client.describeInstances(DescribeInstancesRequest.builder()
                .instanceIds(instanceIds)
                .build());
    }

    /**
     * Tags of one resource, whatever its type.
     */
    public DescribeTagsResponse describeTags(String resourceId) {
        // Filters by resource-id alone, so this works for instances, volumes, security groups or
        // any other tagged EC2 resource.
        return ec2Client.describeTags(DescribeTagsRequest.builder()
                .filters(Filter.builder().name("resource-id").values(resourceId).build())
                .build());
    }

    /**
     * Nothing is sent for an empty set.
     */
    public void createTags(String resourceId, Set<Tag> tags) {
        // For example, an empty set returns here without any call to EC2.
        if (tags.isEmpty()) {
            return;
        }
        // EC2 overwrites the value of a tag whose key already exists on the resource.
        ec2Client.createTags(CreateTagsRequest.builder()
                .resources(resourceId)
                .tags(tags)
                .build());
    }

    /**
     * Nothing is sent for an empty set: a DeleteTags call without tags removes every tag of the resource.
     */
    public void deleteTags(String resourceId, Set<Tag> tags) {
        if (tags.isEmpty()) {
            return;
        }
        // A tag given with a value is removed only if that value matches; a tag without a value is
        // removed whatever its value.
        ec2Client.deleteTags(DeleteTagsRequest.builder()
                .resources(resourceId)
                .tags(tags)
                .build());
    }
}
