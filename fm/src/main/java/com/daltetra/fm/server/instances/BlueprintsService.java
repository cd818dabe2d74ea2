/*
 * Deploys a whole fleet for the caller's tenant from a single blueprint request, creating its
 * virtual network, its instance settings templates, its instances and, if asked, a load balancer.
 * The public deploy method derives the fleet's resource names and rejects any that clash with
 * existing ones before starting a background DeployThread through the future service. The thread
 * runs its steps in a fixed order: license, network, main template, instances, admin template and
 * node (full-featured only), then the load balancer. Every resource name is built from the
 * slugified fleet name by the shared helpers at the end, so the up-front checks and the thread
 * compute the same names.
 */
package com.daltetra.fm.server.instances;

import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureServiceBase;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;
import com.daltetra.fm.futures.SimpleFMFutureThread;
import com.daltetra.fm.model.FMServerCodes;
import com.daltetra.fm.model.NodeType;
import com.daltetra.fm.model.SetupAction;
import com.daltetra.fm.model.SetupAction.SetupActionList;
import com.daltetra.fm.model.SetupAction.SetupActionType;
import com.daltetra.fm.model.db.CertificateMode;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.db.Tenant.LicenseMode;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.db.VirtualNetwork.DNSStrategy;
import com.daltetra.fm.model.db.VirtualNetwork.HTTPSStrategy;
import com.daltetra.fm.model.db.VirtualNetwork.NodesDirectoryDeployerMode;
import com.daltetra.fm.model.published.CloudCredentialsDTO;
import com.daltetra.fm.model.published.CloudTagList;
import com.daltetra.fm.model.published.InstanceSettingsTemplateDTO;
import com.daltetra.fm.model.published.ProtoLoadBalancer;
import com.daltetra.fm.model.published.ProtoLoadBalancerNodeMapping;
import com.daltetra.fm.model.published.ProtoVirtualNetworkDTO;
import com.daltetra.fm.model.published.PublicLogicalInstance;
import com.daltetra.fm.model.published.PublicProtoLogicalInstance;
import com.daltetra.fm.model.published.VirtualNetworkSettingsDTO;
import com.daltetra.fm.model.settings.Cloud;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.core.TenantCredentialsService;
import com.daltetra.fm.server.core.VirtualNetworksService;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.instances.InstanceCreationDataService.InstanceCreationData;
import com.daltetra.fm.server.loadbalancers.LoadBalancersCRUDService;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds no per-request state, only injected services; everything about one deployment lives in a
 * DeployThread instance.
 */
public class BlueprintsService {
	
	@Autowired
	private DatabaseAccessService dbService;
	
	@Autowired
	private FutureServiceBase futureService;
	
	@Autowired
	private InstancesCRUDService instancesCRUDService;
	
	@Autowired
	private VirtualNetworksService vnService;
	
	@Autowired
	private InstanceSettingsTemplateCRUDService istService;
	
	@Autowired
	private TenantCredentialsService tenantService;
	
	@Autowired
	private LoadBalancersCRUDService loadBalancersCRUDService;
	
	@Autowired
	private InstanceService instanceService;
	
	@Autowired
	private InstanceCreationDataService instanceCreationDataService;
	
	/**
	 * Appended to the design and execution labels of the multi-node blueprints and to the
	 * event-server label of ELASTIC_FLEET, so that label matches the design instance's label
	 * exactly.
	 */
	private static final String INDEX_SUFFIX = "-0";
	
	/**
	 * Picks the set of nodes created: design only (MINIMAL_DESIGN, ELASTIC_DESIGN), design plus
	 * execution plus deployer (ELASTIC_FLEET), or those three plus an admin node (FULL_FEATURED).
	 */
	public enum BlueprintType {
		MINIMAL_DESIGN,
		ELASTIC_DESIGN,
		ELASTIC_FLEET,
		FULL_FEATURED;
	}
	
	/**
	 * Caller-supplied options; blank string fields are skipped when templates are built, and the
	 * per-cloud fields only reach the objects that carry them.
	 */
	public static class BlueprintSettings {
		public String licenseToken;
		
		private DNSStrategy dnsStrategy;
		
		private String awsRoute53PrivateIPZoneId;
		private String awsRoute53PublicIPZoneId;
		
		private String azureDnsZoneId;
		private String azurePrivateDnsZoneId;
		
		private String gcpCloudDnsPrivateIPZoneId;
		private String gcpCloudDnsPublicIPZoneId;
		
		/**
		 * Also decides network exposure: with a load balancer, instances get no public IP and the
		 * network's HTTPS strategy is NONE instead of SELF_SIGNED.
		 */
		public boolean deployLoadBalancer = false;
		
