/*
 * Provisions, reconciles, tears down and audits AWS application load balancers for a logical load
 * balancer kept in the database. Creation runs as a chain of stages (load balancer, certificate
 * choice, HTTP or HTTPS listener, one host-header rule and target group per hostname, then CNAME
 * records), each in its own transaction that reloads entities by id. Later calls find the rules
 * this class made only through getRuleSummaryPerFQDNMap, which keeps rules whose Name tag starts
 * with the load balancer name and a dash. Status checks compare the live listener, rules, targets,
 * certificates and DNS records with the model and record LoadBalancerAWSCodes messages.
 */
package com.daltetra.fm.cloud.aws;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.CollectionUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.com.google.common.collect.Sets;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.awscore.exception.AwsErrorDetails;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.acm.model.DescribeCertificateResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.acm.model.DomainValidation;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.ElasticLoadBalancingV2Client;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.Action;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.ActionTypeEnum;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.Certificate;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.CertificateNotFoundException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.CreateListenerResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.CreateLoadBalancerResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DescribeListenersRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DescribeListenersResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DescribeLoadBalancersRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DescribeLoadBalancersResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.ElasticLoadBalancingV2Exception;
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
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.ResourceInUseException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.Rule;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.RuleCondition;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.RuleNotFoundException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.Tag;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.TagDescription;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.TargetDescription;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.TargetGroupNotFoundException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.TargetHealthDescription;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.TargetHealthStateEnum;
import com.daltetra.fm.cloud.CloudCryptoService;
import com.daltetra.fm.cloud.CloudLoadBalancerServiceInterface;
import com.daltetra.fm.cloud.DNSService.RecordType;
import com.daltetra.fm.cloud.DNSService.ZoneType;
import com.daltetra.fm.cloud.FQDNService;
import com.daltetra.fm.cloud.LoadBalancerUtils;
import com.daltetra.fm.cloud.aws.AWSClientService.Account;
import com.daltetra.fm.cloud.aws.sdk.LoadBalancingClientWrapper;
import com.daltetra.fm.model.db.CertificateMode;
import com.daltetra.fm.model.db.LoadBalancerNodeMapping;
import com.daltetra.fm.model.db.LoadBalancerPublicIPMode;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.LogicalLoadBalancer;
import com.daltetra.fm.model.db.PhysicalDNSRecord;
import com.daltetra.fm.model.db.PhysicalInstance;
import com.daltetra.fm.model.db.PhysicalLoadBalancer;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.LoadBalancerDTO.PhysicalStatus;
import com.daltetra.fm.model.published.LoadBalancerPhysicalStatus;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.tag.TagService;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

import static com.daltetra.fm.cloud.aws.AWSCloudLoadBalancerService.LoadBalancerAWSCodes.*;
import static com.daltetra.fm.cloud.aws.AWSLBUtils.getLoadBalancerTagsForResource;
import static com.daltetra.fm.cloud.aws.AWSUtils.buildAWSAccount;
import static org.apache.log4j.Level.ERROR;
import static org.apache.log4j.Level.INFO;

@NullMarked
public class AWSCloudLoadBalancerService implements CloudLoadBalancerServiceInterface {
    /**
     * Passed along with INFO or ERROR to every SmartLogTailBuilder call in this class, and used
     * directly for debug and warning output.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.cloud.lb.aws");

    public static final String AWS_LB_PROVISIONING_STATE_CODE = "provisioning";
    public static final String AWS_LB_ACTIVE_STATE_CODE = "active";
    public static final String CERTIFICATE_STATUS_ISSUED = "ISSUED";
    public static final String CERTIFICATE_STATUS_PENDING = "PENDING_VALIDATION";
    /**
     * Floor for rule priorities on update paths: when the listener has no managed rules yet,
     * updateLoadBalancerTargetsAndRules and onInstancePhysicalStateChange continue from this
     * value, so the first new rule gets 1001. Initial creation in createLoadBalancerRulesAndTarget
     * does not use it and numbers its rules from 1.
     */
    public static final int STARTING_PRIORITY_FOR_FM_MANAGED_RULES = 1000;

    /**
     * These injected collaborators are the only instance state. Each method that talks to AWS
     * rebuilds an account from the virtual network and asks awsClientService for a client on every
     * call, instead of holding one.
     */
    private final AWSClientService awsClientService;
    private final AWSDNSService awsdnsService;
    private final DatabaseAccessService dbService;
    private final AWSCertificateService certificateService;
    private final CloudCryptoService cloudCryptoService;
    private final TagService tagService;
    private final FMApp fmApp;
    private final AWSDnsZoneResolverService awsDnsZoneResolverService;
    /**
     * Used only through LoadBalancerUtils.getFQDN, which turns a node mapping's subdomain-or-FQDN
     * into the full hostname that rules, certificates, target checks and DNS records are all keyed
     * by.
     */
    private final FQDNService<?,?> fqdnService;

    /**
     * Spring supplies every collaborator; the constructor only stores them and makes no AWS or
     * database call.
     */
    @Autowired
    public AWSCloudLoadBalancerService(AWSClientService awsClientService,
                                       AWSDNSService awsdnsService,
                                       DatabaseAccessService dbService,
                                       AWSCertificateService certificateService,
                                       CloudCryptoService cloudCryptoService,
                                       TagService tagService,
                                       FMApp fmApp, AWSDnsZoneResolverService awsDnsZoneResolverService, FQDNService<?,?> fqdnService) {
        this.awsClientService = awsClientService;
        this.awsdnsService = awsdnsService;
        this.dbService = dbService;
        this.certificateService = certificateService;
        this.cloudCryptoService = cloudCryptoService;
        this.tagService = tagService;
        this.fmApp = fmApp;
        this.awsDnsZoneResolverService = awsDnsZoneResolverService;
        this.fqdnService = fqdnService;
    }

    /**
     * Builds the AWS resources for an already stored logical load balancer, committing each
     * stage's results as it goes. A failure midway leaves earlier stages in place both in AWS and
     * in the database: for example, a load balancer whose ARN is stored but which has no listener
     * ARN, which getPhysicalLoadBalancerStatus then reports as AWS_LB_LISTENER_NOT_PROVISIONED.
     */
    @Override
    public void createPhysicalLoadBalancer(String logicalLoadBalancerId, DKUtils.SmartLogTailBuilder smartLogTail) throws InterruptedException {
        // The total of 5 matches the five inner steps below: load balancer, certificate, listener,
        // rules and targets, DNS records.
        try (FutureProgress.AutocloseableFutureProgressState globalState = FutureProgress.pushAutoCloseableState("Creating AWS load balancer", 5, FutureProgressState.StateUnit.NONE)) {
            // The generated id is the primary key of the new physical row and is also the first
            // argument of createLoadBalancer, so it has to exist before any AWS call.
            String physicalLoadBalancerId = "plb-" + SecretKeyGenerator.generate(12);
            // Both are assigned inside the first block and reused by the later blocks, which run
            // in separate transactions and only reload database entities by id.
            LoadBalancingClientWrapper ec2;
            LoadBalancer awsLoadBalancer;

            // Create a Load balancer
            try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement createLBStep = FutureProgress.pushAutoCloseableState("Creating Load balancer", 1);
                 DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction(true)) {

                LogicalLoadBalancer lb = rwt.getThreadEM().find(LogicalLoadBalancer.class, logicalLoadBalancerId);

                // Runs before anything is persisted or sent to AWS, so an ACM configuration
                // without a managed DNS or without a public zone id fails with nothing created.
                validateConfigurationSanity(lb);

                ec2 = awsClientService.getLoadBalancingClientWrapper(buildAWSAccount(lb.getVirtualNetwork(), cloudCryptoService, fmApp.getFMSettings()));

                // store primary key in db before contacting AWS
                PhysicalLoadBalancer physicalLoadBalancer = new PhysicalLoadBalancer();
                physicalLoadBalancer.setId(physicalLoadBalancerId);
                physicalLoadBalancer.setLogicalLoadBalancer(lb);

                // The ARN is set on this row only after the AWS response arrives; the row and the
                // ARN are written together by the commit below.
                rwt.getThreadEM().persist(physicalLoadBalancer);

                smartLogTail.appendLine("Initiating the creation of load balancer '"+lb.getName()+"' on AWS", logger, INFO);
                // The scheme follows the public IP mode: NO_PUBLIC_IP gives an internal load
                // balancer, and every other mode gives an internet-facing one. Both subnets of the
                // virtual network are passed. The security group setting is split on commas, so
                // "sg-a,sg-b" becomes two ids, with no trimming of spaces.
                CreateLoadBalancerResponse awsLoadBalancerResponse = ec2.createLoadBalancer(
                        physicalLoadBalancer.getId(),
                        lb.getPublicIpMode()== LoadBalancerPublicIPMode.NO_PUBLIC_IP? LoadBalancerSchemeEnum.INTERNAL : LoadBalancerSchemeEnum.INTERNET_FACING,
                        List.of(lb.getVirtualNetwork().getAwsSubnetId(), lb.getVirtualNetwork().getAwsSecondSubnetId()),
                        lb.getVirtualNetwork().getAwsSecurityGroups().split(","),
                        getLoadBalancerTagsForResource(tagService.getCloudApplicableTags(lb), lb.getName()));

                // Only the first returned load balancer is used. Its ARN is stored here, and its
                // DNS name later becomes the CNAME target in the DNS step.
                awsLoadBalancer = awsLoadBalancerResponse.loadBalancers().get(0);
                physicalLoadBalancer.setAwsLoadBalancerARN(awsLoadBalancer.loadBalancerArn());

                rwt.commit();
                smartLogTail.appendLine("Successfully created load balancer '"+lb.getName()+"' on AWS. ARN: '" + physicalLoadBalancer.getAwsLoadBalancerARN() + "'", logger, INFO);
            }

            // Create a Certificate
            final Optional<String> certificalArnOptional;
            // determineCertificate opens and commits its own transaction, so an ACM certificate is
            // already issued and saved on the logical load balancer before the listener exists.
            try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement certificateStep = FutureProgress.pushAutoCloseableState("Determining the certificate", 1) ){
                certificalArnOptional = determineCertificate(logicalLoadBalancerId, smartLogTail);
            }

