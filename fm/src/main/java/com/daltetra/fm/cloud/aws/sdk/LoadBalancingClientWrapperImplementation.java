/*
 * Wraps an Elastic Load Balancing v2 client behind the LoadBalancingClientWrapper interface,
 * turning plain arguments into SDK request builders and returning either SDK responses or
 * extracted ARNs. A typical hostname-routing setup runs in this order: createLoadBalancer, then
 * createListener (its default action answers 400), then createTargetGroup with the instances, then
 * createRule, which forwards one host header to that target group. Teardown reverses the order:
 * deleteRule, then deleteTargetGroup, then deleteLoadBalancer. The one shared state is the
 * injected client, which every method uses directly without caching or retries, so SDK exceptions
 * reach the caller unchanged.
 */
package com.daltetra.fm.cloud.aws.sdk;

import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.ElasticLoadBalancingV2Client;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.Action;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.ActionTypeEnum;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.Certificate;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.CreateListenerRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.CreateListenerResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.CreateLoadBalancerRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.CreateLoadBalancerResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.CreateRuleRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.CreateTargetGroupRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DeleteLoadBalancerRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DeleteRuleRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DeleteTargetGroupRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DeregisterTargetsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DescribeLoadBalancersRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DescribeLoadBalancersResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DescribeRulesRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DescribeRulesResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DescribeTagsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DescribeTagsResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DescribeTargetHealthRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DescribeTargetHealthResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.FixedResponseActionConfig;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.ForwardActionConfig;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.LoadBalancerSchemeEnum;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.ModifyTargetGroupAttributesRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.ProtocolEnum;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.RegisterTargetsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.RuleCondition;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.Tag;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.TargetDescription;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.TargetGroupAttribute;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.TargetGroupIpAddressTypeEnum;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.TargetGroupStickinessConfig;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.TargetGroupTuple;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.NullMarked;

/**
 * Under JSpecify's NullMarked, parameters and returns count as non-null, so an absent certificate
 * is passed as an empty Optional rather than null.
 */
@NullMarked
public class LoadBalancingClientWrapperImplementation implements LoadBalancingClientWrapper {

    /**
     * Supplied by the caller and used for every call. The wrapper neither builds nor closes it.
     */
    private final ElasticLoadBalancingV2Client loadBalancingClient;

    public LoadBalancingClientWrapperImplementation(ElasticLoadBalancingV2Client loadBalancingClient) {
        this.loadBalancingClient = loadBalancingClient;
    }

    /**
     * Exposes the raw client so callers can make SDK calls that this wrapper does not cover.
     */
    @Override
    public ElasticLoadBalancingV2Client getClient() {
        return loadBalancingClient;
    }

    @Override
    public CreateLoadBalancerResponse createLoadBalancer(
            String name, 
            LoadBalancerSchemeEnum scheme,  
            List<String> subnetIds,
            String[] securityGroups,
            Collection<Tag> tags) {
        // Scheme decides whether the load balancer is internet-facing or internal. subnetIds and
        // securityGroups are passed through unchanged, and the whole response goes back so the
        // caller can read the new ARN and DNS name.
        return loadBalancingClient.createLoadBalancer(CreateLoadBalancerRequest.builder()
                    .name(name)
                    .scheme(scheme)
                    .subnets(subnetIds)
                    .securityGroups(securityGroups)
                    .tags(tags)
                    .build());
    }

    @Override
    public CreateListenerResponse createListener(
            String loadBalancerArn,
            Optional<String> certificateArnOptional,
            ProtocolEnum protocol,
            int port,
            Collection<Tag> tags) {
        // Streaming the Optional gives a list of zero or one certificate: an empty Optional (for
        // example, a plain HTTP listener) yields an empty certificate list, and a present ARN
        // yields one Certificate.
        var certificateList = certificateArnOptional.stream()
            .map(certificateArn -> Certificate.builder()
                .certificateArn(certificateArn)
                .build())
            .toList();
        // Every listener starts with the fixed 400 default action, so requests that no host rule
        // matches get that error instead of reaching any target group.
        return loadBalancingClient.createListener(CreateListenerRequest.builder()
                    .loadBalancerArn(loadBalancerArn)
                    .certificates(certificateList)
                    .defaultActions(getDefaultAction())
                    .protocol(protocol)
                    .port(port)
                    .tags(tags)
                    .build());
    }

