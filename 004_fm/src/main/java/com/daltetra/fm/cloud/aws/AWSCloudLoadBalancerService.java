/*
 * Creates, updates, deletes and inspects an AWS Elastic Load Balancing v2 load balancer for a
 * LogicalLoadBalancer. State is shared through the PhysicalLoadBalancer entity, which holds the
 * load balancer and listener ARNs plus the rule and target-group records; changes are saved
 * through the caller's transaction. Creation runs in a fixed order: the load balancer, then a
 * listener (HTTP on 80, or HTTPS on 443 with a certificate), then one target group and host-header
 * rule per hostname of the active node mappings, then DNS CNAME records. Updates reconcile that
 * same layout, and deletion removes it in reverse dependency order. The status methods compare
 * what AWS reports with the stored model and collect warnings in a LoadBalancerPhysicalStatus.
 */
package com.daltetra.fm.cloud.aws;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.acm.model.DescribeCertificateResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.acm.model.DomainValidation;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.ElasticLoadBalancingV2Client;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.Action;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.ActionTypeEnum;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.Certificate;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.CertificateNotFoundException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.CreateListenerResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.CreateLoadBalancerResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DeleteListenerRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DeleteLoadBalancerRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DeleteRuleRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DeleteTargetGroupRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DescribeListenersRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DescribeListenersResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DescribeLoadBalancersRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DescribeLoadBalancersResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DescribeRulesRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DescribeRulesResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DescribeTargetGroupsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DescribeTargetGroupsResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.FixedResponseActionConfig;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.Listener;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.ListenerNotFoundException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.LoadBalancer;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.LoadBalancerNotFoundException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.LoadBalancerSchemeEnum;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.LoadBalancerState;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.LoadBalancerStateEnum;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.ModifyListenerRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.ProtocolEnum;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.RegisterTargetsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.Rule;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.RuleNotFoundException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.Tag;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.TargetDescription;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.TargetGroup;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.TargetGroupNotFoundException;
import com.daltetra.fm.cloud.CloudCryptoService;
import com.daltetra.fm.cloud.CloudLoadBalancerServiceInterface;
import com.daltetra.fm.cloud.DNSservice;
import com.daltetra.fm.cloud.LoadBalancerUtils;
import com.daltetra.fm.cloud.aws.sdk.LoadBalancingClientWrapper;
import com.daltetra.fm.model.db.AWSLoadBalancerRule;
import com.daltetra.fm.model.db.AWSLoadBalancerTargetGroup;
import com.daltetra.fm.model.db.CertificateMode;
import com.daltetra.fm.model.db.LoadBalancerNodeMapping;
import com.daltetra.fm.model.db.LoadBalancerPublicIPMode;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.LogicalLoadBalancer;
import com.daltetra.fm.model.db.PhysicalDNSRecord;
import com.daltetra.fm.model.db.PhysicalInstance;
import com.daltetra.fm.model.db.PhysicalLoadBalancer;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.LoadBalancerDTO;
import com.daltetra.fm.model.published.LoadBalancerPhysicalStatus;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.tag.TagService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nonnull;

import org.apache.log4j.Priority;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds no per-load-balancer state of its own; every method reads and writes the
 * LogicalLoadBalancer and PhysicalLoadBalancer entities it is given. Every method that talks to
 * AWS builds its client from the load balancer's virtual network account for that call.
 */
public class AWSCloudLoadBalancerService implements CloudLoadBalancerServiceInterface {

    /**
     * Every progress line passed to smartLogTail is also written to this logger.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.cloud.lb.aws");

    /**
     * String forms of two AWS load balancer state codes; the methods here compare against
     * LoadBalancerStateEnum instead.
     */
    public static final String AWS_LB_PROVISIONING_STATE_CODE = "provisioning";
    public static final String AWS_LB_ACTIVE_STATE_CODE = "active";

    /**
     * ACM certificate status values, kept as plain strings.
     */
    public static final String CERTIFICATE_STATUS_ISSUED = "ISSUED";
    public static final String CERTIFICATE_STATUS_PENDING = "PENDING_VALIDATION";

    /**
     * Builds the per-account AWS clients (ELBv2 and ACM) from a virtual network's credentials and
     * settings.
     */
    private final AWSClientService awsClientService;
    /**
     * Reads and writes Route 53 CNAME records and turns subdomains into FQDNs through
     * LoadBalancerUtils.getFQDN.
     */
    private final AWSDNSService awsdnsService;
    /**
     * Gives the thread's entity manager for DNS record removal and runs the rule queries by
     * physical load balancer and hostname.
     */
    private final DatabaseAccessService dbService;
    /**
     * Issues and deletes the ACM certificates used when the certificate mode is
     * AWS_CERTIFICATE_MANAGER.
     */
    private final AWSCertificateService certificateService;
    /**
     * Passed to AWSUtils.buildAWSAccount each time an AWS client is built.
     */
    private final CloudCryptoService cloudCryptoService;
    /**
     * Supplies the tags copied onto the load balancer, listener, target groups, rules and
     * certificates.
     */
    private final TagService tagService;
    private final FMApp fmApp;

    /**
     * Spring injects every dependency through this constructor.
     */
    @Autowired
    public AWSCloudLoadBalancerService(AWSClientService awsClientService,
                                       AWSDNSService awsdnsService,
                                       DatabaseAccessService dbService,
                                       AWSCertificateService certificateService,
                                       CloudCryptoService cloudCryptoService,
                                       TagService tagService,
                                       FMApp fmApp) {
        this.awsClientService = awsClientService;
        this.awsdnsService = awsdnsService;
        this.dbService = dbService;
        this.certificateService = certificateService;
        this.cloudCryptoService = cloudCryptoService;
        this.tagService = tagService;
        this.fmApp = fmApp;
    }

    /**
     * Codes for the info messages that getPhysicalLoadBalancerStatus attaches; all share the
     * IRRELEVANT fixability category.
     */
    public enum LoadBalancerAWSCodes implements InfoMessage.MessageCode {
        AWS_LB_NOT_PROVISIONED("AWS load balancer not provisioned", InfoMessage.FixabilityCategory.IRRELEVANT),
        AWS_LB_LISTENER_NOT_PROVISIONED("AWS load balancer listener not provisioned", InfoMessage.FixabilityCategory.IRRELEVANT),
        AWS_LB_MISSING_RULES("AWS load balancer misses some rules", InfoMessage.FixabilityCategory.IRRELEVANT),
        AWS_LB_MISSING_TARGET_GROUPS("AWS load balancer misses some target groups", InfoMessage.FixabilityCategory.IRRELEVANT),
        AWS_LB_SCHEME_NOT_ALIGNED("AWS load balancer scheme is not aligned", InfoMessage.FixabilityCategory.IRRELEVANT),
        AWS_LB_PROVISIONING("AWS load balancer is provisioning", InfoMessage.FixabilityCategory.IRRELEVANT),
        AWS_LB_DELETED_IN_CLOUD("AWS load balancer has been deleted outside of FM", InfoMessage.FixabilityCategory.IRRELEVANT),
        AWS_LB_MISSING_CLOUD_LISTENER("AWS load balancer does not have any listener in AWS", InfoMessage.FixabilityCategory.IRRELEVANT),
        AWS_LB_MISSING_CLOUD_TARGET_GROUP("AWS load balancer is missing target groups in AWS", InfoMessage.FixabilityCategory.IRRELEVANT),
        AWS_LB_MISSING_CLOUD_RULES("AWS load balancer is missing rules in AWS", InfoMessage.FixabilityCategory.IRRELEVANT),
        AWS_LB_MISSING_DNS_RECORD("AWS load balancer is missing DNS records in AWS", InfoMessage.FixabilityCategory.IRRELEVANT),
        AWS_LB_WRONG_DNS_RECORD("AWS load balancer has wrong DNS records in AWS", InfoMessage.FixabilityCategory.IRRELEVANT),
        LB_NODES_UPDATED_NODE_MAPPING_NEED_REPROVISIONING("Load balancer has some rules which needs to be updated.", InfoMessage.FixabilityCategory.IRRELEVANT),
        AWS_LB_ORPHANED_RULES("AWS load balancer contains orphaned rules", InfoMessage.FixabilityCategory.IRRELEVANT),
        AWS_LB_ORPHANED_TARGET("AWS load balancer rule contains orphaned targets", InfoMessage.FixabilityCategory.IRRELEVANT),
        AWS_LB_WRONG_NETWORK("AWS load balancer is not on the WRONG VPC", InfoMessage.FixabilityCategory.IRRELEVANT),
        AWS_LB_SSL_SETUP("AWS load balancer has SSL setup", InfoMessage.FixabilityCategory.IRRELEVANT),
        AWS_LB_SSL_NOT_SETUP("AWS load balancer has no SSL setup", InfoMessage.FixabilityCategory.IRRELEVANT),
        AWS_LB_API_ERROR("AWS API error", InfoMessage.FixabilityCategory.IRRELEVANT);

        private final String title;
        private final InfoMessage.FixabilityCategory fixability;

        LoadBalancerAWSCodes(String title, InfoMessage.FixabilityCategory fixability) {
            this.title = title;
            this.fixability = fixability;
        }

        /**
         * Returns the constant's name, so renaming a constant changes the code string seen by
         * consumers of the status messages.
         */
        @Override
        public String getCode() {
            return name();
        }

        @Override
        public String getCodeTitle() {
            return title;
        }

        @Override
        public InfoMessage.FixabilityCategory getFixability() {
            return fixability;
        }
    }

    /**
     * Builds the full AWS setup for lb and returns the new PhysicalLoadBalancer with its load
     * balancer and listener ARNs, rules and target groups filled in. The entity is persisted
     * through rwt before any AWS call, so a failure later on throws with a partly filled record in
     * the transaction. What is kept then depends on how the caller ends rwt.
     */
    @Override
    public PhysicalLoadBalancer createPhysicalLoadBalancer(LogicalLoadBalancer lb, DatabaseAccessService.ReadWriteTransaction rwt,
                                                           DKUtils.SmartLogTailBuilder smartLogTail) throws InterruptedException {
        // Fails with IllegalStateException before any client is built or anything is persisted
        // when ACM mode is chosen without managed DNS or without a public zone id.
        validateConfigurationSanity(lb);

        // The wrapper bundles the raw ELBv2 client with the helper calls used below
        // (createLoadBalancer, createListener, createTargetGroup, createRule).
        LoadBalancingClientWrapper ec2 = this.awsClientService.getLoadBalancingClientWrapper(AWSUtils.buildAWSAccount(lb.getVirtualNetwork(), cloudCryptoService, this.fmApp.getFMSettings()));
        validateConfigurationSanity(lb);

        // The total of 5 matches the five nested autoincrement steps below; each step closes its
        // own state when its try block ends.
        try (FutureProgress.AutocloseableFutureProgressState globalState = FutureProgress.pushAutoCloseableState("Creating AWS load balancer", 5, FutureProgressState.StateUnit.NONE)) {
            PhysicalLoadBalancer physicalLoadBalancer = new PhysicalLoadBalancer();

            try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement preparingStep = FutureProgress.pushAutoCloseableState("Preparing Load balancer creation", 1)) {
                // The id also serves as the AWS load balancer name passed to createLoadBalancer
                // below.
                physicalLoadBalancer.setId("plb-" + SecretKeyGenerator.generate(12));
                physicalLoadBalancer.setLogicalLoadBalancer(lb);
                // Both sides of the link are set before both entities are persisted, so the
                // logical load balancer points at this physical record.
                lb.setCurrentPhysicalLoadBalancer(physicalLoadBalancer);
                // persist before calling AWS
                rwt.getThreadEM().persist(physicalLoadBalancer);
                // Saves the logical load balancer with its new link to the physical record.
                rwt.getThreadEM().persist(lb);
            }

            final CreateLoadBalancerResponse awsLoadBalancerResponse;
            try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement createLBStep = FutureProgress.pushAutoCloseableState("Creating Load balancer", 1)) {
                smartLogTail.appendLine("Initiating the creation of load balancer '" + lb.getName() + "' on AWS", logger, Priority.INFO);
                // NO_PUBLIC_IP gives an INTERNAL scheme and every other mode gives
                // INTERNET_FACING; getPhysicalLoadBalancerStatus later checks the same mapping.
                // The two subnets come from the virtual network. The security groups are split on
                // commas, so "sg-a,sg-b" becomes two entries.
                awsLoadBalancerResponse = ec2.createLoadBalancer(physicalLoadBalancer.getId(),
                        lb.getPublicIpMode() == LoadBalancerPublicIPMode.NO_PUBLIC_IP ? LoadBalancerSchemeEnum.INTERNAL : LoadBalancerSchemeEnum.INTERNET_FACING,
                        List.of(
                                lb.getVirtualNetwork().getAwsSubnetId(),
                                lb.getVirtualNetwork().getAwsSecondSubnetId()

                        ),
                        lb.getVirtualNetwork().getAwsSecurityGroups().split(","),
                        AWSLBUtils.getLoadBalancerTagsForResource(this.tagService.getCloudApplicableTags(lb), lb.getName())

                );
            }
            // Only the first load balancer in the response is used; its ARN and DNS name drive the
            // listener and DNS steps.
            LoadBalancer awsLoadBalancer = awsLoadBalancerResponse.loadBalancers().get(0);
            physicalLoadBalancer.setAwsLoadBalancerARN(awsLoadBalancer.loadBalancerArn());
            smartLogTail.appendLine("Successfully created load balancer '" + lb.getName() + "' on AWS. ARN: '" + physicalLoadBalancer.getAwsLoadBalancerARN() + "'", logger, Priority.INFO);