		public String azureSecondSubnet;
		public String awsSecondSubnet;
		
		public String designHostnameMapping;
		public String automationHostnameMapping;
		public String deployerHostnameMapping;
		public String adminHostnameMapping;
		
		/**
		 * When non-empty, the fleet goes into this existing network ID instead of a new
		 * "vn-<slug>" network, and that network must have no instances yet.
		 */
		public String reuseVirtualNetwork;
		
		public String awsKeyPairName;
		public String awsIAMRoleARN;
		
		public String azureRgNameForCreatedResources;
		public String azureAvailabilityZone;
		public String azureSshKey;
		public String managedIdentity;
		
		public String azureDesignDataVolumeName;
		public String azureAdminDataVolumeName;
		public String azureAutomationDataVolumeName;
		public String azureDeployerDataVolumeName;
		
		public String serviceAccount;
		public String gcpProjectIdForCreatedResources;
		
		public String gcpDesignDataVolumeName;
		public String gcpAdminDataVolumeName;
		public String gcpAutomationDataVolumeName;
		public String gcpDeployerDataVolumeName;
		public String gcpSshKey;
		
		/**
		 * The same list object is assigned to the new network, every instance and the load
		 * balancer.
		 */
		public CloudTagList cloudTags = new CloudTagList();
	};
	
	/**
	 * The name is slugified into all resource names, while the load balancer name and the
	 * "fleet-<name>" tag use it unchanged.
	 */
	public static class BlueprintDeploymentRequest {
		public String name;
		public BlueprintType type;
		public BlueprintSettings settings;
	}
	
	
	/**
	 * Background job carrying out one blueprint deployment; the IDs it needs are fixed in the
	 * constructor so the up-front checks can read them before the job runs.
	 */
	public class DeployThread extends SimpleFMFutureThread<InfoMessages> {
		
		private final BlueprintDeploymentRequest request;
		/**
		 * The request name with each character outside A-Z, a-z and 0-9 replaced, e.g. "My
		 * Fleet.1" gives "My_Fleet_1", or "My-Fleet-1" on GCP.
		 */
		private final String fleetNameSlugified;
		/**
		 * Either the reused network ID or the derived "vn-<slug>"; instances and the load balancer
		 * are attached to this ID.
		 */
		private final String vnID;
		private final String mainISTId;
		private final String adminISTId;

		/**
		 * Reads the cloud from the global settings, so the same request name can give different
		 * IDs on GCP than on other clouds.
		 */
		public DeployThread(FMAuthCtx owner, BlueprintDeploymentRequest request) {
			super(dbService, owner, "bp");
			this.request = request;
			
			if (FMApp.getFMSettingsUnsafe().cloud==Cloud.GCP) {
				// On GCP, non-alphanumeric characters are replaced by dashes instead of underscores
				fleetNameSlugified = request.name.replaceAll("[^A-Za-z0-9]", "-");
			} else {
				fleetNameSlugified = request.name.replaceAll("[^A-Za-z0-9]", "_");
			}
			
			// StringUtils.defaultIfEmpty treats null and "" alike, so an empty reuse field falls
			// back to "vn-<slug>", e.g. "vn-My_Fleet_1".
			vnID =  StringUtils.defaultIfEmpty(request.settings.reuseVirtualNetwork, getVirtualNetworkName(fleetNameSlugified));			
			// For the slug "My_Fleet_1" these are "ist-main-My_Fleet_1" and
			// "ist-admin-My_Fleet_1".
			mainISTId = getISTName("main", fleetNameSlugified);
			adminISTId = getISTName("admin", fleetNameSlugified);
		}


		/**
		 * Returns an empty message list; the result is only the side effects of deploy, and any
		 * exception thrown there ends the job.
		 */
		@Override
		protected InfoMessages compute() throws Exception {
			InfoMessages ret = new InfoMessages();
			
			Cloud cloud = FMApp.getFMSettingsUnsafe().cloud;
			
			deploy(cloud);
						
			return ret;
		}


