/*
 * Mirrors a logical load balancer onto AWS Elastic Load Balancing v2 resources and keeps stored
 * physical records in step with them. The resources are one load balancer and one listener whose
 * default action answers 400. Each hostname with a provisioned instance gets a host-header rule
 * forwarding to a target group of EC2 instances, with an optional ACM certificate and DNS CNAME
 * records alongside. Create, update and delete run as weighted progress steps that call the AWS
 * client and store the returned ARNs on PhysicalLoadBalancer, AWSLoadBalancerRule and
 * AWSLoadBalancerTargetGroup entities within the caller's read-write transaction. Node mappings
 * grouped by subdomain or FQDN decide which rules, target groups, certificate domains and DNS
 * records exist. The status path only reads, comparing AWS with the stored records, while the
 * write paths keep a strict order: rules before target groups, and certificate deletion after
 * nothing uses the certificate.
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
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.CreateListenerRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.CreateListenerResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.CreateLoadBalancerRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.CreateLoadBalancerResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.CreateRuleRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.CreateRuleResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.CreateTargetGroupRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.CreateTargetGroupResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DeleteListenerRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DeleteLoadBalancerRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DeleteRuleRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DeleteTargetGroupRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DeregisterTargetsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DescribeListenersRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DescribeListenersResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DescribeLoadBalancersRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DescribeLoadBalancersResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DescribeRulesRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DescribeRulesResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DescribeTargetGroupsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DescribeTargetGroupsResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.DescribeTargetHealthRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.FixedResponseActionConfig;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.ForwardActionConfig;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.Listener;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.ListenerNotFoundException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.LoadBalancer;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.LoadBalancerNotFoundException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.LoadBalancerSchemeEnum;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.LoadBalancerStateEnum;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.ModifyListenerRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.ModifyTargetGroupAttributesRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.ProtocolEnum;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.RegisterTargetsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.Rule;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.RuleCondition;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.RuleNotFoundException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.TargetDescription;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.TargetGroup;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.TargetGroupAttribute;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.TargetGroupIpAddressTypeEnum;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.TargetGroupNotFoundException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.TargetGroupStickinessConfig;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.model.TargetGroupTuple;
import com.daltetra.fm.cloud.CloudCryptoService;
import com.daltetra.fm.cloud.CloudLoadBalancerServiceInterface;
import com.daltetra.fm.cloud.DNSservice;
import com.daltetra.fm.cloud.LoadBalancerUtils;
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
import com.daltetra.fm.server.instances.InstancesCRUDService;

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
 * Implements the cloud-neutral load balancer interface for AWS. Each entry point builds its ELB
 * client from the virtual network through AWSUtils.buildAWSAccount, so the account used always
 * follows the logical load balancer's network and no client is held by this class.
 */
public class AWSCloudLoadBalancerService implements CloudLoadBalancerServiceInterface{

	private static final DKULogger logger = DKULogger.getLogger("dku.cloud.lb.aws");

	/**
	 * State code strings as ELB reports them for a load balancer; the status check in this class
	 * compares against LoadBalancerStateEnum values instead.
	 */
	public static final String AWS_LB_PROVISIONING_STATE_CODE = "provisioning";

	public static final String AWS_LB_ACTIVE_STATE_CODE = "active";

	/**
	 * ACM certificate status values: ISSUED once validation has succeeded, PENDING_VALIDATION
	 * while the DNS validation records are still awaited.
	 */
	public static final String CERTIFICATE_STATUS_ISSUED = "ISSUED";
	public static final String CERTIFICATE_STATUS_PENDING = "PENDING_VALIDATION";

	/**
	 * Supplies the ELB client and the ACM client built for a given account.
	 */
	@Autowired
	private AWSClientService awsClientService;

	@Autowired
	private InstancesCRUDService instancesCRUDService;

	/**
	 * DNS side of the work: tells whether the network has managed DNS, and creates, updates, reads
	 * and removes CNAME records in the private or public zone.
	 */
	@Autowired
	private AWSDNSService awsdnsService;

	/**
	 * Used for JPQL queries on stored rules and for removing DNS record entities through the
	 * thread entity manager.
	 */
	@Autowired
	private DatabaseAccessService dbService;

	/**
	 * Issues and deletes the ACM certificates that cover the load balancer's FQDNs.
	 */
	@Autowired
	private AWSCertificateService certificateService;

	/**
	 * Passed to AWSUtils.buildAWSAccount, which needs it to build the account from the virtual
	 * network.
	 */
	@Autowired
	private CloudCryptoService cloudCryptoService;

	/**
	 * Builds the whole AWS stack in order: persist the physical record, create the load balancer,
	 * its listener, the per-hostname rules and target groups, then DNS records. Each step needs an
	 * ARN or DNS name produced by an earlier one, so the order cannot change. Validation throws
	 * IllegalStateException before any AWS call when ACM mode lacks managed DNS or a public zone
	 * id. An exception in a later step propagates; resources created by earlier steps are not
	 * removed here.
	 */
	@Override
	public PhysicalLoadBalancer createPhysicalLoadBalancer(LogicalLoadBalancer lb, DatabaseAccessService.ReadWriteTransaction rwt,
			DKUtils.SmartLogTailBuilder smartLogTail) throws InterruptedException {

		// Validate DNS setup before even starting Load Balancer creation
		validateConfigurationSanity(lb);

		ElasticLoadBalancingV2Client ec2 = awsClientService.getElasticLoadBalancingClient(AWSUtils.buildAWSAccount(lb.getVirtualNetwork(), cloudCryptoService));

		// Validate DNS setup
		validateConfigurationSanity(lb);

		// The total weight 5.0 matches the five substeps of weight 1.0 below.
		try (FutureProgress.AutocloseableFutureProgressState globalState = FutureProgress.pushAutoCloseableState("Creating AWS load balancer", 5.0, FutureProgressState.StateUnit.NONE)){

			// Unique ID is used as name and internal id
			PhysicalLoadBalancer physicalLoadBalancer=new PhysicalLoadBalancer();

			try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement preparingStep = FutureProgress.pushAutoCloseableState("Preparing Load balancer creation", 1.0)) {
				// The generated id doubles as the AWS load balancer name: 'plb-' followed by a
				// value from SecretKeyGenerator.generate(12).
				physicalLoadBalancer.setId("plb-"+SecretKeyGenerator.generate(12));
				physicalLoadBalancer.setLogicalLoadBalancer(lb);
				// Linking both directions and persisting before any AWS call gives the physical
				// record an identity in the transaction, so later steps only change managed
				// entities.
				lb.setCurrentPhysicalLoadBalancer(physicalLoadBalancer);

				rwt.getThreadEM().persist(physicalLoadBalancer);
				rwt.getThreadEM().persist(lb);
			}


			CreateLoadBalancerResponse awsLoadBalancerResponse;

			try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement createLBStep = FutureProgress.pushAutoCloseableState("Creating Load balancer", 1.0)) {
				smartLogTail.appendLine("Initiating the creation of load balancer '" + lb.getName() + "' on AWS", logger, Priority.INFO);
				// NO_PUBLIC_IP maps to the internal scheme, any other mode to internet-facing. Two
				// subnets come from the virtual network, as ELB v2 load balancers need subnets in
				// at least two Availability Zones; the security group setting is a comma-separated
				// list split into separate ids.
				awsLoadBalancerResponse = ec2.createLoadBalancer(CreateLoadBalancerRequest.builder()
						.name(physicalLoadBalancer.getId())
						.scheme(lb.getPublicIpMode() == LoadBalancerPublicIPMode.NO_PUBLIC_IP ? LoadBalancerSchemeEnum.INTERNAL : LoadBalancerSchemeEnum.INTERNET_FACING)
						.subnets(lb.getVirtualNetwork().getAwsSubnetId(), lb.getVirtualNetwork().getAwsSecondSubnetId())
						.securityGroups(lb.getVirtualNetwork().getAwsSecurityGroups().split(","))
						.tags(AWSLBUtils.getLoadBalancerTagsForResource(lb, lb.getName()))
						.build());
			}

			// The create call returns the single new load balancer; its ARN is stored at once so
			// that delete and status paths can find it even if a later step fails.
			LoadBalancer awsLoadBalancer = awsLoadBalancerResponse.loadBalancers().get(0);
			physicalLoadBalancer.setAwsLoadBalancerARN(awsLoadBalancer.loadBalancerArn());

			smartLogTail.appendLine("Successfully created load balancer '" + lb.getName() + "' on AWS. "
					+ "ARN: '" + physicalLoadBalancer.getAwsLoadBalancerARN() + "'", logger, Priority.INFO);

