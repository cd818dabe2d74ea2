/*
 * Deploys a named fleet (a virtual network, one or two instance settings templates, and one to
 * four instances) from one of four blueprint types. The public deploy method first builds a
 * DeployThread, whose constructor derives the slugified fleet name and the resource IDs. It then
 * checks that no existing virtual network, instance label or template collides with those names,
 * and only then hands the thread to the future service. Running the thread updates the tenant
 * license if one was given, creates and saves the virtual network, creates the main template, and
 * creates the instances for the chosen type; FULL_FEATURED also gets an admin template. The naming
 * helpers serve both the pre-checks and the thread, so both work from the same IDs.
 */
package com.daltetra.fm.server.instances;

import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureServiceBase;
import com.daltetra.fm.futures.SimpleFMFutureThread;
import com.daltetra.fm.model.FMServerCodes;
import com.daltetra.fm.model.NodeType;
import com.daltetra.fm.model.SetupAction;
import com.daltetra.fm.model.SetupAction.SetupActionList;
import com.daltetra.fm.model.SetupAction.SetupActionType;
import com.daltetra.fm.model.db.Tenant.LicenseMode;
import com.daltetra.fm.model.db.VirtualNetwork.HTTPSStrategy;
import com.daltetra.fm.model.db.VirtualNetwork.NodesDirectoryDeployerMode;
import com.daltetra.fm.model.published.CloudCredentialsDTO;
import com.daltetra.fm.model.published.CloudTagList;
import com.daltetra.fm.model.published.InstanceSettingsTemplateDTO;
import com.daltetra.fm.model.published.ProtoVirtualNetworkDTO;
import com.daltetra.fm.model.published.PublicProtoLogicalInstance;
import com.daltetra.fm.model.published.VirtualNetworkSettingsDTO;
import com.daltetra.fm.model.settings.FMSettings.Cloud;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.core.TenantCredentialsService;
import com.daltetra.fm.server.core.VirtualNetworksService;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.instances.CreationDataUtils.InstanceCreationData;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds the injected services used both by the uniqueness checks in deploy and, through the inner
 * DeployThread, to create the fleet's resources.
 */
public class BlueprintsService {

    @Autowired
    private DatabaseAccessService dbService;

    @Autowired
    private FutureServiceBase futureService;

    @Autowired
    private InstancesCRUDService iService;

    @Autowired
    private VirtualNetworksService vnService;

    @Autowired
    private InstanceSettingsTemplateCRUDService istService;

    @Autowired
    private TenantCredentialsService tenantService;

    /**
     * Appended to the design and execution labels for ELASTIC_FLEET and FULL_FEATURED, and to the
     * event server label for ELASTIC_FLEET. setupVN and
     * getInstanceNamesFromFleetNameAndBlueprintType must agree on where it is used.
     */
    private static final String INDEX_SUFFIX = "-0";

    /**
     * MINIMAL_DESIGN and ELASTIC_DESIGN each create one design node and differ only in the
     * K8s/Spark setup action. ELASTIC_FLEET adds execution and deployer nodes. FULL_FEATURED adds
     * an admin node on its own template.
     */
    public static enum BlueprintType {
        MINIMAL_DESIGN,
        ELASTIC_DESIGN,
        ELASTIC_FLEET,
        FULL_FEATURED
    }

    /**
     * Every field is optional: the template code skips blank strings via isNotBlank. The volume
     * names are copied as-is onto each instance. cloudTags starts as an empty list, and the same
     * object is assigned to the virtual network and to every instance.
     */
    public static class BlueprintSettings {
        public String  licenseToken;
        public String  awsKeyPairName;
        public String  awsIAMRoleARN;
        public String  azureRgNameForCreatedResources;
        public String  azureSshKey;
        public String  managedIdentity;
        public String  azureDesignDataVolumeName;
        public String  azureAdminDataVolumeName;
        public String  azureAutomationDataVolumeName;
        public String  azureDeployerDataVolumeName;
        public String  serviceAccount;
        public String  gcpProjectIdForCreatedResources;
        public String  gcpDesignDataVolumeName;
        public String  gcpAdminDataVolumeName;
        public String  gcpAutomationDataVolumeName;
        public String  gcpDeployerDataVolumeName;
        public String  gcpSshKey;