		/**
		 * Each step depends on earlier ones: instances reference vnID and the template IDs, and
		 * the load balancer references the instance IDs collected in instanceIds, so the order
		 * must be kept.
		 */
		private void deploy(Cloud cloud) throws Exception {
			
			// A non-blank token switches the tenant's licensing to AUTO_UPDATE with that token
			// before any resource is created.
			if (StringUtils.isNotBlank(request.settings.licenseToken)) {
				CloudCredentialsDTO dto = tenantService.getCloudCredentialsDTO(owner.getTenantId());
				dto.licenseMode = LicenseMode.AUTO_UPDATE;
				dto.licenseToken = request.settings.licenseToken;
				tenantService.updateCloudCredentials(owner, owner.getTenantId(), dto);
			}
			
			
			// An empty or null reuse field creates and configures a fresh network; otherwise the
			// named one is only updated.
			if (StringUtils.isEmpty(request.settings.reuseVirtualNetwork)) {
				setupVN(cloud, request.type, request.settings);
			} else {
				VirtualNetwork vn = dbService.getSingleResult(VirtualNetwork.class, "SELECT vn from virtualnetwork vn where vn.id=?1", request.settings.reuseVirtualNetwork);
				List<LogicalInstance> instanceList = dbService.listResults(LogicalInstance.class, "SELECT li from logicalinstance li where li.virtualNetwork=?1" , vn);
				// Refuses a reused network that already holds any instance, so the fleet never
				// shares a network with other nodes.
				if (instanceList.size()>0) {
					throw new IllegalStateException("Network '" + request.settings.reuseVirtualNetwork + "' is already used by some instances.");
				}
				updateVN(cloud, request.type, request.settings.reuseVirtualNetwork);
			}
			
			// The main template must exist before any instance, as every node except the admin one
			// refers to mainISTId.
			createDesignAutomationIST();
			
			
			// Filled with the IDs returned by instance creation, keyed by node role, and later
			// read to map hostnames to instances on the load balancer.
			Map<NodeType,String> instanceIds = new HashMap<>();
		
			// Same label map the up-front duplicate check used, so the created labels are the ones
			// checked.
			Map<NodeType,String> names = getInstanceNamesFromFleetNameAndBlueprintType(fleetNameSlugified, request.type);
			// The three multi-node cases each repeat the design node creation; an added node must
			// also be added to the label map and the load balancer mappings.
			switch (request.type) {
				case MINIMAL_DESIGN:
				case ELASTIC_DESIGN:
				{
					PublicProtoLogicalInstance designNode = newInstance(mainISTId, NodeType.DESIGN.getRef(), names.get(NodeType.DESIGN), request.settings.azureAvailabilityZone, request.settings.azureDesignDataVolumeName, request.settings.gcpDesignDataVolumeName, request.settings.designHostnameMapping);
					PublicLogicalInstance designNodeInstance = instanceService.create(owner.getTenantId(), designNode);
					instanceIds.put(NodeType.DESIGN, designNodeInstance.id);
					break;
				}
			
				case ELASTIC_FLEET:
				{	
					PublicProtoLogicalInstance designNode = newInstance(mainISTId, NodeType.DESIGN.getRef(), names.get(NodeType.DESIGN), request.settings.azureAvailabilityZone, request.settings.azureDesignDataVolumeName, request.settings.gcpDesignDataVolumeName, request.settings.designHostnameMapping);
	
					PublicLogicalInstance designNodeInstance = instanceService.create(owner.getTenantId(), designNode);
					instanceIds.put(NodeType.DESIGN, designNodeInstance.id);
					
					PublicProtoLogicalInstance executionNode = newInstance(mainISTId, NodeType.AUTOMATION.getRef(), names.get(NodeType.AUTOMATION),  request.settings.azureAvailabilityZone, request.settings.azureAutomationDataVolumeName,  request.settings.gcpAutomationDataVolumeName, request.settings.automationHostnameMapping);
					PublicLogicalInstance automationNodeInstance = instanceService.create(owner.getTenantId(), executionNode);
					instanceIds.put(NodeType.AUTOMATION, automationNodeInstance.id);
					
					
					PublicProtoLogicalInstance deployerNode = newInstance(mainISTId, NodeType.DEPLOYER.getRef(), names.get(NodeType.DEPLOYER), request.settings.azureAvailabilityZone, request.settings.azureDeployerDataVolumeName, request.settings.gcpDeployerDataVolumeName, request.settings.deployerHostnameMapping);
					PublicLogicalInstance deployerNodeInstance = instanceService.create(owner.getTenantId(), deployerNode);
					instanceIds.put(NodeType.DEPLOYER, deployerNodeInstance.id);
					break;
				}
				case FULL_FEATURED:
				{
					PublicProtoLogicalInstance designNode = newInstance(mainISTId, NodeType.DESIGN.getRef(), names.get(NodeType.DESIGN), request.settings.azureAvailabilityZone, request.settings.azureDesignDataVolumeName, request.settings.gcpDesignDataVolumeName, request.settings.designHostnameMapping);
					PublicLogicalInstance designNodeInstance = instanceService.create(owner.getTenantId(), designNode);
					instanceIds.put(NodeType.DESIGN, designNodeInstance.id);
					
					PublicProtoLogicalInstance executionNode = newInstance(mainISTId, NodeType.AUTOMATION.getRef(), names.get(NodeType.AUTOMATION),  request.settings.azureAvailabilityZone, request.settings.azureAutomationDataVolumeName, request.settings.gcpAutomationDataVolumeName, request.settings.automationHostnameMapping);
					PublicLogicalInstance automationNodeInstance = instanceService.create(owner.getTenantId(), executionNode);
					instanceIds.put(NodeType.AUTOMATION, automationNodeInstance.id);
					
					
					PublicProtoLogicalInstance deployerNode = newInstance(mainISTId, NodeType.DEPLOYER.getRef(), names.get(NodeType.DEPLOYER), request.settings.azureAvailabilityZone, request.settings.azureDeployerDataVolumeName, request.settings.gcpDeployerDataVolumeName, request.settings.deployerHostnameMapping);
					PublicLogicalInstance deployerNodeInstance = instanceService.create(owner.getTenantId(), deployerNode);
					instanceIds.put(NodeType.DEPLOYER, deployerNodeInstance.id);
					
					// The admin template is only created for this blueprint, right before the one
					// instance that uses it.
					createAdminIST();
					
					// The admin node uses the DESIGN node type reference, telling it apart only by
					// its own template, admin label and admin volume and hostname settings.
					PublicProtoLogicalInstance adminNode = newInstance(adminISTId, NodeType.DESIGN.getRef(), names.get(NodeType.ADMIN), request.settings.azureAvailabilityZone, request.settings.azureAdminDataVolumeName, request.settings.gcpAdminDataVolumeName, request.settings.adminHostnameMapping);
					PublicLogicalInstance adminNodeInstance = instanceService.create(owner.getTenantId(), adminNode);
					instanceIds.put(NodeType.ADMIN, adminNodeInstance.id);
					break;
				}
			
			}
			
			// The load balancer is named after the raw fleet name and placed in the fleet's
			// network, reused or new.
			if (request.settings.deployLoadBalancer) {
				ProtoLoadBalancer loadBalancer = new ProtoLoadBalancer();
				loadBalancer.name = request.name;
				loadBalancer.virtualNetworkId = vnID;
				loadBalancer.fmTags = Stream.of("fleet-" + request.name).collect(Collectors.toList());
				loadBalancer.cloudTags = request.settings.cloudTags;
				
				// Only on AWS with a DNS strategy other than NONE is the certificate mode set; a
				// null strategy also counts as not NONE here.
				if (request.settings.dnsStrategy!=DNSStrategy.NONE && cloud == Cloud.AWS) {
					loadBalancer.certificateMode = CertificateMode.AWS_CERTIFICATE_MANAGER;
				}
				
				loadBalancer.nodes.addAll(getLoadBalancerNodeMappings(instanceIds));
				
				loadBalancersCRUDService.create(owner.getTenantId(), loadBalancer);
			}
			
		}