            final String listenerArn;
            try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement listenerStep = FutureProgress.pushAutoCloseableState("Creating Load balancer listener", 1) ) {
                // An empty certificate Optional gives an HTTP listener on 80 and a present one
                // gives HTTPS on 443. createLoadBalancerListener commits the listener ARN itself.
                listenerArn = createLoadBalancerListener(physicalLoadBalancerId, smartLogTail, ec2, awsLoadBalancer.loadBalancerArn(), certificalArnOptional);
            }

            // Configure rules and targets on LB listener
            try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement rulesAndTargetStep = FutureProgress.pushAutoCloseableState("Creating Load balancer rules and targets", 1);
                 DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction(true)) {

                // The logical load balancer is reloaded in this new transaction. Rules and target
                // groups exist only in AWS, so nothing from this step is written to the database.
                LogicalLoadBalancer lb = rwt.getThreadEM().find(LogicalLoadBalancer.class, logicalLoadBalancerId);
                createLoadBalancerRulesAndTarget(lb, smartLogTail, ec2, listenerArn);
            }

            // Create DNS records
            try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement dnsRecordsStep = FutureProgress.pushAutoCloseableState("Creating Load balancer dns records", 1);
                 DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction(true)) {
                LogicalLoadBalancer lb = rwt.getThreadEM().find(LogicalLoadBalancer.class, logicalLoadBalancerId);
                // Uses the DNS name of the load balancer created in the first step. The list is
                // empty when the virtual network has no DNS strategy, and then nothing is attached
                // below.
                final List<PhysicalDNSRecord> physicalDNSRecordList = createLoadBalancerDNSRecords(lb, smartLogTail, awsLoadBalancer.dnsName());

                // The created records are attached to the physical row so that deletion and update
                // can later find and remove them. The commit that follows writes them.
                PhysicalLoadBalancer physicalLoadBalancer = rwt.getThreadEM().find(PhysicalLoadBalancer.class, physicalLoadBalancerId);
                physicalLoadBalancer.physicalDNSRecords.addAll(physicalDNSRecordList);

                rwt.commit();
            }

            smartLogTail.appendLine("Load balancer configuration completed successfully", logger, INFO);
        }
    }
    /**
     * Removes the AWS resources in a fixed order and returns true in every path that completes. A
     * logical load balancer without a physical one is treated as already deleted. The rwt
     * parameter is not used here; database changes go through the entities themselves, such as
     * clearing the stored load balancer ARN and the managed certificate ARN.
     */
    @Override
    public boolean deletePhysicalLoadBalancer(LogicalLoadBalancer lb, DatabaseAccessService.ReadWriteTransaction rwt,
                                           DKUtils.SmartLogTailBuilder smartLogTail) throws InterruptedException {
        LoadBalancingClientWrapper ec2 = awsClientService.getLoadBalancingClientWrapper(buildAWSAccount(lb.getVirtualNetwork(), cloudCryptoService, fmApp.getFMSettings()));

        PhysicalLoadBalancer physicalLoadBalancer = lb.getCurrentPhysicalLoadBalancer();
        if (physicalLoadBalancer == null) {
            return true;
        }

        // Target groups are not stored in the database, so they are read from the listener rules
        // before the load balancer is removed, while that listener still exists. A missing
        // listener ARN, or a listener that can't be found, gives an empty set.
        try (FutureProgress.AutocloseableFutureProgressState globalState = FutureProgress.pushAutoCloseableState("Deleting AWS load balancer", 4, FutureProgressState.StateUnit.NONE)) {
            // Discover the target groups we need to delete (if any), they are not kept in the database
            Set<String> targetGroupArnSet = Optional.ofNullable(physicalLoadBalancer.getAwsListenerARN())
                                                                .map(awsListenerArn -> getRuleSummaryPerFQDNMap(awsListenerArn, lb.getName(), ec2).values().stream().map(RuleSummary::targetGroupArn).collect(Collectors.toSet()))
                                                                .orElse(Set.of());

            // Read before the deletion step because deletePhysicalLoadBalancer nulls the ARN on
            // the entity, and the certificate step below still needs it to poll AWS.
            String awsLoadBalancerARN = physicalLoadBalancer.getAwsLoadBalancerARN();

            try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement lbStep = FutureProgress.pushAutoCloseableState("Deleting AWS Load balancer", 1)) {
                // A null ARN means there is no AWS load balancer on record, so only the target,
                // certificate and DNS steps run.
                if (awsLoadBalancerARN != null){
                    deletePhysicalLoadBalancer(smartLogTail, ec2, awsLoadBalancerARN, physicalLoadBalancer);
                }
            }

            try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement targetsStep = FutureProgress.pushAutoCloseableState("Deleting AWS Load balancer targets", 1)) {
                // Runs after the load balancer deletion. deleteLoadBalancerTargets retries each
                // group while AWS still reports it as in use.
                deleteLoadBalancerTargets(smartLogTail, ec2, targetGroupArnSet);
            }

            try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement certificateStep = FutureProgress.pushAutoCloseableState("Deleting AWS Load balancer certificate", 1)) {
                // Acts only when a managed certificate ARN is stored, and then blocks while
                // polling AWS until the load balancer is gone before deleting the certificate.
                deleteLoadBalancerManagedCertificate(lb, smartLogTail, ec2.getClient(), awsLoadBalancerARN);
            }

            try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement dnsRecordsStep = FutureProgress.pushAutoCloseableState("Deleting AWS Load balancer dns records", 1)) {
                // Works from the records stored on the physical load balancer, not from the
                // current node mappings, so hostnames removed since the last update are cleaned up
                // too.
                deleteLoadBalancerDNSRecords(physicalLoadBalancer, lb.getVirtualNetwork(), smartLogTail);
            }
        }
        return true;
    }

    /**
     * Brings an existing AWS load balancer in line with the logical one in five steps: replace the
     * certificate, point the listener at it, sync rules and targets, sync DNS, and only then
     * delete the superseded certificate. That order keeps the listener from referencing a
     * certificate that was already deleted. The load balancer's scheme, subnets and security
     * groups are not changed here.
     */
    @Override
    public void updatePhysicalLoadBalancer(LogicalLoadBalancer lb, DatabaseAccessService.ReadWriteTransaction rwt, DKUtils.SmartLogTailBuilder smartLogTail, PhysicalLoadBalancer physicalLoadBalancer) throws InterruptedException {
        validateConfigurationSanity(lb);

        try (FutureProgress.AutocloseableFutureProgressState globalState = FutureProgress.pushAutoCloseableState("Updating AWS load balancer", 5, FutureProgressState.StateUnit.NONE)) {
            LoadBalancingClientWrapper ec2 = awsClientService.getLoadBalancingClientWrapper(buildAWSAccount(lb.getVirtualNetwork(), cloudCryptoService, fmApp.getFMSettings()));

            logger.info("Updating load balancer '" + lb.getName() + "'");

            Optional<String> certificateARNToDeleteOptional;
            try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement certificateStep = FutureProgress.pushAutoCloseableState("Updating AWS Load balancer certificate", 1)) {
                // In ACM mode the Optional holds the previous managed ARN when a new certificate
                // was issued. In any other mode it holds any managed ARN still stored, so leaving
                // ACM mode deletes that certificate at the end. Example: mode AWS_ARN with stored
                // managed ARN X gives Optional.of(X).
                certificateARNToDeleteOptional = (lb.getCertificateMode() == CertificateMode.AWS_CERTIFICATE_MANAGER)
                        ? updateLoadBalancerManagedCertificate(lb, smartLogTail)
                        : Optional.ofNullable(lb.getAwsManagedCertificateARN());
            }

            // Checked after the certificate step, so a physical load balancer without a listener
            // ARN fails here after a new ACM certificate may already have been issued and set on
            // the logical load balancer.
            String awsListenerARN = Optional.ofNullable(physicalLoadBalancer.getAwsListenerARN()).orElseThrow(() -> new IllegalArgumentException("Missing AWS Listener ARN"));

            try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement listenerStep = FutureProgress.pushAutoCloseableState("Updating AWS Load balancer listener", 1)) {
                updateLoadBalancerListener(lb, smartLogTail, ec2.getClient(), awsListenerARN); // Always update the LB listener
            }

            try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement targetsStep = FutureProgress.pushAutoCloseableState("Updating AWS Load balancer targets and rules", 1)) {
                updateLoadBalancerTargetsAndRules(lb, smartLogTail, ec2, awsListenerARN);
            }

            try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement dnsRecordsStep = FutureProgress.pushAutoCloseableState("Updating AWS Load balancer dns records", 1)) {
                // Describes the load balancer again to get its current DNS name, then reconciles
                // the stored records with the active hostnames.
                updateLoadBalancerDNSRecords(lb, smartLogTail, ec2, physicalLoadBalancer);
            }

            try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement managedCertStep = FutureProgress.pushAutoCloseableState("Deleting managed certificate", 1)) {
                certificateARNToDeleteOptional.ifPresent(certificateARNToDelete -> { // if there is a certificate to delete, delete it
                    smartLogTail.appendLine("Removing old managed certificate", logger, INFO);
                    // The third argument is the certificate to delete, and the fourth is the
                    // managed ARN currently configured on the logical load balancer.
                    certificateService.deleteCertificate(
                            buildAWSAccount(lb.getVirtualNetwork(), cloudCryptoService, fmApp.getFMSettings()),
                            awsDnsZoneResolverService.getPublicDnsZoneId(lb.getVirtualNetwork()), certificateARNToDelete, lb.getAwsManagedCertificateARN(), smartLogTail);
                    // The two are equal only in the leftover case. Example: switching from ACM to
                    // AWS_ARN with stored ARN X deletes X and clears the field. After an ACM
                    // reissue, the field keeps the new ARN.
                    if (certificateARNToDelete.equals(lb.getAwsManagedCertificateARN())) {
                        lb.setAwsManagedCertificateARN(null);
                    }
                    smartLogTail.appendLine("Successfully deleted old managed certificate", logger, INFO);
                });
            }
        }
    }

    /**
     * False when there is no physical load balancer or no stored ARN. Otherwise one describe call
     * decides, and only the PROVISIONING state counts, so ACTIVE or any other state gives false.
     */
    @Override
    public boolean isLoadBalancerProvisioning(LogicalLoadBalancer loadBalancer) {
        return Optional.ofNullable(loadBalancer.getCurrentPhysicalLoadBalancer())
                .map(PhysicalLoadBalancer::getAwsLoadBalancerARN)
                .map(loadBalancerArn -> {
                    LoadBalancingClientWrapper ec2 = awsClientService.getLoadBalancingClientWrapper(buildAWSAccount(loadBalancer.getVirtualNetwork(), cloudCryptoService, fmApp.getFMSettings()));
                    LoadBalancerState loadBalancerState = ec2.describeLoadBalancer(loadBalancerArn).loadBalancers().get(0).state();
                    return loadBalancerState.code().equals(LoadBalancerStateEnum.PROVISIONING);
                })
                .orElse(false);
    }

    /**
     * Starts at PROVISIONED, and each check may set a worse status and add a message. Missing ARNs
     * skip every AWS call. A provisioning load balancer skips the detailed checks, and only an
     * ACTIVE one is compared for VPC, scheme, listener, rules and DNS. The inactive node mapping
     * check runs in every case, after the AWS part.
     */
    @Override
    public LoadBalancerPhysicalStatus getPhysicalLoadBalancerStatus(LogicalLoadBalancer loadBalancer) {

        LoadBalancerPhysicalStatus loadBalancerPhysicalStatus = new LoadBalancerPhysicalStatus();

        PhysicalLoadBalancer currentPhysicalLoadBalancer = loadBalancer.getCurrentPhysicalLoadBalancer();

        loadBalancerPhysicalStatus.setStatus(PhysicalStatus.PROVISIONED);

        if (currentPhysicalLoadBalancer == null || currentPhysicalLoadBalancer.getAwsLoadBalancerARN() == null) {
            loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_REPROVISIONING);
            loadBalancerPhysicalStatus.infoMessages.withWarning(AWS_LB_NOT_PROVISIONED, "");
        } else if (currentPhysicalLoadBalancer.getAwsListenerARN() == null) {
            loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_REPROVISIONING);
            loadBalancerPhysicalStatus.infoMessages.withWarning(AWS_LB_LISTENER_NOT_PROVISIONED, "");
        } else {
            // Used only to build the console links added by checkLoadBalancerRulesStatus.
            String regionId = loadBalancer.getVirtualNetwork().getAwsRegionOrSettingsDefault(fmApp.getFMSettings());

            // The link and name are filled only when both the load balancer ARN and the listener
            // ARN are stored.
            loadBalancerPhysicalStatus.loadBalancerLink = getLoadBalancerLink(loadBalancer);
            loadBalancerPhysicalStatus.name = currentPhysicalLoadBalancer.getId();

            LoadBalancingClientWrapper ec2 = awsClientService.getLoadBalancingClientWrapper(buildAWSAccount(loadBalancer.getVirtualNetwork(), cloudCryptoService, fmApp.getFMSettings()));
            try {
                DescribeLoadBalancersResponse describeLoadBalancersResponse = ec2.describeLoadBalancer(currentPhysicalLoadBalancer.getAwsLoadBalancerARN());

                LoadBalancer awsLoadBalancer = describeLoadBalancersResponse.loadBalancers().get(0);
                LoadBalancerStateEnum awsLoadBalancerState = awsLoadBalancer.state().code();
                // Any state other than PROVISIONING or ACTIVE leaves the status at PROVISIONED and
                // adds no message.
                if (awsLoadBalancerState == LoadBalancerStateEnum.PROVISIONING) {
                    loadBalancerPhysicalStatus.setStatus(PhysicalStatus.PROVISIONING);
                    loadBalancerPhysicalStatus.infoMessages.withInfo(AWS_LB_PROVISIONING, "");
                } else if (awsLoadBalancerState == LoadBalancerStateEnum.ACTIVE) {
                    // Objects.equals tolerates a null VPC id on either side; two nulls count as
                    // matching.
                    if (!Objects.equals(awsLoadBalancer.vpcId(), loadBalancer.getVirtualNetwork().getAwsVpcId())) {
                        loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_REPROVISIONING);
                        loadBalancerPhysicalStatus.infoMessages.withWarning(AWS_LB_WRONG_NETWORK, "Load balancer is in VPC '" + awsLoadBalancer.vpcId() + "' instead of expected VPC '" + loadBalancer.getVirtualNetwork().getAwsVpcId() + "'");
                    }

                    // Uses the same public IP mode to scheme rule as createPhysicalLoadBalancer,
                    // so a mode change after creation shows up here as AWS_LB_SCHEME_NOT_ALIGNED.
                    LoadBalancerSchemeEnum loadBalancerScheme = loadBalancer.getPublicIpMode()== LoadBalancerPublicIPMode.NO_PUBLIC_IP? LoadBalancerSchemeEnum.INTERNAL : LoadBalancerSchemeEnum.INTERNET_FACING;
                    if (loadBalancerScheme != awsLoadBalancer.scheme()) {
                        loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_REPROVISIONING);
                        loadBalancerPhysicalStatus.infoMessages.withWarning(AWS_LB_SCHEME_NOT_ALIGNED, "");
                    }

                    // The listener check catches its own exceptions and turns them into messages.
                    // The DNS check does the same for each expected record.
                    checkLoadBalancerListenerStatus(loadBalancer, loadBalancerPhysicalStatus, currentPhysicalLoadBalancer, ec2.getClient());

                    checkLoadBalancerRulesStatus(loadBalancer, loadBalancerPhysicalStatus, currentPhysicalLoadBalancer.getAwsListenerARN(), regionId, ec2);

                    checkLoadBalancerDNSStatus(loadBalancer, loadBalancerPhysicalStatus, awsLoadBalancer, currentPhysicalLoadBalancer);
                }
            } catch (LoadBalancerNotFoundException e) {
                // Caught from the describe call when the stored ARN no longer exists in AWS. It is
                // reported as needing reprovisioning, with the ARN in the message, rather than as
                // an API error.
                loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_REPROVISIONING);
                loadBalancerPhysicalStatus.infoMessages.withWarning(AWS_LB_DELETED_IN_CLOUD, "AWS Load balancer '" + currentPhysicalLoadBalancer.getAwsLoadBalancerARN() + "' not found.");
            }
        }

        // Validate that none of the node mapping is inactive
        List<LoadBalancerNodeMapping> inactiveNodes = loadBalancer.getLoadBalancerNodeMapping()
                .stream()
                .filter(nodeMapping -> nodeMapping.getStatus()== LoadBalancerNodeMapping.Status.INACTIVE)
                .toList();

        // Inactive mappings still tied to cloud resources are listed in one warning, joined by
        // commas without spaces. Example: two inactive mappings give "a → A,b → B", where the
        // letters after the arrow are instance labels.
        if(!inactiveNodes.isEmpty()) {
            loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_UPDATING);
            loadBalancerPhysicalStatus.infoMessages.withWarning(LB_NODES_UPDATED_NODE_MAPPING_NEED_REPROVISIONING,
                    "The following node mappings are inactive but still associated to cloud resources: " +
                            inactiveNodes.stream().map(n -> n.getSubdomainOrFQDN() + " \u2192 " +n.getLogicalInstance().getLabel()).collect(Collectors.joining(",")));
        }

        return loadBalancerPhysicalStatus;
    }

    /**
     * Re-syncs the rule and target group for the hostname that serves this instance, after the
     * instance gained or lost its physical instance. Nothing happens when there is no physical
     * load balancer or no listener ARN. Other hostnames, DNS records and certificates are left
     * untouched.
     */
    @Override
    public void onInstancePhysicalStateChange(LogicalLoadBalancer currentLoadBalancer, LogicalInstance logicalInstance) {
        Optional.ofNullable(currentLoadBalancer.getCurrentPhysicalLoadBalancer())
                .map(PhysicalLoadBalancer::getAwsListenerARN)
                .ifPresent(listenerArn -> {
                    logger.info("Instance '" + logicalInstance.getLabel() + "' physical state has changed, updating LB.");
                    Account account = buildAWSAccount(currentLoadBalancer.getVirtualNetwork(), cloudCryptoService, fmApp.getFMSettings());
                    LoadBalancingClientWrapper ec2 = awsClientService.getLoadBalancingClientWrapper(account);

                    // findAny takes the first hostname group that contains the instance, so if one
                    // instance is mapped under several hostnames only one of them is re-synced
                    // here. No mapping at all throws IllegalArgumentException.
                    Pair<LoadBalancerNodeMapping, Set<LoadBalancerNodeMapping>> mappingForInstanceAndAllMappingForSameFQDN = currentLoadBalancer.getLoadBalancerNodeMappingsPerHostName(false)
                            .entrySet()
                            .stream()
                            .flatMap(entry -> entry.getValue()
                                    .stream()
                                    .filter(loadBalancerNodeMapping -> loadBalancerNodeMapping.getLogicalInstance()
                                                                                              .getId()
                                                                                              .equals(logicalInstance.getId()))
                                    .map(loadBalancerNodeMapping -> new Pair<>(loadBalancerNodeMapping, entry.getValue()))
                            )
                            .findAny()
                            .orElseThrow(() -> new IllegalArgumentException("Load balancer '" + currentLoadBalancer.getName() + "' doesn't have a node mapping for instance '" + logicalInstance.getLabel() + "'"));

                    LoadBalancerNodeMapping loadBalancerNodeMappingForInstance = mappingForInstanceAndAllMappingForSameFQDN.first;
                    // Targets come from every mapping of that hostname whose instance currently
                    // has a physical instance. An instance that just lost its physical instance
                    // drops out of the desired set and is deregistered by updateTargetGroup.
                    Set<String> targetGroupInstanceIds = mappingForInstanceAndAllMappingForSameFQDN.second.stream()
                                                                                                    .flatMap(loadBalancerNodeMapping -> Stream.ofNullable(loadBalancerNodeMapping.getLogicalInstance().getCurrentPhysicalInstance()))
                                                                                                    .map(PhysicalInstance::getAwsEC2InstanceId)
                                                                                                    .collect(Collectors.toSet());
                    Map<String,RuleSummary> ruleSummaryPerFQDNMap = getRuleSummaryPerFQDNMap(listenerArn, currentLoadBalancer.getName(), ec2);
                    // A rule created here takes the next number above the highest managed
                    // priority, or 1001 when the listener has no managed rule.
                    int highestPriorityUsed = ruleSummaryPerFQDNMap.values().stream().mapToInt(RuleSummary::priority).max().orElse(STARTING_PRIORITY_FOR_FM_MANAGED_RULES);
                    String fqdn = LoadBalancerUtils.getFQDN(loadBalancerNodeMappingForInstance.getSubdomainOrFQDN(), currentLoadBalancer, fqdnService);
                    // A fresh SmartLogTailBuilder is passed, so these log lines reach no caller.
                    // The returned priority is ignored because only one hostname is handled.
                    updateLoadBalancerTargetsAndRulesForHostname(currentLoadBalancer, new DKUtils.SmartLogTailBuilder(), ec2, fqdn, targetGroupInstanceIds, listenerArn, Optional.ofNullable(ruleSummaryPerFQDNMap.get(fqdn)), highestPriorityUsed);
                });
    }

    @Override
    @NullMarked
    public boolean isLoadBalancerNodeMappingProvisioned(LogicalLoadBalancer loadBalancer, LoadBalancerNodeMapping node) {

        // True only when the instance's EC2 id is a target of the group behind the rule whose
        // host-header values include the mapping's FQDN. Any missing link gives false: no physical
        // instance, no physical load balancer or listener ARN, or no matching rule. Rules are
        // matched by host header alone, without the Name tag filter, and draining targets still
        // count here, unlike in getTargetGroupInstanceIds.
        return Optional.ofNullable(node.getLogicalInstance().getCurrentPhysicalInstance())
                .map(PhysicalInstance::getAwsEC2InstanceId)
                .flatMap(awsInstanceId -> {
                    Account account = buildAWSAccount(loadBalancer.getVirtualNetwork(), cloudCryptoService, fmApp.getFMSettings());
                    LoadBalancingClientWrapper ec2 = awsClientService.getLoadBalancingClientWrapper(account);

                    String fqdn = LoadBalancerUtils.getFQDN(node.getSubdomainOrFQDN(), loadBalancer, fqdnService);

                    return Optional.ofNullable(loadBalancer.getCurrentPhysicalLoadBalancer())
                            .map(PhysicalLoadBalancer::getAwsListenerARN)
                            .flatMap(awsListenerARN ->
                                    ec2.describeRules(awsListenerARN)
                                            .rules()
                                            .stream().filter(rule ->      // Find the rule matching the node mapping
                                                    rule.conditions()
                                                            .stream()
                                                            .map(RuleCondition::hostHeaderConfig)
                                                            .flatMap(hostHeaderConditionConfig -> hostHeaderConditionConfig.values().stream())
                                                            .anyMatch(fqdn::equals)
                                            )
                                            .flatMap(rule -> rule.actions().stream().map(Action::targetGroupArn)) // get the target group assigned to this rule
                                            .findAny()
                            ).map(targetGroupArn ->
                                    ec2.describeTargetHealth(targetGroupArn) // get the current instances from that target group
                                            .targetHealthDescriptions().stream()
                                            .map(TargetHealthDescription::target)
                                            .map(TargetDescription::id)
                                            .anyMatch(awsInstanceId::equals)
                            );
                })
                .orElse(false);
    }

    /**
     * Does nothing in AWS. A removed hostname loses its rule and target group on the next
     * updatePhysicalLoadBalancer, which deletes rules whose hostname has no active mapping.
     */
    @Override
    public void deleteNodeMapping(LogicalLoadBalancer loadBalancer, LoadBalancerNodeMapping nodeMapping) {
    }

    @Override
    public String getLoadBalancerLink(LogicalLoadBalancer loadBalancer) {
        // Returns an empty string without a physical load balancer. Otherwise the region appears
        // twice, once in the console host name and once as the region query parameter, followed by
        // the stored ARN.
        if (loadBalancer.getCurrentPhysicalLoadBalancer() == null) {
            return "";
        }
        String regionId = loadBalancer.getVirtualNetwork().getAwsRegionOrSettingsDefault(fmApp.getFMSettings());
        return "https://"+regionId+".console.aws.amazon.com/ec2/home?region="+regionId+"#LoadBalancer:loadBalancerArn=" +loadBalancer.getCurrentPhysicalLoadBalancer().getAwsLoadBalancerARN();
    }

    /**
     * Summary of one managed listener rule: its ARN, the host it matches (the first value of its
     * first condition), the target group of its first action, and its numeric priority.
     */
    private record RuleSummary(String arn, String fqdn, String targetGroupArn, int priority) {}

    /**
     * Lists every rule of the listener, keeps those whose Name tag starts with the load balancer
     * name plus a dash (createRule passes that name plus the FQDN), and keys them by hostname.
     * Example: for load balancer "web", a rule named "web-a.example.com" is kept and one named
     * "webapp-x" is not. Two managed rules for the same hostname make toMap throw
     * IllegalStateException.
     */
    private Map<String,RuleSummary> getRuleSummaryPerFQDNMap(String listenerArn, String loadBalancerName, LoadBalancingClientWrapper ec2Client) {
        try {
            List<Rule> ruleList = ec2Client.describeRules(listenerArn).rules();

            List<String> ruleArns = ruleList.stream().map(Rule::ruleArn).toList();
            // A single describeTags request carries every rule ARN of the listener, including the
            // default rule's ARN.
            Set<String> ruleArnManagedByFMSet = ec2Client.describeTags(ruleArns).tagDescriptions().stream()
                    .filter(tagDescription -> tagDescription.tags().stream()
                            .anyMatch(tag -> tag.key().equals("Name") && tag.value().startsWith(loadBalancerName+"-"))
                    )
                    .map(TagDescription::resourceArn)
                    .collect(Collectors.toSet());

            // Conditionless rules are dropped before the priority is parsed as an int, and only
            // rules in the tag-matched set survive.
            return ruleList.stream()
                    .filter(rule -> !rule.conditions().isEmpty()) // Skip the default rule, which has no condition
                    .filter(rule -> ruleArnManagedByFMSet.contains(rule.ruleArn())) //only keep FM managed rules
                    .map(rule -> new RuleSummary(rule.ruleArn(), rule.conditions().get(0).hostHeaderConfig().values().get(0), rule.actions().get(0).targetGroupArn(), Integer.parseInt(rule.priority())))
                    .collect(Collectors.toMap(RuleSummary::fqdn, Function.identity()));

        } catch (ListenerNotFoundException e) {
            // Logged at debug level only. Callers then see no managed rules, so deletion discovers
            // no target groups to remove.
            logger.debugV(e, "Listener with ARN %s does not exist.", listenerArn);
            return Map.of();
        }
    }

    private List<PhysicalDNSRecord> createLoadBalancerDNSRecords(LogicalLoadBalancer lb, DKUtils.SmartLogTailBuilder smartLogTail, String loadBalancerDnsName) {

        // Without a DNS strategy nothing is created and an empty list is returned. Otherwise one
        // CNAME is upserted for each active hostname, pointing at the load balancer's DNS name, in
        // the zone and zone type chosen by LoadBalancerUtils.
        if (hasDNSManaged(lb.getVirtualNetwork())){
            smartLogTail.appendLine("Initiating DNS record creation...", logger, INFO);

            Account account = buildAWSAccount(lb.getVirtualNetwork(), cloudCryptoService, fmApp.getFMSettings());

            ZoneType zoneType = LoadBalancerUtils.determineZoneType(lb);
            String zoneId = LoadBalancerUtils.determineUsedDnsZoneId(lb, awsDnsZoneResolverService);

            Map<String, Set<LoadBalancerNodeMapping>> nodeMappingsPerSubdomainOrFQDN = lb.getLoadBalancerActiveNodeMappingsPerSubdomainOrFQDN();

            List<PhysicalDNSRecord> physicalDNSRecordList = nodeMappingsPerSubdomainOrFQDN.keySet()
                                                                .stream()
                                                                .map(subdomainOrFQDN -> LoadBalancerUtils.getFQDN(subdomainOrFQDN, lb, fqdnService))
                                                                .map(fqdn -> awsdnsService.upsertDNSCNAMERecords(account, zoneId, zoneType, fqdn, loadBalancerDnsName))
                                                                .toList();
            smartLogTail.replaceLastLine("DNS record created successfully", logger, INFO);
            return physicalDNSRecordList;
        }
        return List.of();
    }

    /**
     * Any DNS strategy other than NONE counts as managed. Creation, update and the status check
     * all use this test to decide whether to touch DNS.
     */
    private boolean hasDNSManaged(VirtualNetwork virtualNetwork) {
        return virtualNetwork.getDnsStrategy() != VirtualNetwork.DNSStrategy.NONE;
    }

    /**
     * For each active hostname, creates a target group holding the EC2 ids of its provisioned
     * instances and a host-header rule that forwards to it. Priorities are numbered from 1 in map
     * iteration order, so three hostnames get 1, 2 and 3 in no fixed hostname order. A hostname
     * with no provisioned instance gets no rule and uses no number.
     */
    private void createLoadBalancerRulesAndTarget(LogicalLoadBalancer lb, DKUtils.SmartLogTailBuilder smartLogTail, LoadBalancingClientWrapper ec2, String listenerArn) {
        smartLogTail.appendLine("Configuring target groups and associated rules", logger, INFO);

        // Two subdomain-or-FQDN keys that resolve to the same FQDN make toMap throw
        // IllegalStateException before any AWS call.
        Map<String, Set<LoadBalancerNodeMapping>> nodeMappingsPerFQDN = lb.getLoadBalancerActiveNodeMappingsPerSubdomainOrFQDN()
                .entrySet()
                .stream()
                .collect(Collectors.toMap(entry -> LoadBalancerUtils.getFQDN(entry.getKey(), lb, fqdnService), Map.Entry::getValue));

        int highestUsedPriority = 0; // no rules yet

        for (Map.Entry<String,Set<LoadBalancerNodeMapping>> entry : nodeMappingsPerFQDN.entrySet()) {
            // Mappings whose logical instance has no current physical instance are skipped by
            // Stream.ofNullable, and the set drops duplicate EC2 ids.
            Set<String> targetGroupInstanceIds = entry.getValue()
                                                    .stream()
                                                    .flatMap(loadBalancerNodeMapping -> Stream.ofNullable(loadBalancerNodeMapping.getLogicalInstance().getCurrentPhysicalInstance()))
                                                    .map(PhysicalInstance::getAwsEC2InstanceId)
                                                    .collect(Collectors.toSet());

            // The counter returned by each call is passed into the next one, so priorities stay
            // unique across hostnames.
            highestUsedPriority = createRuleAndTargetGroup(lb, smartLogTail, ec2, entry.getKey(), targetGroupInstanceIds, listenerArn, highestUsedPriority);
        }
    }

    private int createRuleAndTargetGroup(LogicalLoadBalancer lb, DKUtils.SmartLogTailBuilder smartLogTail, LoadBalancingClientWrapper ec2, String fqdn, Set<String> targetGroupInstanceIds, String listenerArn, int highestPriorityUsed) {
        // Returns the priority to continue from: unchanged when there are no instances, otherwise
        // incremented once and used for the new rule. Example: called with 4 and two instances, it
        // creates the group, creates the rule at priority 5 and returns 5. The group is created
        // first because the rule needs its ARN.
        if (!targetGroupInstanceIds.isEmpty()) {
            smartLogTail.appendLine("Creating target group for '" + fqdn + "'...", logger, INFO);
            String targetGroupArn = createTargetGroup(lb, ec2, targetGroupInstanceIds);
            smartLogTail.replaceLastLine("Target group successfully created with ARN: " + targetGroupArn, logger, INFO);

            smartLogTail.appendLine("Setting up load balancer rule for '" + fqdn + "'...", logger, INFO);
            highestPriorityUsed++;
            String ruleArn = createRule(ec2, lb, fqdn, highestPriorityUsed, listenerArn, targetGroupArn);
            smartLogTail.replaceLastLine("Successfully created new load balancer rule with ARN: " + ruleArn, logger, INFO);
        }
        return highestPriorityUsed;
    }

    private String createTargetGroup(LogicalLoadBalancer lb, LoadBalancingClientWrapper ec2, Set<String> targetGroupInstanceIds) {
        // Target port and protocol follow the virtual network's HTTPS strategy, not the listener's
        // certificate: NONE gives HTTP on 80, and any other strategy gives HTTPS on 443. An HTTP
        // listener can therefore forward to HTTPS targets, and the reverse.
        return ec2.createTargetGroup(targetGroupInstanceIds,
                                     lb.getVirtualNetwork().getHttpsStrategy()==VirtualNetwork.HTTPSStrategy.NONE? 80 : 443,
                                     lb.getVirtualNetwork().getHttpsStrategy()==VirtualNetwork.HTTPSStrategy.NONE? ProtocolEnum.HTTP : ProtocolEnum.HTTPS,
                                     lb.getVirtualNetwork().getAwsVpcId(),
                                     getLoadBalancerTagsForResource(tagService.getCloudApplicableTags(lb), lb.getName()));
    }

    /**
     * Issues a certificate covering all active hostnames through the public DNS zone and returns
     * its ARN. Without a public zone it throws IllegalArgumentException before the certificate
     * service is called.
     */
    private String issueCertificate(LogicalLoadBalancer loadBalancer, DKUtils.SmartLogTailBuilder smartLogTail) {
        return certificateService.issueCertificate(
                loadBalancer.getName(),
                buildAWSAccount(loadBalancer.getVirtualNetwork(), cloudCryptoService, fmApp.getFMSettings()),
                awsDnsZoneResolverService.getPublicDnsZoneId(loadBalancer.getVirtualNetwork()).orElseThrow(() -> new IllegalArgumentException("Trying to issue a certificate without a public DNS Zone.")),
                resolveFQDNsForCertificate(loadBalancer),
                tagService.getCloudApplicableTags(loadBalancer),
                smartLogTail);
    }

    /**
     * Overload used on update. It also passes the current certificate ARN and returns an Optional,
     * which updateLoadBalancerManagedCertificate reads as "keep the old certificate" when it is
     * empty.
     */
    private Optional<String> issueCertificate(LogicalLoadBalancer loadBalancer, DKUtils.SmartLogTailBuilder smartLogTail, String oldCertificateARN) {
        return certificateService.issueCertificate(
                loadBalancer.getName(),
                buildAWSAccount(loadBalancer.getVirtualNetwork(), cloudCryptoService, fmApp.getFMSettings()),
                awsDnsZoneResolverService.getPublicDnsZoneId(loadBalancer.getVirtualNetwork()).orElseThrow(() -> new IllegalArgumentException("Trying to issue a certificate without a public DNS Zone.")),
                resolveFQDNsForCertificate(loadBalancer),
                tagService.getCloudApplicableTags(loadBalancer),
                smartLogTail,
                oldCertificateARN);
    }

    /**
     * Only ACTIVE mappings contribute, and a hostname shared by several mappings appears once.
     */
    private Set<String> resolveFQDNsForCertificate(LogicalLoadBalancer loadBalancer) {
        return loadBalancer.getLoadBalancerNodeMapping()
                           .stream()
                           .filter(loadBalancerNodeMapping -> loadBalancerNodeMapping.getStatus().equals(LoadBalancerNodeMapping.Status.ACTIVE))
                           .map(LoadBalancerNodeMapping::getSubdomainOrFQDN)
                           .map(subdomainOrFQDN -> LoadBalancerUtils.getFQDN(subdomainOrFQDN, loadBalancer, fqdnService))
                           .collect(Collectors.toSet());
    }

    /**
     *
     * @param logicalLoadBalanceId the ID of the logical load balancer
     * @return the certificate arn, if any
     */
    private Optional<String> determineCertificate(String logicalLoadBalanceId, DKUtils.SmartLogTailBuilder smartLogTail) {
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction(true)) {
            LogicalLoadBalancer logicalLoadBalancer = rwt.getThreadEM().find(LogicalLoadBalancer.class, logicalLoadBalanceId);
            // Runs in its own transaction. AWS_ARN returns the configured ARN, which may be absent
            // and then leads to an HTTP listener. ACM issues a certificate, stores its ARN on the
            // logical load balancer and commits before returning it. Every other mode returns
            // empty, and that commit is then never reached.
            return switch (logicalLoadBalancer.getCertificateMode()) {
                case AWS_ARN -> Optional.ofNullable(logicalLoadBalancer.getAwsCertificateARN());
                case AWS_CERTIFICATE_MANAGER -> {
                    String awsManagedCertificateARN = issueCertificate(logicalLoadBalancer, smartLogTail);
                    logicalLoadBalancer.setAwsManagedCertificateARN(awsManagedCertificateARN);
                    rwt.commit();
                    yield Optional.of(awsManagedCertificateARN);
                }
                default -> Optional.empty();
            };
        }
    }

    /**
     * Creates the listener in its own transaction and commits its ARN on the physical load
     * balancer; update and status checks cannot proceed without that ARN. Example:
     * Optional.of(arn) gives HTTPS on 443 with that certificate, and Optional.empty() gives HTTP
     * on 80.
     */
    private String createLoadBalancerListener(String physicalLoadBalancerId, DKUtils.SmartLogTailBuilder smartLogTail, LoadBalancingClientWrapper ec2, String loadBalancerArn, Optional<String> certificateArnOptional) {
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction(true)) {
            PhysicalLoadBalancer physicalLoadBalancer = rwt.getThreadEM().find(PhysicalLoadBalancer.class, physicalLoadBalancerId);
            LogicalLoadBalancer lb = physicalLoadBalancer.getLogicalLoadBalancer();

            smartLogTail.appendLine("Setting up listener for load balancer '"+lb.getName()+"'", logger, INFO);

            Set<Tag> tags = getLoadBalancerTagsForResource(tagService.getCloudApplicableTags(lb), lb.getName());

            // Protocol and port depend only on whether a certificate is present, not on the
            // certificate mode.
            ProtocolEnum protocol = certificateArnOptional.isPresent() ? ProtocolEnum.HTTPS : ProtocolEnum.HTTP;
            int port = certificateArnOptional.isPresent() ? 443 : 80;
            CreateListenerResponse listener = ec2.createListener(loadBalancerArn, certificateArnOptional, protocol, port, tags);

            // Only the first listener in the response is used.
            String awsListenerARN = listener.listeners().get(0).listenerArn();
            physicalLoadBalancer.setAwsListenerARN(awsListenerARN);

            smartLogTail.replaceLastLine("Listener successfully created on AWS for load balancer. ARN: '" + awsListenerARN + "'", logger, INFO);

            rwt.commit();
            return awsListenerARN;
        }
    }

    private void deleteLoadBalancerDNSRecords(PhysicalLoadBalancer physicalLoadBalancer, VirtualNetwork virtualNetwork,
                                              DKUtils.SmartLogTailBuilder smartLogTail) {
        // Removes each stored CNAME from the zone recorded with it. The stored list itself is not
        // changed here, and an exception from one removal stops the loop with the remaining
        // records left in DNS.
        if (!physicalLoadBalancer.physicalDNSRecords.isEmpty()) {
            smartLogTail.appendLine("Removing DNS records", logger, INFO);
            Account account = buildAWSAccount(virtualNetwork, cloudCryptoService, fmApp.getFMSettings());
            for (PhysicalDNSRecord physicalDNSRecord : physicalLoadBalancer.physicalDNSRecords) {
                smartLogTail.appendLine("Removing DNS record '" + physicalDNSRecord.getName() + "' ...", logger, INFO);
                awsdnsService.removeDNSRecord(account, physicalDNSRecord.getZoneId(), physicalDNSRecord.getName(), RecordType.CNAME);
            }
            smartLogTail.appendLine("All DNS records have been successfully removed", logger, INFO);
        }
    }

    /**
     * Does nothing without a managed certificate ARN. Otherwise it polls until the load balancer
     * is gone, because ACM refuses to delete a certificate still in use. An empty describe result
     * and LoadBalancerNotFoundException both count as deleted.
     */
    private void deleteLoadBalancerManagedCertificate(LogicalLoadBalancer lb, DKUtils.SmartLogTailBuilder smartLogTail, ElasticLoadBalancingV2Client ec2, String awsLoadBalancerARN) {
        if (lb.getAwsManagedCertificateARN() != null) {
            int count = 0;
            boolean isLBDeleted = false;

            // Wait for the load balancer to be deleted before deleting the managed certificate
            smartLogTail.appendLine("Deleting load balance '"+awsLoadBalancerARN+"'...", logger, INFO);
            // count runs from 0 to 12: at most 13 checks, each negative one followed by a 5-second
            // sleep, so about 65 seconds in all.
            for (; (!isLBDeleted) && count <= 12; count += 1) {
                try {
                    DescribeLoadBalancersResponse describeLoadBalancersResponse = ec2.describeLoadBalancers(DescribeLoadBalancersRequest.builder().loadBalancerArns(awsLoadBalancerARN).build());
                    isLBDeleted = describeLoadBalancersResponse.loadBalancers().isEmpty();
                } catch (LoadBalancerNotFoundException e) {
                    isLBDeleted = true;
                }

                if (!isLBDeleted) {
                    // The trailing dots grow with count; for example, the third wait shows two
                    // dots.
                    smartLogTail.replaceLastLine("Load balancer deletion still pending on AWS. Waiting..." + IntStream.range(0, count).mapToObj(i -> ".").collect(Collectors.joining()), logger, INFO);

                    try {
                        Thread.sleep(5_000);
                    } catch (InterruptedException e) {
                        // An interrupt during the wait aborts the whole deletion with
                        // IllegalStateException, so the DNS step is not reached either.
                        logger.error("Couldn't wait for load balancer to be deleted.", e);
                        throw new IllegalStateException("Couldn't wait for load balancer to be deleted.", e);
                    }
                }
            }

            // Still present after the last check: the method throws, the certificate is kept, and
            // the DNS step that follows in deletePhysicalLoadBalancer does not run.
            if (!isLBDeleted) {
                smartLogTail.appendLine("Load balance '"+awsLoadBalancerARN+"' is not yet deleted even after waiting 1 min", logger, ERROR);
                throw new IllegalStateException("Load balancer is not yet deleted even after waiting 1 min. Once the load balancer is deleted in AWS, try de-provisioning the load balancer again to destroy the remaining resources.");
            }
            smartLogTail.replaceLastLine("Load balance '"+awsLoadBalancerARN+"' deleted", logger, INFO);

            // deleteManagedCertificate clears the stored managed ARN once the certificate is
            // deleted.
            deleteManagedCertificate(lb, lb.getAwsManagedCertificateARN(), smartLogTail);
        }
    }

    /**
     * Deletes the AWS load balancer and clears the stored ARN even when AWS reports it absent, so
     * a repeated deletion skips this call.
     */
    private static void deletePhysicalLoadBalancer(DKUtils.SmartLogTailBuilder smartLogTail, LoadBalancingClientWrapper ec2, String awsLoadBalancerARN, @NonNull PhysicalLoadBalancer physicalLoadBalancer) {
        smartLogTail.appendLine("Removing load balancer '"+awsLoadBalancerARN+"'...", logger, INFO);
        try {
            ec2.deleteLoadBalancer(awsLoadBalancerARN);
        } catch (LoadBalancerNotFoundException e) {
            logger.warnV(e, "Load balancer %s does not exist in AWS console", awsLoadBalancerARN);
        }
        physicalLoadBalancer.setAwsLoadBalancerARN(null);
        smartLogTail.replaceLastLine("Successfully removed load balancer '"+awsLoadBalancerARN+"'", logger, INFO);
    }

    /**
     * Deletes each target group, retrying while AWS reports ResourceInUseException. count starts
     * at 1 and is incremented by the loop test, so attempts run with count 2 through 12: eleven
     * attempts, with sleeps of 4, 6, up to 24 seconds, 154 seconds at most per group. A group that
     * outlasts them is logged and skipped.
     */
    private void deleteLoadBalancerTargets(DKUtils.SmartLogTailBuilder smartLogTail, LoadBalancingClientWrapper ec2, Collection<String> targetGroupArns) {
        targetGroupArns.forEach(targetGroupArn -> {
            smartLogTail.appendLine("Deleting target group '" + targetGroupArn + "'...", logger, INFO);

            int count = 1;
            while(count++ < 12) { // Target group can be still in use when FM tries to delete them
                try {
                    ec2.deleteTargetGroup(targetGroupArn);
                    smartLogTail.replaceLastLine("Target group '" + targetGroupArn + "' deleted.", logger, INFO);
                    return;
                } catch (ResourceInUseException e) {
                    // Sleep a progressively increasing amount of time
                    smartLogTail.appendLine("Target group '" + targetGroupArn + "' still in use. Waiting..." + ".".repeat(count), logger, INFO, count > 0);
                    try {
                        Thread.sleep(2_000L * count);
                    } catch (InterruptedException ex) {
                        // Restores the interrupt flag and gives up on this group only. The return
                        // leaves the lambda, so forEach moves on to the next ARN.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
            logger.warnV("Failed to delete target group with ARN %s.", targetGroupArn);
            smartLogTail.replaceLastLine("Target group '" + targetGroupArn + "' was not deleted. Probably AWS took too long to disassociate the target group from the load balancer.", logger, INFO);
        });
    }

    /**
     * Passes null where updatePhysicalLoadBalancer passes the current managed ARN, then clears the
     * managed ARN on the logical load balancer.
     */
    private void deleteManagedCertificate(LogicalLoadBalancer lb,  @NonNull String certificateARN, DKUtils.SmartLogTailBuilder smartLogTail) {
        certificateService.deleteCertificate(buildAWSAccount(lb.getVirtualNetwork(), cloudCryptoService, fmApp.getFMSettings()),
                                             awsDnsZoneResolverService.getPublicDnsZoneId(lb.getVirtualNetwork()), certificateARN, null, smartLogTail);
        lb.setAwsManagedCertificateARN(null);
    }

    /**
     * Example: stored records a and b, active hostnames b and c. Record a is removed from DNS and
     * from the list. Then b and c are each dropped from the list, upserted to point at the load
     * balancer's DNS name, and re-added, so the list ends with b and c. Nothing happens without a
     * DNS strategy.
     */
    private void updateLoadBalancerDNSRecords(LogicalLoadBalancer lb, DKUtils.SmartLogTailBuilder smartLogTail, LoadBalancingClientWrapper ec2, PhysicalLoadBalancer physicalLoadBalancer) {
        if (hasDNSManaged(lb.getVirtualNetwork())){
            smartLogTail.appendLine("Updating DNS record...", logger, INFO);
            DescribeLoadBalancersResponse describeLoadBalancersResponse = ec2.describeLoadBalancer(physicalLoadBalancer.getAwsLoadBalancerARN());
            LoadBalancer awsLoadBalancer = describeLoadBalancersResponse.loadBalancers().get(0);
            Account account = buildAWSAccount(lb.getVirtualNetwork(), cloudCryptoService, fmApp.getFMSettings());

            Map<String, Set<LoadBalancerNodeMapping>> nodeMappingsPerFQDN = lb.getLoadBalancerActiveNodeMappingsPerSubdomainOrFQDN()
                    .entrySet()
                    .stream()
                    .collect(Collectors.toMap(
                            entry -> LoadBalancerUtils.getFQDN(entry.getKey(), lb, fqdnService),
                            Map.Entry::getValue)
                    );

            // removeIf both filters the stored list and deletes each dropped record in AWS as a
            // side effect. Names are compared with the full FQDNs built above.
            physicalLoadBalancer.physicalDNSRecords.removeIf(physicalDNSRecord1 -> {
                if (!nodeMappingsPerFQDN.containsKey(physicalDNSRecord1.getName())) {
                    awsdnsService.removeDNSRecord(account, physicalDNSRecord1.getZoneId(), physicalDNSRecord1.getName(), RecordType.CNAME);
                    return true;
                } else {
                    return false;
                }
            });

            // The zone is chosen after stale records are removed. Each removed record was deleted
            // from the zone stored with it, not from this one.
            ZoneType zoneType = LoadBalancerUtils.determineZoneType(lb);
            String zoneId = LoadBalancerUtils.determineUsedDnsZoneId(lb, awsDnsZoneResolverService);

            for (String fqdn : nodeMappingsPerFQDN.keySet()) {
                // Remove existing records for this FQDN before upserting it
                physicalLoadBalancer.physicalDNSRecords.removeIf(physicalDNSRecord1 -> physicalDNSRecord1.getName().equals(fqdn));
                // The returned record replaces the entry dropped just above, so each hostname
                // keeps exactly one stored record.
                PhysicalDNSRecord physicalDNSRecord = awsdnsService.upsertDNSCNAMERecords(account, zoneId, zoneType, fqdn, awsLoadBalancer.dnsName());
                physicalLoadBalancer.physicalDNSRecords.add(physicalDNSRecord);
            }
            smartLogTail.replaceLastLine("DNS record updated", logger, INFO);
        }
    }

    /**
     * Deletes managed rules whose hostname no longer has an active mapping, then creates, updates
     * or deletes the rule for each active hostname. The priority counter comes from the rule map
     * read before the deletions, so numbers of deleted rules are not reused. Example: rules at
     * 1001 (removed) and 1002 plus one new hostname; the new rule gets 1003.
     */
    private void updateLoadBalancerTargetsAndRules(LogicalLoadBalancer lb, DKUtils.SmartLogTailBuilder smartLogTail, LoadBalancingClientWrapper ec2, String listenerArn) {
        smartLogTail.appendLine("Updating target groups and rules", logger, INFO);

        Map<String, Set<LoadBalancerNodeMapping>> nodeMappingsPerFQDN = lb.getLoadBalancerActiveNodeMappingsPerSubdomainOrFQDN()
                                                                          .entrySet()
                                                                          .stream()
                                                                          .collect(Collectors.toMap(
                                                                                  entry -> LoadBalancerUtils.getFQDN(entry.getKey(), lb, fqdnService),
                                                                                  Map.Entry::getValue)
                                                                          );

        // Get existing rules
        Map<String, RuleSummary> ruleSummaryPerFQDN = getRuleSummaryPerFQDNMap(listenerArn, lb.getName(), ec2);

        // Find rules that needs to be removed
        for (RuleSummary ruleSummary : ruleSummaryPerFQDN.values()) {
            if (!nodeMappingsPerFQDN.containsKey(ruleSummary.fqdn)) {
                // No node mapping for the rule's hostname anymore, remove
                deleteRuleAndTargetGroup(ruleSummary, smartLogTail, ec2);
            }
        }

        // Takes the maximum over every summarised rule, including those deleted just above, or
        // 1000 when there are none.
        int highestPriorityUsed = ruleSummaryPerFQDN.values().stream().mapToInt(RuleSummary::priority).max().orElse(STARTING_PRIORITY_FOR_FM_MANAGED_RULES);

        for (Map.Entry<String,Set<LoadBalancerNodeMapping>> entry : nodeMappingsPerFQDN.entrySet()) {
            Set<String> targetGroupInstanceIds = entry.getValue().stream()
                    .flatMap(loadBalancerNodeMapping -> Stream.ofNullable(loadBalancerNodeMapping.getLogicalInstance().getCurrentPhysicalInstance()))
                    .map(PhysicalInstance::getAwsEC2InstanceId)
                    .collect(Collectors.toSet());

            // Each call returns the counter to use next; it advances only when a rule was created.
            highestPriorityUsed = updateLoadBalancerTargetsAndRulesForHostname(lb, smartLogTail, ec2, entry.getKey(), targetGroupInstanceIds, listenerArn, Optional.ofNullable(ruleSummaryPerFQDN.get(entry.getKey())), highestPriorityUsed);

        }
        smartLogTail.appendLine("Target groups and rules updated", logger, INFO);
    }

    /**
     * Four cases. No rule and no instances: nothing happens. No rule with instances: rule and
     * group are created. An existing rule with instances: its group membership is synced. An
     * existing rule with no instances: rule and group are deleted. Only the second case changes
     * the returned priority.
     */
    private int updateLoadBalancerTargetsAndRulesForHostname(LogicalLoadBalancer lb, DKUtils.SmartLogTailBuilder smartLogTail, LoadBalancingClientWrapper ec2, String fqdn, Set<String> targetGroupInstanceIds, String listenerArn, Optional<RuleSummary> ruleSummaryOptional, int highestPriorityUsed) {
        if (ruleSummaryOptional.isEmpty()) {
            // Rule does not yet exist
            if (!targetGroupInstanceIds.isEmpty()) {
                highestPriorityUsed = createRuleAndTargetGroup(lb, smartLogTail, ec2, fqdn, targetGroupInstanceIds, listenerArn, highestPriorityUsed);
            }
        } else {
            if (!targetGroupInstanceIds.isEmpty()) {
                RuleSummary ruleSummary = ruleSummaryOptional.get();
                updateTargetGroup(smartLogTail, ec2, targetGroupInstanceIds, ruleSummary.fqdn, ruleSummary.targetGroupArn);
            } else {
                // delete the rule and remove the target group
                deleteRuleAndTargetGroup(ruleSummaryOptional.get(), smartLogTail, ec2);
            }
        }
        return highestPriorityUsed;
    }

    /**
     * The rule goes first because it forwards to the target group. Each delete tolerates its
     * resource already being gone, so the method can run again after a partial failure.
     */
    private void deleteRuleAndTargetGroup(RuleSummary ruleSummary, DKUtils.SmartLogTailBuilder smartLogTail, LoadBalancingClientWrapper ec2) {
        try {
            smartLogTail.appendLine("Deleting rule for '" + ruleSummary.fqdn + "'...", logger, INFO);
            ec2.deleteRule(ruleSummary.arn);
            smartLogTail.replaceLastLine("Rule for '" + ruleSummary.fqdn + "' deleted", logger, INFO);
        } catch (RuleNotFoundException e) {
            logger.debugV("Tried to delete non-existing rule with ARN %s.", ruleSummary.arn);
            smartLogTail.replaceLastLine("Rule for '" + ruleSummary.fqdn + "' was not found.", logger, INFO);
        }
        // Runs even when the rule was not found, so a group left behind by an earlier run is still
        // removed.
        try {
            smartLogTail.appendLine("Deleting target group for '" + ruleSummary.fqdn + "'...", logger, INFO);
            ec2.deleteTargetGroup(ruleSummary.targetGroupArn);
            smartLogTail.replaceLastLine("Target group for '" + ruleSummary.fqdn + "' deleted", logger, INFO);
        } catch (TargetGroupNotFoundException e) {
            logger.debugV("Tried to delete non-existing target group with ARN %s.", ruleSummary.targetGroupArn);
            smartLogTail.replaceLastLine("Target group for '" + ruleSummary.fqdn + "' was not found", logger, INFO);
        }
    }

    /**
     * Example: current {i-1, i-2}, desired {i-2, i-3}. i-1 is deregistered, i-3 is registered and
     * i-2 is left alone. Deregistration runs before registration, and an empty difference skips
     * its AWS call.
     */
    private static void updateTargetGroup(DKUtils.SmartLogTailBuilder smartLogTail, LoadBalancingClientWrapper ec2, Set<String> desiredTargets, String fqdn, String targetGroupArn) {
        Set<String> currentTargets = getTargetGroupInstanceIds(ec2, targetGroupArn);

        Set<String> targetsToRemove = Sets.difference(currentTargets,desiredTargets);
        if(!targetsToRemove.isEmpty()){
            smartLogTail.appendLine("Removing targets for '" + fqdn + "'...", logger, INFO);
            ec2.deregisterTargets(targetGroupArn, targetsToRemove);
            smartLogTail.replaceLastLine("Targets successfully removed for '" + fqdn + "'...", logger, INFO);
        }

        Set<String> targetsToAdd = Sets.difference(desiredTargets, currentTargets);
        if(!targetsToAdd.isEmpty()){
            smartLogTail.appendLine("Adding targets for '" + fqdn + "'...", logger, INFO);
            ec2.registerTargets(targetGroupArn, targetsToAdd);
            smartLogTail.replaceLastLine("Targets successfully added for '" + fqdn + "'...", logger, INFO);
        }
    }

    /**
     * Draining targets are left out, so an instance being deregistered counts as absent. If it is
     * wanted again, updateTargetGroup registers it anew.
     */
    private static Set<String> getTargetGroupInstanceIds(LoadBalancingClientWrapper ec2, String targetGroupArn) {
        return ec2.describeTargetHealth(targetGroupArn)
                .targetHealthDescriptions()
                .stream()
                .filter(targetHealthDescription -> targetHealthDescription.targetHealth().state() != TargetHealthStateEnum.DRAINING)
                .map(targetHealthDescription -> targetHealthDescription.target().id())
                .collect(Collectors.toSet());
    }

    /**
     * Rewrites protocol, port, certificate and default action on every update, whether or not they
     * changed. The default action answers requests that no host rule matches.
     */
    private static void updateLoadBalancerListener(LogicalLoadBalancer lb, DKUtils.SmartLogTailBuilder smartLogTail, ElasticLoadBalancingV2Client ec2, String listenerArn) {
        smartLogTail.appendLine("Updating listener", logger, INFO);
        Action defaultAction = getDefaultAction();

        switch (lb.getCertificateMode()) {
            // Both certificate modes give HTTPS on 443 with a single certificate, except AWS_ARN
            // without a configured certificate, and every other mode gives plain HTTP on 80 with
            // none. This matches what createLoadBalancerListener chooses on creation.
            case AWS_CERTIFICATE_MANAGER -> ec2.modifyListener(ModifyListenerRequest.builder().listenerArn(listenerArn)
                    .defaultActions(defaultAction)
                    .protocol(ProtocolEnum.HTTPS)
                    .port(443)
                    .certificates(Certificate.builder().certificateArn(lb.getAwsManagedCertificateARN()).build())
                    .build());
            case AWS_ARN -> {
                if (lb.getAwsCertificateARN() != null) {
                    ec2.modifyListener(ModifyListenerRequest.builder().listenerArn(listenerArn)
                            .defaultActions(defaultAction)
                            .protocol(ProtocolEnum.HTTPS)
                            .port(443)
                            .certificates(Certificate.builder().certificateArn(lb.getAwsCertificateARN()).build())
                            .build());
                } else {
                    ec2.modifyListener(ModifyListenerRequest.builder().listenerArn(listenerArn)
                            .defaultActions(defaultAction)
                            .protocol(ProtocolEnum.HTTP)
                            .port(80)
                            .build());
                }
            }
            default -> ec2.modifyListener(ModifyListenerRequest.builder().listenerArn(listenerArn)
                    .defaultActions(defaultAction)
                    .protocol(ProtocolEnum.HTTP)
                    .port(80)
                    .build());
        }
        smartLogTail.replaceLastLine("Listener updated", logger, INFO);
    }

    /**
     * The returned ARN is the certificate to delete after the listener points elsewhere. Empty
     * means nothing to delete: either this is the first issue, or the reissue returned no new ARN
     * and the old one stays configured.
     */
    private Optional<String> updateLoadBalancerManagedCertificate(LogicalLoadBalancer lb, DKUtils.SmartLogTailBuilder smartLogTail) {
        // If no certificate has been issued yet, we issue it and we exit the update method
        if (lb.getAwsManagedCertificateARN() == null) {
            lb.setAwsManagedCertificateARN(issueCertificate(lb, smartLogTail));
            return Optional.empty();
        } else {
            // Otherwise, we issue a new certificate and if this operation succeeds, we will delete the old
            // certificate once the LB rules have been updated.
            String oldCertificateARN = lb.getAwsManagedCertificateARN();
            // The stored ARN changes only when a new ARN comes back.
            return issueCertificate(lb, smartLogTail, oldCertificateARN)
                    .map(newCertificateARN -> {
                        lb.setAwsManagedCertificateARN(newCertificateARN);
                        return oldCertificateARN;
                    });
        }
    }

    /**
     * Skipped without a DNS strategy. The expected names come from every node mapping regardless
     * of status, and each is looked up as a CNAME in the zone in use. A missing or differently
     * valued record sets NEED_UPDATING. A lookup failure adds an API error without changing the
     * status. Stored records still present in DNS are then checked against the expected names and
     * zone.
     */
    private void checkLoadBalancerDNSStatus(LogicalLoadBalancer loadBalancer,
                                            LoadBalancerPhysicalStatus loadBalancerPhysicalStatus,
                                            LoadBalancer awsLoadBalancer,
                                            PhysicalLoadBalancer physicalLoadBalancer ) {

        VirtualNetwork virtualNetwork = loadBalancer.getVirtualNetwork();
        if (virtualNetwork.getDnsStrategy()!= VirtualNetwork.DNSStrategy.NONE) {
            Account account = buildAWSAccount(virtualNetwork, cloudCryptoService, fmApp.getFMSettings());

            Set<String> expectedRecordNames = loadBalancer.getLoadBalancerNodeMapping()
                                                          .stream()
                                                          .map(LoadBalancerNodeMapping::getSubdomainOrFQDN)
                                                          .map(subdomain -> LoadBalancerUtils.getFQDN(subdomain, loadBalancer, fqdnService))
                                                          .collect(Collectors.toSet());

            String zoneId = LoadBalancerUtils.determineUsedDnsZoneId(loadBalancer, awsDnsZoneResolverService);
            for (String recordName : expectedRecordNames) {
                try {
                    Optional<String> dnsRecord = awsdnsService.getDNSRecordValue(account, zoneId, recordName, RecordType.CNAME);
                    if (dnsRecord.isPresent()) {
                        if (!dnsRecord.get().equals(awsLoadBalancer.dnsName())) {
                            loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_UPDATING);
                            loadBalancerPhysicalStatus.infoMessages.withWarning(AWS_LB_WRONG_DNS_RECORD, "DNS record  '" + recordName + "' = '" + dnsRecord.get() + "' not matching Load balancing DNS '" + awsLoadBalancer.dnsName() + "'.");
                        }
                    } else {
                        loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_UPDATING);
                        loadBalancerPhysicalStatus.infoMessages.withWarning(AWS_LB_MISSING_DNS_RECORD, "DNS record  '" + recordName + "' not found in zone '" + zoneId + "'.");
                    }
                } catch (Exception e) {
                    // Caught per record, so one failing lookup does not stop the checks for the
                    // other names.
                    loadBalancerPhysicalStatus.infoMessages.withError(AWS_LB_API_ERROR, "Could not compute status of DNS record '" + recordName + "': " + e.getMessage());
                }
            }

            // Get undesired dns records present in the database
            physicalLoadBalancer.physicalDNSRecords.forEach(physicalDNSRecord -> awsdnsService.getDNSRecordValue(account, physicalDNSRecord.getZoneId(), physicalDNSRecord.getName(), physicalDNSRecord.getRecordType())
                                                                                               .ifPresent (ignored ->
                                                                                                                   {
                                                                                                                       // Reached only for stored records that still exist
                                                                                                                       // in DNS; a stored record already gone is not
                                                                                                                       // reported. Example: a stored record in zone Z1
                                                                                                                       // while the zone in use is Z2 is flagged even when
                                                                                                                       // its name is expected.
                                                                                                                       if(!expectedRecordNames.contains(physicalDNSRecord.getName()) || !zoneId.equals(physicalDNSRecord.getZoneId()))
                                                                                                                       {
                                                                                                                           loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_UPDATING);
                                                                                                                           loadBalancerPhysicalStatus.infoMessages.withWarning(AWS_LB_WRONG_DNS_RECORD, "DNS record  '" + physicalDNSRecord.getName() + "' in zone '" + physicalDNSRecord.getZoneId() + "' should be removed.");
                                                                                                                       }
                                                                                                                   }));
        }
    }

    /**
     * Compares managed rules with the hostnames that have at least one active mapping on a
     * provisioned instance. A hostname whose instances are all unprovisioned is treated as needing
     * no rule, so an existing rule for it is reported as orphaned. regionId is only used to build
     * console links for the UI.
     */
    private void checkLoadBalancerRulesStatus(LogicalLoadBalancer loadBalancer,
                                              LoadBalancerPhysicalStatus loadBalancerPhysicalStatus,
                                              String listenerArn,
                                              String regionId,
                                              LoadBalancingClientWrapper ec2) {
        // Node mappings of provisioned instances, per hostname
        Map<String, Set<LoadBalancerNodeMapping>> nodeMappingsOfProvisionedInstancesPerFQDN = loadBalancer.getLoadBalancerActiveNodeMappingsPerSubdomainOrFQDN()
                                                                                                        .entrySet()
                                                                                                        .stream()
                                                                                                        .map(entry -> {
                                                                                                            // Mappings are filtered with isInstanceProvisioned,
                                                                                                            // and hostnames left with no mapping are dropped
                                                                                                            // from the map just after.
                                                                                                            Set<LoadBalancerNodeMapping> nodeMappingsOfProvisionedInstances = entry.getValue()
                                                                                                                               .stream()
                                                                                                                               .filter(LoadBalancerNodeMapping::isInstanceProvisioned)
                                                                                                                               .collect(Collectors.toSet());
                                                                                                            return Map.entry(LoadBalancerUtils.getFQDN(entry.getKey(), loadBalancer, fqdnService), nodeMappingsOfProvisionedInstances);
                                                                                                        })
                                                                                                        .filter(entry -> !entry.getValue().isEmpty())
                                                                                                        .collect(CollectionUtils.entriesToMap());

        // getRuleSummaryPerFQDNMap returns an empty map when the listener is missing, and then
        // every expected hostname is reported as missing a rule.
        Map<String, RuleSummary> ruleSummaryPerFQDNMap = getRuleSummaryPerFQDNMap(listenerArn, loadBalancer.getName(), ec2);

        // Check rules that are not needed
        for (RuleSummary ruleSummary : ruleSummaryPerFQDNMap.values()) {

            // Fill the map so that UI can inspect and navigate to the LB rules
            Optional.ofNullable(nodeMappingsOfProvisionedInstancesPerFQDN.get(ruleSummary.fqdn))
                    .stream()
                    .flatMap(Collection::stream)
                    .map(nodeMapping -> nodeMapping.getLogicalInstance().getId())
                    .forEach(logicalInstanceId -> {
                        // Each instance of the hostname gets links to both the rule and its target
                        // group.
                        loadBalancerPhysicalStatus.addRoutingRuleLink(logicalInstanceId, buildLoadBalancerRuleLink(regionId, ruleSummary.arn));
                        loadBalancerPhysicalStatus.addTargetGroupLink(logicalInstanceId, buildLoadBalancerTargetGroupLink(regionId, ruleSummary.targetGroupArn));
                    });

            // Fill the warnings to inform the user
            if (!nodeMappingsOfProvisionedInstancesPerFQDN.containsKey(ruleSummary.fqdn)) {
                // There is a rule that we don't need
                loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_UPDATING);
                // Raised once for each unneeded rule, naming its hostname.
                loadBalancerPhysicalStatus.infoMessages.withWarningV(AWS_LB_ORPHANED_RULES, "Rules for hostnames [%s] are unused", ruleSummary.fqdn);

            }
        }

        // Check that we don't miss a rule and the rule contains the correct instances
        nodeMappingsOfProvisionedInstancesPerFQDN.forEach((fqdn, nodeMappingsSet) -> {
            RuleSummary ruleSummary = ruleSummaryPerFQDNMap.get(fqdn);
            // No managed rule for a hostname that has provisioned instances.
            if (ruleSummary == null) {
                loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_UPDATING);
                loadBalancerPhysicalStatus.infoMessages.withWarningV(AWS_LB_MISSING_RULES, "Missing rules for hostname [%s]", fqdn);
            } else {
                // Maps each EC2 id to its instance label across all mappings. The merge function
                // keeps the first label when one instance is mapped under several hostnames. The
                // map is rebuilt for each hostname.
                Map<String, String> awsInstanceIdToLabelMap = loadBalancer.getLoadBalancerNodeMapping()
                        .stream()
                        .map(LoadBalancerNodeMapping::getLogicalInstance)
                        .filter(logicalInstance -> logicalInstance.getCurrentPhysicalInstance()!= null) // filter out instances without a physical instance
                        .collect(Collectors.toMap(logicalInstance -> logicalInstance.getCurrentPhysicalInstance().getAwsEC2InstanceId(), LogicalInstance::getLabel, (first, second) -> first));

                // The comparison is by label, not by id. Example: mapping labels {A, B} and target
                // labels {B, C} report A as missing and C as unwanted. Draining targets are
                // excluded by getTargetGroupInstanceIds.
                Set<String> targetGroupInstanceLabels = getTargetGroupInstanceIds(ec2, ruleSummary.targetGroupArn).stream().map(awsInstanceIdToLabelMap::get).collect(Collectors.toSet());
                Set<String> nodeMappingInstanceLabels = nodeMappingsSet.stream().map(nodeMapping -> nodeMapping.getLogicalInstance().getLabel()).collect(Collectors.toSet());

                // Check that the instance has the expected targets
                Set<String> missingInstanceLabelsFromTargetGroup = Sets.difference(nodeMappingInstanceLabels, targetGroupInstanceLabels);
                if (!missingInstanceLabelsFromTargetGroup.isEmpty()) {
                    loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_UPDATING);
                    loadBalancerPhysicalStatus.infoMessages.withWarningV(AWS_LB_TARGET_MISSING_INSTANCES, "Load Balancer rule for hostname [%s] is missing instances [%s] in its target", fqdn, String.join(",", missingInstanceLabelsFromTargetGroup));
                }

                // Check that the instance does not contain unwanted targets
                Set<String> unwantedInstanceLabelsInTargetGroup = Sets.difference(targetGroupInstanceLabels, nodeMappingInstanceLabels);
                if (!unwantedInstanceLabelsInTargetGroup.isEmpty()) {
                    loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_UPDATING);
                    loadBalancerPhysicalStatus.infoMessages.withWarningV(AWS_LB_TARGET_UNWANTED_INSTANCES, "Load Balancer rule for hostname [%s] has unwanted instances [%s] in its target", fqdn, String.join(",", unwantedInstanceLabelsInTargetGroup));
                }
            }
        });
    }


    /**
     * Reads the listener once and checks its certificates against the certificate mode.
     * ListenerNotFoundException sets NEED_REPROVISIONING. Any other exception, including one from
     * the ACM or DNS calls inside, adds an API error message with the listener ARN.
     */
    private void checkLoadBalancerListenerStatus(LogicalLoadBalancer loadBalancer,
                                                 LoadBalancerPhysicalStatus loadBalancerPhysicalStatus,
                                                 PhysicalLoadBalancer currentPhysicalLoadBalancer,
                                                 ElasticLoadBalancingV2Client ec2) {
        try {
            // Only the first listener of the response is inspected.
            DescribeListenersResponse describeListenersResponse = ec2.describeListeners(DescribeListenersRequest.builder().listenerArns(currentPhysicalLoadBalancer.getAwsListenerARN()).build());
            Listener listener = describeListenersResponse.listeners().get(0);

            AWSClientService.Account account = buildAWSAccount(loadBalancer.getVirtualNetwork(), cloudCryptoService, FMApp.getFMSettingsUnsafe());

            switch (loadBalancer.getCertificateMode()) {
                case AWS_CERTIFICATE_MANAGER -> {
                    // Compares the listener's certificates first, then inspects the managed
                    // certificate in ACM.
                    checkCertificateStatus(loadBalancer.getAwsManagedCertificateARN(), loadBalancerPhysicalStatus, listener);

                    if (loadBalancer.getAwsManagedCertificateARN() == null) {
                        loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_UPDATING);
                        loadBalancerPhysicalStatus.infoMessages.withWarning(AWS_LB_SSL_NOT_SETUP, "No cloud load balancer managed certificate provisioned in AWS");
                    } else {
                        try {
                            DescribeCertificateResponse describeResult = awsClientService.getACMClient(account).describeCertificate(loadBalancer.getAwsManagedCertificateARN());
                            Set<String> domainsFromCertificate = new HashSet<>();
                            // The covered names are the primary domain plus every subject
                            // alternative name.
                            domainsFromCertificate.add(describeResult.certificate().domainName());
                            domainsFromCertificate.addAll(describeResult.certificate().subjectAlternativeNames());

                            Set<String> domainsExpected = loadBalancer.getLoadBalancerNodeMapping()
                                                                      .stream()
                                                                      .map(nodeMapping -> LoadBalancerUtils.getFQDN(nodeMapping.getSubdomainOrFQDN(), loadBalancer, fqdnService))
                                                                      .collect(Collectors.toSet());
                            // Expected names come from every node mapping. Example: expected a.x
                            // and b.x with a certificate covering only a.x; the warning ends with
                            // "missing the domains 'b.x'.".
                            if (!domainsFromCertificate.containsAll(domainsExpected)) {
                                loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_UPDATING);
                                loadBalancerPhysicalStatus.infoMessages.withWarning(AWS_LB_SSL_NOT_SETUP, "The cloud load balancer managed certificate '" + loadBalancer.getAwsManagedCertificateARN() + "' is missing the domains '" + domainsExpected.stream().filter(d -> !domainsFromCertificate.contains(d)).collect(Collectors.joining("', '")) + "'.");
                            } else {
                                // Validate that each domain validation option has a record
                                for (DomainValidation domainValidation : describeResult.certificate().domainValidationOptions()) {
                                    // Each validation record name from ACM must exist as a CNAME
                                    // in the zone in use. Only its existence is checked, not its
                                    // value.
                                    String validationDomain = domainValidation.resourceRecord().name();
                                    Optional<String> dnsRecord = awsdnsService.getDNSRecordValue(buildAWSAccount(loadBalancer.getVirtualNetwork(), cloudCryptoService, fmApp.getFMSettings()),
                                                                                                 LoadBalancerUtils.determineUsedDnsZoneId(loadBalancer, awsDnsZoneResolverService),
                                                                                                 validationDomain,
                                                                                                 RecordType.CNAME);

                                    if (dnsRecord.isEmpty()) {
                                        loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_UPDATING);
                                        loadBalancerPhysicalStatus.infoMessages.withWarning(AWS_LB_SSL_NOT_SETUP, "The cloud load balancer managed certificate '" + loadBalancer.getAwsManagedCertificateARN() + "' is missing the CNAME record for the validation domain '" + validationDomain + "'.");
                                    }
                                }
                            }

                        } catch (CertificateNotFoundException e) {
                            loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_UPDATING);
                            loadBalancerPhysicalStatus.infoMessages.withWarning(AWS_LB_SSL_NOT_SETUP, "The cloud load balancer managed certificate '" + loadBalancer.getAwsManagedCertificateARN() + "' doesn't exist anymore in AWS");
                        }
                    }
                }
                case AWS_ARN -> {
                    // A managed ARN still stored in AWS_ARN mode is reported whether or not ACM
                    // still has the certificate; the two messages differ only on that point.
                    if (loadBalancer.getAwsManagedCertificateARN() != null) {
                        // Validate that the ACM we created in previous fully fleet manager mode is correctly removed
                        try {
                            awsClientService.getACMClient(account).describeCertificate(loadBalancer.getAwsManagedCertificateARN());
                            loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_UPDATING);
                            loadBalancerPhysicalStatus.infoMessages.withWarning(AWS_LB_SSL_SETUP, "The certificate '" + loadBalancer.getAwsManagedCertificateARN() + "', created when the certificate mode was fully managed by FM, still exist in FM and AWS");
                        } catch (CertificateNotFoundException e) {
                            loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_UPDATING);
                            loadBalancerPhysicalStatus.infoMessages.withWarning(AWS_LB_SSL_SETUP, "The certificate '" + loadBalancer.getAwsManagedCertificateARN() + "', created when the certificate mode was fully managed by FM, still exist in FM");
                        }
                    }
                    // The configured ARN may be null here; checkCertificateStatus then reports any
                    // certificate on the listener as not matching.
                    checkCertificateStatus(loadBalancer.getAwsCertificateARN(), loadBalancerPhysicalStatus, listener);
                }
                default -> {
                    // Modes other than the two above expect no certificate, so any certificate on
                    // the listener is reported.
                    if (!listener.certificates().isEmpty()) {
                        loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_UPDATING);
                        loadBalancerPhysicalStatus.infoMessages.withWarning(AWS_LB_SSL_SETUP, "The cloud load balancer has a certificate setup whereas the load balancer settings doesn't have one.");
                    }
                }
            }

        } catch (ListenerNotFoundException e) {
            loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_REPROVISIONING);
            loadBalancerPhysicalStatus.infoMessages.withWarning(AWS_LB_MISSING_CLOUD_LISTENER, "Listener '" + currentPhysicalLoadBalancer.getAwsListenerARN() + "' not found.");
        } catch (Exception e) {
            loadBalancerPhysicalStatus.infoMessages.withError(AWS_LB_API_ERROR, "Could not compute status of listener '" + currentPhysicalLoadBalancer.getAwsListenerARN() + "': " + e.getMessage());
        }
    }

    /**
     * Reports a listener with no certificates, or one whose certificates do not include
     * certificateARN. The listener ARNs are compared with equals against the given ARN, so a null
     * ARN matches none of them and the listed ARNs appear in the warning.
     */
    private void checkCertificateStatus(@Nullable String certificateARN, LoadBalancerPhysicalStatus loadBalancerPhysicalStatus, Listener listener) {
        if (listener.certificates().isEmpty()) {
            loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_UPDATING);
            loadBalancerPhysicalStatus.infoMessages.withWarning(AWS_LB_SSL_NOT_SETUP, "The cloud load balancer hasn't got a certificate setup whereas the load balancer settings has one.");
        } else {
            // Make sure that the certificate setup on AWS is the one defined on Fleet Manager
            Optional<Certificate> certificateOptional = listener.certificates().stream().filter(c -> c.certificateArn().equals(certificateARN)).findAny();
            if (certificateOptional.isEmpty()) {
                loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_UPDATING);
                loadBalancerPhysicalStatus.infoMessages.withWarning(AWS_LB_SSL_NOT_SETUP, "The cloud load balancer has certificate(s) ( '" + listener.certificates().stream().map(Certificate::certificateArn).collect(Collectors.joining(", ")) + "') but not the one setup in Fleet manager '" + certificateARN + "'.");
            }
        }
    }

    /**
     * A fixed 400 plain-text response set as the listener default, so requests whose Host header
     * matches no managed rule never reach an instance. Order 1 puts it first among the default
     * actions.
     */
    private static Action getDefaultAction() {
        return Action.builder()
                     .type(ActionTypeEnum.FIXED_RESPONSE)
                     .order(1)
                     .fixedResponseConfig(FixedResponseActionConfig.builder()
                                                                   .statusCode("400")
                                                                   .contentType("text/plain")
                                                                   .messageBody("No available instance matching this hostname or instance not running.")
                                                                   .build()
                     ).build();
    }

    private String createRule(LoadBalancingClientWrapper ec2, LogicalLoadBalancer lb, String fqdn, int priority, String listenerArn, String targetGroupArn) {
        // The resource name is the load balancer name, a dash and the FQDN;
        // getRuleSummaryPerFQDNMap relies on that prefix to recognise managed rules.
        Set<Tag> tags = getLoadBalancerTagsForResource(tagService.getCloudApplicableTags(lb), lb.getName()+"-"+fqdn);
        try {
            return ec2.createRule(listenerArn, fqdn, targetGroupArn, priority, tags);
        } catch (ElasticLoadBalancingV2Exception e) {
            // An invalid FQDN is reported as a generic validation error, so it is detected from the raw message
            String rawMessageIfFQDNNotValid = String.format("Condition value '%s' contains a character that is not valid", fqdn);
            // awsErrorDetails may be absent. The error code is then null, the test below fails and
            // the exception is rethrown unchanged.
            String errorCode = Optional.ofNullable(e.awsErrorDetails()).map(AwsErrorDetails::errorCode).orElse(null);
            if (rawMessageIfFQDNNotValid.equals(e.rawMessage()) && "ValidationError".equals(errorCode)) {
                throw new IllegalArgumentException("'"+fqdn+"' in not a valid Fully Qualified Domain name.", e);
            } else {
                throw e;
            }
        }
    }

    /**
     * Console link to a target group in the given region, attached beside each instance in the
     * status.
     */
    private String buildLoadBalancerTargetGroupLink(String regionId, String targetGroupArn) {
        return "https://"+regionId+".console.aws.amazon.com/ec2/home?region="+regionId+"#TargetGroup:targetGroupArn="+targetGroupArn;
    }

    /**
     * Console link to a listener rule in the given region, attached beside each instance in the
     * status.
     */
    private String buildLoadBalancerRuleLink(String regionId, String ruleArn) {
        return "https://"+regionId+".console.aws.amazon.com/ec2/home?region="+regionId+"#ListenerRuleDetails:ruleArn="+ruleArn;
    }

    /**
     * Guards both creation and update before any AWS call. ACM mode needs a DNS strategy other
     * than NONE and a non-blank public Route 53 zone id; other certificate modes pass without
     * checks.
     */
    private static void validateConfigurationSanity(LogicalLoadBalancer lb) {
        // Validate that a DNS strategy is setup
        if (lb.getCertificateMode() == CertificateMode.AWS_CERTIFICATE_MANAGER && lb.getVirtualNetwork().getDnsStrategy() == VirtualNetwork.DNSStrategy.NONE) {
            throw new IllegalStateException("Certificate mode ACM is only supported if a managed DNS is configured on the virtual network.");
        }

        if (lb.getCertificateMode() == CertificateMode.AWS_CERTIFICATE_MANAGER) {
            if (StringUtils.isBlank(lb.getVirtualNetwork().getAwsRoute53PublicIPZoneId())) {
                throw new IllegalStateException("Load Balancers can't use Certificate Manager if no Zone id for Public IP  is configured in the Virtual Network.");
            }
        }
    }

    /**
     * Message codes attached to status warnings and errors. getCode returns the constant's name,
     * so AWS_LB_API_ERROR is reported with the code "AWS_LB_API_ERROR" and its title as the
     * readable text. Every constant has IRRELEVANT fixability.
     */
    public enum LoadBalancerAWSCodes implements InfoMessage.MessageCode {
        AWS_LB_NOT_PROVISIONED("AWS load balancer not provisioned", InfoMessage.FixabilityCategory.IRRELEVANT),
        AWS_LB_LISTENER_NOT_PROVISIONED("AWS load balancer listener not provisioned", InfoMessage.FixabilityCategory.IRRELEVANT),
        AWS_LB_MISSING_RULES("AWS load balancer misses some rules", InfoMessage.FixabilityCategory.IRRELEVANT),
        AWS_LB_TARGET_MISSING_INSTANCES("AWS load balancer target missing some instances.", InfoMessage.FixabilityCategory.IRRELEVANT),
        AWS_LB_TARGET_UNWANTED_INSTANCES("AWS load balancer target has unwanted instances.", InfoMessage.FixabilityCategory.IRRELEVANT),
        AWS_LB_SCHEME_NOT_ALIGNED("AWS load balancer scheme is not aligned", InfoMessage.FixabilityCategory.IRRELEVANT),
        AWS_LB_PROVISIONING("AWS load balancer is provisioning", InfoMessage.FixabilityCategory.IRRELEVANT),
        AWS_LB_DELETED_IN_CLOUD("AWS load balancer has been deleted outside of FM", InfoMessage.FixabilityCategory.IRRELEVANT),
        AWS_LB_MISSING_CLOUD_LISTENER("AWS load balancer does not have any listener in AWS", InfoMessage.FixabilityCategory.IRRELEVANT),
        AWS_LB_MISSING_DNS_RECORD("AWS load balancer is missing DNS records in AWS", InfoMessage.FixabilityCategory.IRRELEVANT),
        AWS_LB_WRONG_DNS_RECORD("AWS load balancer has wrong DNS records in AWS", InfoMessage.FixabilityCategory.IRRELEVANT),
        LB_NODES_UPDATED_NODE_MAPPING_NEED_REPROVISIONING("Load balancer has some rules which needs to be updated.", InfoMessage.FixabilityCategory.IRRELEVANT),
        AWS_LB_ORPHANED_RULES("AWS load balancer contains orphaned rules", InfoMessage.FixabilityCategory.IRRELEVANT),
        AWS_LB_ORPHANED_TARGET("AWS load balancer rule contains orphaned targets", InfoMessage.FixabilityCategory.IRRELEVANT),
        AWS_LB_WRONG_NETWORK("AWS load balancer is not on the WRONG VPC", InfoMessage.FixabilityCategory.IRRELEVANT),
        AWS_LB_SSL_SETUP("AWS load balancer has SSL setup", InfoMessage.FixabilityCategory.IRRELEVANT),
        AWS_LB_SSL_NOT_SETUP("AWS load balancer has no SSL setup", InfoMessage.FixabilityCategory.IRRELEVANT),
        AWS_LB_API_ERROR("AWS API error", InfoMessage.FixabilityCategory.IRRELEVANT),
        ;
        private final String title;
        private final InfoMessage.FixabilityCategory fixability;

        LoadBalancerAWSCodes(String title, InfoMessage.FixabilityCategory fixability) {
            this.title = title;
            this.fixability = fixability;
        }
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
}