            // The listener must exist before the rules, because createRule attaches each rule to
            // the listener ARN that this step stores on physicalLoadBalancer.
            try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement listenerStep = FutureProgress.pushAutoCloseableState("Creating Load balancer listener", 1)) {
                createLoadBalancerListener(lb, smartLogTail, ec2, physicalLoadBalancer, awsLoadBalancer);
            }

            try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement listenerStep = FutureProgress.pushAutoCloseableState("Creating Load balancer rules and targets", 1)) {
                // Adds one target group and one rule for each hostname that has a provisioned
                // instance.
                createLoadBalancerRulesAndTarget(lb, smartLogTail, ec2, physicalLoadBalancer);
            }

            try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement listenerStep = FutureProgress.pushAutoCloseableState("Creating Load balancer dns records", 1)) {
                // The CNAME records point at the DNS name of the load balancer just created.
                createLoadBalancerDNSRecords(lb, smartLogTail, awsLoadBalancer);
            }

            smartLogTail.appendLine("Load balancer configuration completed successfully", logger, Priority.INFO);
            return physicalLoadBalancer;
        }
    }

    /**
     * Tears down what createPhysicalLoadBalancer built: rules first, then target groups, listener,
     * load balancer, managed certificate and DNS records. Rules go before target groups because
     * AWS will not delete a target group that an action still forwards to. It always returns true,
     * and any AWS error other than the not-found cases handled in the helpers propagates.
     */
    @Override
    public boolean deletePhysicalLoadBalancer(LogicalLoadBalancer lb, DatabaseAccessService.ReadWriteTransaction rwt,
                                              DKUtils.SmartLogTailBuilder smartLogTail) throws InterruptedException {

        // Uses the raw ELBv2 client; the static delete helpers build their requests directly.
        ElasticLoadBalancingV2Client ec2 = this.awsClientService.getElasticLoadBalancingClient(AWSUtils.buildAWSAccount(lb.getVirtualNetwork(), cloudCryptoService, FMApp.getFMSettingsUnsafe()));

        PhysicalLoadBalancer physicalLoadBalancer = lb.getCurrentPhysicalLoadBalancer();


        // Nothing was provisioned, so there is nothing to delete in AWS.
        if (physicalLoadBalancer == null) {
            return true;
        } else {
            // The total of 6 matches the six step blocks below.
            try (FutureProgress.AutocloseableFutureProgressState globalState = FutureProgress.pushAutoCloseableState("Deleting AWS load balancer", 6, FutureProgressState.StateUnit.NONE)) {
                try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement rulesStep = FutureProgress.pushAutoCloseableState("Deleting AWS Load balancer rules", 1)) {
                    deleteLoadBalancerRules(rwt, smartLogTail, ec2, physicalLoadBalancer);
                }

                try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement targetsStep = FutureProgress.pushAutoCloseableState("Deleting AWS Load balancer targets", 1)) {
                    deleteLoadBalancerTargets(rwt, smartLogTail, ec2, physicalLoadBalancer);
                }

                try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement listenerStep = FutureProgress.pushAutoCloseableState("Deleting AWS Load balancer listener", 1)) {
                    deleteLoadBalancerListener(smartLogTail, ec2, physicalLoadBalancer);
                }

                // The ARN is read into a local first because deletePhysicalLoadBalancer clears it
                // on the entity. The certificate step still needs the value to poll until the load
                // balancer is gone.
                String awsLoadBalancerARN = physicalLoadBalancer.getAwsLoadBalancerARN();
                try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement lbStep = FutureProgress.pushAutoCloseableState("Deleting AWS Load balancer", 1)) {
                    // A null ARN means the load balancer was already removed by an earlier delete,
                    // so only the later steps run.
                    if (awsLoadBalancerARN != null) {
                        deletePhysicalLoadBalancer(smartLogTail, ec2, awsLoadBalancerARN, physicalLoadBalancer);
                    }
                }

                // This step waits until AWS reports the load balancer as deleted before it deletes
                // the certificate. If the wait runs out it throws, and the DNS step below is then
                // skipped.
                try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement certificateStep = FutureProgress.pushAutoCloseableState("Deleting AWS Load balancer certificate", 1)) {
                    deleteLoadBalancerManagedCertificate(lb, smartLogTail, ec2, awsLoadBalancerARN);
                }
                try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement dnsRecordsStep = FutureProgress.pushAutoCloseableState("Deleting AWS Load balancer dns records", 1)) {
                    // Removes the CNAME records last, only when the virtual network has a managed
                    // DNS strategy.
                    deleteLoadBalancerDNSRecords(lb, smartLogTail);
                }
            }
            return true;
        }
    }


    /**
     * Brings an existing AWS setup in line with lb without recreating the load balancer. The
     * certificate step runs first so that the listener update can point at a newly issued ARN. Any
     * old managed certificate is deleted last, after the listener no longer uses it.
     */
    @Override
    public void updatePhysicalLoadBalancer(LogicalLoadBalancer lb, DatabaseAccessService.ReadWriteTransaction rwt,
                                           DKUtils.SmartLogTailBuilder smartLogTail, @Nonnull PhysicalLoadBalancer physicalLoadBalancer) throws InterruptedException {
        // Applies the same ACM checks as creation, before any AWS call.
        validateConfigurationSanity(lb);
        try (FutureProgress.AutocloseableFutureProgressState globalState = FutureProgress.pushAutoCloseableState("Updating AWS load balancer", 5, FutureProgressState.StateUnit.NONE)) {
            LoadBalancingClientWrapper ec2 = this.awsClientService.getLoadBalancingClientWrapper(AWSUtils.buildAWSAccount(lb.getVirtualNetwork(), cloudCryptoService, FMApp.getFMSettingsUnsafe()));

            logger.info("Updating load balancer '" + lb.getName() + "'");

            // Holds the ARN of a managed certificate to delete at the end. In ACM mode it is the
            // replaced ARN, or empty when nothing was replaced. In the other modes it is any
            // managed ARN left over from an earlier ACM configuration, so switching away from ACM
            // removes that certificate.
            Optional<String> certificateARNToDeleteOptional;
            try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement certificateStep = FutureProgress.pushAutoCloseableState("Updating AWS Load balancer certificate", 1)) {
                certificateARNToDeleteOptional = lb.getCertificateMode() == CertificateMode.AWS_CERTIFICATE_MANAGER
                        ? updateLoadBalancerManagedCertificate(lb, smartLogTail)
                        : Optional.ofNullable(lb.getAwsManagedCertificateARN());
            }

            try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement listenerStep = FutureProgress.pushAutoCloseableState("Updating AWS Load balancer listener", 1)) {
                // Rewrites protocol, port, certificate and default action using the certificate
                // ARN settled in the previous step.
                updateLoadBalancerListener(lb, smartLogTail, ec2.getClient(), physicalLoadBalancer);
            }

            try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement targetsStep = FutureProgress.pushAutoCloseableState("Updating AWS Load balancer targets and rules", 1)) {
                // Deletes rules for hostnames with no active mapping, then creates, retargets or
                // removes the rule of every active hostname.
                updateLoadBalancerTargetsAndRules(lb, rwt, smartLogTail, ec2, physicalLoadBalancer);
            }

            try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement dnsRecordsStep = FutureProgress.pushAutoCloseableState("Updating AWS Load balancer dns records", 1)) {
                // Describes the load balancer again to get its DNS name, since this method has no
                // create response to read it from.
                updateLoadBalancerDNSRecords(lb, smartLogTail, ec2.getClient(), physicalLoadBalancer);
            }

            try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement managedCertStep = FutureProgress.pushAutoCloseableState("Deleting managed certificate", 1)) {
                // Runs only after the listener has moved to its new certificate. The third
                // argument is the current managed ARN: the new one in ACM mode, and the same ARN
                // being deleted in the other modes.
                certificateARNToDeleteOptional.ifPresent(certificateARNToDelete -> {
                    smartLogTail.appendLine("Removing old managed certificate", logger, Priority.INFO);
                    this.certificateService.deleteCertificate(lb.getVirtualNetwork(), certificateARNToDelete, lb.getAwsManagedCertificateARN(), smartLogTail);
                    // In ACM mode the field already holds the new ARN from
                    // updateLoadBalancerManagedCertificate, so only the other modes clear it.
                    if (lb.getCertificateMode() != CertificateMode.AWS_CERTIFICATE_MANAGER) {
                        lb.setAwsManagedCertificateARN(null);
                    }
                    smartLogTail.appendLine("Successfully deleted old managed certificate", logger, Priority.INFO);
                });
            }
        }
    }


    /**
     * Returns false when there is no physical load balancer or it has no ARN. Otherwise it
     * describes the load balancer and returns true only when its state code is PROVISIONING;
     * anything the describe call throws is not caught here.
     */
    @Override
    public boolean isLoadBalancerProvisioning(LogicalLoadBalancer loadBalancer) {

        return Optional.ofNullable(loadBalancer.getCurrentPhysicalLoadBalancer())
                .map(PhysicalLoadBalancer::getAwsLoadBalancerARN)
                .map((loadBalancerArn) -> {
                    LoadBalancingClientWrapper ec2 = this.awsClientService.getLoadBalancingClientWrapper(AWSUtils.buildAWSAccount(loadBalancer.getVirtualNetwork(), cloudCryptoService, this.fmApp.getFMSettings()));
                    // Reads the state of the first load balancer in the describe response.
                    LoadBalancerState loadBalancerState = ec2.describeLoadBalancer(loadBalancerArn).loadBalancers().get(0).state();
                    return loadBalancerState.code().equals(LoadBalancerStateEnum.PROVISIONING);
                })
                .orElse(false);
    }


    /**
     * Starts from PROVISIONED and lets each failed check set a worse status and add a message. The
     * checks run in this order: stored ARNs, AWS state, VPC, scheme, listener and certificate,
     * target groups, rules, DNS. The inactive-mapping check runs last and calls setStatus after
     * all the others.
     */
    @Override
    public LoadBalancerPhysicalStatus getPhysicalLoadBalancerStatus(LogicalLoadBalancer loadBalancer) {

        LoadBalancerPhysicalStatus loadBalancerPhysicalStatus = new LoadBalancerPhysicalStatus();
        PhysicalLoadBalancer currentPhysicalLoadBalancer = loadBalancer.getCurrentPhysicalLoadBalancer();
        loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.PROVISIONED);

        // With no load balancer ARN there is nothing to describe, so the AWS checks are skipped.
        if (currentPhysicalLoadBalancer == null || currentPhysicalLoadBalancer.getAwsLoadBalancerARN() == null) {
            loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_REPROVISIONING);
            loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.AWS_LB_NOT_PROVISIONED, "");
        } else if (currentPhysicalLoadBalancer.getAwsListenerARN() == null) {
            loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_REPROVISIONING);
            loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.AWS_LB_LISTENER_NOT_PROVISIONED, "");
        } else {
            // The region is used only to build console links for target groups and rules.
            String regionId = loadBalancer.getVirtualNetwork().getAwsRegionOrSettingsDefault(FMApp.getFMSettingsUnsafe());
            loadBalancerPhysicalStatus.loadBalancerLink = getLoadBalancerLink(loadBalancer);

            ElasticLoadBalancingV2Client ec2 = this.awsClientService.getElasticLoadBalancingClient(
                    AWSUtils.buildAWSAccount(loadBalancer.getVirtualNetwork(), cloudCryptoService, FMApp.getFMSettingsUnsafe()));

            try {
                DescribeLoadBalancersResponse describeLoadBalancersResponse = ec2.describeLoadBalancers(
                        DescribeLoadBalancersRequest.builder().loadBalancerArns(currentPhysicalLoadBalancer.getAwsLoadBalancerARN()).build());

                // Reads the first load balancer in the describe response; a deleted ARN makes the
                // call throw LoadBalancerNotFoundException, handled below.
                LoadBalancer awsLoadBalancer = describeLoadBalancersResponse.loadBalancers().get(0);

                LoadBalancerStateEnum awsLoadBalancerState = awsLoadBalancer.state().code();
                // While AWS is still provisioning, the detailed checks are skipped. States other
                // than PROVISIONING and ACTIVE add nothing here.
                if (awsLoadBalancerState == LoadBalancerStateEnum.PROVISIONING) {
                    loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.PROVISIONING);
                    loadBalancerPhysicalStatus.infoMessages.withInfo(LoadBalancerAWSCodes.AWS_LB_PROVISIONING, "");
                } else if (awsLoadBalancerState == LoadBalancerStateEnum.ACTIVE) {

                    // A load balancer in another VPC cannot reach the network's instances, so it
                    // needs reprovisioning; Objects.equals also covers a null VPC id on either
                    // side.
                    if (!Objects.equals(awsLoadBalancer.vpcId(), loadBalancer.getVirtualNetwork().getAwsVpcId())) {
                        loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_REPROVISIONING);
                        loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.AWS_LB_WRONG_NETWORK, "Load balancer is in VPC '" + awsLoadBalancer.vpcId() + "' instead of expected VPC '" + loadBalancer.getVirtualNetwork().getAwsVpcId() + "'");
                    }

                    // The scheme cannot change on an existing load balancer, so a mismatch calls
                    // for reprovisioning and not updating.
                    LoadBalancerSchemeEnum loadBalancerScheme = loadBalancer.getPublicIpMode() == LoadBalancerPublicIPMode.NO_PUBLIC_IP
                            ? LoadBalancerSchemeEnum.INTERNAL
                            : LoadBalancerSchemeEnum.INTERNET_FACING;
                    if (loadBalancerScheme != awsLoadBalancer.scheme()) {
                        loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_REPROVISIONING);
                        loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.AWS_LB_SCHEME_NOT_ALIGNED, "");
                    }

                    // Each helper catches its own API errors and reports them as AWS_LB_API_ERROR,
                    // so one failing check does not stop the rest.
                    checkLoadBalancerListenerStatus(loadBalancer, loadBalancerPhysicalStatus, currentPhysicalLoadBalancer, ec2);
                    checkLoadBalancerTargetStatus(loadBalancer, loadBalancerPhysicalStatus, currentPhysicalLoadBalancer, regionId, ec2);
                    checkLoadBalancerRulesStatus(loadBalancer, loadBalancerPhysicalStatus, currentPhysicalLoadBalancer, regionId, ec2);
                    checkLoadBalancerDNSStatus(loadBalancer, loadBalancerPhysicalStatus, awsLoadBalancer);
                }

            } catch (LoadBalancerNotFoundException e) {
                loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_REPROVISIONING);
                loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.AWS_LB_DELETED_IN_CLOUD, "AWS Load balancer '" + currentPhysicalLoadBalancer.getAwsLoadBalancerARN() + "' not found.");
            }
        }
        // Checks mappings of any status, even when the AWS checks were skipped. For example, an
        // inactive mapping "app" for an instance labelled "node1" produces the text "app → node1",
        // and several are joined with commas.
        List<LoadBalancerNodeMapping> inactiveNodes = loadBalancer.getLoadBalancerNodeMapping().stream().filter(nodeMapping -> nodeMapping.getStatus() == LoadBalancerNodeMapping.Status.INACTIVE).toList();
        if (!inactiveNodes.isEmpty()) {
            loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
            loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.LB_NODES_UPDATED_NODE_MAPPING_NEED_REPROVISIONING, "The following node mappings are inactive but still associated to cloud resources: " + inactiveNodes.stream().map(n -> n.getSubdomainOrFQDN() + " → " + n.getLogicalInstance().getLabel()).collect(Collectors.joining(",")));
        }

        return loadBalancerPhysicalStatus;
    }

    /**
     * Reconciles only the hostname of the instance whose state changed, using the same
     * per-hostname logic as a full update. It does nothing when there is no physical load
     * balancer. Progress goes to a new SmartLogTailBuilder, so those lines reach only the logger.
     */
    @Override
    public void onInstancePhysicalStateChange(DatabaseAccessService.ReadWriteTransaction rwt, LogicalLoadBalancer currentLoadBalancer, LogicalInstance logicalInstance) {
        PhysicalLoadBalancer physicalLoadBalancer = currentLoadBalancer.getCurrentPhysicalLoadBalancer();
        if (physicalLoadBalancer != null) {
            logger.info("Instance '" + logicalInstance.getLabel() + "' physical state has changed, updating LB.");
            LoadBalancingClientWrapper ec2 = this.awsClientService.getLoadBalancingClientWrapper(AWSUtils.buildAWSAccount(currentLoadBalancer.getVirtualNetwork(), cloudCryptoService, this.fmApp.getFMSettings()));
            Set<LoadBalancerNodeMapping> loadBalancerNodeMappingSet = currentLoadBalancer.getLoadBalancerNodeMapping();
            // Throws IllegalArgumentException when the instance has no mapping on this load
            // balancer. When it has several, findAny picks one of them and only that hostname is
            // reconciled.
            LoadBalancerNodeMapping nodeMappingForInstance = loadBalancerNodeMappingSet.stream().filter(e -> e.getLogicalInstance().getId().equals(logicalInstance.getId())).findAny().orElseThrow(() -> new IllegalArgumentException("Load balancer '" + currentLoadBalancer.getName() + "' doesn't have a node mapping for instance '" + logicalInstance.getLabel() + "'"));
            String subdomainOrFQDNFromTheInstanceMapping = nodeMappingForInstance.getSubdomainOrFQDN();

            // Gathers mappings of any status that share the hostname, because the target group for
            // a hostname covers all of its instances. For example, with mappings app→A, app→B and
            // api→C, a change on A reconciles {app→A, app→B}.
            Set<LoadBalancerNodeMapping> nodeMappingsWithTheSameSubdomainOrFQDN = loadBalancerNodeMappingSet.stream().filter(nodeMapping -> nodeMapping.getSubdomainOrFQDN().equals(subdomainOrFQDNFromTheInstanceMapping)).collect(Collectors.toSet());
            updateLoadBalancerTargetsAndRulesForHostname(currentLoadBalancer, rwt, new DKUtils.SmartLogTailBuilder(), ec2, subdomainOrFQDNFromTheInstanceMapping, nodeMappingsWithTheSameSubdomainOrFQDN, physicalLoadBalancer);
        }
    }

    /**
     * Counts a mapping as provisioned when the physical load balancer has either a target group or
     * a rule recorded for it; false when there is no physical load balancer.
     */
    @Override
    public boolean isLoadBalancerNodeMappingProvisioned(LogicalLoadBalancer loadBalancer, LoadBalancerNodeMapping node) {
        if (loadBalancer.getCurrentPhysicalLoadBalancer() == null) return false;

        return loadBalancer.getCurrentPhysicalLoadBalancer().getTargetGroupsByNodeMapping().containsKey(node) ||
                loadBalancer.getCurrentPhysicalLoadBalancer().getRulesByNodeMapping().containsKey(node);
    }


    /**
     * Detaches the deleted instance's mapping from its target group. Only when no mapping is left
     * on that group does it delete the rule and the group in AWS and in the database. While other
     * mappings remain, no AWS call is made here. AWS exceptions from the two delete calls are not
     * caught.
     */
    @Override
    public void onInstanceDeleteEvent(DatabaseAccessService.ReadWriteTransaction rwt, LogicalLoadBalancer loadBalancer, LoadBalancerNodeMapping nodeMapping, LogicalInstance logicalInstance) {
        PhysicalLoadBalancer physicalLoadBalancer = loadBalancer.getCurrentPhysicalLoadBalancer();
        if (physicalLoadBalancer != null) {
            logger.info("Instance '" + logicalInstance.getLabel() + "' mapping was provisioned in load balancer '" + loadBalancer.getName() + "'");
            ElasticLoadBalancingV2Client awsLoadBalancer = this.awsClientService.getElasticLoadBalancingClient(AWSUtils.buildAWSAccount(loadBalancer.getVirtualNetwork(), cloudCryptoService, FMApp.getFMSettingsUnsafe()));

            // A null result means the mapping never got a target group, for example because its
            // instance was not provisioned when the rules were built.
            AWSLoadBalancerTargetGroup targetGroup = physicalLoadBalancer.getTargetGroupsByNodeMapping().get(nodeMapping);
            if (targetGroup != null) {
                // The rule is found through the same node mapping, before it is detached. A
                // missing rule is only logged.
                AWSLoadBalancerRule rule = physicalLoadBalancer.getRulesByNodeMapping().get(nodeMapping);
                // Removing the mapping first lets the emptiness check below decide whether the
                // group is still in use.
                targetGroup.getLoadBalancerNodeMappings().remove(nodeMapping);
                if (targetGroup.getLoadBalancerNodeMappings().isEmpty()) {
                    if (rule != null) {
                        logger.info("Deleting rule '" + rule.getArn() + "'");
                        // The rule forwards to the target group, so it is deleted first; AWS will
                        // not delete a target group still used by a rule's action.
                        awsLoadBalancer.deleteRule(DeleteRuleRequest.builder().ruleArn(rule.getArn()).build());
                        // Removed from the entity's collection and from the entity manager so that
                        // model and database stay consistent.
                        physicalLoadBalancer.getRules().remove(rule);
                        rwt.getThreadEM().remove(rule);
                        logger.info("Rule '" + rule.getArn() + "' deleted.");
                    } else {
                        logger.warn("Couldn't find a rule corresponding to this node mapping.");
                    }

                    logger.info("Deleting target group '" + targetGroup.getArn() + "'");
                    // Deleted even when no rule was found, once no mapping uses the group.
                    awsLoadBalancer.deleteTargetGroup(DeleteTargetGroupRequest.builder().targetGroupArn(targetGroup.getArn()).build());
                    physicalLoadBalancer.getTargetGroups().remove(targetGroup);
                    rwt.getThreadEM().remove(targetGroup);
                }
            } else {
                logger.warn("Couldn't find a target group corresponding to this node mapping.");
            }
        }
    }

    /**
     * Returns "" when nothing is provisioned. Otherwise it returns the regional AWS console
     * address with the region as query parameter and the load balancer ARN in the fragment. A null
     * ARN is concatenated as the text "null".
     */
    @Override
    public String getLoadBalancerLink(LogicalLoadBalancer loadBalancer) {
        if (loadBalancer.getCurrentPhysicalLoadBalancer() == null) return "";
        String regionId = loadBalancer.getVirtualNetwork().getAwsRegionOrSettingsDefault(FMApp.getFMSettingsUnsafe());
        return "https://" + regionId + ".console.aws.amazon.com/ec2/home?region=" + regionId + "#LoadBalancer:loadBalancerArn=" + loadBalancer.getCurrentPhysicalLoadBalancer().getAwsLoadBalancerARN();


    }

    /**
     * Adds one CNAME per hostname of the active mappings, pointing at the load balancer's DNS
     * name, and records the returned record on every mapping of that hostname. It does nothing
     * when the virtual network has no managed DNS.
     */
    private void createLoadBalancerDNSRecords(LogicalLoadBalancer lb, DKUtils.SmartLogTailBuilder smartLogTail, LoadBalancer awsLoadBalancer) {
        if (hasDNSManaged(lb.getVirtualNetwork())) {
            smartLogTail.appendLine("Initiating DNS record creation...", logger, Priority.INFO);
            // An internal load balancer is published in the private zone and an internet-facing
            // one in the public zone.
            DNSservice.ZoneType zoneType = lb.getPublicIpMode() == LoadBalancerPublicIPMode.NO_PUBLIC_IP ? DNSservice.ZoneType.PRIVATE : DNSservice.ZoneType.PUBLIC;
            Map<String, Set<LoadBalancerNodeMapping>> nodeMappingsPerSubdomainOrFQDN = lb.getLoadBalancerActiveNodeMappingsPerSubdomainOrFQDN();
            for (String subdomainOrFQDN : nodeMappingsPerSubdomainOrFQDN.keySet()) {
                // When addDNSCNAMERecords returns an empty Optional, the mappings keep whatever
                // record reference they had.
                this.awsdnsService.addDNSCNAMERecords(lb.getVirtualNetwork(), zoneType, LoadBalancerUtils.getFQDN(subdomainOrFQDN, lb, awsdnsService), awsLoadBalancer.dnsName())
                        .ifPresent(physicalDNSRecord -> nodeMappingsPerSubdomainOrFQDN.get(subdomainOrFQDN).forEach(nodeMapping -> nodeMapping.setPublicPhysicalDNSRecord(physicalDNSRecord)));
            }
            // Replaces the "Initiating" line written above.
            smartLogTail.replaceLastLine("DNS record created successfully", logger, Priority.INFO);
        }
    }

    /**
     * Any DNS strategy other than NONE counts as managed.
     */
    private boolean hasDNSManaged(VirtualNetwork virtualNetwork) {
        return virtualNetwork.getDnsStrategy() != VirtualNetwork.DNSStrategy.NONE;
    }

    /**
     * Processes the hostnames one after another, so the rule order that createRuleAndTargetGroup
     * computes sees the rules added for earlier hostnames.
     */
    private void createLoadBalancerRulesAndTarget(LogicalLoadBalancer lb, DKUtils.SmartLogTailBuilder smartLogTail, LoadBalancingClientWrapper ec2, @Nonnull PhysicalLoadBalancer physicalLoadBalancer) {
        smartLogTail.appendLine("Configuring target groups and associated rules", logger, Priority.INFO);

        Map<String, Set<LoadBalancerNodeMapping>> nodeMappingsPerSubdomainOrFQDN = lb.getLoadBalancerActiveNodeMappingsPerSubdomainOrFQDN();
        for (String subdomainOrFQDN : nodeMappingsPerSubdomainOrFQDN.keySet()) {
            Set<LoadBalancerNodeMapping> nodeMappings = nodeMappingsPerSubdomainOrFQDN.get(subdomainOrFQDN);
            createRuleAndTargetGroup(lb, smartLogTail, ec2, subdomainOrFQDN, nodeMappings, physicalLoadBalancer);
        }
    }

    /**
     * Creates nothing for a hostname whose mappings have no provisioned instance. Otherwise it
     * creates the target group first, because the rule needs its ARN to forward to.
     */
    private void createRuleAndTargetGroup(LogicalLoadBalancer lb, DKUtils.SmartLogTailBuilder smartLogTail, LoadBalancingClientWrapper ec2, String subdomainOrFQDN, Set<LoadBalancerNodeMapping> nodeMappings, @Nonnull PhysicalLoadBalancer physicalLoadBalancer) {
        // The set removes duplicates, so an instance mapped twice under one hostname is registered
        // once.
        Set<PhysicalInstance> physicalInstances = nodeMappings.stream().filter(LoadBalancerNodeMapping::isInstanceProvisioned).map(nodeMapping -> nodeMapping.getLogicalInstance().getCurrentPhysicalInstance()).collect(Collectors.toSet());
        if (!physicalInstances.isEmpty()) {
            smartLogTail.appendLine("Creating target group for '" + subdomainOrFQDN + "'...", logger, Priority.INFO);
            AWSLoadBalancerTargetGroup targetGroup = createTargetGroup(lb, ec2, physicalLoadBalancer, nodeMappings, physicalInstances);
            smartLogTail.replaceLastLine("Target group successfully created with ARN: " + targetGroup.getArn(), logger, Priority.INFO);

            smartLogTail.appendLine("Setting up load balancer rule for '" + subdomainOrFQDN + "'...", logger, Priority.INFO);
            // The new rule's order is one more than the highest existing order, starting at 1 when
            // there are no rules; for example, existing orders 1, 2 and 5 give 6. Each new rule is
            // added to getRules, so the next hostname sees it.
            int order = physicalLoadBalancer.getRules().stream().map(AWSLoadBalancerRule::getRuleOrder).max(Integer::compareTo).orElse(0) + 1;
            AWSLoadBalancerRule rule = createRule(ec2, lb, subdomainOrFQDN, targetGroup, order++, physicalLoadBalancer);
            smartLogTail.replaceLastLine("Successfully created new load balancer rule with ARN: " + rule.getArn(), logger, Priority.INFO);
        }
    }

    /**
     * Registers the given EC2 instance ids as targets. The port and protocol follow the network's
     * HTTPS strategy: 80/HTTP when it is NONE, otherwise 443/HTTPS. The model record is linked to
     * every mapping passed in, including ones whose instance was not registered because it was not
     * provisioned.
     */
    private AWSLoadBalancerTargetGroup createTargetGroup(LogicalLoadBalancer lb, LoadBalancingClientWrapper ec2, PhysicalLoadBalancer physicalLoadBalancer, Set<LoadBalancerNodeMapping> nodeMappings, Set<PhysicalInstance> physicalInstances) {
        String targetGroupArn = ec2.createTargetGroup(
                physicalInstances.stream().map(PhysicalInstance::getAwsEC2InstanceId).collect(Collectors.toSet()),
                lb.getVirtualNetwork().getHttpsStrategy() == VirtualNetwork.HTTPSStrategy.NONE ? 80 : 443,
                lb.getVirtualNetwork().getHttpsStrategy() == VirtualNetwork.HTTPSStrategy.NONE ? ProtocolEnum.HTTP : ProtocolEnum.HTTPS,
                lb.getVirtualNetwork().getAwsVpcId(),
                AWSLBUtils.getLoadBalancerTagsForResource(this.tagService.getCloudApplicableTags(lb), lb.getName())
        );
        AWSLoadBalancerTargetGroup fmTargetGroup = new AWSLoadBalancerTargetGroup(targetGroupArn, nodeMappings, physicalLoadBalancer);
        fmTargetGroup.setLoadBalancerNodeMappings(nodeMappings);
        // Adding the group to physicalLoadBalancer links it into the entity graph that
        // getTargetGroupsByNodeMapping and the delete steps read.
        physicalLoadBalancer.addTargetGroup(fmTargetGroup);
        return fmTargetGroup;
    }

    /**
     * Issues a new managed certificate covering the FQDNs of every active mapping and returns its
     * ARN.
     */
    private String issueCertificate(LogicalLoadBalancer loadBalancer, DKUtils.SmartLogTailBuilder smartLogTail) {
        return certificateService.issueCertificate(loadBalancer.getName(), loadBalancer.getVirtualNetwork(), resolveFQDNsForCertificate(loadBalancer), tagService.getCloudApplicableTags(loadBalancer), smartLogTail);
    }

    /**
     * Issues a certificate while naming the current one. An empty result makes
     * updateLoadBalancerManagedCertificate keep the current ARN and schedule nothing for deletion.
     */
    private Optional<String> issueCertificate(LogicalLoadBalancer loadBalancer, DKUtils.SmartLogTailBuilder smartLogTail, String oldCertificateARN) {
        return certificateService.issueCertificate(loadBalancer.getName(), loadBalancer.getVirtualNetwork(), resolveFQDNsForCertificate(loadBalancer), tagService.getCloudApplicableTags(loadBalancer), smartLogTail, oldCertificateARN);
    }

    /**
     * Uses only ACTIVE mappings and collects into a set, so two mappings on the same hostname give
     * one FQDN.
     */
    private Set<String> resolveFQDNsForCertificate(LogicalLoadBalancer loadBalancer) {
        return loadBalancer.getLoadBalancerNodeMapping().stream().filter(loadBalancerNodeMapping -> loadBalancerNodeMapping.getStatus().equals(LoadBalancerNodeMapping.Status.ACTIVE)).map(LoadBalancerNodeMapping::getSubdomainOrFQDN).map(subdomainOrFQDN -> LoadBalancerUtils.getFQDN(subdomainOrFQDN, loadBalancer, awsdnsService)).collect(Collectors.toSet());
    }


    /**
     * Creates the single listener whose ARN the rules attach to. ACM mode first issues a managed
     * certificate and stores its ARN on lb. AWS_ARN uses the user-supplied certificate ARN, and a
     * null ARN becomes Optional.empty. Any other mode gives a plain HTTP listener on port 80 with
     * no certificate.
     */
    private void createLoadBalancerListener(LogicalLoadBalancer lb, DKUtils.SmartLogTailBuilder smartLogTail, LoadBalancingClientWrapper ec2, PhysicalLoadBalancer physicalLoadBalancer, LoadBalancer awsLoadBalancer) {
        smartLogTail.appendLine("Setting up listener for load balancer '" + lb.getName() + "'", logger, Priority.INFO);

        Set<Tag> tags = AWSLBUtils.getLoadBalancerTagsForResource(this.tagService.getCloudApplicableTags(lb), lb.getName());

        CreateListenerResponse listener = switch (lb.getCertificateMode()) {
            case AWS_CERTIFICATE_MANAGER -> {
                lb.setAwsManagedCertificateARN(issueCertificate(lb, smartLogTail));
                yield ec2.createListener(awsLoadBalancer.loadBalancerArn(), Optional.ofNullable(lb.getAwsManagedCertificateARN()), ProtocolEnum.HTTPS, 443, tags);
            }
            case AWS_ARN ->
                    ec2.createListener(awsLoadBalancer.loadBalancerArn(), Optional.ofNullable(lb.getAwsCertificateARN()), ProtocolEnum.HTTPS, 443, tags);


            default -> ec2.createListener(awsLoadBalancer.loadBalancerArn(), Optional.empty(), ProtocolEnum.HTTP, 80, tags);

        };

        // Only the first listener of the response is read; createRule and
        // updateLoadBalancerListener both use this stored ARN.
        physicalLoadBalancer.setAwsListenerARN(listener.listeners().get(0).listenerArn());
        smartLogTail.replaceLastLine("Listener successfully created on AWS for load balancer. ARN: '" + physicalLoadBalancer.getAwsListenerARN() + "'", logger, Priority.INFO);
    }


    /**
     * Runs only with managed DNS. It visits every mapping of any status and asks the DNS service
     * to remove that mapping's record. The mapping's record entity is removed through dbService
     * and cleared only when it is non-null, and the log then says whether it was deleted or
     * already gone.
     */
    private void deleteLoadBalancerDNSRecords(LogicalLoadBalancer lb, DKUtils.SmartLogTailBuilder smartLogTail) {
        if (hasDNSManaged(lb.getVirtualNetwork())) {


            smartLogTail.appendLine("Removing DNS records", logger, Priority.INFO);
            for (LoadBalancerNodeMapping nodeMapping : lb.getLoadBalancerNodeMapping()) {
                String dnsRecordName = LoadBalancerUtils.getFQDN(nodeMapping.getSubdomainOrFQDN(), lb, awsdnsService);
                smartLogTail.appendLine("Removing DNS record '" + dnsRecordName + "' ...", logger, Priority.INFO);
                awsdnsService.removeDNSRecord(lb.getVirtualNetwork(), nodeMapping.getPublicPhysicalDNSRecord());
                if (nodeMapping.getPublicPhysicalDNSRecord() != null) {
                    // Uses dbService's thread entity manager, since this helper is not given rwt.
                    dbService.getThreadEM().remove(nodeMapping.getPublicPhysicalDNSRecord());
                    nodeMapping.setPublicPhysicalDNSRecord(null);
                    smartLogTail.replaceLastLine("DNS record '" + dnsRecordName + "' successfully deleted", logger, Priority.INFO);
                } else {
                    smartLogTail.replaceLastLine("DNS record '" + dnsRecordName + "' already deleted", logger, Priority.INFO);
                }
            }
            smartLogTail.appendLine("All DNS records have been successfully removed", logger, Priority.INFO);
        }
    }

    /**
     * Does nothing when there is no managed certificate. Otherwise it polls until AWS no longer
     * lists the load balancer, then deletes the certificate and clears its ARN. The poll runs at
     * most 13 times (count 0 to 12) with a 5 s sleep after each failed poll, so it gives up after
     * about 65 s. An empty describe result and LoadBalancerNotFoundException both count as
     * deleted.
     */
    private void deleteLoadBalancerManagedCertificate(LogicalLoadBalancer lb, DKUtils.SmartLogTailBuilder smartLogTail, ElasticLoadBalancingV2Client ec2, String awsLoadBalancerARN) {
        if (lb.getAwsManagedCertificateARN() != null) {
            int count = 0;
            boolean isLBDeleted = false;
            smartLogTail.appendLine("Deleting load balance '" + awsLoadBalancerARN + "'...", logger, Priority.INFO);
            // wait up to 1 min to let the LB being deleted in order to be able to delete the certificate
            while (!isLBDeleted && count <= 12) {
                try {
                    DescribeLoadBalancersResponse describeLoadBalancersResponse = ec2.describeLoadBalancers(DescribeLoadBalancersRequest.builder().loadBalancerArns(awsLoadBalancerARN).build());
                    isLBDeleted = describeLoadBalancersResponse.loadBalancers().isEmpty();
                } catch (LoadBalancerNotFoundException e) {
                    isLBDeleted = true;
                }

                if (!isLBDeleted) {
                    // Adds one dot per earlier wait; at count 3 the line ends in "Waiting..."
                    // followed by three more dots.
                    smartLogTail.replaceLastLine("Load balancer deletion still pending on AWS. Waiting..." + IntStream.range(0, count).mapToObj(i -> ".").collect(Collectors.joining()), logger, Priority.INFO);
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        logger.error("Couldn't wait for load balancer to be deleted.", e);
                        throw new IllegalStateException("Couldn't wait for load balancer to be deleted.", e);
                    }
                    count++;
                }
            }
            // Throwing here stops deletePhysicalLoadBalancer before the DNS step, so the
            // certificate and DNS records stay until the delete is run again.
            if (!isLBDeleted) {
                smartLogTail.appendLine("Load balance '" + awsLoadBalancerARN + "' is not yet deleted even after waiting 1 min", logger, Priority.ERROR);
                throw new IllegalStateException("Load balancer is not yet deleted even after waiting 1 min. Once the load balancer is deleted in AWS, try de-provisioning the load balancer again to destroy the remaining resources.");

            }
            smartLogTail.replaceLastLine("Load balance '" + awsLoadBalancerARN + "' deleted", logger, Priority.INFO);
            deleteManagedCertificate(lb, lb.getAwsManagedCertificateARN(), smartLogTail);
        }
    }

    /**
     * When deleting multiple time a load balancer, some AWS resources may not exist anymore and would throw.
     * Logs and continue.
     */
    private static void deletePhysicalLoadBalancer(DKUtils.SmartLogTailBuilder smartLogTail, ElasticLoadBalancingV2Client ec2, String awsLoadBalancerARN, @Nonnull PhysicalLoadBalancer physicalLoadBalancer) {
        // Writes a "Removing" line that is replaced once the call returns.
        smartLogTail.appendLine("Removing load balancer '" + awsLoadBalancerARN + "'...", logger, Priority.INFO);
        try {
            ec2.deleteLoadBalancer(DeleteLoadBalancerRequest.builder().loadBalancerArn(awsLoadBalancerARN).build());
        } catch (LoadBalancerNotFoundException e) {
            logger.warnV(e, "Load balancer %s does not exist in AWS console", awsLoadBalancerARN);
        }
        // The ARN is cleared even when AWS did not find the load balancer, so a later delete skips
        // this step.
        physicalLoadBalancer.setAwsLoadBalancerARN(null);
        smartLogTail.replaceLastLine("Successfully removed load balancer '" + awsLoadBalancerARN + "'", logger, Priority.INFO);
    }

    /**
     * When deleting multiple time a load balancer, some AWS resources may not exist anymore and would throw.
     * Logs and continue.
     */
    private static void deleteLoadBalancerListener(DKUtils.SmartLogTailBuilder smartLogTail, ElasticLoadBalancingV2Client ec2, PhysicalLoadBalancer physicalLoadBalancer) {
        // A null ARN means the listener was already removed, so nothing is logged or called.
        String awsListenerARN = physicalLoadBalancer.getAwsListenerARN();
        if (awsListenerARN != null) {
            smartLogTail.appendLine("Removing listener '" + awsListenerARN + "'...", logger, Priority.INFO);

            try {
                ec2.deleteListener(DeleteListenerRequest.builder().listenerArn(awsListenerARN).build());
            } catch (ListenerNotFoundException e) {
                logger.warnV(e, "Listener %s does not exist in AWS console", awsListenerARN);
            }
            // Cleared in both outcomes, like the load balancer ARN.
            physicalLoadBalancer.setAwsListenerARN(null);
            smartLogTail.replaceLastLine("Listener '" + awsListenerARN + "' successfully removed", logger, Priority.INFO);
        }
    }

    /**
     * Empties the target-group collection in place. Each group is deleted in AWS, then removed
     * from the entity manager, and the lambda returns true to drop it. Unlike the listener and
     * load balancer steps, an AWS exception here is not caught; it ends the delete and leaves the
     * groups not yet visited.
     */
    private static void deleteLoadBalancerTargets(DatabaseAccessService.ReadWriteTransaction rwt, DKUtils.SmartLogTailBuilder smartLogTail, ElasticLoadBalancingV2Client ec2, PhysicalLoadBalancer physicalLoadBalancer) {
        physicalLoadBalancer.getTargetGroups().removeIf(t -> {
            String arn = t.getArn();
            smartLogTail.appendLine("Deleting target group '" + arn + "'...", logger, Priority.INFO);
            ec2.deleteTargetGroup(DeleteTargetGroupRequest.builder().targetGroupArn(arn).build());
            smartLogTail.replaceLastLine("Target group '" + arn + "' deleted", logger, Priority.INFO);
            rwt.getThreadEM().remove(t);
            return true;
        });
    }

    /**
     * Same pattern as deleteLoadBalancerTargets for rules, and it must run first so that no rule
     * still forwards to a group being deleted.
     */
    private static void deleteLoadBalancerRules(DatabaseAccessService.ReadWriteTransaction rwt, DKUtils.SmartLogTailBuilder smartLogTail, ElasticLoadBalancingV2Client ec2, PhysicalLoadBalancer physicalLoadBalancer) {
        physicalLoadBalancer.getRules().removeIf(r -> {
            String arn = r.getArn();
            smartLogTail.appendLine("Deleting rule '" + arn + "'...", logger, Priority.INFO);
            ec2.deleteRule(DeleteRuleRequest.builder().ruleArn(arn).build());
            smartLogTail.replaceLastLine("Rule '" + arn + "' deleted", logger, Priority.INFO);
            rwt.getThreadEM().remove(r);
            return true;
        });
    }

    /**
     * Used on full deletion, where there is no current ARN to pass, hence the null third argument.
     * It also clears the stored managed ARN.
     */
    private void deleteManagedCertificate(LogicalLoadBalancer lb, @Nonnull String certificateARN, DKUtils.SmartLogTailBuilder smartLogTail) {
        this.certificateService.deleteCertificate(lb.getVirtualNetwork(), certificateARN, null, smartLogTail);
        lb.setAwsManagedCertificateARN(null);
    }

    /**
     * Runs only with managed DNS. It describes the load balancer for its current DNS name. It then
     * removes the records of inactive mappings whose hostname has no active mapping, and creates
     * or rewrites one CNAME per active hostname. A hostname still served by an active mapping
     * keeps its record even if some of its mappings are inactive.
     */
    private void updateLoadBalancerDNSRecords(LogicalLoadBalancer lb, DKUtils.SmartLogTailBuilder smartLogTail, ElasticLoadBalancingV2Client ec2, @Nonnull PhysicalLoadBalancer physicalLoadBalancer) {
        if (hasDNSManaged(lb.getVirtualNetwork())) {
            smartLogTail.appendLine("Updating DNS record...", logger, Priority.INFO);
            DescribeLoadBalancersResponse describeLoadBalancersResponse = ec2.describeLoadBalancers(DescribeLoadBalancersRequest.builder().loadBalancerArns(physicalLoadBalancer.getAwsLoadBalancerARN()).build());
            LoadBalancer awsLoadBalancer = describeLoadBalancersResponse.loadBalancers().get(0);
            Map<String, Set<LoadBalancerNodeMapping>> nodeMappingsPerSubdomainOrFQDN = lb.getLoadBalancerActiveNodeMappingsPerSubdomainOrFQDN();
            lb.getLoadBalancerNodeMapping().stream().filter(nodeMapping -> nodeMapping.getStatus() == LoadBalancerNodeMapping.Status.INACTIVE).filter(nodeMapping -> !nodeMappingsPerSubdomainOrFQDN.containsKey(nodeMapping.getSubdomainOrFQDN())).forEach(nodeMapping -> awsdnsService.removeDNSRecord(lb.getVirtualNetwork(), nodeMapping.getPublicPhysicalDNSRecord()));

            for (String subdomainOrFQDN : nodeMappingsPerSubdomainOrFQDN.keySet()) {
                // Private zone for an internal load balancer, public zone otherwise, as on
                // creation.
                DNSservice.ZoneType zoneType = lb.getPublicIpMode() == LoadBalancerPublicIPMode.NO_PUBLIC_IP ? DNSservice.ZoneType.PRIVATE : DNSservice.ZoneType.PUBLIC;
                Set<LoadBalancerNodeMapping> nodeMappings = nodeMappingsPerSubdomainOrFQDN.get(subdomainOrFQDN);
                // The record is taken from any one mapping of the group, because this class stores
                // one shared record on all mappings of a hostname.
                PhysicalDNSRecord publicPhysicalDNSRecord = nodeMappings.iterator().next().getPublicPhysicalDNSRecord();

                String mappedFQDN = LoadBalancerUtils.getFQDN(subdomainOrFQDN, lb, awsdnsService);
                if (publicPhysicalDNSRecord != null) {
                    // The old record entity is removed before updateDNSCNAMERecords returns its
                    // replacement, which is then stored on every mapping of the hostname.
                    dbService.getThreadEM().remove(publicPhysicalDNSRecord);
                    awsdnsService.updateDNSCNAMERecords(lb.getVirtualNetwork(), zoneType, publicPhysicalDNSRecord, mappedFQDN, awsLoadBalancer.dnsName())
                            .ifPresent((physicalDNSRecord) -> nodeMappings.forEach((nodeMapping) -> nodeMapping.setPublicPhysicalDNSRecord(physicalDNSRecord)));
                } else {
                    // No stored record, for example a hostname added since creation, so a new
                    // CNAME is created.
                    awsdnsService.addDNSCNAMERecords(lb.getVirtualNetwork(), zoneType, mappedFQDN, awsLoadBalancer.dnsName())
                            .ifPresent((physicalDNSRecord) -> nodeMappings.forEach((nodeMapping) -> nodeMapping.setPublicPhysicalDNSRecord(physicalDNSRecord)));
                }
            }
            smartLogTail.replaceLastLine("DNS record updated", logger, Priority.INFO);
        }
    }


    /**
     * Reconciles rules and target groups with the active mappings in two passes. It first deletes
     * every stored rule whose hostname no longer has an active mapping, then handles each active
     * hostname. Because deletion also drops rules from getRules, orders for newly created rules
     * are computed from the remaining ones.
     */
    private void updateLoadBalancerTargetsAndRules(LogicalLoadBalancer lb,
                                                   DatabaseAccessService.ReadWriteTransaction rwt,
                                                   DKUtils.SmartLogTailBuilder smartLogTail,
                                                   LoadBalancingClientWrapper ec2,
                                                   @Nonnull PhysicalLoadBalancer physicalLoadBalancer
    ) {
        smartLogTail.appendLine("Updating target groups and rules", logger, Priority.INFO);
        Map<String, Set<LoadBalancerNodeMapping>> nodeMappingsPerSubdomainOrFQDN = lb.getLoadBalancerActiveNodeMappingsPerSubdomainOrFQDN();

        // deleted rules
        listRules(physicalLoadBalancer).forEach(rule -> {
            // Rules come from a database query and not from the entity's collection; a rule's
            // hostname is compared with the same subdomain-or-FQDN keys as the map.
            if (!nodeMappingsPerSubdomainOrFQDN.containsKey(rule.getHostname())) {
                deleteRuleAndTargetGroup(lb, rwt, smartLogTail, ec2, rule.getHostname(), rule, physicalLoadBalancer);
            }
        });

        // for each hostname, check the corresponding rule exist, add/remove targets
        for (Map.Entry<String, Set<LoadBalancerNodeMapping>> entry : nodeMappingsPerSubdomainOrFQDN.entrySet()) {
            updateLoadBalancerTargetsAndRulesForHostname(lb, rwt, smartLogTail, ec2, entry.getKey(), entry.getValue(), physicalLoadBalancer);
        }
        smartLogTail.appendLine("Target groups and rules updated", logger, Priority.INFO);
    }

    /**
     * Looks up the stored rule for one hostname on this physical load balancer; the caller treats
     * null as no rule.
     */
    private AWSLoadBalancerRule getRule(PhysicalLoadBalancer physicalLoadBalancer, String hostname) {
        return dbService.getSingleResult(AWSLoadBalancerRule.class, "SELECT rule from awsloadbalancerrule rule where rule.physicalLoadBalancer=?1 and rule.hostname=?2", physicalLoadBalancer, hostname);
    }

    private List<AWSLoadBalancerRule> listRules(PhysicalLoadBalancer physicalLoadBalancer) {
        // Lists every stored rule of the physical load balancer, whatever its hostname.
        return dbService.listResults(AWSLoadBalancerRule.class, "SELECT rule from awsloadbalancerrule rule where rule.physicalLoadBalancer=?1", physicalLoadBalancer);
    }

    /**
     * Chooses by two facts. With no rule and provisioned targets it creates the rule and group.
     * With no rule and no targets it does nothing. With a rule and targets it syncs the group's
     * targets. With a rule and no targets it deletes both. The assert, checked only when
     * assertions are on, requires every mapping to carry subdomainOrFQDN.
     */
    private void updateLoadBalancerTargetsAndRulesForHostname(LogicalLoadBalancer lb, DatabaseAccessService.ReadWriteTransaction rwt, DKUtils.SmartLogTailBuilder smartLogTail, LoadBalancingClientWrapper ec2, String subdomainOrFQDN, @Nonnull Set<LoadBalancerNodeMapping> nodeMappings, @Nonnull PhysicalLoadBalancer physicalLoadBalancer) {
        assert nodeMappings.stream().allMatch(nm -> Objects.equals(nm.getSubdomainOrFQDN(), subdomainOrFQDN));
        AWSLoadBalancerRule rule = getRule(physicalLoadBalancer, subdomainOrFQDN);
        boolean hasTargets = nodeMappings.stream().anyMatch(LoadBalancerNodeMapping::isInstanceProvisioned);
        if (rule == null) {
            if (hasTargets) createRuleAndTargetGroup(lb, smartLogTail, ec2, subdomainOrFQDN, nodeMappings, physicalLoadBalancer);
        } else {
            if (hasTargets) {
                updateTargetGroup(smartLogTail, ec2, subdomainOrFQDN, nodeMappings, rule);
            } else {
                deleteRuleAndTargetGroup(lb, rwt, smartLogTail, ec2, subdomainOrFQDN, rule, physicalLoadBalancer);
            }
        }
    }

    /**
     * Deletes the rule and then its target group. Each is first probed in AWS so that resources
     * already gone do not make the call fail. Database records are removed whether or not the AWS
     * resource existed. The group's mapping set is cleared before the entity is removed.
     */
    private void deleteRuleAndTargetGroup(LogicalLoadBalancer lb, DatabaseAccessService.ReadWriteTransaction rwt, DKUtils.SmartLogTailBuilder smartLogTail, LoadBalancingClientWrapper ec2, String hostname, AWSLoadBalancerRule rule, @Nonnull PhysicalLoadBalancer physicalLoadBalancer) {
        if (checkRuleExist(lb, rule.getArn())) {
            smartLogTail.appendLine("Deleting rule for '" + hostname + "'...", logger, Priority.INFO);
            ec2.deleteRule(rule.getArn());
            smartLogTail.replaceLastLine("Rule for '" + hostname + "' deleted", logger, Priority.INFO);
        }

        physicalLoadBalancer.getRules().remove(rule);
        rwt.getThreadEM().remove(rule);

        AWSLoadBalancerTargetGroup targetGroup = rule.getTargetGroup();
        if (checkTargetGroupExist(lb, targetGroup.getArn())) {
            smartLogTail.appendLine("Deleting target group for '" + hostname + "'...", logger, Priority.INFO);
            ec2.deleteTargetGroup(targetGroup.getArn());
            smartLogTail.replaceLastLine("Target group for '" + hostname + "' deleted", logger, Priority.INFO);
        }
        targetGroup.getLoadBalancerNodeMappings().clear();
        physicalLoadBalancer.getTargetGroups().remove(targetGroup);
        rwt.getThreadEM().remove(targetGroup);
    }

    /**
     * Compares the target ids AWS reports for the group with the EC2 ids of the provisioned
     * instances. For example, before {a, b} and after {b, c} deregisters {a} and registers {c}.
     * Deregistration runs first, and nothing is called when both sets match. Finally the group's
     * recorded mappings are reset to the provisioned ones.
     */
    private static void updateTargetGroup(DKUtils.SmartLogTailBuilder smartLogTail, LoadBalancingClientWrapper ec2, String hostname, Set<LoadBalancerNodeMapping> nodeMappings, AWSLoadBalancerRule rule) {
        Set<String> targetsBefore = ec2.describeTargetHealth(rule.getTargetGroup().getArn()).targetHealthDescriptions().stream().map(targetHealthDescription -> targetHealthDescription.target().id()).collect(Collectors.toSet());
        Set<String> targetsAfter = nodeMappings.stream().filter(LoadBalancerNodeMapping::isInstanceProvisioned).map(nodeMapping -> nodeMapping.getLogicalInstance().getCurrentPhysicalInstance().getAwsEC2InstanceId()).collect(Collectors.toSet());
        HashSet<String> targetsToRemove = new HashSet<>(targetsBefore);
        targetsToRemove.removeAll(targetsAfter);
        HashSet<String> targetsToAdd = new HashSet<>(targetsAfter);
        targetsToAdd.removeAll(targetsBefore);

        if (!targetsToRemove.isEmpty()) {
            smartLogTail.appendLine("Removing targets for '" + hostname + "'...", logger, Priority.INFO);
            ec2.deregisterTargets(rule.getTargetGroup().getArn(), targetsToRemove);
            smartLogTail.replaceLastLine("Targets successfully removed for '" + hostname + "'...", logger, Priority.INFO);
        }
        if (!targetsToAdd.isEmpty()) {
            smartLogTail.appendLine("Adding targets for '" + hostname + "'...", logger, Priority.INFO);
            // Registration goes through the raw client because the wrapper call used here only
            // covers deregistration.
            ec2.getClient().registerTargets(RegisterTargetsRequest.builder()
                    .targetGroupArn(rule.getTargetGroup().getArn())
                    .targets(targetsToAdd.stream().map(id -> TargetDescription.builder().id(id).build()).collect(Collectors.toSet()))
                    .build());
            smartLogTail.replaceLastLine("Targets successfully added for '" + hostname + "'...", logger, Priority.INFO);
        }

        rule.getTargetGroup().setLoadBalancerNodeMappings(nodeMappings.stream().filter(LoadBalancerNodeMapping::isInstanceProvisioned).collect(Collectors.toSet()));
    }

    /**
     * Rewrites the existing listener and resets its default action to a fixed 400 response in
     * every mode. ACM mode uses the managed ARN set by the certificate step of
     * updatePhysicalLoadBalancer, AWS_ARN uses the user-supplied ARN, and any other mode switches
     * to HTTP on port 80 without certificates.
     */
    private static void updateLoadBalancerListener(LogicalLoadBalancer lb,
                                                   DKUtils.SmartLogTailBuilder smartLogTail,
                                                   ElasticLoadBalancingV2Client ec2,
                                                   @Nonnull PhysicalLoadBalancer physicalLoadBalancer) {
        smartLogTail.appendLine("Updating listener", logger, Priority.INFO);
        Action defaultAction = getDefaultAction();
        switch (lb.getCertificateMode()) {
            case AWS_CERTIFICATE_MANAGER ->
                    ec2.modifyListener(ModifyListenerRequest.builder().listenerArn(physicalLoadBalancer.getAwsListenerARN())
                            .defaultActions(defaultAction)
                            .protocol(ProtocolEnum.HTTPS)
                            .port(443)
                            .certificates(Certificate.builder().certificateArn(lb.getAwsManagedCertificateARN()).build())
                            .build());
            case AWS_ARN ->

                    ec2.modifyListener(ModifyListenerRequest.builder().listenerArn(physicalLoadBalancer.getAwsListenerARN())
                            .defaultActions(defaultAction)
                            .protocol(ProtocolEnum.HTTPS)
                            .port(443)
                            .certificates(Certificate.builder().certificateArn(lb.getAwsCertificateARN()).build())
                            .build());


            default -> ec2.modifyListener(ModifyListenerRequest.builder().listenerArn(physicalLoadBalancer.getAwsListenerARN())
                    .defaultActions(defaultAction)
                    .protocol(ProtocolEnum.HTTP)
                    .port(80)
                    .build());
        }
        smartLogTail.replaceLastLine("Listener updated", logger, Priority.INFO);
    }


    /**
     * Returns the ARN that should be deleted once the listener has moved. With no current managed
     * certificate it issues one, stores it and returns empty. Otherwise it asks for a replacement;
     * if one comes back it is stored and the old ARN is returned, and if not the current ARN stays
     * and nothing is returned.
     */
    private Optional<String> updateLoadBalancerManagedCertificate(LogicalLoadBalancer lb, DKUtils.SmartLogTailBuilder smartLogTail) {
        if (lb.getAwsManagedCertificateARN() == null) {
            lb.setAwsManagedCertificateARN(issueCertificate(lb, smartLogTail));
            return Optional.empty();
        } else {
            String oldCertificateARN = lb.getAwsManagedCertificateARN();
            return issueCertificate(lb, smartLogTail, oldCertificateARN).map((newCertificateARN) -> {
                lb.setAwsManagedCertificateARN(newCertificateARN);
                return oldCertificateARN;
            });
        }
    }

    /**
     * For each distinct hostname of the mappings, of any status, it reads the CNAME in the zone
     * matching the scheme. A missing record or a value that is not exactly the load balancer's DNS
     * name sets NEED_UPDATING. A lookup error for a hostname becomes an API-error message without
     * changing the status.
     */
    private void checkLoadBalancerDNSStatus(LogicalLoadBalancer loadBalancer, LoadBalancerPhysicalStatus loadBalancerPhysicalStatus, LoadBalancer awsLoadBalancer) {
        if (loadBalancer.getVirtualNetwork().getDnsStrategy() != VirtualNetwork.DNSStrategy.NONE) {
            List<String> subdomainList = loadBalancer.getLoadBalancerNodeMapping().stream().map(LoadBalancerNodeMapping::getSubdomainOrFQDN).distinct().toList();
            for (String subdomain : subdomainList) {
                try {
                    DNSservice.ZoneType zoneType = loadBalancer.getPublicIpMode() == LoadBalancerPublicIPMode.NO_PUBLIC_IP ? DNSservice.ZoneType.PRIVATE : DNSservice.ZoneType.PUBLIC;
                    Optional<String> dnsRecord = this.awsdnsService.getDNSRecordValueForSubdomain(loadBalancer.getVirtualNetwork(), subdomain, zoneType, DNSservice.RecordType.CNAME);
                    if (dnsRecord.isPresent()) {
                        if (!dnsRecord.get().equals(awsLoadBalancer.dnsName())) {
                            loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
                            loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.AWS_LB_WRONG_DNS_RECORD, "DNS record  '" + subdomain + "' = '" + dnsRecord.get() + "' not matching Load balancing DNS '" + awsLoadBalancer.dnsName() + "'.");
                        }
                    } else {
                        loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
                        loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.AWS_LB_MISSING_DNS_RECORD, "DNS record  '" + subdomain + "' not found.");
                    }
                } catch (Exception e) {
                    loadBalancerPhysicalStatus.infoMessages.withError(LoadBalancerAWSCodes.AWS_LB_API_ERROR, "Could not compute status of DNS record '" + subdomain + "': " + e.getMessage());
                }
            }
        }
    }

    /**
     * Describes each stored rule in AWS and requires the host-header values of its first condition
     * to include the rule's FQDN. It also records a console link for each instance the rule
     * covers. It then compares hostnames: for example, provisioned mappings {app, api} and stored
     * rules {app, old} report a missing rule for api and an orphaned one for old.
     */
    private void checkLoadBalancerRulesStatus(LogicalLoadBalancer loadBalancer, LoadBalancerPhysicalStatus loadBalancerPhysicalStatus, PhysicalLoadBalancer currentPhysicalLoadBalancer, String regionId, ElasticLoadBalancingV2Client ec2) {
        for (AWSLoadBalancerRule rule : currentPhysicalLoadBalancer.getRules()) {
            try {
                DescribeRulesResponse describeRulesResponse = ec2.describeRules(DescribeRulesRequest.builder().ruleArns(rule.getArn()).build());
                Rule awsLoadBalancerRule = describeRulesResponse.rules().get(0);

                // A rule with no conditions cannot route by hostname, so it is reported as a
                // missing cloud rule.
                if (awsLoadBalancerRule.conditions().isEmpty()) {
                    loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
                    loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.AWS_LB_MISSING_CLOUD_RULES, "Rule '" + rule.getArn() + "' doesn't contain any hostnames conditions.");
                } else if (!awsLoadBalancerRule.conditions().get(0).hostHeaderConfig().values().contains(LoadBalancerUtils.getFQDN(rule.getHostname(), loadBalancer, awsdnsService))) {
                    loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
                    loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.AWS_LB_MISSING_CLOUD_RULES, "Rule '" + rule.getArn() + "' doesn't contain the hostname '" + rule.getHostname() + "' condition but has the following hostname conditions: " + String.join(", ", awsLoadBalancerRule.conditions().get(0).hostHeaderConfig().values()));
                }

                String ruleLink = buildLoadBalancerRuleLink(regionId, awsLoadBalancerRule);

                // Links are keyed by logical instance id, so an instance that appears under
                // several rules keeps the link of the last rule visited.
                rule.getLoadBalancerNodeMappings().forEach(nodeMapping -> loadBalancerPhysicalStatus.awsRoutingRuleLinks.put(nodeMapping.getLogicalInstance().getId(), ruleLink));

            } catch (RuleNotFoundException e) {
                loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
                loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.AWS_LB_MISSING_CLOUD_RULES, "Rule '" + rule.getArn() + "' not found.");

            } catch (Exception e) {
                loadBalancerPhysicalStatus.infoMessages.withError(LoadBalancerAWSCodes.AWS_LB_API_ERROR, "Could not compute status of rule '" + rule.getArn() + "': " + e.getMessage());
            }
        }

        // Counts only mappings whose instance is provisioned, matching the hostnames for which
        // rules are created.
        Set<String> logicalLBHostnames = loadBalancer.getLoadBalancerNodeMapping().stream()
                .filter(LoadBalancerNodeMapping::isInstanceProvisioned)
                .map(LoadBalancerNodeMapping::getSubdomainOrFQDN)
                .collect(Collectors.toSet());

        Set<String> localRulesHostnames = currentPhysicalLoadBalancer.getRules().stream().map(AWSLoadBalancerRule::getHostname).collect(Collectors.toSet());

        Set<String> newRulesToCreate = new HashSet<>(logicalLBHostnames);
        newRulesToCreate.removeAll(localRulesHostnames);
        if (!newRulesToCreate.isEmpty()) {
            loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
            loadBalancerPhysicalStatus.infoMessages.withWarningV(LoadBalancerAWSCodes.AWS_LB_MISSING_RULES, "Missing rules for hostnames [%s]", String.join(", ", newRulesToCreate));
        }

        Set<String> rulesToDelete = new HashSet<>(localRulesHostnames);
        rulesToDelete.removeAll(logicalLBHostnames);
        if (!rulesToDelete.isEmpty()) {
            loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
            loadBalancerPhysicalStatus.infoMessages.withWarningV(LoadBalancerAWSCodes.AWS_LB_ORPHANED_RULES, "Rules for hostnames [%s] are unused", String.join(", ", rulesToDelete));
        }
    }

    /**
     * Describes each stored target group in AWS to build console links per instance id. It then
     * compares, per hostname, the labels of provisioned instances with the labels recorded on that
     * hostname's rule. The comparison uses the stored model and not AWS registrations. Hostnames
     * without a rule are skipped here and reported by the rules check instead.
     */
    private void checkLoadBalancerTargetStatus(LogicalLoadBalancer loadBalancer,
                                               LoadBalancerPhysicalStatus loadBalancerPhysicalStatus,
                                               PhysicalLoadBalancer currentPhysicalLoadBalancer,
                                               String regionId,
                                               ElasticLoadBalancingV2Client ec2) {
        for (AWSLoadBalancerTargetGroup targetGroup : currentPhysicalLoadBalancer.getTargetGroups()) {
            try {
                DescribeTargetGroupsResponse describeTargetGroupResult = ec2.describeTargetGroups(DescribeTargetGroupsRequest.builder().targetGroupArns(targetGroup.getArn()).build());
                TargetGroup awsTargetGroup = describeTargetGroupResult.targetGroups().get(0);
                targetGroup.getLoadBalancerNodeMappings().stream().map(node -> node.getLogicalInstance().getId()).forEach(instanceId -> loadBalancerPhysicalStatus.awsTargetGroupLinks.put(instanceId, buildLoadBalancerTargetGroupLink(regionId, awsTargetGroup)));
            } catch (TargetGroupNotFoundException e) {
                loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
                loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.AWS_LB_MISSING_CLOUD_TARGET_GROUP, "Target group '" + targetGroup.getArn() + "' not found.");

            } catch (Exception e) {
                loadBalancerPhysicalStatus.infoMessages.withError(LoadBalancerAWSCodes.AWS_LB_API_ERROR, "Could not compute status of target group '" + targetGroup.getArn() + "': " + e.getMessage());
            }
        }

        // The three-argument collect fills a HashMap of hostname to instance labels; the
        // HashMap::putAll combiner is only used if the stream runs in parallel.
        Map<String/* hostname */, Set<String /* targetInstances label*/>> hostnameToProvisionedInstances = loadBalancer.getLoadBalancerNodeMapping().stream()
                .filter(LoadBalancerNodeMapping::isInstanceProvisioned)
                .collect(
                        HashMap::new,
                        (map, mapping) -> map.computeIfAbsent(mapping.getSubdomainOrFQDN(), k -> new HashSet<>()).add(mapping.getLogicalInstance().getLabel()),
                        HashMap::putAll);

        // Collectors.toMap throws IllegalStateException if two stored rules share a hostname, and
        // that exception is not caught in this method.
        Map<String /*hostname*/, Set<String> /* targetInstance labels*/> hostnameToTarget =
                currentPhysicalLoadBalancer.getRules().stream().collect(Collectors.toMap(
                        AWSLoadBalancerRule::getHostname,
                        rule -> rule.getLoadBalancerNodeMappings().stream().filter(LoadBalancerNodeMapping::isInstanceProvisioned).map(
                                mapping -> mapping.getLogicalInstance().getLabel()).collect(Collectors.toSet())
                ));

        for (Map.Entry<String, Set<String>> entry : hostnameToProvisionedInstances.entrySet()) {
            if (hostnameToTarget.containsKey(entry.getKey())) {
                Set<String> cloudTargets = hostnameToTarget.get(entry.getKey());
                // Labels present in the mappings but not recorded on the rule count as missing
                // targets; the reverse difference below counts as orphaned.
                Set<String> targetsToAdd = new HashSet<>(entry.getValue());
                targetsToAdd.removeAll(cloudTargets);
                if (!targetsToAdd.isEmpty()) {
                    loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
                    loadBalancerPhysicalStatus.infoMessages.withWarningV(LoadBalancerAWSCodes.AWS_LB_MISSING_CLOUD_TARGET_GROUP, "Rule for hostname '%s' is missing targets [%s].", entry.getKey(), String.join(", ", targetsToAdd));
                }
                Set<String> targetsToRemove = new HashSet<>(cloudTargets);
                targetsToRemove.removeAll(entry.getValue());
                if (!targetsToRemove.isEmpty()) {
                    loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
                    loadBalancerPhysicalStatus.infoMessages.withWarningV(LoadBalancerAWSCodes.AWS_LB_ORPHANED_TARGET, "Rule for hostname '%s' contains orphaned targets [%s].", entry.getKey(), String.join(", ", targetsToRemove));

                }
            }
        }
    }

    /**
     * Describes the listener, then checks its certificate against the certificate mode. In ACM
     * mode it checks the listener certificate, then the managed certificate's domains and each
     * validation CNAME. In AWS_ARN mode it flags a leftover managed certificate, then checks the
     * listener for the supplied ARN. In other modes the listener must carry no certificate. A
     * missing listener means reprovisioning, and any other failure becomes an API-error message.
     */
    private void checkLoadBalancerListenerStatus(LogicalLoadBalancer loadBalancer,
                                                 LoadBalancerPhysicalStatus loadBalancerPhysicalStatus,
                                                 PhysicalLoadBalancer currentPhysicalLoadBalancer,
                                                 ElasticLoadBalancingV2Client ec2) {
        try {
            DescribeListenersResponse describeListenersResponse = ec2.describeListeners(DescribeListenersRequest.builder().listenerArns(currentPhysicalLoadBalancer.getAwsListenerARN()).build());
            Listener listener = describeListenersResponse.listeners().get(0);



            switch (loadBalancer.getCertificateMode()) {

                case AWS_CERTIFICATE_MANAGER -> {
                    // Runs even when the managed ARN is null; no listener certificate then
                    // matches, so that warning appears next to the one below.
                    checkCertificateStatus(loadBalancer.getAwsManagedCertificateARN(), loadBalancerPhysicalStatus, listener);
                    if (loadBalancer.getAwsManagedCertificateARN() == null) {
                        loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
                        loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.AWS_LB_SSL_NOT_SETUP, "No cloud load balancer managed certificate provisioned in AWS");
                    } else {

                        try {
                            DescribeCertificateResponse describeResult = awsClientService.getACMClient(AWSUtils.buildAWSAccount(loadBalancer.getVirtualNetwork(), cloudCryptoService, FMApp.getFMSettingsUnsafe()))
                                    .describeCertificate(loadBalancer.getAwsManagedCertificateARN());

                            // The certificate covers its main domain name plus its subject
                            // alternative names.
                            Set<String> domainsFromCertificate = new HashSet<>();
                            domainsFromCertificate.add(describeResult.certificate().domainName());
                            domainsFromCertificate.addAll(describeResult.certificate().subjectAlternativeNames());
                            // Expects the FQDN of every mapping, whatever its status, to be on the
                            // certificate.
                            Set<String> domainsExpected =
                                    loadBalancer.getLoadBalancerNodeMapping().stream().map(nodeMapping -> LoadBalancerUtils.getFQDN(nodeMapping.getSubdomainOrFQDN(), loadBalancer, awsdnsService))
                                            .collect(Collectors.toSet());
                            if (!domainsFromCertificate.containsAll(domainsExpected)) {
                                loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
                                loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.AWS_LB_SSL_NOT_SETUP, "The cloud load balancer managed certificate '" + loadBalancer.getAwsManagedCertificateARN() + "' is missing the domains '" + domainsExpected.stream().filter(d -> !domainsFromCertificate.contains(d)).collect(Collectors.joining("', '")) + "'.");
                            } else {
                                // Runs only when all domains are covered. Each domain's ACM
                                // validation record must exist as a CNAME for the certificate to
                                // validate.
                                for (DomainValidation domainValidation : describeResult.certificate().domainValidationOptions()) {

                                    String validationDomain = domainValidation.resourceRecord().name();
                                    // validation records are looked up in the public zone
                                    Optional<String> dnsRecord = this.awsdnsService.getDNSRecordValue(loadBalancer.getVirtualNetwork(), validationDomain, DNSservice.ZoneType.PUBLIC, DNSservice.RecordType.CNAME);

                                    if (dnsRecord.isEmpty()) {
                                        loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
                                        loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.AWS_LB_SSL_NOT_SETUP, "The cloud load balancer managed certificate '" + loadBalancer.getAwsManagedCertificateARN() + "' is missing the CNAME record for the validation domain '" + validationDomain + "'.");

                                    }
                                }
                            }
                        } catch (CertificateNotFoundException e) {
                            loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
                            loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.AWS_LB_SSL_NOT_SETUP, "The cloud load balancer managed certificate '" + loadBalancer.getAwsManagedCertificateARN() + "' doesn't exist anymore in AWS");
                        }
                    }
                }
                case AWS_ARN -> {
                    // A managed ARN left from an earlier ACM setup is reported whether or not the
                    // certificate still exists in AWS; only the message differs.
                    if (loadBalancer.getAwsManagedCertificateARN() != null) {
                        try {
                            awsClientService.getACMClient(AWSUtils.buildAWSAccount(loadBalancer.getVirtualNetwork(), cloudCryptoService, FMApp.getFMSettingsUnsafe()))
                                    .describeCertificate(loadBalancer.getAwsManagedCertificateARN());
                            loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
                            loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.AWS_LB_SSL_SETUP, "The certificate '" + loadBalancer.getAwsManagedCertificateARN() + "', created when the certificate mode was fully managed by FM, still exist in FM and AWS");
                        } catch (CertificateNotFoundException e) {
                            loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
                            loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.AWS_LB_SSL_SETUP, "The certificate '" + loadBalancer.getAwsManagedCertificateARN() + "', created when the certificate mode was fully managed by FM, still exist in FM");
                        }
                    }
                    checkCertificateStatus(loadBalancer.getAwsCertificateARN(), loadBalancerPhysicalStatus, listener);
                }
                default -> {
                    // Without a certificate mode, any certificate on the listener is a mismatch.
                    if (!listener.certificates().isEmpty()) {
                        loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
                        loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.AWS_LB_SSL_SETUP, "The cloud load balancer has a certificate setup whereas the load balancer settings doesn't have one.");
                    }
                }
            }
        } catch (ListenerNotFoundException e) {

            loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_REPROVISIONING);
            loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.AWS_LB_MISSING_CLOUD_LISTENER, "Listener '" + currentPhysicalLoadBalancer.getAwsListenerARN() + "' not found.");
        } catch (Exception e) {

            loadBalancerPhysicalStatus.infoMessages.withError(LoadBalancerAWSCodes.AWS_LB_API_ERROR, "Could not compute status of listener '" + currentPhysicalLoadBalancer.getAwsListenerARN() + "': " + e.getMessage());
        }
    }

    /**
     * Warns when the listener has no certificate at all, or has certificates none of which exactly
     * matches certificateARN. For example, a listener with [X] checked against Y lists X in the
     * warning.
     */
    private void checkCertificateStatus(String certificateARN, LoadBalancerPhysicalStatus loadBalancerPhysicalStatus, Listener listener) {
        if (listener.certificates().isEmpty()) {
            loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
            loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.AWS_LB_SSL_NOT_SETUP, "The cloud load balancer hasn't got a certificate setup whereas the load balancer settings has one.");
        } else {
            Optional<Certificate> certificateOptional = listener.certificates().stream().filter((c) -> c.certificateArn().equals(certificateARN)).findAny();

            if (certificateOptional.isEmpty()) {
                loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
                loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.AWS_LB_SSL_NOT_SETUP, "The cloud load balancer has certificate(s) ( '" + listener.certificates().stream().map(Certificate::certificateArn).collect(Collectors.joining(", ")) + "') but not the one setup in Fleet manager '" + certificateARN + "'.");
            }
        }
    }

    /**
     * Returns false only on TargetGroupNotFoundException; any other AWS error propagates to the
     * caller. It builds its own client from lb's network for the probe.
     */
    private boolean checkTargetGroupExist(LogicalLoadBalancer lb, String targetGroupARN) {
        ElasticLoadBalancingV2Client ec2 = this.awsClientService.getElasticLoadBalancingClient(
                AWSUtils.buildAWSAccount(lb.getVirtualNetwork(), cloudCryptoService, fmApp.getFMSettings()));


        try {
            ec2.describeTargetGroups(DescribeTargetGroupsRequest.builder().targetGroupArns(targetGroupARN).build());
            return true;
        } catch (TargetGroupNotFoundException e) {

            return false;
        }
    }

    /**
     * Same probe for rules: false only on RuleNotFoundException, other errors propagate.
     */
    private boolean checkRuleExist(LogicalLoadBalancer lb, String ruleARN) {
        ElasticLoadBalancingV2Client ec2 = this.awsClientService.getElasticLoadBalancingClient(AWSUtils.buildAWSAccount(lb.getVirtualNetwork(), cloudCryptoService, fmApp.getFMSettings()));
        try {
            ec2.describeRules(DescribeRulesRequest.builder().ruleArns(ruleARN).build());
            return true;
        } catch (RuleNotFoundException e) {
            return false;
        }
    }


    /**
     * The listener's catch-all action: requests that match no host rule get a 400 plain-text
     * reply.
     */
    private static Action getDefaultAction() {
        return Action.builder()
                .type(ActionTypeEnum.FIXED_RESPONSE)
                .order(1)
                .fixedResponseConfig(
                        FixedResponseActionConfig.builder()
                                .statusCode("400")
                                .contentType("text/plain")
                                .messageBody("No available instance matching this hostname or instance not running.")
                                .build()
                )
                .build();

    }


    /**
     * Creates a host-header rule on the stored listener that forwards the FQDN to the target
     * group, using order as its priority. The rule is tagged with the load balancer name plus "-"
     * plus the hostname, e.g. "lb1-app". The model rule is added to physicalLoadBalancer so that
     * later order calculations see it.
     */
    private AWSLoadBalancerRule createRule(LoadBalancingClientWrapper ec2, LogicalLoadBalancer lb, String subdomainOrFQDN, AWSLoadBalancerTargetGroup targetGroup, int order, @Nonnull PhysicalLoadBalancer physicalLoadBalancer) {
        String ruleArn = ec2.createRule(
                physicalLoadBalancer.getAwsListenerARN(),
                LoadBalancerUtils.getFQDN(subdomainOrFQDN, lb, awsdnsService),
                targetGroup.getArn(),
                order,
                AWSLBUtils.getLoadBalancerTagsForResource(this.tagService.getCloudApplicableTags(lb), lb.getName() + "-" + subdomainOrFQDN)
        );
        AWSLoadBalancerRule logicalRule = new AWSLoadBalancerRule(ruleArn, subdomainOrFQDN, targetGroup, physicalLoadBalancer, order);
        physicalLoadBalancer.addRule(logicalRule);
        return logicalRule;
    }


    /**
     * Builds the console link for a target group in the given region, with the group ARN in the
     * fragment.
     */
    private String buildLoadBalancerTargetGroupLink(String regionId, TargetGroup awsTargetGroup) {
        return "https://" + regionId + ".console.aws.amazon.com/ec2/home?region=" + regionId + "#TargetGroup:targetGroupArn=" + awsTargetGroup.targetGroupArn();
    }

    /**
     * Builds the console link for a listener rule in the given region, with the rule ARN in the
     * fragment.
     */
    private String buildLoadBalancerRuleLink(String regionId, Rule awsLoadBalancerRule) {
        return "https://" + regionId + ".console.aws.amazon.com/ec2/home?region=" + regionId + "#ListenerRuleDetails:ruleArn=" + awsLoadBalancerRule.ruleArn();
    }

    /**
     * ACM mode needs both a managed DNS strategy and a public zone id on the virtual network;
     * otherwise it throws IllegalStateException. StringUtils.isBlank treats null, empty and
     * whitespace-only zone ids as missing, and other certificate modes pass unchecked.
     */
    private static void validateConfigurationSanity(LogicalLoadBalancer lb) {
        if (lb.getCertificateMode() == CertificateMode.AWS_CERTIFICATE_MANAGER && lb.getVirtualNetwork().getDnsStrategy() == VirtualNetwork.DNSStrategy.NONE) {
            throw new IllegalStateException("Certificate mode ACM is only supported if a managed DNS is configured on the virtual network.");
        }
        if (lb.getCertificateMode() == CertificateMode.AWS_CERTIFICATE_MANAGER && StringUtils.isBlank(lb.getVirtualNetwork().getAwsRoute53PublicIPZoneId())) {
            throw new IllegalStateException("Load Balancers can't use Certificate Manager if no Zone id for Public IP  is configured in the Virtual Network.");
        }
    }


}