		/**
		 * The cases fall through on purpose, so each larger blueprint adds its extra mappings and
		 * then those of the smaller ones, e.g. FULL_FEATURED gives admin, deployer, automation
		 * then design (4 mappings), ELASTIC_FLEET gives 3 and the design-only types 1.
		 */
		private List<ProtoLoadBalancerNodeMapping> getLoadBalancerNodeMappings(Map<NodeType,String> instanceIds) {
			List<ProtoLoadBalancerNodeMapping> mappings = new ArrayList<>();
			switch(request.type) {
				case FULL_FEATURED:
					mappings.add(new ProtoLoadBalancerNodeMapping(request.settings.adminHostnameMapping, instanceIds.get(NodeType.ADMIN)));
					
				case ELASTIC_FLEET:
					mappings.add(new ProtoLoadBalancerNodeMapping(request.settings.deployerHostnameMapping, instanceIds.get(NodeType.DEPLOYER)));
					mappings.add(new ProtoLoadBalancerNodeMapping(request.settings.automationHostnameMapping, instanceIds.get(NodeType.AUTOMATION)));
					
				case MINIMAL_DESIGN:
				case ELASTIC_DESIGN:
					mappings.add(new ProtoLoadBalancerNodeMapping(request.settings.designHostnameMapping, instanceIds.get(NodeType.DESIGN)));
					break;
			}
			return mappings;
		}