    @Override
    public DescribeLoadBalancersResponse describeLoadBalancer(String arn) {
        // Filters by one ARN, so the response's load balancer list normally holds that single
        // entry.
        return loadBalancingClient.describeLoadBalancers(DescribeLoadBalancersRequest.builder()
                .loadBalancerArns(arn)
                .build());
    }


    @Override
    public String createTargetGroup(
            Set<String> instanceIds, 
            int port, 
            ProtocolEnum protocol, 
            String vpcId, 
            Collection<Tag> tags) {
        // The name is "tg-" followed by the value of SecretKeyGenerator.generate(12), which keeps
        // the caller from having to supply one. Only IPv4 targets are accepted.
        var awsTargetGroup = loadBalancingClient.createTargetGroup(
            CreateTargetGroupRequest.builder()
                .name("tg-" + SecretKeyGenerator.generate(12))
                .protocol(protocol)
                .port(port)
                .vpcId(vpcId)
                .ipAddressType(TargetGroupIpAddressTypeEnum.IPV4)
                .tags(tags)
                .build());
        // Reads the first created target group. An empty list in the response would throw
        // IndexOutOfBoundsException here, before stickiness or targets are set.
        var targetGroupArn = awsTargetGroup.targetGroups().get(0).targetGroupArn();

        // Turns on load-balancer-generated cookie stickiness, so a client keeps reaching the same
        // instance within this group. This is a second call after creation, so a failure here
        // leaves the group existing without stickiness and without targets.
        loadBalancingClient.modifyTargetGroupAttributes(
                ModifyTargetGroupAttributesRequest.builder()
                    .targetGroupArn(targetGroupArn)
                    .attributes(
                        TargetGroupAttribute.builder()
                            .key("stickiness.enabled")
                            .value("true")
                            .build(),
                        TargetGroupAttribute.builder()
                            .key("stickiness.type")
                            .value("lb_cookie")
                            .build())
                    .build());

        // Collecting into a set means duplicate instance IDs give one TargetDescription each. No
        // port is set, so targets use the group's port.
        var targets = instanceIds.stream()
                .map(instanceId -> TargetDescription.builder()
                        .id(instanceId)
                        .build())
                .collect(Collectors.toSet());
        // Registration is skipped for an empty instance set, so the group can be created empty and
        // filled later through registerTargets.
        if (!targets.isEmpty()) {
            loadBalancingClient.registerTargets(RegisterTargetsRequest.builder()
                    .targetGroupArn(targetGroupArn)
                    .targets(targets)
                    .build());
        }
        return targetGroupArn;
    }

    @Override
    public void deleteTargetGroup(String arn) {
        // AWS refuses to delete a target group that a listener rule still forwards to, so
        // deleteRule must run first for rules that point at it.
        loadBalancingClient.deleteTargetGroup(DeleteTargetGroupRequest.builder()
                .targetGroupArn(arn)
                .build());
    }