        public CloudTagList cloudTags = new CloudTagList();
    }

    /**
     * settings must be non-null, since deploy dereferences it without a check. name is reduced to
     * a slug that becomes part of every created ID and label.
     */
    public static class BlueprintDeploymentRequest {
        public String            name;
        public BlueprintType     type;
        public BlueprintSettings settings;
    }

    /**
     * Runs the whole deployment as a future. All IDs are fixed in the constructor, so the outer
     * deploy can run its checks on exactly the values this thread will create.
     */
    public class DeployThread extends SimpleFMFutureThread<InfoMessages> {

        private final BlueprintDeploymentRequest request;
        /**
         * Only ASCII letters and digits survive; each other character is replaced one-for-one and
         * case is kept. For example, "My Fleet!" becomes "My-Fleet-" on GCP and "My_Fleet_"
         * elsewhere.
         */
        private final String fleetNameSlugified;
        private final String vnID;
        private final String mainISTId;
        private final String adminISTId;

        public DeployThread(FMAuthCtx owner, BlueprintDeploymentRequest request) {
            super(dbService, owner, "bp");

            this.request = request;

            // Slugify the fleet name: dashes on GCP, underscores elsewhere
            if (FMApp.getFMSettingsUnsafe().cloud == Cloud.GCP) {
                this.fleetNameSlugified = request.name.replaceAll("[^A-Za-z0-9]", "-");
            } else {
                this.fleetNameSlugified = request.name.replaceAll("[^A-Za-z0-9]", "_");
            }
            // For "My_Fleet_" this gives "vn-My_Fleet_", "ist-main-My_Fleet_" and
            // "ist-admin-My_Fleet_". The admin ID is computed even for types that never create the
            // admin template.
            this.vnID = BlueprintsService.this.getVirtualNetworkName(fleetNameSlugified);
            this.mainISTId = BlueprintsService.this.getISTName("main", fleetNameSlugified);
            this.adminISTId = BlueprintsService.this.getISTName("admin", fleetNameSlugified);
        }

        @Override
        protected InfoMessages compute() throws Exception {
            // Nothing is ever added to ret, so a successful run returns an empty message list; any
            // failure leaves compute as an exception thrown from deploy.
            InfoMessages ret = new InfoMessages();

            deploy(FMApp.getFMSettingsUnsafe().cloud);

            return ret;
        }