		/**
		 * Builds a creation request using the tenant's default sizes, image and volume settings,
		 * with only the template, node type, label, zone, volume names and hostname varying per
		 * node.
		 */
		private PublicProtoLogicalInstance newInstance(String istId, String nodeType, String label, String azureAvailabilityZone, String azureDataVolumeName, String gcpDataVolumeName, String hostname) {
			// Fetched again for every node, so all nodes of one deployment get the tenant defaults
			// as read at each call.
			InstanceCreationData icd = instanceCreationDataService.getInstanceCreationData(owner.getTenantId());
			
			PublicProtoLogicalInstance pli = new PublicProtoLogicalInstance();
			
			pli.label = label;
			pli.cloudTags = request.settings.cloudTags;
			pli.fmTags = Stream.of("fleet-" + request.name).collect(Collectors.toList());
			pli.virtualNetworkId = vnID;
			pli.instanceSettingsTemplateId =  istId ; 
			pli.cloudInstanceType= icd.defaultCloudInstanceType;
			pli.imageId = icd.defaultImageId;
			pli.dataVolumeType = icd.defaultDataVolumeType;
			pli.dataVolumeSizeGB =  icd.defaultDataVolumeSizeGB;
			pli.dataVolumeSizeMaxGB = icd.defaultDataVolumeSizeMaxGB;
			pli.dataVolumeIOPS = icd.defaultDataVolumeIOPS;
			pli.dataVolumeThroughput = icd.defaultDataVolumeThroughput;
			pli.rootVolumeSizeGB = icd.defaultRootVolumeSizeGB;
			pli.dssNodeType = nodeType;
			// A null hostname leaves the certificate's extra domain names unset rather than adding
			// a null entry.
			if (hostname != null) {
				pli.additionalDomainNamesForCertificate = Arrays.asList(hostname);
			}
			pli.volumesEncryption = icd.defaultVolumesEncryptionMode;

			pli.azureAvailabilityZone = azureAvailabilityZone;
			
			pli.azureDataVolumeName = azureDataVolumeName;
			pli.gcpDataVolumeName = gcpDataVolumeName;
			
			return pli;
		}


		/**
		 * Creates the shared template first with only its forced ID and label, then fills in setup
		 * actions and access settings on the returned DTO and saves them with update.
		 */
		private void createDesignAutomationIST() {
			InstanceSettingsTemplateDTO ist = new InstanceSettingsTemplateDTO();
			ist.forcedID = mainISTId;
			ist.label = "Main IST for design/automation/deployer nodes, for fleet " + request.name;
			
			ist = istService.create(owner, owner.getTenantId(), ist);
			
			// Any setup actions returned by create are replaced by a new list here.
			ist.setupActions = new SetupActionList();
			
			// Every blueprint except MINIMAL_DESIGN gets the Kubernetes and Spark setup action.
			if (request.type != BlueprintType.MINIMAL_DESIGN) {
				SetupAction k8s = new SetupAction(SetupActionType.SETUP_K8S_AND_SPARK);
				ist.setupActions.add(k8s);
			}

			// Each runtime identity (AWS role, Azure managed identity, GCP service account) also
			// turns on the matching metadata-server access restriction; SSH and key pair settings
			// are copied without it.
			if (StringUtils.isNotBlank(request.settings.awsIAMRoleARN)) {
				ist.runtimeInstanceProfileArn = request.settings.awsIAMRoleARN;
				ist.restrictAwsMetadataServerAccess = true;
			}
			if (StringUtils.isNotBlank(request.settings.awsKeyPairName)) {
				ist.awsKeyPairName = request.settings.awsKeyPairName;
			}
			if (StringUtils.isNotBlank(request.settings.azureSshKey)) {
				ist.azureSshKey = request.settings.azureSshKey;
			}
			if(StringUtils.isNotBlank(request.settings.managedIdentity)) {
				ist.runtimeManagedIdentity = request.settings.managedIdentity;
				ist.restrictAzureMetadataServerAccess = true;
			}
			
			if (StringUtils.isNotBlank(request.settings.serviceAccount)) {
				ist.startupServiceAccount = request.settings.serviceAccount;
				ist.restrictGcpMetadataServerAccess = true;
			}
			if (StringUtils.isNotBlank(request.settings.gcpSshKey)) {
				ist.gcpSshKey = request.settings.gcpSshKey;
			}
			
			// Saves the changes made after create; without this call the template keeps only its
			// ID and label.
			istService.update(owner, owner.getTenantId(), ist);
		}

		
		/**
		 * Mirrors the main template with the admin ID and label, using the same create-then-update
		 * sequence.
		 */
		private void createAdminIST() {
			InstanceSettingsTemplateDTO ist = new InstanceSettingsTemplateDTO();
			
			ist.forcedID = adminISTId;
			ist.label = "IST for admin node, for fleet " + request.name;
						
			ist = istService.create(owner, owner.getTenantId(), ist);
			
			ist.setupActions = new SetupActionList();
		
			// This method is only called for FULL_FEATURED, so this check always adds the
			// Kubernetes and Spark action here.
			if (request.type != BlueprintType.MINIMAL_DESIGN) {
				SetupAction k8s = new SetupAction(SetupActionType.SETUP_K8S_AND_SPARK);
				ist.setupActions.add(k8s);
			}
			
			if (StringUtils.isNotBlank(request.settings.awsIAMRoleARN)) {
				ist.runtimeInstanceProfileArn = request.settings.awsIAMRoleARN;
				ist.restrictAwsMetadataServerAccess = true;
			}
			if (StringUtils.isNotBlank(request.settings.awsKeyPairName)) {
				ist.awsKeyPairName = request.settings.awsKeyPairName;
			}
			if (StringUtils.isNotBlank(request.settings.azureSshKey)) {
				ist.azureSshKey = request.settings.azureSshKey;
			}
			if (StringUtils.isNotBlank(request.settings.gcpSshKey)) {
				ist.gcpSshKey = request.settings.gcpSshKey;
			}
			if(StringUtils.isNotBlank(request.settings.managedIdentity)) {
				ist.runtimeManagedIdentity = request.settings.managedIdentity;
				ist.restrictAzureMetadataServerAccess = true;
			}
			if (StringUtils.isNotBlank(request.settings.serviceAccount)) {
				ist.startupServiceAccount = request.settings.serviceAccount;
				ist.restrictGcpMetadataServerAccess = true;
			}
			
			
			istService.update(owner, owner.getTenantId(), ist);	
		}

