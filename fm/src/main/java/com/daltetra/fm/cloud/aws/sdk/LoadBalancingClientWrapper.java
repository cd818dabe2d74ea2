/*
 * Covers the ELBv2 operations for building and tearing down a load balancer: listeners, host-based
 * rules, target groups and registered instances, plus tag and health lookups. Calls chain by ARN:
 * the load balancer's ARN feeds createListener, and the listener's ARN feeds createRule together
 * with a target group ARN from createTargetGroup. Teardown needs the rules removed before their
 * target groups can be deleted, since ELBv2 refuses to delete a group still in use. Under
 * @NullMarked, absence is expressed with Optional or empty collections, never null.
 */
package com.daltetra.fm.cloud.aws.sdk;

import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.ElasticLoadBalancingV2Client;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.CreateListenerResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.CreateLoadBalancerResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DescribeLoadBalancersResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DescribeRulesResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DescribeTagsResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DescribeTargetHealthResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.LoadBalancerSchemeEnum;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.ProtocolEnum;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.Tag;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.NullMarked;

/**
 * The ELBv2 calls the load balancer service makes, so that they can be served by another implementation.
 */
@NullMarked
public interface LoadBalancingClientWrapper {
    /**
     * Exposes the underlying client for any call this interface does not list.
     */
    ElasticLoadBalancingV2Client getClient();

    /**
     * The scheme chooses internal or internet-facing. Subnets come as a list, but security groups
     * as an array.
     */
    CreateLoadBalancerResponse createLoadBalancer(String name, LoadBalancerSchemeEnum scheme, List<String> subnetIds, String[] securityGroups, Collection<Tag> tags);

    /**
     * Empty when the listener needs no certificate, as with plain HTTP. HTTPS listeners require
     * one.
     */
    CreateListenerResponse createListener(String loadBalancerArn, Optional<String> certificateArnOptional, ProtocolEnum protocol, int port, Collection<Tag> tags);

    /**
     * Takes one ARN, although the response holds a list of load balancers.
     */
    DescribeLoadBalancersResponse describeLoadBalancer(String arn);

    /**
     * Returns the ARN of the new target group.
     */
    String createTargetGroup(Set<String> instanceIds, int port, ProtocolEnum protocol, String vpcId, Collection<Tag> tags);

    /**
     * ELBv2 refuses to delete a target group that a rule or listener still forwards to.
     */
    void deleteTargetGroup(String arn);

    /**
     * Returns the ARN of the new rule.
     */
    String createRule(String listenerArn, String hostname, String targetGroupArn, int priority, Collection<Tag> tags);

    /**
     * The result also includes the listener's default rule, not only the rules created by
     * createRule.
     */
    DescribeRulesResponse describeRules(String listenerArn);

    void deleteRule(String arn);

    /**
     * Returns each registered target's state, such as healthy, unhealthy or still initial.
     */
    DescribeTargetHealthResponse describeTargetHealth(String targetGroupArn);

    /**
     * Instance ids are registered on the group's own port.
     */
    void registerTargets(String targetGroupArn, Collection<String> instanceIds);

    void deregisterTargets(String targetGroupArn, Collection<String> instanceIds);

    /**
     * ELBv2 accepts a limited number of ARNs per DescribeTags call, so large collections must be
     * split by the caller.
     */
    DescribeTagsResponse describeTags(Collection<String> resourceArns);

    /**
     * ELBv2 deletes the load balancer's listeners and their rules with it, but target groups
     * remain and must be deleted separately.
     */
    void deleteLoadBalancer(String loadBalancerARN);
}