        /**
         * The order matters: the virtual network and main template are created before any
         * instance, because each instance refers to vnID and a template ID. Nothing here removes
         * resources created by earlier steps when a later step throws.
         */
        private void deploy(Cloud cloud) throws Exception {
            // Update the tenant's credentials with the license if provided
            if (StringUtils.isNotBlank(request.settings.licenseToken)) {
                // Reads the tenant's current credentials, overwrites only the license mode and
                // token, and writes the whole DTO back, so the other credential fields keep their
                // values.
                CloudCredentialsDTO dto = tenantService.getCloudCredentialsDTO(owner, owner.getTenantId());
                dto.licenseMode = LicenseMode.AUTO_UPDATE;
                dto.licenseToken = request.settings.licenseToken;
                tenantService.updateCloudCredentials(owner, owner.getTenantId(), dto);
            }

            // Setup VN
            setupVN(cloud, request.type, request.settings);

            // Setup (at least) the main IST
            createDesignAutomationIST();

            // The map holds only the keys for this type; each case below reads only the keys its
            // own type puts, so none of its lookups returns null.
            Map<NodeType, String> names = getInstanceNamesFromFleetNameAndBlueprintType(fleetNameSlugified, request.type);

            switch (request.type) {
                case MINIMAL_DESIGN:
                    // fall-through
                case ELASTIC_DESIGN: {
                    PublicProtoLogicalInstance designNode = newInstance(mainISTId, NodeType.DESIGN.getRef(), names.get(NodeType.DESIGN), request.settings.azureDesignDataVolumeName, request.settings.gcpDesignDataVolumeName);
                    iService.create(owner.getTenantId(), designNode);
                    break;
                }
                case ELASTIC_FLEET: {
                    // Create design instance
                    PublicProtoLogicalInstance designNode = newInstance(mainISTId, NodeType.DESIGN.getRef(), names.get(NodeType.DESIGN), request.settings.azureDesignDataVolumeName, request.settings.gcpDesignDataVolumeName);
                    iService.create(owner.getTenantId(), designNode);

                    // Create execution instance
                    PublicProtoLogicalInstance executionNode = newInstance(mainISTId, NodeType.AUTOMATION.getRef(), names.get(NodeType.AUTOMATION), request.settings.azureAutomationDataVolumeName, request.settings.gcpAutomationDataVolumeName);
                    iService.create(owner.getTenantId(), executionNode);

                    // Create deployer instance
                    PublicProtoLogicalInstance deployerNode = newInstance(mainISTId, NodeType.DEPLOYER.getRef(), names.get(NodeType.DEPLOYER), request.settings.azureDeployerDataVolumeName, request.settings.gcpDeployerDataVolumeName);
                    iService.create(owner.getTenantId(), deployerNode);
                    break;
                }
                case FULL_FEATURED: {
                    // Create design instance
                    PublicProtoLogicalInstance designNode = newInstance(mainISTId, NodeType.DESIGN.getRef(), names.get(NodeType.DESIGN), request.settings.azureDesignDataVolumeName, request.settings.gcpDesignDataVolumeName);
                    iService.create(owner.getTenantId(), designNode);

                    // Create execution instance
                    PublicProtoLogicalInstance executionNode = newInstance(mainISTId, NodeType.AUTOMATION.getRef(), names.get(NodeType.AUTOMATION), request.settings.azureAutomationDataVolumeName, request.settings.gcpAutomationDataVolumeName);
                    iService.create(owner.getTenantId(), executionNode);

                    // Create deployer instance
                    PublicProtoLogicalInstance deployerNode = newInstance(mainISTId, NodeType.DEPLOYER.getRef(), names.get(NodeType.DEPLOYER), request.settings.azureDeployerDataVolumeName, request.settings.gcpDeployerDataVolumeName);
                    iService.create(owner.getTenantId(), deployerNode);

                    // Create admin instance
                    createAdminIST();
                    // The admin node takes the DESIGN node type but the ADMIN label and its own
                    // template, so createAdminIST must run first to make adminISTId exist.
                    PublicProtoLogicalInstance adminNode = newInstance(adminISTId, NodeType.DESIGN.getRef(), names.get(NodeType.ADMIN), request.settings.azureAdminDataVolumeName, request.settings.gcpAdminDataVolumeName);
                    iService.create(owner.getTenantId(), adminNode);
                    break;
                }
            }
        }

        /**
         * Merges the tenant's default sizing, image and encryption values with the per-node
         * values. Both the Azure and GCP volume names are set whatever the cloud, and each may be
         * null.
         */
        private PublicProtoLogicalInstance newInstance(String istId, String nodeType, String label, String azureDataVolumeName, String gcpDataVolumeName) {
            InstanceCreationData icd = CreationDataUtils.getInstanceCreationData(owner.getTenantId());
            PublicProtoLogicalInstance pli = new PublicProtoLogicalInstance();
            pli.label = label;
            pli.cloudTags = request.settings.cloudTags;
            pli.virtualNetworkId = vnID;
            pli.instanceSettingsTemplateId = istId;
            pli.cloudInstanceType = icd.defaultCloudInstanceType;
            pli.imageId = icd.defaultImageId;
            pli.dataVolumeType =icd.defaultDataVolumeType;
            pli.dataVolumeSizeGB = icd.defaultDataVolumeSizeGB;
            pli.dataVolumeSizeMaxGB = icd.defaultDataVolumeSizeMaxGB;
            pli.dataVolumeIOPS = icd.defaultDataVolumeIOPS;
            pli.rootVolumeSizeGB = icd.defaultRootVolumeSizeGB;
            pli.dssNodeType = nodeType;
            pli.volumesEncryption = icd.defaultVolumesEncryptionMode;
            pli.azureDataVolumeName = azureDataVolumeName;
            pli.gcpDataVolumeName = gcpDataVolumeName;
            return pli;
        }