		/**
		 * Loads the reused network's settings and saves them back after the node directory setup,
		 * leaving DNS, HTTPS and public IP settings as they were.
		 */
		private void updateVN(Cloud cloud, BlueprintType type, String vnIdentifier) throws Exception {
			Tenant tenant = dbService.getThreadEM().find(Tenant.class, owner.getTenantId());
			assert(tenant != null);
		
			VirtualNetworkSettingsDTO vn = vnService.getVirtualNetworkDTO(tenant, vnIdentifier);
			
			
			setupNodeDirectory(vn, type);					
			// For a reused network the event-server label is whatever setupNodeDirectory set:
			// "admin-<slug>" for FULL_FEATURED and null otherwise.
			vnService.saveVirtualNetwork(owner, tenant, vn.id, vn);
		}
		
		/**
		 * Creates the network from the tenant's default creation values, then adjusts DNS, HTTPS,
		 * node directory, event server and public IP settings and saves it once at the end.
		 */
		private VirtualNetworkSettingsDTO setupVN(Cloud cloud, BlueprintType type, BlueprintSettings settings) throws Exception {
			Tenant tenant = dbService.getThreadEM().find(Tenant.class, owner.getTenantId());
			assert(tenant != null);
		
			ProtoVirtualNetworkDTO protoVN = vnService.getDefaultCreationValues(tenant);
			// Forces the ID to vnID, the same name the up-front duplicate check looked for.
			protoVN.forcedID = vnID;
			protoVN.label = "Virtual Network for fleet " + request.name;
			protoVN.cloudTags = request.settings.cloudTags;
			protoVN.azureRgNameForCreatedResources = settings.azureRgNameForCreatedResources;
			protoVN.azureSecondSubnetId = settings.azureSecondSubnet;
			
			protoVN.awsSecondSubnetId = settings.awsSecondSubnet;
			
			enrichProtoVirtualNetwork(protoVN, cloud);
			
			// Creation returns the settings DTO that the rest of this method changes and then
			// saves.
			VirtualNetworkSettingsDTO vn = vnService.createVirtualNetwork(owner.getTenantId(), protoVN, new SmartLogTailBuilder());
			
			// The DNS strategy and zone IDs come from BlueprintSettings's private fields and are
			// copied unchanged.
			vn.dnsStrategy = settings.dnsStrategy;
		
			vn.awsRoute53PrivateIPZoneId = settings.awsRoute53PrivateIPZoneId;
			vn.awsRoute53PublicIPZoneId = settings.awsRoute53PublicIPZoneId;
			
			vn.azureDnsZoneId = settings.azureDnsZoneId;
			vn.azurePrivateDnsZoneId = settings.azurePrivateDnsZoneId;
			
			vn.gcpCloudDnsPrivateIPZoneId = settings.gcpCloudDnsPrivateIPZoneId;
			vn.gcpCloudDnsPublicIPZoneId = settings.gcpCloudDnsPublicIPZoneId;
			
			// TLS is left to the load balancer when one is deployed; otherwise nodes use
			// self-signed HTTPS.
			if (settings.deployLoadBalancer) {
				vn.httpsStrategy = HTTPSStrategy.NONE;
			} else {
				vn.httpsStrategy = HTTPSStrategy.SELF_SIGNED;
			}
			
			setupNodeDirectory(vn, type);
			
			// Runs after setupNodeDirectory so the label chosen here wins; each label equals the
			// instance label of the node named for it, e.g. ELASTIC_FLEET uses "design-<slug>-0".
			switch(type) {
				case MINIMAL_DESIGN:
				case ELASTIC_DESIGN:
					vn.eventServerNodeLabel = "design-" + fleetNameSlugified;
					break;
				case ELASTIC_FLEET:
					vn.eventServerNodeLabel = "design-" + fleetNameSlugified + INDEX_SUFFIX;
					break;
				case FULL_FEATURED:
					vn.eventServerNodeLabel = "admin-" + fleetNameSlugified;
					break;
				default:
					throw new IllegalArgumentException("Unknown blueprint type, I don't know where to setup the Event Server");
				
			}
			
			// The GCP project ID is only copied on GCP and only when non-blank, otherwise the
			// value from creation stays.
			enrichVirtualNetworkSettings(settings, vn, cloud);
			if (cloud == Cloud.GCP && StringUtils.isNotBlank(settings.gcpProjectIdForCreatedResources)) {
				vn.gcpProjectIdForCreatedResources = settings.gcpProjectIdForCreatedResources;
			}
				
			vnService.saveVirtualNetwork(owner, tenant, vn.id, vn);
			return vn;
		}

