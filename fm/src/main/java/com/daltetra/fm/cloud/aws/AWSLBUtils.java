/*
 * Converts a CloudTagList, with a name tag for the given resource passed through with(), into sets
 * of AWS SDK tag objects for the elastic load balancing v2 and ACM APIs.
 */
package com.daltetra.fm.cloud.aws;

import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.Tag;
import com.daltetra.fm.model.published.CloudTagList;

import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Utility class for AWS-related functions
 */
@ParametersAreNonnullByDefault
public class AWSLBUtils {

    /**
     * Each entry's key and value are copied into a load balancer Tag; the result is a Set, so
     * equal tags appear once.
     */
    public static Set<Tag> getLoadBalancerTagsForResource(CloudTagList cloudTagList, String resourceName) {
        return cloudTagList.with(AWSUtils.NAME_TAG_KEY, resourceName).stream()
                .map(t -> Tag.builder().key(t.key).value(t.value).build())
                .collect(Collectors.toSet());
    }

    /**
     * Same mapping as the load balancer variant, but it builds ACM Tag objects, which are a
     * separate type.
     */
    public static Set<com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.acm.model.Tag> getTagsForResource(CloudTagList cloudTagList, String resourceName) {
        return cloudTagList.with(AWSUtils.NAME_TAG_KEY, resourceName).stream()
                .map(t -> com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.acm.model.Tag.builder().key(t.key).value(t.value).build())
                .collect(Collectors.toSet());
    }
}