        private void createDesignAutomationIST() {
            InstanceSettingsTemplateDTO ist = new InstanceSettingsTemplateDTO();
            ist.forcedID = mainISTId;
            ist.label = "Main IST for design/automation/deployer nodes, for fleet " + request.name;
            // Two-phase write: create persists the template with only its forced ID and label, the
            // returned DTO replaces ist, and update below saves the rest. setupActions is replaced
            // with a fresh list, discarding whatever create returned.
            ist = istService.create(owner, owner.getTenantId(), ist);
            ist.setupActions = new SetupActionList();

            // Modify IST settings based on selected blueprint
            if (request.type != BlueprintType.MINIMAL_DESIGN) {
                SetupAction k8s = new SetupAction(SetupActionType.SETUP_K8S_AND_SPARK);
                ist.setupActions.add(k8s);
            }

            // Set AWS specific settings
            if (StringUtils.isNotBlank(request.settings.awsIAMRoleARN)) {
                ist.runtimeInstanceProfileArn = request.settings.awsIAMRoleARN;
                ist.restrictAwsMetadataServerAccess = true;
            }
            if (StringUtils.isNotBlank(request.settings.awsKeyPairName)) {
                ist.awsKeyPairName = request.settings.awsKeyPairName;
            }

            // Set Azure specific settings
            if (StringUtils.isNotBlank(request.settings.azureSshKey)) {
                ist.azureSshKey = request.settings.azureSshKey;
            }
            if (StringUtils.isNotBlank(request.settings.managedIdentity)) {
                ist.runtimeManagedIdentity = request.settings.managedIdentity;
                ist.restrictAzureMetadataServerAccess = true;
            }

            // Set GCP specific settings
            if (StringUtils.isNotBlank(request.settings.serviceAccount)) {
                ist.startupServiceAccount = request.settings.serviceAccount;
                ist.restrictGcpMetadataServerAccess = true;
            }
            if (StringUtils.isNotBlank(request.settings.gcpSshKey)) {
                ist.gcpSshKey = request.settings.gcpSshKey;
            }

            // If this update throws, the template stays stored with only its create-time fields.
            istService.update(owner, owner.getTenantId(), ist);
        }