		/**
		 * Shared by the new and reused network paths; it always enables the managed nodes
		 * directory.
		 */
		private void setupNodeDirectory(VirtualNetworkSettingsDTO vn, BlueprintType type) {
			vn.managedNodesDirectory = true;
			// Blueprints with a deployer node use it as the central deployer; design-only
			// blueprints let each design node deploy.
			boolean withDeployer = type == BlueprintType.ELASTIC_FLEET || type == BlueprintType.FULL_FEATURED;
			if (withDeployer) {
				vn.nodesDirectoryDeployerMode = NodesDirectoryDeployerMode.CENTRAL_DEPLOYER;
			} else {
				vn.nodesDirectoryDeployerMode = NodesDirectoryDeployerMode.EACH_DESIGN_NODE;
			}
			// Sets a label only for FULL_FEATURED; for new networks setupVN overrides this value
			// afterwards.
			vn.eventServerNodeLabel = (type == BlueprintType.FULL_FEATURED) ? "admin-" + fleetNameSlugified : null;
		}


		/**
		 * Clouds not listed keep whatever public IP setting the network already had.
		 */
		private void enrichVirtualNetworkSettings(BlueprintSettings settings, VirtualNetworkSettingsDTO vn, Cloud cloud) {
			// Instances get a public IP only when no load balancer is deployed
			switch(cloud) {
				case AWS:
					vn.awsAssignPublicIP = !settings.deployLoadBalancer;
					break;
				case AZURE:
					vn.azureAssignPublicIP = !settings.deployLoadBalancer;
					break;
				case GCP:
					vn.gcpAssignPublicIP = !settings.deployLoadBalancer;
					break;
				default:
					break;
			}
		}


		/**
		 * Only AWS gets automatic security groups; peering auto-creation is switched on for every
		 * cloud.
		 */
		private void enrichProtoVirtualNetwork(ProtoVirtualNetworkDTO protoVN, Cloud cloud) {
			switch(cloud) {
				case AWS:
					protoVN.awsAutoCreateSecurityGroups = true;
					break;
			}
			
			protoVN.autoCreatePeerings =  true;
		}

		/**
		 * The job publishes no payload.
		 */
		@Override
		public FuturePayload getPayload() {
			return null;
		}
		
	}
	
	/**
	 * Builds the thread first because the checks read its slugified name, and runs all three
	 * checks before the future starts, so a name clash throws here and nothing is created.
	 */
	public FutureResponse<InfoMessages> deploy(FMAuthCtx authCtx, BlueprintDeploymentRequest request) throws Exception {
		DeployThread dt = new DeployThread(authCtx, request);
		
		// First check that there are no conflicts with existing resources
		checkVirtualNetworkUnicity(authCtx.getTenantId(), dt.fleetNameSlugified);
		checkInstanceUnicity(authCtx.getTenantId(), dt.fleetNameSlugified, request.type);
		checkInstanceSettingsTemplateUnicity(authCtx.getTenantId(), dt.fleetNameSlugified);
		
		// Starts the job through the future service and returns a response typed for its
		// InfoMessages result.
		return futureService.runFuture(dt, 0, new TypeToken<FutureResponse<InfoMessages>>() {
		});
	}
	