    @Override
    public String createRule(
            String listenerArn,
            String hostname,
            String targetGroupArn,
            int priority,
            Collection<Tag> tags) {
        // The target group appears twice: as the action's target and as the only tuple with weight
        // 1, so all matching traffic goes to it. Disabling group-level stickiness only affects the
        // choice between target groups. Instance stickiness within the group comes from the target
        // group attributes set in createTargetGroup.
        var action = Action.builder()
                .type(ActionTypeEnum.FORWARD)
                .targetGroupArn(targetGroupArn)
                .order(1)
                .forwardConfig(
                    ForwardActionConfig.builder()
                        .targetGroups(TargetGroupTuple.builder()
                            .targetGroupArn(targetGroupArn)
                            .weight(1)
                            .build())
                        .targetGroupStickinessConfig(
                            TargetGroupStickinessConfig.builder()
                                .enabled(false)
                                .build())
                        .build())
                .build();

        // The only condition is the host-header field with this one hostname, e.g.
        // "app.example.com". Priority orders the rules on a listener, lower values matching first,
        // and AWS requires it to be unique per listener.
        var awsRule = loadBalancingClient.createRule(
                CreateRuleRequest.builder()
                        .listenerArn(listenerArn)
                        .priority(priority)
                        .tags(tags)
                        .conditions(RuleCondition.builder()
                                .field("host-header")
                                .values(hostname)
                                .build())
                        .actions(action)
                        .build());

        // Returns the ARN of the first rule in the response. An empty rules list throws
        // IndexOutOfBoundsException.
        return awsRule.rules().get(0).ruleArn();
    }

    @Override
    public DescribeRulesResponse describeRules(String listenerArn) {
        // Returns every rule on the listener, including the default rule that holds the fixed 400
        // action.
        return loadBalancingClient.describeRules(DescribeRulesRequest.builder()
                .listenerArn(listenerArn)
                .build());
    }

    @Override
    public void deleteRule(String arn) {
        // After the rule is removed, its hostname falls through to the listener's default 400
        // response.
        loadBalancingClient.deleteRule(DeleteRuleRequest.builder()
                .ruleArn(arn)
                .build());
    }

    @Override
    public DescribeTargetHealthResponse describeTargetHealth(String targetGroupArn) {
        // Reports health state for each target registered in the group.
        return loadBalancingClient.describeTargetHealth(DescribeTargetHealthRequest.builder()
                .targetGroupArn(targetGroupArn)
                .build());
    }

    @Override
    public void registerTargets(String targetGroupArn, Collection<String> instanceIds) {
        // Unlike createTargetGroup, this maps the IDs to a list without removing duplicates and
        // still makes the call when the collection is empty.
        loadBalancingClient.registerTargets(RegisterTargetsRequest.builder()
                .targetGroupArn(targetGroupArn)
                .targets(instanceIds.stream()
                        .map(instanceId -> TargetDescription.builder()
                                .id(instanceId)
                                .build())
                        .toList())
                .build());
    }

    @Override
    public void deregisterTargets(String targetGroupArn, Collection<String> instanceIds) {
        // Mirrors registerTargets: each ID becomes a TargetDescription without a port, and the
        // list is sent as given.
        loadBalancingClient.deregisterTargets(DeregisterTargetsRequest.builder()
                .targetGroupArn(targetGroupArn)
                .targets(instanceIds.stream()
                        .map(instanceId -> TargetDescription.builder()
                                .id(instanceId)
                                .build())
                        .toList())
                .build());
    }

    @Override
    public DescribeTagsResponse describeTags(Collection<String> resourceArns) {
        // Several ARNs of load balancers, target groups, listeners or rules can be queried at
        // once. The response groups the tags by resource.
        return loadBalancingClient.describeTags(
                DescribeTagsRequest.builder()
                        .resourceArns(resourceArns)
                        .build());

    }

    @Override
    public void deleteLoadBalancer(String loadBalancerARN) {
        // Deleting the load balancer also removes its listeners and their rules. Target groups
        // survive and have to be removed with deleteTargetGroup.
        loadBalancingClient.deleteLoadBalancer(DeleteLoadBalancerRequest.builder()
                .loadBalancerArn(loadBalancerARN)
                .build());
    }

    /**
     * Builds a new fixed-response action on each call. It is order 1 because it is the listener's
     * only default action, and it returns HTTP 400 with a plain-text message in place of
     * forwarding anywhere.
     */
    private static Action getDefaultAction() {
        return Action.builder()
                .type(ActionTypeEnum.FIXED_RESPONSE)
                .order(1)
                .fixedResponseConfig(FixedResponseActionConfig.builder()
                        .statusCode("400")
                        .contentType("text/plain")
                        .messageBody("No available instance matching this hostname or instance not running.")
                        .build())
                .build();
    }
}