        /**
         * Produces the same settings as createDesignAutomationIST; only the ID and label differ.
         * It is called only for FULL_FEATURED, so the MINIMAL_DESIGN test always passes here and
         * the K8s/Spark action is always added.
         */
        private void createAdminIST() {
            InstanceSettingsTemplateDTO ist = new InstanceSettingsTemplateDTO();
            ist.forcedID = adminISTId;
            ist.label = "IST for admin node, for fleet " + request.name;
            ist = istService.create(owner, owner.getTenantId(), ist);
            ist.setupActions = new SetupActionList();

            // Modify IST settings based on selected blueprint
            if (request.type != BlueprintType.MINIMAL_DESIGN) {
                SetupAction k8s = new SetupAction(SetupActionType.SETUP_K8S_AND_SPARK);
                ist.setupActions.add(k8s);
            }

            // Set AWS specific settings
            if (StringUtils.isNotBlank(request.settings.awsIAMRoleARN)) {
                ist.runtimeInstanceProfileArn = request.settings.awsIAMRoleARN;
                ist.restrictAwsMetadataServerAccess = true;
            }
            if (StringUtils.isNotBlank(request.settings.awsKeyPairName)) {
                ist.awsKeyPairName = request.settings.awsKeyPairName;
            }

            // Set Azure specific settings
            if (StringUtils.isNotBlank(request.settings.azureSshKey)) {
                ist.azureSshKey = request.settings.azureSshKey;
            }

            // Set GCP specific settings
            if (StringUtils.isNotBlank(request.settings.gcpSshKey)) {
                ist.gcpSshKey = request.settings.gcpSshKey;
            }

            if (StringUtils.isNotBlank(request.settings.managedIdentity)) {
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
         * Starts from the owner's default creation values and forces vnID as the ID. It creates
         * the network, then edits the returned settings and saves them under the ID that create
         * returned.
         */
        private void setupVN(Cloud cloud, BlueprintType type, BlueprintSettings settings) throws Exception {
            ProtoVirtualNetworkDTO protoVN = vnService.getDefaultCreationValues(getOwner());
            protoVN.forcedID = vnID;
            protoVN.label = "Virtual Network for fleet " + request.name;
            protoVN.cloudTags = request.settings.cloudTags;
            // Copied even when blank or null, unlike the template fields, which are set only when
            // non-blank.
            protoVN.azureRgNameForCreatedResources = settings.azureRgNameForCreatedResources;
            enrichProtoVirtualNetwork(protoVN, cloud);

            // We create the virtual network
            VirtualNetworkSettingsDTO vn = vnService.createVirtualNetwork(owner.getTenantId(), protoVN);

            // Configure the virtual network depending on the selected blueprint
            vn.httpsStrategy = HTTPSStrategy.SELF_SIGNED;

            vn.managedNodesDirectory = true;

            // With a deployer node in the fleet, one central deployer manages the nodes directory;
            // otherwise each design node does.
            boolean withDeployer = type == BlueprintType.ELASTIC_FLEET || type == BlueprintType.FULL_FEATURED;
            if (withDeployer) {
                vn.nodesDirectoryDeployerMode = NodesDirectoryDeployerMode.CENTRAL_DEPLOYER;
            } else {
                vn.nodesDirectoryDeployerMode = NodesDirectoryDeployerMode.EACH_DESIGN_NODE;
            }

            // Find out which node should run the event server
            switch (type) {
                case MINIMAL_DESIGN:
                    // fall-through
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

            enrichVirtualNetworkSettings(vn, cloud);

            // The project override applies only on GCP and only when a non-blank value was given;
            // otherwise the created network keeps its own value.
            if (cloud == Cloud.GCP && StringUtils.isNotBlank(settings.gcpProjectIdForCreatedResources)) {
                vn.gcpProjectIdForCreatedResources = settings.gcpProjectIdForCreatedResources;
            }

            vnService.saveVirtualNetwork(owner, owner.getTenantId(), vn.id, vn);
        }

        /**
         * Turns on public IP assignment for the current cloud only. A cloud value with no case
         * leaves the settings unchanged, since the switch has no default.
         */
        private void enrichVirtualNetworkSettings(VirtualNetworkSettingsDTO vn, Cloud cloud) {
            switch (cloud) {
                case AWS: {
                    vn.awsAssignPublicIP = true;
                    break;
                }
                case AZURE: {
                    vn.azureAssignPublicIP = true;
                    break;
                }
                case GCP: {
                    vn.gcpAssignPublicIP = true;
                    break;
                }
            }
        }

        /**
         * Only AWS gets auto-created security groups; for any other cloud the proto is left as it
         * came from the defaults.
         */
        private void enrichProtoVirtualNetwork(ProtoVirtualNetworkDTO protoVN, Cloud cloud) {
            switch (cloud) {
                case AWS: {
                    protoVN.awsAutoCreateSecurityGroups = true;
                    break;
                }
            }
        }

        public FuturePayload getPayload() {
            return null;
        }

    }

    /**
     * Send the blueprint deployment future
     *
     * @param authCtx - the auth context of the user requesting the deployment
     * @param request - the blueprint deployment request
     * @return the future response to follow up on the blueprint deployment progress
     *
     * @throws Exception - if resources with the same names as the fleet's already exist
     */
    public FutureResponse<InfoMessages> deploy(FMAuthCtx authCtx, BlueprintDeploymentRequest request) throws Exception {
        // Built first so the checks use the thread's own slug. The constructor reads the cloud
        // setting, which decides between dashes and underscores.
        DeployThread dt = new DeployThread(authCtx, request);

        // perform the checks to prevent a crash in the middle of the deploy process due to duplicate IDs
        // which in that case would leave the system in a mess: some resources created, some resources failed to create with duplicate ID error
        checkVirtualNetworkUnicity(authCtx.getTenantId(), dt.fleetNameSlugified);
        checkInstanceUnicity(authCtx.getTenantId(), dt.fleetNameSlugified, request.type);
        checkInstanceSettingsTemplateUnicity(authCtx.getTenantId(), dt.fleetNameSlugified);

        // Reached only when all three checks passed. A CodedException from any of them aborts
        // before anything is created. The TypeToken carries the generic response type.
        return futureService.runFuture(dt, 0, new TypeToken<FutureResponse<InfoMessages>>() {});
    }

    /**
     * Compares IDs case-insensitively, so an existing "VN-prod" blocks fleet "prod". Any match
     * throws ERR_FLEET_LABEL_DUPLICATE_RESOURCES.
     */
    private void checkVirtualNetworkUnicity(String tenantId, String fleetNameSlugified) throws CodedException {
        long countExistingVNWithSameId = vnService
            .list(tenantId)
            .stream()
            .map(e -> e.id)
            .filter(e -> e.equalsIgnoreCase(getVirtualNetworkName(fleetNameSlugified)))
            .count();

        if (countExistingVNWithSameId > 0L) {
            throw new CodedException(FMServerCodes.ERR_FLEET_LABEL_DUPLICATE_RESOURCES, "The virtual network named '" + getVirtualNetworkName(fleetNameSlugified) + "' already exists. Please choose a different fleet name.");
        }
    }

    /**
     * Unlike the virtual network and template checks, this one matches labels exactly and
     * case-sensitively. It checks only the labels this blueprint type would create, and the
     * message lists every clashing label.
     */
    private void checkInstanceUnicity(String tenantId, String fleetNameSlugified, BlueprintType blueprintType) throws CodedException {
        Map<NodeType, String> names = getInstanceNamesFromFleetNameAndBlueprintType(fleetNameSlugified, blueprintType);
        List<String> existingInstancesWithSameLabel = iService
            .list(tenantId)
            .stream()
            .map(e -> e.label)
            .filter(names.values()::contains)
            .collect(Collectors.toList());

        if (existingInstancesWithSameLabel.size() > 0) {
            throw new CodedException(FMServerCodes.ERR_FLEET_LABEL_DUPLICATE_RESOURCES, "The instance(s) with label '" + String.join("', '", existingInstancesWithSameLabel) + "' already exist(s). Please choose a different fleet name.");
        }
    }

    /**
     * Checks the main and admin template IDs case-insensitively for every blueprint type. An
     * existing "ist-admin-prod" therefore blocks even a MINIMAL_DESIGN fleet named "prod",
     * although that type never creates the admin template.
     */
    private void checkInstanceSettingsTemplateUnicity(String tenantId, String fleetNameSlugified) throws CodedException {
        List<String> existingISTWithSameId = istService.list(tenantId)
            .stream()
            .map(e -> e.id)
            .filter(
                e -> e.equalsIgnoreCase(getISTName("main", fleetNameSlugified))
                    || e.equalsIgnoreCase(getISTName("admin", fleetNameSlugified))
            )
            .collect(Collectors.toList());

        if (existingISTWithSameId.size() > 0) {
            throw new CodedException(FMServerCodes.ERR_FLEET_LABEL_DUPLICATE_RESOURCES, "The instance settings template(s) named '" + String.join("', '", existingISTWithSameId) + "' already exist(s). Please choose a different fleet name.");
        }
    }

    /**
     * For slug "prod" this returns "vn-prod"; it also serves as the forced ID of the created
     * network.
     */
    private String getVirtualNetworkName(String fleetNameSlugified) {
        return "vn-" + fleetNameSlugified;
    }

    /**
     * For type "main" and slug "prod" this returns "ist-main-prod".
     */
    private String getISTName(String type, String fleetNameSlugified) {
        return "ist-" + type + "-" + fleetNameSlugified;
    }

    /**
     * Maps each node role this type creates to its label. For FULL_FEATURED and slug "prod" this
     * gives design-prod-0, execution-prod-0, deployer-prod and admin-prod. The deployer and admin
     * labels never get INDEX_SUFFIX, and the one-node types use "design-prod" without it.
     */
    private Map<NodeType, String> getInstanceNamesFromFleetNameAndBlueprintType(String fleetNameSlugified, BlueprintType type) {
        Map<NodeType, String> names = new HashMap<>();

        switch (type) {
            case MINIMAL_DESIGN:
                // fall-through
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