			try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement listenerStep = FutureProgress.pushAutoCloseableState("Creating Load balancer listener", 1.0)) {
				// The listener must come before rules, because createRule attaches each rule to
				// the listener ARN that this step stores.
				createLoadBalancerListener(lb, smartLogTail, ec2, physicalLoadBalancer, awsLoadBalancer);
			}

			try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement listenerStep = FutureProgress.pushAutoCloseableState("Creating Load balancer rules and targets", 1.0)) {
				createLoadBalancerRulesAndTarget(lb, smartLogTail, ec2, physicalLoadBalancer);
			}

			try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement listenerStep = FutureProgress.pushAutoCloseableState("Creating Load balancer dns records", 1.0)) {
				// DNS records point at the load balancer's DNS name from the create response, so
				// they come last.
				createLoadBalancerDNSRecords(lb, smartLogTail, awsLoadBalancer);
			}

			smartLogTail.appendLine("Load balancer configuration completed successfully", logger, Priority.INFO);

			return physicalLoadBalancer;

		}
	}





	/**
	 * Tears the stack down in dependency order: rules, which forward to target groups, then target
	 * groups, listener, load balancer, managed certificate and DNS records. Returns true when
	 * there is no physical record and after a full run; failures surface as exceptions, never as
	 * false.
	 */
	@Override
	public boolean deletePhysicalLoadBalancer(LogicalLoadBalancer lb, DatabaseAccessService.ReadWriteTransaction rwt, DKUtils.SmartLogTailBuilder smartLogTail) throws InterruptedException {
		ElasticLoadBalancingV2Client ec2 = awsClientService.getElasticLoadBalancingClient(AWSUtils.buildAWSAccount(lb.getVirtualNetwork(), cloudCryptoService));

		PhysicalLoadBalancer physicalLoadBalancer = lb.getCurrentPhysicalLoadBalancer();
		// With no physical record nothing was provisioned, so deletion is already complete.
		if(physicalLoadBalancer == null) {
			return true;
		}

		// The total weight 6.0 matches the six substeps of weight 1.0 below.
		try (FutureProgress.AutocloseableFutureProgressState globalState = FutureProgress.pushAutoCloseableState("Deleting AWS load balancer", 6.0, FutureProgressState.StateUnit.NONE)) {

			try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement rulesStep = FutureProgress.pushAutoCloseableState("Deleting AWS Load balancer rules", 1.0)) {
				deleteLoadBalancerRules(rwt, smartLogTail, ec2, physicalLoadBalancer);
			}

			try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement targetsStep = FutureProgress.pushAutoCloseableState("Deleting AWS Load balancer targets", 1.0)) {
				deleteLoadBalancerTargets(rwt, smartLogTail, ec2, physicalLoadBalancer);
			}

			try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement listenerStep = FutureProgress.pushAutoCloseableState("Deleting AWS Load balancer listener", 1.0)) {
				deleteLoadBalancerListener(smartLogTail, ec2, physicalLoadBalancer);
			}

			// Read before the load balancer step clears it on the entity, because the certificate
			// step still needs it to poll for the load balancer's removal.
			String awsLoadBalancerARN = physicalLoadBalancer.getAwsLoadBalancerARN();
			try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement lbStep = FutureProgress.pushAutoCloseableState("Deleting AWS Load balancer", 1.0)) {
				if (awsLoadBalancerARN != null) {
					deletePhysicalLoadBalancer(smartLogTail, ec2, awsLoadBalancerARN, physicalLoadBalancer);
				}
			}

			try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement certificateStep = FutureProgress.pushAutoCloseableState("Deleting AWS Load balancer certificate", 1.0)) {
				// Must follow the load balancer deletion: the certificate stays in use until AWS
				// finishes removing the load balancer, so this step polls before deleting it.
				deleteLoadBalancerManagedCertificate(lb, smartLogTail, ec2, awsLoadBalancerARN);
			}

			try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement dnsRecordsStep = FutureProgress.pushAutoCloseableState("Deleting AWS Load balancer dns records", 1.0)) {
				deleteLoadBalancerDNSRecords(lb, smartLogTail);
			}


		}

		return true;
	}

	/**
	 * Reconciles an existing stack in place without recreating the load balancer. The certificate
	 * comes first so the listener can reference a newly issued one; then the listener, target
	 * groups and rules, DNS records, and finally deletion of the certificate that nothing uses any
	 * more. Validation runs first and throws IllegalStateException for unsupported ACM
	 * configurations.
	 */
	@Override
	public void updatePhysicalLoadBalancer(LogicalLoadBalancer lb, DatabaseAccessService.ReadWriteTransaction rwt,
			DKUtils.SmartLogTailBuilder smartLogTail, @Nonnull PhysicalLoadBalancer physicalLoadBalancer) throws InterruptedException {

		// Make some sanity checks on the configuration
		validateConfigurationSanity(lb);

		// The total weight 5.0 matches the five substeps of weight 1.0 below.
		try (FutureProgress.AutocloseableFutureProgressState globalState = FutureProgress.pushAutoCloseableState("Updating AWS load balancer", 5.0, FutureProgressState.StateUnit.NONE)) {
			ElasticLoadBalancingV2Client ec2 = awsClientService.getElasticLoadBalancingClient(AWSUtils.buildAWSAccount(lb.getVirtualNetwork(), cloudCryptoService));
			logger.info("Updating load balancer '" + lb.getName() + "'");

			Optional<String> certificateARNToDeleteOptional;
			try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement certificateStep = FutureProgress.pushAutoCloseableState("Updating AWS Load balancer certificate", 1.0)) {
				// In ACM mode this yields the superseded managed certificate ARN when a new one
				// was issued. In any other mode it yields a managed certificate left over from an
				// earlier ACM setup, so switching to a user ARN or to plain HTTP removes it.
				certificateARNToDeleteOptional = (lb.getCertificateMode() == CertificateMode.AWS_CERTIFICATE_MANAGER) ?
						updateLoadBalancerManagedCertificate(lb, smartLogTail) :
						Optional.ofNullable(lb.getAwsManagedCertificateARN());
			}

			try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement listenerStep = FutureProgress.pushAutoCloseableState("Updating AWS Load balancer listener", 1.0)) {
				updateLoadBalancerListener(lb, smartLogTail, ec2, physicalLoadBalancer);
			}

			try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement targetsStep = FutureProgress.pushAutoCloseableState("Updating AWS Load balancer targets and rules", 1.0)) {
				updateLoadBalancerTargetsAndRules(lb, rwt, smartLogTail, ec2, physicalLoadBalancer);
			}

			try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement dnsRecordsStep = FutureProgress.pushAutoCloseableState("Updating AWS Load balancer dns records", 1.0)) {
				updateLoadBalancerDNSRecords(lb, smartLogTail, ec2, physicalLoadBalancer);
			}

			try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement managedCertStep = FutureProgress.pushAutoCloseableState("Deleting managed certificate", 1.0)) {
				// Deletion waits until after the listener update, because a certificate still
				// attached to a listener cannot be deleted.
				certificateARNToDeleteOptional.ifPresent(certificateARNToDelete -> {
					smartLogTail.appendLine("Removing old managed certificate", logger, Priority.INFO);
					certificateService.deleteCertificate(lb.getVirtualNetwork(), certificateARNToDelete, lb.getAwsManagedCertificateARN(), smartLogTail);
					// In ACM mode the field already holds the new certificate, so only the other
					// modes clear it.
					if (lb.getCertificateMode() != CertificateMode.AWS_CERTIFICATE_MANAGER) {
						lb.setAwsManagedCertificateARN(null);
					}
					smartLogTail.appendLine("Successfully deleted old managed certificate", logger, Priority.INFO);
				});
			}
		}

	}

	/**
	 * Starts from PROVISIONED and lowers the status as checks fail, attaching a coded message per
	 * finding. Without a load balancer ARN or listener ARN it reports NEED_REPROVISIONING without
	 * calling AWS. Otherwise it describes the load balancer: PROVISIONING is reported as such,
	 * ACTIVE runs the network, scheme, listener, target, rule and DNS checks, and other AWS states
	 * add no message. Sub-checks catch their own API errors as error messages, so one failing call
	 * does not hide the others.
	 */
	@Override
	public LoadBalancerPhysicalStatus getPhysicalLoadBalancerStatus(LogicalLoadBalancer loadBalancer) {

		LoadBalancerPhysicalStatus loadBalancerPhysicalStatus = new LoadBalancerPhysicalStatus();

		PhysicalLoadBalancer currentPhysicalLoadBalancer = loadBalancer.getCurrentPhysicalLoadBalancer();

		loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.PROVISIONED);

		// Check there is a physical load balancer at all
		if(currentPhysicalLoadBalancer == null || currentPhysicalLoadBalancer.getAwsLoadBalancerARN() == null) {
			loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_REPROVISIONING);
			// Without an ARN nothing can be described in AWS, so reprovisioning is the only
			// remedy.
			loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.AWS_LB_NOT_PROVISIONED, "");
		} else if(currentPhysicalLoadBalancer.getAwsListenerARN() == null) {
			// Check there is a physical listener at all
			loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_REPROVISIONING);
			loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.AWS_LB_LISTENER_NOT_PROVISIONED, "");
		} else {

			String regionId = loadBalancer.getVirtualNetwork().getAwsRegion();

			// The console link is set before any AWS call, so it is present even when the load
			// balancer turns out to be missing.
			loadBalancerPhysicalStatus.loadBalancerLink = getLoadBalancerLink(loadBalancer);

			ElasticLoadBalancingV2Client ec2 = awsClientService.getElasticLoadBalancingClient(AWSUtils.buildAWSAccount(loadBalancer.getVirtualNetwork(), cloudCryptoService));

			try {
				DescribeLoadBalancersResponse describeLoadBalancersResponse = ec2.describeLoadBalancers(DescribeLoadBalancersRequest.builder().loadBalancerArns(currentPhysicalLoadBalancer.getAwsLoadBalancerARN()).build());
				// Describing by ARN returns that one load balancer; an ARN unknown to AWS raises
				// LoadBalancerNotFoundException, handled below, rather than an empty list.
				LoadBalancer awsLoadBalancer = describeLoadBalancersResponse.loadBalancers().get(0);

				LoadBalancerStateEnum awsLoadBalancerState = awsLoadBalancer.state().code();

				if(awsLoadBalancerState == LoadBalancerStateEnum.PROVISIONING) {
					loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.PROVISIONING);
					loadBalancerPhysicalStatus.infoMessages.withInfo(LoadBalancerAWSCodes.AWS_LB_PROVISIONING, "");
				}else if(awsLoadBalancerState == LoadBalancerStateEnum.ACTIVE) {

					// Check that the network is the same
					if(!Objects.equals(awsLoadBalancer.vpcId(), loadBalancer.getVirtualNetwork().getAwsVpcId())) {
						loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_REPROVISIONING);
						loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.AWS_LB_WRONG_NETWORK, "Load balancer is in VPC '" + awsLoadBalancer.vpcId() + "' instead of expected VPC '" + loadBalancer.getVirtualNetwork().getAwsVpcId() + "'");
					}

					// Check that the scheme is still the same
					LoadBalancerSchemeEnum loadBalancerScheme = loadBalancer.getPublicIpMode() == LoadBalancerPublicIPMode.NO_PUBLIC_IP ? LoadBalancerSchemeEnum.INTERNAL : LoadBalancerSchemeEnum.INTERNET_FACING;
					if(loadBalancerScheme != awsLoadBalancer.scheme()) {
						loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_REPROVISIONING);
						loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.AWS_LB_SCHEME_NOT_ALIGNED, "");
					}

					// Need to check that we have a certificate for each public hostname
					checkLoadBalancerListenerStatus(loadBalancer, loadBalancerPhysicalStatus, currentPhysicalLoadBalancer, ec2);

					// Then we check the validity of targets and target groups
					checkLoadBalancerTargetStatus(loadBalancer, loadBalancerPhysicalStatus, currentPhysicalLoadBalancer, regionId, ec2);

					// Once we have valid targets, we should check the rules
					checkLoadBalancerRulesStatus(loadBalancer, loadBalancerPhysicalStatus, currentPhysicalLoadBalancer, regionId, ec2);

					// We need also to check DNS records
					checkLoadBalancerDNSStatus(loadBalancer, loadBalancerPhysicalStatus, awsLoadBalancer);

				}
			} catch (LoadBalancerNotFoundException e) {
				// The load balancer was removed outside this code; the stored ARN is stale, so the
				// stack must be created again.
				loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_REPROVISIONING);
				loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.AWS_LB_DELETED_IN_CLOUD, "AWS Load balancer '" + currentPhysicalLoadBalancer.getAwsLoadBalancerARN() + "' not found.");
			}
		}

		// Runs whatever the branches above found. Inactive mappings that still exist may still
		// have cloud resources serving them, so an update is needed; e.g. mapping 'app' to the
		// instance labelled 'node1' adds the text 'app → node1' to the warning.
		List<LoadBalancerNodeMapping> inactiveNodes = loadBalancer.getLoadBalancerNodeMapping().stream()
				.filter(nodeMapping -> nodeMapping.getStatus() == LoadBalancerNodeMapping.Status.INACTIVE)
				.toList();

		if(!inactiveNodes.isEmpty()) {
			loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
			loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.LB_NODES_UPDATED_NODE_MAPPING_NEED_REPROVISIONING, "The following node mappings are inactive but still associated to cloud resources: " +
					inactiveNodes.stream()
							.map(n -> n.getSubdomainOrFQDN()+" → "+n.getLogicalInstance().getLabel())
							.collect(Collectors.joining(",")));
		}

		return loadBalancerPhysicalStatus;

	}

	/**
	 * Re-syncs only the rule and target group of the hostname the instance is mapped to, leaving
	 * other hostnames untouched. The log builder is a fresh one, so step messages reach only the
	 * logger. With no physical load balancer it does nothing; with no mapping for the instance it
	 * throws IllegalArgumentException.
	 */
	@Override
	public void onInstancePhysicalStateChange(DatabaseAccessService.ReadWriteTransaction rwt, LogicalLoadBalancer currentLoadBalancer, LogicalInstance logicalInstance) {

		PhysicalLoadBalancer physicalLoadBalancer = currentLoadBalancer.getCurrentPhysicalLoadBalancer();

		if(physicalLoadBalancer != null) {
			logger.info("Instance '" + logicalInstance.getLabel() + "' physical state has changed, updating LB.");
			ElasticLoadBalancingV2Client ec2 = awsClientService.getElasticLoadBalancingClient(AWSUtils.buildAWSAccount(currentLoadBalancer.getVirtualNetwork(), cloudCryptoService));

			// We only update targets related to the node mapping of that instance
			Set<LoadBalancerNodeMapping> nodes = currentLoadBalancer.getLoadBalancerNodeMapping();
			// findAny picks one mapping if several refer to the same instance; that mapping's
			// hostname decides which rule is re-synced.
			LoadBalancerNodeMapping nodeMapping = nodes.stream().filter(e -> e.getLogicalInstance().getId().equals(logicalInstance.getId())).findAny()
					.orElseThrow(() -> new IllegalArgumentException("Load balancer '" + currentLoadBalancer.getName() + "' doesn't have a node mapping for instance '" + logicalInstance.getLabel() + "'"));

			// Passing only the hostname's active mappings, or an empty set when none remain
			// active, lets the per-hostname reconciliation delete the rule and target group once
			// no provisioned instance is left.
			updateLoadBalancerTargetsAndRulesForHostname(currentLoadBalancer, rwt, new DKUtils.SmartLogTailBuilder(), ec2, nodeMapping.getSubdomainOrFQDN(),
					currentLoadBalancer.getLoadBalancerActiveNodeMappingsPerSubdomainOrFQDN().getOrDefault(nodeMapping.getSubdomainOrFQDN(), Set.of()), physicalLoadBalancer);
		}
	}


	/**
	 * Answers from stored records only, without calling AWS: a mapping counts as provisioned once
	 * any target group or rule is recorded for it.
	 */
	@Override
	public boolean isLoadBalancerNodeMappingProvisioned(LogicalLoadBalancer loadBalancer, LoadBalancerNodeMapping node) {
		if(loadBalancer.getCurrentPhysicalLoadBalancer() == null) {
			return false;
		}

		return loadBalancer.getCurrentPhysicalLoadBalancer().getTargetGroupsByNodeMapping().containsKey(node) ||
				loadBalancer.getCurrentPhysicalLoadBalancer().getRulesByNodeMapping().containsKey(node);
	}

	/**
	 * Detaches the deleted instance's mapping from its target group. The group, and after it the
	 * rule found for that mapping, are deleted in AWS and in the store only when no other mapping
	 * still uses the group; otherwise both stay and keep serving the remaining mappings.
	 */
	@Override
	public void onInstanceDeleteEvent(DatabaseAccessService.ReadWriteTransaction rwt, LogicalLoadBalancer loadBalancer,
			LoadBalancerNodeMapping nodeMapping, LogicalInstance logicalInstance) {

		PhysicalLoadBalancer physicalLoadBalancer = loadBalancer.getCurrentPhysicalLoadBalancer();
		if(physicalLoadBalancer != null) {
			logger.info("Instance '" + logicalInstance.getLabel() + "' mapping was provisioned in load balancer '" + loadBalancer.getName() + "'");
			ElasticLoadBalancingV2Client awsLoadBalancer = awsClientService.getElasticLoadBalancingClient(AWSUtils.buildAWSAccount(loadBalancer.getVirtualNetwork(), cloudCryptoService));


			AWSLoadBalancerTargetGroup targetGroup = physicalLoadBalancer.getTargetGroupsByNodeMapping().get(nodeMapping);
			if(targetGroup != null) {
				targetGroup.getLoadBalancerNodeMappings().remove(nodeMapping);
				if(targetGroup.getLoadBalancerNodeMappings().isEmpty()) {
					logger.info("Deleting target group '" + targetGroup.getArn() + "'");
					awsLoadBalancer.deleteTargetGroup(DeleteTargetGroupRequest.builder().targetGroupArn(targetGroup.getArn()).build());

					physicalLoadBalancer.getTargetGroups().remove(targetGroup);
					rwt.getThreadEM().remove(targetGroup);


					// Get the rule corresponding to the deleted target
					AWSLoadBalancerRule rule = physicalLoadBalancer.getRulesByNodeMapping().get(nodeMapping);
					if(rule != null) {
						logger.info("Deleting rule '" + rule.getArn() + "'");
						awsLoadBalancer.deleteRule(DeleteRuleRequest.builder().ruleArn(rule.getArn()).build());

						physicalLoadBalancer.getRules().remove(rule);
						rwt.getThreadEM().remove(rule);
						logger.info("Rule '" + rule.getArn() + "' deleted.");

					} else {
						logger.warn("Couldn't find a rule corresponding to this node mapping.");
					}
				}
			}else {
				logger.warn("Couldn't find a target group corresponding to this node mapping.");
			}
		}
	}

	/**
	 * Returns an empty string when no physical load balancer exists; otherwise an AWS console deep
	 * link built from the network's region, used in both host and query, and the load balancer
	 * ARN.
	 */
	@Override
	public String getLoadBalancerLink(LogicalLoadBalancer loadBalancer){
		if(loadBalancer.getCurrentPhysicalLoadBalancer() == null){
			return "";
		}
		String regionId = loadBalancer.getVirtualNetwork().getAwsRegion();

		return "https://"+regionId+".console.aws.amazon.com/ec2/home?region="+regionId+"#LoadBalancer:loadBalancerArn="+loadBalancer.getCurrentPhysicalLoadBalancer().getAwsLoadBalancerARN();
	}

	/**
	 * Acts only when the network's DNS is managed. One CNAME per distinct active hostname points
	 * its FQDN at the load balancer's DNS name, in the private zone for internal load balancers
	 * and the public zone otherwise. Every mapping sharing that hostname then references the same
	 * returned record; when the DNS service returns none, the mappings keep their previous value.
	 */
	private void createLoadBalancerDNSRecords(LogicalLoadBalancer lb, DKUtils.SmartLogTailBuilder smartLogTail, LoadBalancer awsLoadBalancer) {
		if(awsdnsService.hasDNSManaged(lb.getVirtualNetwork())) {
			smartLogTail.appendLine("Initiating DNS record creation...", logger, Priority.INFO);

			DNSservice.ZoneType zoneType = lb.getPublicIpMode() == LoadBalancerPublicIPMode.NO_PUBLIC_IP ? DNSservice.ZoneType.PRIVATE : DNSservice.ZoneType.PUBLIC;

			Map<String, Set<LoadBalancerNodeMapping>> nodeMappingsPerSubdomainOrFQDN = lb.getLoadBalancerActiveNodeMappingsPerSubdomainOrFQDN();


			for(String subdomainOrFQDN : nodeMappingsPerSubdomainOrFQDN.keySet()) {

				awsdnsService.addDNSCNAMERecords(lb.getVirtualNetwork(), zoneType, LoadBalancerUtils.getFQDN(subdomainOrFQDN, lb, awsdnsService), awsLoadBalancer.dnsName())
				.ifPresent(physicalDNSRecord -> nodeMappingsPerSubdomainOrFQDN.get(subdomainOrFQDN).forEach(nodeMapping -> nodeMapping.setPublicPhysicalDNSRecord(physicalDNSRecord)));
			}

			smartLogTail.replaceLastLine("DNS record created successfully", logger, Priority.INFO);
		}
	}

	/**
	 * Loops over the active hostnames; those with no provisioned instance are skipped inside
	 * createRuleAndTargetGroup, so they answer with the listener's default 400 until a later
	 * update creates their rule.
	 */
	private void createLoadBalancerRulesAndTarget(LogicalLoadBalancer lb, DKUtils.SmartLogTailBuilder smartLogTail,
			ElasticLoadBalancingV2Client ec2, @Nonnull PhysicalLoadBalancer physicalLoadBalancer) {
		smartLogTail.appendLine("Configuring target groups and associated rules", logger, Priority.INFO);

		Map<String, Set<LoadBalancerNodeMapping>> nodeMappingsPerSubdomainOrFQDN = lb.getLoadBalancerActiveNodeMappingsPerSubdomainOrFQDN();

		for(String subdomainOrFQDN : nodeMappingsPerSubdomainOrFQDN.keySet()) {
			Set<LoadBalancerNodeMapping> nodeMappings = nodeMappingsPerSubdomainOrFQDN.get(subdomainOrFQDN);

			createRuleAndTargetGroup(lb, smartLogTail, ec2, subdomainOrFQDN, nodeMappings, physicalLoadBalancer);
		}
	}

	/**
	 * Creates one target group holding every provisioned instance of the hostname, then one
	 * host-header rule forwarding to it. Mappings whose instance is not provisioned are left out
	 * as targets but still passed on, so the stored target group lists all mappings of the
	 * hostname.
	 */
	private void createRuleAndTargetGroup(LogicalLoadBalancer lb, DKUtils.SmartLogTailBuilder smartLogTail, ElasticLoadBalancingV2Client ec2, String subdomainOrFQDN, Set<LoadBalancerNodeMapping> nodeMappings, @Nonnull PhysicalLoadBalancer physicalLoadBalancer) {
		// Get all instances associated to this hostname for LB targeting
		Set<PhysicalInstance> physicalInstances = nodeMappings.stream()
				.filter(LoadBalancerNodeMapping::isInstanceProvisioned)
				.map(nodeMapping -> nodeMapping.getLogicalInstance().getCurrentPhysicalInstance())
				.collect(Collectors.toSet());

		// We can only create target group if there are instances for the hostname
		if(!physicalInstances.isEmpty()) {

			smartLogTail.appendLine("Creating target group for '"+subdomainOrFQDN+"'...", logger, Priority.INFO);
			// Create target group
			AWSLoadBalancerTargetGroup targetGroup = createTargetGroup(lb, ec2, physicalLoadBalancer, nodeMappings, physicalInstances);
			smartLogTail.replaceLastLine("Target group successfully created with ARN: "+targetGroup.getArn(), logger, Priority.INFO);

			smartLogTail.appendLine("Setting up load balancer rule for '"+subdomainOrFQDN+"'...", logger, Priority.INFO);

			// The new rule comes after the highest existing rule order
			int order = physicalLoadBalancer.getRules().stream()
					.map(AWSLoadBalancerRule::getRuleOrder)
					.max(Integer::compareTo)
					.orElse(0)+1;

			AWSLoadBalancerRule rule = createRule(ec2, lb, subdomainOrFQDN, targetGroup, order++, physicalLoadBalancer);

			smartLogTail.replaceLastLine("Successfully created new load balancer rule with ARN: "+rule.getArn(), logger, Priority.INFO);
		}
	}

	/**
	 * Target groups use the protocol the instances serve: HTTP on 80 when the network's HTTPS
	 * strategy is NONE, otherwise HTTPS on 443. The name is 'tg-' plus a generated value, and the
	 * VPC is the network's, the same as the load balancer's.
	 */
	private static AWSLoadBalancerTargetGroup createTargetGroup(LogicalLoadBalancer lb, ElasticLoadBalancingV2Client ec2, PhysicalLoadBalancer physicalLoadBalancer, Set<LoadBalancerNodeMapping> nodeMappings, Set<PhysicalInstance> physicalInstances) {
		int backendPort = (lb.getVirtualNetwork().getHttpsStrategy() == VirtualNetwork.HTTPSStrategy.NONE) ? 80 : 443;
		ProtocolEnum proto = (lb.getVirtualNetwork().getHttpsStrategy() == VirtualNetwork.HTTPSStrategy.NONE) ? ProtocolEnum.HTTP : ProtocolEnum.HTTPS;
		CreateTargetGroupResponse awsTargetGroup = ec2.createTargetGroup(CreateTargetGroupRequest.builder()
				.name("tg-" + SecretKeyGenerator.generate(12))
				.protocol(proto)
				.port(backendPort)
				.vpcId(lb.getVirtualNetwork().getAwsVpcId())
				.ipAddressType(TargetGroupIpAddressTypeEnum.IPV4)
				.tags(AWSLBUtils.getLoadBalancerTagsForResource(lb, lb.getName()))
				.build());

		String targetGroupArn = awsTargetGroup.targetGroups().get(0).targetGroupArn();

		// Stickiness is switched on right after creation with a cookie generated by the load
		// balancer, so a client keeps reaching the same instance.
		ec2.modifyTargetGroupAttributes(ModifyTargetGroupAttributesRequest.builder()
				.targetGroupArn(targetGroupArn)
				.attributes(
						TargetGroupAttribute.builder()
								.key("stickiness.enabled")
								.value("true")
								.build(),
						TargetGroupAttribute.builder()
								.key("stickiness.type")
								.value("lb_cookie") // Valid values include lb_cookie or app_cookie.
								.build()
						)
				.build());



		// Register targets
		Set<TargetDescription> targets = physicalInstances.stream()
				.map(instance -> TargetDescription.builder().id(instance.getAwsEC2InstanceId()).build())
				.collect(Collectors.toSet());

		if(!targets.isEmpty()) {
			ec2.registerTargets(RegisterTargetsRequest.builder()
					.targetGroupArn(targetGroupArn)
					.targets(targets)
					.build());
		}

		// Add the target group to the physical load balancer
		AWSLoadBalancerTargetGroup fmTargetGroup = new AWSLoadBalancerTargetGroup(targetGroupArn, nodeMappings, physicalLoadBalancer);
		fmTargetGroup.setLoadBalancerNodeMappings(nodeMappings);
		physicalLoadBalancer.addTargetGroup(fmTargetGroup);
		return fmTargetGroup;
	}


	/**
	 * Issues a fresh ACM certificate covering the FQDNs of all active mappings, tagged with the
	 * load balancer's cloud tags, and returns its ARN.
	 */
	private String issueCertificate(LogicalLoadBalancer loadBalancer, DKUtils.SmartLogTailBuilder smartLogTail) {
		return certificateService.issueCertificate(
				loadBalancer.getName(), loadBalancer.getVirtualNetwork(),
				resolveFQDNsForCertificate(loadBalancer),
				loadBalancer.getCloudApplicableTags(FMApp.getFMSettingsUnsafe()),
				smartLogTail);
	}

	/**
	 * Update variant: given the current certificate ARN, the certificate service may issue a
	 * replacement; an empty result leaves the old certificate in use, as
	 * updateLoadBalancerManagedCertificate then changes nothing.
	 */
	private Optional<String> issueCertificate(LogicalLoadBalancer loadBalancer, DKUtils.SmartLogTailBuilder smartLogTail, String oldCertificateARN) {
		return certificateService.issueCertificate(
				loadBalancer.getName(), loadBalancer.getVirtualNetwork(),
				resolveFQDNsForCertificate(loadBalancer),
				loadBalancer.getCloudApplicableTags(FMApp.getFMSettingsUnsafe()),
				smartLogTail,
				oldCertificateARN);
	}

	/**
	 * Only ACTIVE mappings count, each hostname expanded to its FQDN; the set removes repeats when
	 * several mappings share a hostname.
	 */
	private Set<String> resolveFQDNsForCertificate(LogicalLoadBalancer loadBalancer) {
		return loadBalancer.getLoadBalancerNodeMapping().stream()
				.filter(loadBalancerNodeMapping -> loadBalancerNodeMapping.getStatus().equals(LoadBalancerNodeMapping.Status.ACTIVE))
				.map(LoadBalancerNodeMapping::getSubdomainOrFQDN)
				.map(subdomainOrFQDN -> LoadBalancerUtils.getFQDN(subdomainOrFQDN, loadBalancer, awsdnsService))
				.collect(Collectors.toSet());
	}

	/**
	 * Creates the load balancer's single listener. In ACM mode a certificate is issued first and
	 * its ARN stored on the logical load balancer before the listener uses it; AWS_ARN mode uses
	 * the user-supplied ARN; both listen with HTTPS on 443. Any other mode listens with plain HTTP
	 * on 80 and no certificate. The default action answers 400 for hosts that no rule matches.
	 */
	private void createLoadBalancerListener(LogicalLoadBalancer lb, DKUtils.SmartLogTailBuilder smartLogTail,
			ElasticLoadBalancingV2Client ec2, PhysicalLoadBalancer physicalLoadBalancer, LoadBalancer awsLoadBalancer) {
		smartLogTail.appendLine("Setting up listener for load balancer '" + lb.getName() + "'", logger, Priority.INFO);

		CreateListenerResponse listener;
		Action defaultAction = getDefaultAction();
		switch (lb.getCertificateMode()) {
		case AWS_CERTIFICATE_MANAGER:
			lb.setAwsManagedCertificateARN(issueCertificate(lb, smartLogTail));
			listener = ec2.createListener(CreateListenerRequest.builder()
					.loadBalancerArn(awsLoadBalancer.loadBalancerArn())
					.certificates(Certificate.builder().certificateArn(lb.getAwsManagedCertificateARN()).build())
					.defaultActions(defaultAction)
					.protocol(ProtocolEnum.HTTPS)
					.port(443)
					.tags(AWSLBUtils.getLoadBalancerTagsForResource(lb, lb.getName()))
					.build());
			break;
		case AWS_ARN:
			listener = ec2.createListener(CreateListenerRequest.builder()
					.loadBalancerArn(awsLoadBalancer.loadBalancerArn())
					.certificates(Certificate.builder().certificateArn(lb.getAwsCertificateARN()).build())
					.defaultActions(defaultAction)
					.protocol(ProtocolEnum.HTTPS)
					.port(443)
					.tags(AWSLBUtils.getLoadBalancerTagsForResource(lb, lb.getName()))
					.build());
			break;
		default:
			listener = ec2.createListener(CreateListenerRequest.builder()
					.loadBalancerArn(awsLoadBalancer.loadBalancerArn())
					// Default action if no rules has been defined
					.defaultActions(defaultAction)
					.protocol(ProtocolEnum.HTTP)
					.port(80)
					.tags(AWSLBUtils.getLoadBalancerTagsForResource(lb, lb.getName()))
					.build());
		}

		// Stored so that rule creation, later updates and the status check can address this
		// listener.
		physicalLoadBalancer.setAwsListenerARN(listener.listeners().get(0).listenerArn());
		smartLogTail.replaceLastLine("Listener successfully created on AWS for load balancer. "
				+ "ARN: '"+physicalLoadBalancer.getAwsListenerARN()+"'", logger, Priority.INFO);
	}

	/**
	 * Runs only for managed DNS. Goes through every mapping, inactive ones included, removing its
	 * cloud record and then the stored record entity; a mapping with no stored record is logged as
	 * already deleted.
	 */
	private void deleteLoadBalancerDNSRecords(LogicalLoadBalancer lb, DKUtils.SmartLogTailBuilder smartLogTail) {
		if(awsdnsService.hasDNSManaged(lb.getVirtualNetwork())) {
			smartLogTail.appendLine("Removing DNS records", logger, Priority.INFO);

			for(LoadBalancerNodeMapping nodeMapping : lb.getLoadBalancerNodeMapping()) {
				String dnsRecordName = LoadBalancerUtils.getFQDN(nodeMapping.getSubdomainOrFQDN(), lb, awsdnsService);
				smartLogTail.appendLine("Removing DNS record '" + dnsRecordName + "' ...", logger, Priority.INFO);

				awsdnsService.removeDNSRecord(lb.getVirtualNetwork(), nodeMapping.getPublicPhysicalDNSRecord());

				if(nodeMapping.getPublicPhysicalDNSRecord() != null) {
					dbService.getThreadEM().remove(nodeMapping.getPublicPhysicalDNSRecord());
					nodeMapping.setPublicPhysicalDNSRecord(null);
					smartLogTail.replaceLastLine("DNS record '" + dnsRecordName + "' successfully deleted", logger, Priority.INFO);
				}else {
					smartLogTail.replaceLastLine("DNS record '" + dnsRecordName + "' already deleted", logger, Priority.INFO);
				}
			}
			smartLogTail.appendLine("All DNS records have been successfully removed", logger, Priority.INFO);
		}
	}

	private void deleteLoadBalancerManagedCertificate(LogicalLoadBalancer lb, DKUtils.SmartLogTailBuilder smartLogTail,
			ElasticLoadBalancingV2Client ec2, String awsLoadBalancerARN) {
		// Without a managed certificate ARN there is nothing to wait for, so the polling is
		// skipped.
		if(lb.getAwsManagedCertificateARN() != null) {

			// We need to wait for the LB to be really deleted as we can't delete certificate in use.
			int count = 0;
			boolean isLBDeleted = false;

			// We wait for at most about a minute
			smartLogTail.appendLine("Deleting load balance '" + awsLoadBalancerARN + "'...", logger, Priority.INFO);
			// Polls up to 13 times, count 0 through 12, sleeping 5 s after each check that still
			// finds the load balancer, so the wait lasts about 65 s at most. An empty describe
			// result and LoadBalancerNotFoundException both count as deleted.
			while(!isLBDeleted && count <= 12) {

				try {
					DescribeLoadBalancersResponse describeLoadBalancersResponse = ec2.describeLoadBalancers(DescribeLoadBalancersRequest.builder().loadBalancerArns(awsLoadBalancerARN).build());
					isLBDeleted = describeLoadBalancersResponse.loadBalancers().isEmpty();
				} catch (LoadBalancerNotFoundException e) {
					isLBDeleted = true;
				}
				if(!isLBDeleted) {
					// The trailing dots grow by one per attempt, e.g. three dots on the fourth
					// check, so the replaced log line shows progress.
					smartLogTail.replaceLastLine("Load balancer deletion still pending on AWS. Waiting..." + IntStream.range(0, count).mapToObj(i -> ".").collect(Collectors.joining()), logger, Priority.INFO);
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						logger.error("Couldn't wait for load balancer to be deleted.", e);
						throw new IllegalStateException("Couldn't wait for load balancer to be deleted.", e);
					}
				}
				count++;
			}

			// Failing here leaves the certificate and the DNS records in place for a later
			// de-provisioning run.
			if(!isLBDeleted) {
				smartLogTail.appendLine("Load balance '" + awsLoadBalancerARN + "' is not yet deleted even after waiting 1 min", logger, Priority.ERROR);
				throw new IllegalStateException("Load balancer is not yet deleted even after waiting 1 min. Once the load balancer is deleted in AWS, try de-provisioning the load balancer again to destroy the remaining resources.");
			}else {
				smartLogTail.replaceLastLine("Load balance '" + awsLoadBalancerARN + "' deleted", logger, Priority.INFO);
			}


			// We delete the certificate only if there was a managed certificate
			deleteManagedCertificate(lb, lb.getAwsManagedCertificateARN(), smartLogTail);
		}
	}

	/**
	 * Deletes the load balancer and clears its stored ARN. A load balancer already missing in AWS
	 * only logs a warning, so the stored ARN is still cleared and the teardown continues.
	 */
	private static void deletePhysicalLoadBalancer(DKUtils.SmartLogTailBuilder smartLogTail,
			ElasticLoadBalancingV2Client ec2, String awsLoadBalancerARN, @Nonnull PhysicalLoadBalancer physicalLoadBalancer) {
		smartLogTail.appendLine("Removing load balancer '" + awsLoadBalancerARN + "'...", logger, Priority.INFO);
		try {
			ec2.deleteLoadBalancer(DeleteLoadBalancerRequest.builder().loadBalancerArn(awsLoadBalancerARN).build());
		} catch (LoadBalancerNotFoundException e) {
			// This should not happen but we don't want to stop the deletion if this happens
			// However we should delete FM data and raise a warning
			logger.warnV(e, "Load balancer %s does not exist in AWS console", awsLoadBalancerARN);
		}
		physicalLoadBalancer.setAwsLoadBalancerARN(null);
		smartLogTail.replaceLastLine("Successfully removed load balancer '" + awsLoadBalancerARN + "'", logger, Priority.INFO);
	}

	/**
	 * Skipped when no listener ARN is stored; otherwise deletes the listener, tolerating one
	 * already gone, and clears the stored ARN once the call returns or reports it missing.
	 */
	private static void deleteLoadBalancerListener(DKUtils.SmartLogTailBuilder smartLogTail,
			ElasticLoadBalancingV2Client ec2, PhysicalLoadBalancer physicalLoadBalancer) {
		String awsListenerARN = physicalLoadBalancer.getAwsListenerARN();
		if(awsListenerARN != null) {
			smartLogTail.appendLine("Removing listener '"+awsListenerARN+"'...", logger, Priority.INFO);
			try {
				ec2.deleteListener(DeleteListenerRequest.builder().listenerArn(awsListenerARN).build());
			} catch (ListenerNotFoundException e) {
				// This should not happen but we don't want to stop the deletion if this happens
				// However we should delete FM data and raise a warning
				logger.warnV(e, "Listener %s does not exist in AWS console", awsListenerARN);
			}
			physicalLoadBalancer.setAwsListenerARN(null);
			smartLogTail.replaceLastLine("Listener '"+awsListenerARN+"' successfully removed", logger, Priority.INFO);
		}
	}

	/**
	 * Empties the target group collection: the predicate deletes each group in AWS and removes its
	 * entity, then returns true so removeIf drops it. Any other AWS error propagates out of
	 * removeIf and ends the teardown.
	 */
	private static void deleteLoadBalancerTargets(DatabaseAccessService.ReadWriteTransaction rwt, DKUtils.SmartLogTailBuilder smartLogTail, ElasticLoadBalancingV2Client ec2, PhysicalLoadBalancer physicalLoadBalancer) {
		// Delete target groups
		physicalLoadBalancer.getTargetGroups().removeIf(t -> {
			String arn = t.getArn();
			smartLogTail.appendLine("Deleting target group '"+arn+"'...", logger, Priority.INFO);
			ec2.deleteTargetGroup(DeleteTargetGroupRequest.builder()
					.targetGroupArn(arn)
					.build());
			smartLogTail.replaceLastLine("Target group '"+arn+"' deleted", logger, Priority.INFO);
			rwt.getThreadEM().remove(t);
			return true;
		});
	}

	/**
	 * Runs before target group deletion in the teardown because rules forward to target groups,
	 * and AWS rejects deleting a target group still in use. Each rule is deleted in AWS, removed
	 * from the store and dropped from the collection.
	 */
	private static void deleteLoadBalancerRules(DatabaseAccessService.ReadWriteTransaction rwt, DKUtils.SmartLogTailBuilder smartLogTail, ElasticLoadBalancingV2Client ec2, PhysicalLoadBalancer physicalLoadBalancer) {
		// Delete the rule first
		physicalLoadBalancer.getRules().removeIf(r -> {
			String arn = r.getArn();
			smartLogTail.appendLine("Deleting rule '" + arn + "'...", logger, Priority.INFO);
			ec2.deleteRule(DeleteRuleRequest.builder()
					.ruleArn(arn)
					.build());
			smartLogTail.replaceLastLine("Rule '"+arn+"' deleted", logger, Priority.INFO);
			rwt.getThreadEM().remove(r);
			return true;
		});
	}

	/**
	 * Deletes the given certificate and clears the stored managed ARN, so later runs do not try to
	 * delete it again.
	 */
	private void deleteManagedCertificate(
			LogicalLoadBalancer lb, @Nonnull String certificateARN, DKUtils.SmartLogTailBuilder smartLogTail) {
		certificateService.deleteCertificate(lb.getVirtualNetwork(), certificateARN, null, smartLogTail);
		lb.setAwsManagedCertificateARN(null);
	}



	/**
	 * Runs only for managed DNS. The load balancer is described again for its DNS name, as this
	 * path has no create response. Records of inactive mappings are removed only when no active
	 * mapping still uses their hostname, so a shared hostname keeps its record. Each active
	 * hostname then gets its CNAME updated, or created when no record is stored.
	 */
	private void updateLoadBalancerDNSRecords(LogicalLoadBalancer lb, DKUtils.SmartLogTailBuilder smartLogTail,
			ElasticLoadBalancingV2Client ec2, @Nonnull PhysicalLoadBalancer physicalLoadBalancer) {

		if(awsdnsService.hasDNSManaged(lb.getVirtualNetwork())) {
			smartLogTail.appendLine("Updating DNS record...", logger, Priority.INFO);

			// Get the new LB address
			DescribeLoadBalancersResponse describeLoadBalancersResponse = ec2.describeLoadBalancers(DescribeLoadBalancersRequest.builder()
					.loadBalancerArns(physicalLoadBalancer.getAwsLoadBalancerARN())
					.build());
			LoadBalancer awsLoadBalancer = describeLoadBalancersResponse.loadBalancers().get(0);

			// Here we don't know what has changed in the rules, we should go through each rules and remove / add them depending on the situation
			Map<String, Set<LoadBalancerNodeMapping>> nodeMappingsPerSubdomainOrFQDN = lb.getLoadBalancerActiveNodeMappingsPerSubdomainOrFQDN();

			lb.getLoadBalancerNodeMapping().stream()
					.filter(nodeMapping -> nodeMapping.getStatus() == LoadBalancerNodeMapping.Status.INACTIVE)
					.filter(nodeMapping -> !nodeMappingsPerSubdomainOrFQDN.containsKey(nodeMapping.getSubdomainOrFQDN()))
					.forEach(nodeMapping -> awsdnsService.removeDNSRecord(lb.getVirtualNetwork(), nodeMapping.getPublicPhysicalDNSRecord()));

			for(String subdomainOrFQDN : nodeMappingsPerSubdomainOrFQDN.keySet()) {

				final DNSservice.ZoneType zoneType = lb.getPublicIpMode() == LoadBalancerPublicIPMode.NO_PUBLIC_IP ? DNSservice.ZoneType.PRIVATE : DNSservice.ZoneType.PUBLIC;

				Set<LoadBalancerNodeMapping> nodeMappings = nodeMappingsPerSubdomainOrFQDN.get(subdomainOrFQDN);

				// Create and update assign the same record to every mapping of a hostname, so the
				// first mapping stands for the group.
				PhysicalDNSRecord publicPhysicalDNSRecord = nodeMappings.iterator().next().getPublicPhysicalDNSRecord();
				String mappedFQDN = LoadBalancerUtils.getFQDN(subdomainOrFQDN, lb, awsdnsService);
				if(publicPhysicalDNSRecord != null) {
					// We update the existing DNS record
					dbService.getThreadEM().remove(publicPhysicalDNSRecord);

					awsdnsService.updateDNSCNAMERecords(lb.getVirtualNetwork(), zoneType, publicPhysicalDNSRecord, mappedFQDN, awsLoadBalancer.dnsName())
							.ifPresent(physicalDNSRecord -> nodeMappings.forEach(nodeMapping -> nodeMapping.setPublicPhysicalDNSRecord(physicalDNSRecord)));

				}else {
					// We create the DNS record
					awsdnsService.addDNSCNAMERecords(lb.getVirtualNetwork(), zoneType, mappedFQDN, awsLoadBalancer.dnsName())
							.ifPresent(physicalDNSRecord -> nodeMappings.forEach(nodeMapping -> nodeMapping.setPublicPhysicalDNSRecord(physicalDNSRecord)));
				}
			}

			smartLogTail.replaceLastLine("DNS record updated", logger, Priority.INFO);
		}
	}

	/**
	 * Reads the stored rules by query rather than the in-memory collection, so
	 * deleteRuleAndTargetGroup can remove from the physical load balancer's rule collection
	 * without disturbing this loop. Rules whose hostname has no active mapping are deleted with
	 * their target groups first; then each active hostname is created, updated or cleared by the
	 * per-hostname method.
	 */
	private void updateLoadBalancerTargetsAndRules(LogicalLoadBalancer lb, DatabaseAccessService.ReadWriteTransaction rwt,
			DKUtils.SmartLogTailBuilder smartLogTail, ElasticLoadBalancingV2Client ec2, @Nonnull PhysicalLoadBalancer physicalLoadBalancer) {

		smartLogTail.appendLine("Updating target groups and rules", logger, Priority.INFO);

		// Here we don't know what has changed in the rules, we should go through each rules and remove / add them depending on the situation
		Map<String, Set<LoadBalancerNodeMapping>> nodeMappingsPerSubdomainOrFQDN = lb.getLoadBalancerActiveNodeMappingsPerSubdomainOrFQDN();

		// First delete the rules that are not anymore needed
		for(AWSLoadBalancerRule rule : listRules(physicalLoadBalancer)) {
			if(!nodeMappingsPerSubdomainOrFQDN.containsKey(rule.getHostname())) {
				deleteRuleAndTargetGroup(lb, rwt, smartLogTail, ec2, rule.getHostname(), rule, physicalLoadBalancer);
			}
		}

		// Then update or create the rule depending on the situation
		for(String subdomainOrFQDN : nodeMappingsPerSubdomainOrFQDN.keySet()) {
			updateLoadBalancerTargetsAndRulesForHostname(lb, rwt, smartLogTail, ec2, subdomainOrFQDN, nodeMappingsPerSubdomainOrFQDN.get(subdomainOrFQDN), physicalLoadBalancer);
		}

		smartLogTail.appendLine("Target groups and rules updated", logger, Priority.INFO);
	}

	/**
	 * Looks up the stored rule for one hostname by JPQL; the caller treats a null result as no
	 * rule.
	 */
	private AWSLoadBalancerRule getRule(PhysicalLoadBalancer physicalLoadBalancer, String hostname) {
		return dbService.<AWSLoadBalancerRule>getSingleResult(AWSLoadBalancerRule.class, "SELECT rule from awsloadbalancerrule rule where rule.physicalLoadBalancer=?1 and rule.hostname=?2",
				physicalLoadBalancer, hostname);
	}

	private List<AWSLoadBalancerRule> listRules(PhysicalLoadBalancer physicalLoadBalancer) {
		return dbService.<AWSLoadBalancerRule>listResults(AWSLoadBalancerRule.class, "SELECT rule from awsloadbalancerrule rule where rule.physicalLoadBalancer=?1", physicalLoadBalancer);
	}

	/**
	 * Three cases: no rule but a provisioned instance creates rule and target group; a rule with
	 * provisioned instances diffs the targets; a rule with none deletes rule and target group.
	 * With neither, the hostname stays on the default 400. The assert, checked only when
	 * assertions are enabled, requires every mapping to share the given hostname.
	 */
	private void updateLoadBalancerTargetsAndRulesForHostname(LogicalLoadBalancer lb, DatabaseAccessService.ReadWriteTransaction rwt,
			DKUtils.SmartLogTailBuilder smartLogTail, ElasticLoadBalancingV2Client ec2, String subdomainOrFQDN, Set<LoadBalancerNodeMapping> nodeMappings,
			@Nonnull PhysicalLoadBalancer physicalLoadBalancer) {

		assert nodeMappings.stream().allMatch(nm -> Objects.equals(nm.getSubdomainOrFQDN(), subdomainOrFQDN));

		AWSLoadBalancerRule rule = getRule(physicalLoadBalancer, subdomainOrFQDN);

		// At that point in time, we know there is a provisioned physical load balancer
		boolean hasTargets = nodeMappings.stream().anyMatch(LoadBalancerNodeMapping::isInstanceProvisioned);

		if(rule == null) {
			if(hasTargets) {
				// We should create a new rule
				createRuleAndTargetGroup(lb, smartLogTail, ec2, subdomainOrFQDN, nodeMappings, physicalLoadBalancer);
			}
			// else, nothing to do there is no rule neither available target.
		}else if(hasTargets) {
			updateTargetGroup(smartLogTail, ec2, subdomainOrFQDN, nodeMappings, rule);
		}else {
			// There is a rule but no targets, we should remove it
			deleteRuleAndTargetGroup(lb, rwt, smartLogTail, ec2, subdomainOrFQDN, rule, physicalLoadBalancer);
		}
	}

	/**
	 * Each AWS delete is preceded by an existence check, so resources removed outside this code do
	 * not stop the cleanup; the stored records are removed either way. The rule goes before its
	 * target group because AWS rejects deleting a target group a rule still forwards to.
	 */
	private void deleteRuleAndTargetGroup(LogicalLoadBalancer lb, DatabaseAccessService.ReadWriteTransaction rwt,
			DKUtils.SmartLogTailBuilder smartLogTail, ElasticLoadBalancingV2Client ec2, String hostname, AWSLoadBalancerRule rule,
			@Nonnull PhysicalLoadBalancer physicalLoadBalancer) {

		// Remove the rule if it's still existing
		if(checkRuleExist(lb, rule.getArn())) {
			smartLogTail.appendLine("Deleting rule for '"+hostname+"'...", logger, Priority.INFO);
			ec2.deleteRule(DeleteRuleRequest.builder().ruleArn(rule.getArn()).build());
			smartLogTail.replaceLastLine("Rule for '"+hostname+"' deleted", logger, Priority.INFO);
		}

		physicalLoadBalancer.getRules().remove(rule);
		rwt.getThreadEM().remove(rule);

		// Remove its target group if it's still existing
		AWSLoadBalancerTargetGroup targetGroup = rule.getTargetGroup();
		if(checkTargetGroupExist(lb, targetGroup.getArn())) {
			smartLogTail.appendLine("Deleting target group for '"+hostname+"'...", logger, Priority.INFO);
			ec2.deleteTargetGroup(DeleteTargetGroupRequest.builder().targetGroupArn(targetGroup.getArn()).build());
			smartLogTail.replaceLastLine("Target group for '"+hostname+"' deleted", logger, Priority.INFO);
		}

		// Detach its node mappings
		targetGroup.getLoadBalancerNodeMappings().clear();

		// Remove the target group from physical LB
		physicalLoadBalancer.getTargetGroups().remove(targetGroup);
		rwt.getThreadEM().remove(targetGroup);
	}

	/**
	 * Diffs the instance ids AWS has registered against the EC2 ids of provisioned instances, e.g.
	 * registered {A, B} and wanted {B, C} deregisters A, registers C and leaves B alone. Reading
	 * AWS rather than stored data also repairs targets changed outside this code. Afterwards the
	 * stored target group keeps only mappings with a provisioned instance.
	 */
	private static void updateTargetGroup(DKUtils.SmartLogTailBuilder smartLogTail, ElasticLoadBalancingV2Client ec2, String hostname,
			Set<LoadBalancerNodeMapping> nodeMappings, AWSLoadBalancerRule rule) {
		// There is a rule and targets, we should diff
		Set<String> targetsBefore = ec2.describeTargetHealth(DescribeTargetHealthRequest.builder().targetGroupArn(rule.getTargetGroup().getArn()).build()).targetHealthDescriptions().stream()
				.map(targetHealthDescription -> targetHealthDescription.target().id())
				.collect(Collectors.toSet());

		Set<String> targetsAfter = nodeMappings.stream().filter(LoadBalancerNodeMapping::isInstanceProvisioned)
				.map(nodeMapping -> nodeMapping.getLogicalInstance().getCurrentPhysicalInstance().getAwsEC2InstanceId())
				.collect(Collectors.toSet());

		Set<String> targetsToRemove = new HashSet<>(targetsBefore);
		targetsToRemove.removeAll(targetsAfter);

		Set<String> targetsToAdd = new HashSet<>(targetsAfter);
		targetsToAdd.removeAll(targetsBefore);

		if(!targetsToRemove.isEmpty()){
			smartLogTail.appendLine("Removing targets for '"+hostname+"'...", logger, Priority.INFO);

			ec2.deregisterTargets(DeregisterTargetsRequest.builder()
					.targetGroupArn(rule.getTargetGroup().getArn())
					.targets(targetsToRemove.stream().map(id -> TargetDescription.builder().id(id).build()).collect(Collectors.toSet()))
					.build());

			smartLogTail.replaceLastLine("Targets successfully removed for '"+hostname+"'...", logger, Priority.INFO);
		}

		if(!targetsToAdd.isEmpty()) {
			smartLogTail.appendLine("Adding targets for '"+hostname+"'...", logger, Priority.INFO);

			ec2.registerTargets(RegisterTargetsRequest.builder()
					.targetGroupArn(rule.getTargetGroup().getArn())
					.targets(targetsToAdd.stream().map(id -> TargetDescription.builder().id(id).build()).collect(Collectors.toSet()))
					.build());

			smartLogTail.replaceLastLine("Targets successfully added for '"+hostname+"'...", logger, Priority.INFO);
		}

		rule.getTargetGroup().setLoadBalancerNodeMappings(nodeMappings.stream()
				.filter(LoadBalancerNodeMapping::isInstanceProvisioned)
				.collect(Collectors.toSet()));
	}

	/**
	 * Modifies the existing listener in place, so its ARN and the rules attached to it survive a
	 * change of certificate mode. ACM and AWS_ARN modes set HTTPS on 443 with the managed or
	 * user-supplied certificate; any other mode sets HTTP on 80 with no certificate.
	 */
	private static void updateLoadBalancerListener(LogicalLoadBalancer lb, DKUtils.SmartLogTailBuilder smartLogTail,
			ElasticLoadBalancingV2Client ec2, @Nonnull PhysicalLoadBalancer physicalLoadBalancer) {
		// Update the default rule to return a 400
		smartLogTail.appendLine("Updating listener", logger, Priority.INFO);

		Action defaultAction = getDefaultAction();
		switch (lb.getCertificateMode()) {
		case AWS_CERTIFICATE_MANAGER:
			ec2.modifyListener(ModifyListenerRequest.builder()
					.listenerArn(physicalLoadBalancer.getAwsListenerARN())
					// Default action if no rules has been defined
					.defaultActions(defaultAction)
					.protocol(ProtocolEnum.HTTPS)
					.port(443)
					.certificates(Certificate.builder().certificateArn(lb.getAwsManagedCertificateARN()).build())
					.build());
			break;
		case AWS_ARN:
			ec2.modifyListener(ModifyListenerRequest.builder()
					.listenerArn(physicalLoadBalancer.getAwsListenerARN())
					// Default action if no rules has been defined
					.defaultActions(defaultAction)
					.protocol(ProtocolEnum.HTTPS)
					.port(443)
					.certificates(Certificate.builder().certificateArn(lb.getAwsCertificateARN()).build())
					.build());
			break;
		default:
			ec2.modifyListener(ModifyListenerRequest.builder()
					.listenerArn(physicalLoadBalancer.getAwsListenerARN())
					// Default action if no rules has been defined
					.defaultActions(defaultAction)
					.protocol(ProtocolEnum.HTTP)
					.port(80)
					.build());
		}


		smartLogTail.replaceLastLine("Listener updated", logger, Priority.INFO);
	}


	/**
	 * Issues a first certificate when none is stored and returns empty, as there is nothing to
	 * delete. Otherwise asks for a replacement; when one is issued it becomes the stored managed
	 * ARN and the old ARN is returned, so the caller deletes it after the listener has switched
	 * over.
	 */
	private Optional<String> updateLoadBalancerManagedCertificate(LogicalLoadBalancer lb,
			DKUtils.SmartLogTailBuilder smartLogTail) {

		if(lb.getAwsManagedCertificateARN() == null) {
			lb.setAwsManagedCertificateARN(issueCertificate(lb, smartLogTail));
			return Optional.empty();
		}

		// We issue a new certificate even if the existing one (lb.getAwsManagedCertificateARN()) may already have the necessary domains
		String oldCertificateARN = lb.getAwsManagedCertificateARN();
		return issueCertificate(lb, smartLogTail, oldCertificateARN)
				.map(newCertificateARN -> {
					lb.setAwsManagedCertificateARN(newCertificateARN);
					return oldCertificateARN;
				});
	}

	/**
	 * Skipped when the network has no DNS strategy. Each distinct hostname, inactive mappings
	 * included, is looked up as a CNAME in the private or public zone by public IP mode; a missing
	 * record, or one not pointing at the load balancer's DNS name, needs updating. An exception
	 * for one hostname becomes an error message without changing the status, and the loop moves
	 * on.
	 */
	private void checkLoadBalancerDNSStatus(LogicalLoadBalancer loadBalancer, LoadBalancerPhysicalStatus loadBalancerPhysicalStatus, LoadBalancer awsLoadBalancer) {

		if(loadBalancer.getVirtualNetwork().getDnsStrategy() == VirtualNetwork.DNSStrategy.NONE){
			return;
		}

		List<String> subdomainList = loadBalancer.getLoadBalancerNodeMapping().stream()
				.map(LoadBalancerNodeMapping::getSubdomainOrFQDN).distinct().toList();

		for(String subdomain: subdomainList) {
			try {
				DNSservice.ZoneType zoneType = loadBalancer.getPublicIpMode() == LoadBalancerPublicIPMode.NO_PUBLIC_IP ? DNSservice.ZoneType.PRIVATE : DNSservice.ZoneType.PUBLIC;
				Optional<String> dnsRecord = awsdnsService.getDNSRecordValueForSubdomain(loadBalancer.getVirtualNetwork(), subdomain, zoneType, DNSservice.RecordType.CNAME);

				if(dnsRecord.isPresent()) {
					if(!dnsRecord.get().equals(awsLoadBalancer.dnsName())) {
						loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
						loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.AWS_LB_WRONG_DNS_RECORD,
								"DNS record  '" + subdomain + "' = '" + dnsRecord.get() + "' not matching Load balancing DNS '" + awsLoadBalancer.dnsName() + "'.");
					}
				}else {
					loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
					loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.AWS_LB_MISSING_DNS_RECORD,
							"DNS record  '" + subdomain + "' not found.");
				}
			}catch (Exception e) {
				loadBalancerPhysicalStatus.infoMessages.withError(LoadBalancerAWSCodes.AWS_LB_API_ERROR, "Could not compute status of DNS record '"+subdomain+"': "+e.getMessage());
			}

		}
	}

	/**
	 * For each stored rule, the AWS rule must exist and its first condition's host-header values
	 * must contain the hostname's FQDN. Then hostnames are compared as sets, those of mappings
	 * with a provisioned instance against those of stored rules: e.g. provisioned {a, b} and rules
	 * {b, c} report a missing rule for a and an unused rule for c.
	 */
	private void checkLoadBalancerRulesStatus(LogicalLoadBalancer loadBalancer, LoadBalancerPhysicalStatus loadBalancerPhysicalStatus,
			PhysicalLoadBalancer currentPhysicalLoadBalancer, String regionId, ElasticLoadBalancingV2Client ec2) {
		for(AWSLoadBalancerRule rule : currentPhysicalLoadBalancer.getRules()) {
			try {
				DescribeRulesResponse describeRulesResponse = ec2.describeRules(DescribeRulesRequest.builder().ruleArns(rule.getArn()).build());
				Rule awsLoadBalancerRule = describeRulesResponse.rules().get(0);

				if(awsLoadBalancerRule.conditions().isEmpty()){
					loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
					loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.AWS_LB_MISSING_CLOUD_RULES, "Rule '" +rule.getArn() + "' doesn't contain any hostnames conditions.");
				}else if(!awsLoadBalancerRule.conditions().get(0).hostHeaderConfig().values().contains(LoadBalancerUtils.getFQDN(rule.getHostname(), loadBalancer, awsdnsService))){
					loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
					loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.AWS_LB_MISSING_CLOUD_RULES, "Rule '" +rule.getArn() + "' doesn't contain the hostname '" + rule.getHostname() + "' condition"
							+ " but has the following hostname conditions: " + String.join(", ", awsLoadBalancerRule.conditions().get(0).hostHeaderConfig().values()));
				}

				String ruleLink = buildLoadBalancerRuleLink(regionId, awsLoadBalancerRule);

				// Each instance served by this rule gets the rule's console link, keyed by logical
				// instance id.
				rule.getLoadBalancerNodeMappings().forEach(nodeMapping -> loadBalancerPhysicalStatus.awsRoutingRuleLinks.put(nodeMapping.getLogicalInstance().getId(), ruleLink));
			} catch (RuleNotFoundException e) {
				loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
				loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.AWS_LB_MISSING_CLOUD_RULES, "Rule '" + rule.getArn() + "' not found.");
			} catch (Exception e) {
				loadBalancerPhysicalStatus.infoMessages.withError(LoadBalancerAWSCodes.AWS_LB_API_ERROR, "Could not compute status of rule '"+rule.getArn()+"': "+e.getMessage());
			}

		}


		Set<String> logicalLBHostnames = loadBalancer.getLoadBalancerNodeMapping().stream()
				.filter(LoadBalancerNodeMapping::isInstanceProvisioned)
				.map(LoadBalancerNodeMapping::getSubdomainOrFQDN)
				.collect(Collectors.toSet());
		Set<String> localRulesHostnames = currentPhysicalLoadBalancer.getRules().stream().map(AWSLoadBalancerRule::getHostname).collect(Collectors.toSet());

		Set<String> newRulesToCreate = new HashSet<>(logicalLBHostnames);
		newRulesToCreate.removeAll(localRulesHostnames);

		if(!newRulesToCreate.isEmpty()){
			loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
			loadBalancerPhysicalStatus.infoMessages.withWarningV(LoadBalancerAWSCodes.AWS_LB_MISSING_RULES, "Missing rules for hostnames [%s]", String.join(", ", newRulesToCreate));
		}

		Set<String> rulesToDelete = new HashSet<>(localRulesHostnames);
		rulesToDelete.removeAll(logicalLBHostnames);

		if(!rulesToDelete.isEmpty()){
			loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
			loadBalancerPhysicalStatus.infoMessages.withWarningV(LoadBalancerAWSCodes.AWS_LB_ORPHANED_RULES, "Rules for hostnames [%s] are unused", String.join(", ", rulesToDelete));
		}
	}

	/**
	 * First confirms that each stored target group exists in AWS and records a console link per
	 * served instance. Then, per hostname with a stored rule, compares labels of provisioned
	 * instances with labels of the provisioned mappings attached to that rule, reporting missing
	 * and orphaned targets; this second part reads stored data only. Hostnames without a rule are
	 * left to the rule check.
	 */
	private void checkLoadBalancerTargetStatus(LogicalLoadBalancer loadBalancer, LoadBalancerPhysicalStatus loadBalancerPhysicalStatus,
			PhysicalLoadBalancer currentPhysicalLoadBalancer, String regionId, ElasticLoadBalancingV2Client ec2) {
		for(AWSLoadBalancerTargetGroup targetGroup : currentPhysicalLoadBalancer.getTargetGroups()) {
			try {
				DescribeTargetGroupsResponse describeTargetGroupResult = ec2.describeTargetGroups(DescribeTargetGroupsRequest.builder()
						.targetGroupArns(targetGroup.getArn())
						.build());
				TargetGroup awsTargetGroup = describeTargetGroupResult.targetGroups().get(0);

				targetGroup.getLoadBalancerNodeMappings().stream()
						.map(node -> node.getLogicalInstance().getId())
						.forEach(instanceId -> loadBalancerPhysicalStatus.awsTargetGroupLinks.put(instanceId, buildLoadBalancerTargetGroupLink(regionId, awsTargetGroup)));


			} catch (TargetGroupNotFoundException e) {
				loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
				loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.AWS_LB_MISSING_CLOUD_TARGET_GROUP, "Target group '" + targetGroup.getArn() + "' not found.");
			} catch (Exception e) {
				loadBalancerPhysicalStatus.infoMessages.withError(LoadBalancerAWSCodes.AWS_LB_API_ERROR, "Could not compute status of target group '"+targetGroup.getArn()+"': "+e.getMessage());
			}
		}


		// Now we need to verify missing / orphaned targets on AWS
		Map<String, Set<String>> hostnameToProvisionedInstances = loadBalancer.getLoadBalancerNodeMapping().stream()
				.filter(LoadBalancerNodeMapping::isInstanceProvisioned)
				.collect(HashMap::new, (map, mapping) -> map
						.computeIfAbsent(mapping.getSubdomainOrFQDN(), k -> new HashSet<>())
						.add(mapping.getLogicalInstance().getLabel()), HashMap::putAll);


		// A hostname repeated among stored rules makes Collectors.toMap throw
		// IllegalStateException, which no catch in this method handles.
		Map<String, Set<String>> hostnameToTarget = currentPhysicalLoadBalancer.getRules().stream()
				.collect(Collectors.toMap(AWSLoadBalancerRule::getHostname,
						rule -> rule.getLoadBalancerNodeMappings().stream()
								.filter(LoadBalancerNodeMapping::isInstanceProvisioned)
								.map(mapping -> mapping.getLogicalInstance().getLabel())
								.collect(Collectors.toSet())
						));


		for(Map.Entry<String, Set<String>> entry : hostnameToProvisionedInstances.entrySet()) {
			if(hostnameToTarget.containsKey(entry.getKey())) {
				Set<String> cloudTargets = hostnameToTarget.get(entry.getKey());

				// For each provisioned instance, they should all be part of hosted targets
				Set<String> targetsToAdd = new HashSet<>(entry.getValue());
				targetsToAdd.removeAll(cloudTargets);

				if(!targetsToAdd.isEmpty()){
					loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
					loadBalancerPhysicalStatus.infoMessages.withWarningV(LoadBalancerAWSCodes.AWS_LB_MISSING_CLOUD_TARGET_GROUP,
							"Rule for hostname '%s' is missing targets [%s].", entry.getKey(), String.join(", ", targetsToAdd));
				}


				Set<String> targetsToRemove = new HashSet<>(cloudTargets);
				targetsToRemove.removeAll(entry.getValue());
				if(!targetsToRemove.isEmpty()){
					loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
					loadBalancerPhysicalStatus.infoMessages.withWarningV(LoadBalancerAWSCodes.AWS_LB_ORPHANED_TARGET,
							"Rule for hostname '%s' contains orphaned targets [%s].", entry.getKey(), String.join(", ", targetsToRemove));
				}
			}
		}

	}

	/**
	 * Describes the stored listener and checks its certificates against the certificate mode. ACM
	 * mode needs the managed certificate attached, covering every mapping's FQDN, with its DNS
	 * validation CNAMEs present in the public zone. AWS_ARN mode needs the user ARN attached and
	 * flags a leftover managed certificate; other modes flag any certificate on the listener. A
	 * missing listener means reprovisioning; other errors become error messages.
	 */
	private void checkLoadBalancerListenerStatus(LogicalLoadBalancer loadBalancer, LoadBalancerPhysicalStatus loadBalancerPhysicalStatus,
			PhysicalLoadBalancer currentPhysicalLoadBalancer, ElasticLoadBalancingV2Client ec2) {
		try {
			DescribeListenersResponse describeListenersResponse = ec2.describeListeners(DescribeListenersRequest.builder()
					.listenerArns(currentPhysicalLoadBalancer.getAwsListenerARN())
					.build());
			Listener listener = describeListenersResponse.listeners().get(0);

			switch (loadBalancer.getCertificateMode()) {
			case AWS_CERTIFICATE_MANAGER:
				// Runs before the null check, so a missing managed ARN also yields a listener
				// certificate warning.
				checkCertificateStatus(loadBalancer.getAwsManagedCertificateARN(), loadBalancerPhysicalStatus, listener);

				if (loadBalancer.getAwsManagedCertificateARN() == null) {
					loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
					loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.AWS_LB_SSL_NOT_SETUP,
							"No cloud load balancer managed certificate provisioned in AWS");
					return;
				}

				// We need to verify that there is a certificate for each FQDN set by the load balancer
				try {
					DescribeCertificateResponse describeResult =
							awsClientService.getACMClient(AWSUtils.buildAWSAccount(loadBalancer.getVirtualNetwork(), cloudCryptoService))
									.describeCertificate(loadBalancer.getAwsManagedCertificateARN());

					// Check that the domains match
					Set<String> domainsFromCertificate = new HashSet<>();
					domainsFromCertificate.add(describeResult.certificate().domainName());
					domainsFromCertificate.addAll(describeResult.certificate().subjectAlternativeNames());

					Set<String> domainsExpected = loadBalancer.getLoadBalancerNodeMapping().stream()
							.map(nodeMapping -> LoadBalancerUtils.getFQDN(nodeMapping.getSubdomainOrFQDN(), loadBalancer, awsdnsService))
							.collect(Collectors.toSet());


					if(!domainsFromCertificate.containsAll(domainsExpected)) {
						loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
						loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.AWS_LB_SSL_NOT_SETUP,
								"The cloud load balancer managed certificate '" + loadBalancer.getAwsManagedCertificateARN() + "' is missing " +
										"the domains '" + domainsExpected.stream().filter(d -> !domainsFromCertificate.contains(d)).collect(Collectors.joining("', '")) + "'.");
					} else {
						// Check there are needed DNS records on Hosted zone
						for(DomainValidation domainValidation: describeResult.certificate().domainValidationOptions()) {
							String validationDomain = domainValidation.resourceRecord().name();

							// Check there is a CNAME record in public HostedZone
							Optional<String> dnsRecord = awsdnsService.getDNSRecordValue(loadBalancer.getVirtualNetwork(), validationDomain, DNSservice.ZoneType.PUBLIC, DNSservice.RecordType.CNAME);
							if (dnsRecord.isEmpty()) {
								loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
								loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.AWS_LB_SSL_NOT_SETUP,
										"The cloud load balancer managed certificate '" + loadBalancer.getAwsManagedCertificateARN() + "' is missing " +
												"the CNAME record for the validation domain '" + validationDomain + "'.");
							}
						}
					}
				}catch(CertificateNotFoundException e) {
					loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
					loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.AWS_LB_SSL_NOT_SETUP,
							"The cloud load balancer managed certificate '" + loadBalancer.getAwsManagedCertificateARN() + "' doesn't exist anymore in AWS");
				}
				break;
			case AWS_ARN:
				// A managed ARN still stored in user-ARN mode means a certificate from the earlier
				// ACM mode remains; both outcomes warn, and the message only says whether it still
				// exists in AWS.
				if (loadBalancer.getAwsManagedCertificateARN() != null) {
					// Check for a leftover managed certificate from the fully managed mode
					try {
						awsClientService.getACMClient(AWSUtils.buildAWSAccount(loadBalancer.getVirtualNetwork(), cloudCryptoService))
								.describeCertificate(loadBalancer.getAwsManagedCertificateARN());
						loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
						loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.AWS_LB_SSL_SETUP,
								"The certificate '" + loadBalancer.getAwsManagedCertificateARN() + "', " +
										"created when the certificate mode was fully managed by FM, still exist in FM and AWS");
					} catch (CertificateNotFoundException e) {
						loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
						loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.AWS_LB_SSL_SETUP,
								"The certificate '" + loadBalancer.getAwsManagedCertificateARN() + "', " +
										"created when the certificate mode was fully managed by FM, still exist in FM");
					}
				}
				checkCertificateStatus(loadBalancer.getAwsCertificateARN(), loadBalancerPhysicalStatus, listener);
				break;
			default:
				// Plain HTTP mode: any certificate on the listener means it does not match the
				// settings.
				if (!listener.certificates().isEmpty()) {
					loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
					loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.AWS_LB_SSL_SETUP,
							"The cloud load balancer has a certificate setup whereas the load balancer settings doesn't have one.");
				}
			}
		} catch (ListenerNotFoundException e) {
			loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_REPROVISIONING);
			loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.AWS_LB_MISSING_CLOUD_LISTENER, "Listener '" + currentPhysicalLoadBalancer.getAwsListenerARN() + "' not found.");
		} catch (Exception e) {
			loadBalancerPhysicalStatus.infoMessages.withError(LoadBalancerAWSCodes.AWS_LB_API_ERROR, "Could not compute status of listener '"+currentPhysicalLoadBalancer.getAwsListenerARN()+"': "+e.getMessage());
		}
	}

	/**
	 * Warns when the listener has no certificate, or has some but none with exactly the expected
	 * ARN; a listener carrying the expected ARN among others passes.
	 */
	private void checkCertificateStatus(String certificateARN,
			LoadBalancerPhysicalStatus loadBalancerPhysicalStatus, Listener listener) {

		if (listener.certificates().isEmpty()) {
			loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
			loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.AWS_LB_SSL_NOT_SETUP,
					"The cloud load balancer hasn't got a certificate setup whereas the load balancer settings has one.");
		} else {
			Optional<Certificate> certificateOptional = listener.certificates().stream()
					.filter(c -> c.certificateArn().equals(certificateARN))
					.findAny();

			if (certificateOptional.isEmpty()) {
				loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
				loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAWSCodes.AWS_LB_SSL_NOT_SETUP,
						"The cloud load balancer has certificate(s) ( '" +
								listener.certificates().stream().map(Certificate::certificateArn).collect(Collectors.joining(", ")) + "') " +
								"but not the one setup in Fleet manager '" + certificateARN + "'.");
			}
		}
	}

	/**
	 * Builds its own client and describes the group; returns false only on
	 * TargetGroupNotFoundException, and any other error propagates to the caller.
	 */
	private boolean checkTargetGroupExist(LogicalLoadBalancer lb, String targetGroupARN) {
		ElasticLoadBalancingV2Client ec2 = awsClientService.getElasticLoadBalancingClient(AWSUtils.buildAWSAccount(lb.getVirtualNetwork(), cloudCryptoService));

		try {
			ec2.describeTargetGroups(DescribeTargetGroupsRequest.builder()
					.targetGroupArns(targetGroupARN)
					.build());
			return true;
		} catch (TargetGroupNotFoundException e) {
			return false;
		}

	}



	/**
	 * Same pattern for rules: false only on RuleNotFoundException, any other error propagates.
	 */
	private boolean checkRuleExist(LogicalLoadBalancer lb, String ruleARN) {
		ElasticLoadBalancingV2Client ec2 = awsClientService.getElasticLoadBalancingClient(AWSUtils.buildAWSAccount(lb.getVirtualNetwork(), cloudCryptoService));
		try {
			ec2.describeRules(DescribeRulesRequest.builder()
					.ruleArns(ruleARN)
					.build());
			return true;
		} catch (RuleNotFoundException e) {
			return false;
		}
	}

	/**
	 * Shared by create and update so the listener's fallback stays identical: any request whose
	 * host matches no rule gets a 400 plain-text reply instead of reaching an instance.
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

	/**
	 * Forwards to one target group with weight 1; group-level stickiness only matters across
	 * several weighted groups, so it is off, while the target group's own cookie stickiness still
	 * applies. The rule matches the host header against the hostname's FQDN, takes the given
	 * priority and is tagged with the load balancer name and hostname joined by '-'. The stored
	 * rule keeps the short hostname and order for update and status checks.
	 */
	private AWSLoadBalancerRule createRule(ElasticLoadBalancingV2Client ec2, LogicalLoadBalancer lb, String subdomainOrFQDN,
			AWSLoadBalancerTargetGroup targetGroup, int order, @Nonnull PhysicalLoadBalancer physicalLoadBalancer) {

		Action action = Action.builder()
				.type(ActionTypeEnum.FORWARD)
				.targetGroupArn(targetGroup.getArn())
				.order(1)
				.forwardConfig(ForwardActionConfig.builder()
						.targetGroups(
								TargetGroupTuple.builder()
								.targetGroupArn(targetGroup.getArn())
								.weight(1)
								.build()
								)
						.targetGroupStickinessConfig(TargetGroupStickinessConfig.builder()
								.enabled(false)
								.build())
						.build())
				.build();

		CreateRuleResponse awsRule = ec2.createRule(CreateRuleRequest.builder()
				.listenerArn(physicalLoadBalancer.getAwsListenerARN())
				.priority(order)
				.tags(AWSLBUtils.getLoadBalancerTagsForResource(lb, lb.getName()+"-"+subdomainOrFQDN))
				.conditions(RuleCondition.builder()
						.field("host-header")
						.values(LoadBalancerUtils.getFQDN(subdomainOrFQDN, lb, awsdnsService))
						.build())
				.actions(action)
				.build());

		String ruleArn = awsRule.rules().get(0).ruleArn();

		AWSLoadBalancerRule logicalRule = new AWSLoadBalancerRule(ruleArn, subdomainOrFQDN, targetGroup, physicalLoadBalancer, order);
		physicalLoadBalancer.addRule(logicalRule);

		return logicalRule;
	}


	/**
	 * Console deep link to the target group in the given region, stored per instance by the target
	 * check.
	 */
	private String buildLoadBalancerTargetGroupLink(String regionId, TargetGroup awsTargetGroup) {
		return "https://"+regionId+".console.aws.amazon.com/ec2/home?region="+regionId+"#TargetGroup:targetGroupArn="+awsTargetGroup.targetGroupArn();
	}

	/**
	 * Console deep link to the listener rule in the given region, stored per instance by the rule
	 * check.
	 */
	private String buildLoadBalancerRuleLink(String regionId, Rule awsLoadBalancerRule) {
		return "https://"+regionId+".console.aws.amazon.com/ec2/home?region="+regionId+"#ListenerRuleDetails:ruleArn="+awsLoadBalancerRule.ruleArn();
	}


	// Validation of the fact that the configuration is supported or not

	private static void validateConfigurationSanity(LogicalLoadBalancer lb) {

		// ACM mode is refused when the network has no DNS strategy, and below when the public zone
		// id is null, empty or whitespace. Both checks throw IllegalStateException before any AWS
		// call, so create and update fail without touching AWS.
		if(lb.getCertificateMode() == CertificateMode.AWS_CERTIFICATE_MANAGER &&  lb.getVirtualNetwork().getDnsStrategy() == VirtualNetwork.DNSStrategy.NONE) {
			throw new IllegalStateException("Certificate mode ACM is only supported if a managed DNS is configured on the virtual network.");
		}

		// AWS certificate manager requires a public hosted zone id on the virtual network.
		if(lb.getCertificateMode() == CertificateMode.AWS_CERTIFICATE_MANAGER &&
				StringUtils.isBlank(lb.getVirtualNetwork().getAwsRoute53PublicIPZoneId())) {
			throw new IllegalStateException("Load Balancers can't use Certificate Manager if no Zone id for Public IP "
					+ " is configured in the Virtual Network.");

		}
	}

	/**
	 * Message codes attached to status findings; getCode returns the constant's name, so renaming
	 * a constant changes the code callers see. All 19 codes share the IRRELEVANT fixability
	 * category.
	 */
	public enum LoadBalancerAWSCodes implements InfoMessage.MessageCode{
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
		AWS_LB_API_ERROR("AWS API error", InfoMessage.FixabilityCategory.IRRELEVANT)
		;

		private final String title;
		private final InfoMessage.FixabilityCategory fixability;

		LoadBalancerAWSCodes(String title, InfoMessage.FixabilityCategory fixability){
			this.title = title;
			this.fixability = fixability;
		}
		@Override
		public String getCode() {
			return this.name();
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