	/**
	 * Compares case-insensitively against "vn-<slug>" and counts matches; the check looks at this
	 * derived name even when the request reuses a network.
	 */
	private void checkVirtualNetworkUnicity(String tenantId, String fleetNameSlugified) throws CodedException{
		Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
		assert(tenant != null);
		// Lists all the tenant's networks and keeps only IDs equal to "vn-<slug>" ignoring case.
		long  countExistingVNWithSameId = vnService.list(tenant).stream().map(e->e.id).filter(e -> e.equalsIgnoreCase(getVirtualNetworkName(fleetNameSlugified))).count();
		
		if (countExistingVNWithSameId>0) {
			throw new CodedException(FMServerCodes.ERR_FLEET_LABEL_DUPLICATE_RESOURCES, "The virtual network named '" + getVirtualNetworkName(fleetNameSlugified) + "' already exists. Please choose a different fleet name.");
		}
	}
	
	/**
	 * Reports every existing instance whose label is exactly one of this blueprint's node labels;
	 * unlike the network and template checks, the comparison is case-sensitive.
	 */
	private void checkInstanceUnicity(String tenantId, String fleetNameSlugified, BlueprintType blueprintType) throws CodedException {
		Map<NodeType,String> names = getInstanceNamesFromFleetNameAndBlueprintType(fleetNameSlugified, blueprintType);
		// For ELASTIC_FLEET and slug "f1", any of "design-f1-0", "execution-f1-0" or "deployer-f1"
		// counts as a clash.
		List<String> existingInstancesWithSameLabel = instancesCRUDService.listInternal(tenantId).stream().map(e -> e.getLabel()).filter(names.values()::contains).collect(Collectors.toList());
		if (existingInstancesWithSameLabel.size()>0) {
			throw new CodedException(FMServerCodes.ERR_FLEET_LABEL_DUPLICATE_RESOURCES, "The instance(s) with label '" + String.join("', '", existingInstancesWithSameLabel) + "' already exist(s). Please choose a different fleet name.");
		}
	}
	
	/**
	 * Checks both the main and the admin template IDs for every blueprint type, though only
	 * FULL_FEATURED creates the admin one.
	 */
	private void checkInstanceSettingsTemplateUnicity(String tenantId, String fleetNameSlugified) throws CodedException {
		// Case-insensitive match against "ist-main-<slug>" and "ist-admin-<slug>"; every clashing
		// ID is named in the error.
		List<String> existingISTWithSameId = istService.list(tenantId).stream().map(e -> e.id).filter(e -> e.equalsIgnoreCase(getISTName("main", fleetNameSlugified)) || e.equalsIgnoreCase(getISTName("admin", fleetNameSlugified))).collect(Collectors.toList());
		if (existingISTWithSameId.size()>0) {
			throw new CodedException(FMServerCodes.ERR_FLEET_LABEL_DUPLICATE_RESOURCES, "The instance settings template(s) named '" + String.join("', '", existingISTWithSameId) + "' already exist(s). Please choose a different fleet name.");
		}
	}
	
	/**
	 * Used both for the network's forced ID and for the duplicate check, so the two always agree.
	 */
	private String getVirtualNetworkName(String fleetNameSlugified) {
		return "vn-" + fleetNameSlugified;
	}
	
	/**
	 * Builds IDs of the form "ist-<type>-<slug>"; called with "main" and "admin".
	 */
	private String getISTName(String type, String fleetNameSlugified) {
		return "ist-" + type + "-" + fleetNameSlugified;
	}

	/**
	 * Gives the label for each node role: the design-only types get just "design-<slug>"; the
	 * others suffix design and execution with "-0", add "deployer-<slug>", and FULL_FEATURED also
	 * adds "admin-<slug>", e.g. slug "f1" gives "design-f1-0".
	 */
	private Map<NodeType,String> getInstanceNamesFromFleetNameAndBlueprintType(String fleetNameSlugified, BlueprintType type) {
		Map<NodeType,String> names = new HashMap<NodeType, String>();
		switch(type) {
			case MINIMAL_DESIGN:
			case ELASTIC_DESIGN:
				names.put(NodeType.DESIGN, "design-" + fleetNameSlugified);
				break;			
			case ELASTIC_FLEET:
				names.put(NodeType.DESIGN, "design-" + fleetNameSlugified + INDEX_SUFFIX);
				names.put(NodeType.AUTOMATION, "execution-" + fleetNameSlugified + INDEX_SUFFIX);
				names.put(NodeType.DEPLOYER, "deployer-" + fleetNameSlugified);
				break;
			case FULL_FEATURED:
				names.put(NodeType.DESIGN, "design-" + fleetNameSlugified + INDEX_SUFFIX);
				names.put(NodeType.AUTOMATION, "execution-" + fleetNameSlugified + INDEX_SUFFIX);
				names.put(NodeType.DEPLOYER, "deployer-" + fleetNameSlugified);
				names.put(NodeType.ADMIN, "admin-" + fleetNameSlugified);
				break;
		}
		
		return names;
	}
	
	
}
