/*
 * Creates, lists, reads, updates and deletes a tenant's virtual networks, with creation and
 * deletion also runnable as background futures. Creation picks the managed or unmanaged path of
 * the cloud network service from the requested mode. Every read, create or save result goes
 * through convertToDtoAndEnrich, which copies the entity fields and adds peering, cloud account
 * and instance and load balancer counts. Deletion and settings updates each run inside one
 * read-write database transaction and commit only after all checks and cloud calls have returned.
 * The two inner thread classes are built by startCreate and startDelete and handed to the future
 * service, which runs them.
 */
package com.daltetra.fm.server.core;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureServiceBase;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormat;
import com.daltetra.fm.cloud.CloudNetworkService;
import com.daltetra.fm.cloud.VirtualNetworkMetadata;
import com.daltetra.fm.futures.SimpleFMFutureThread;
import com.daltetra.fm.model.FMServerCodes;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.LogicalLoadBalancer;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.CloudTagList;
import com.daltetra.fm.model.published.CommandResult;
import com.daltetra.fm.model.published.ProtoVirtualNetworkDTO;
import com.daltetra.fm.model.published.VirtualNetworkSettingsDTO;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.model.settings.FMTenancy;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.intellij.lang.annotations.PrintFormat;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Management of the virtual networks and workflows around virtual networks
 */
public class VirtualNetworksService {

    /**
     * Collaborators supplied once through the constructor and shared by the service and its inner
     * thread classes.
     */
    private final DatabaseAccessService dbService;
    private final CloudNetworkService cloudNetworkService;
    private final FutureServiceBase futureService;

    /**
     * Spring constructor injection; the inner thread classes reuse these same instances through
     * the enclosing service.
     */
    @Autowired
    public VirtualNetworksService(DatabaseAccessService dbService, CloudNetworkService cloudNetworkService, FutureServiceBase futureService) {
        this.dbService = dbService;
        this.cloudNetworkService = cloudNetworkService;
        this.futureService = futureService;
    }

    /**
     * Runs creation in the calling thread. The mode alone picks the cloud call: FM_MANAGED builds
     * a managed network, and both EXISTING_* modes register an existing one. Unlike the background
     * thread, the label is passed through without the dated default.
     */
    public VirtualNetworkSettingsDTO createVirtualNetwork(String tenantId, ProtoVirtualNetworkDTO in, DKUtils.SmartLogTailBuilder smartLogTail) throws Exception {
        VirtualNetwork vn = null;
        switch (in.mode) {
            case FM_MANAGED:
                vn = cloudNetworkService.createManagedVirtualNetwork(tenantId, in, smartLogTail);
                break;
            case EXISTING_MONOTENANT:
            case EXISTING_MULTITENANT_PUBLIC_IP:
                vn = cloudNetworkService.createUnmanagedVirtualNetwork(tenantId, in, smartLogTail);
                break;
        }
        return convertToDtoAndEnrich(vn, FMApp.getFMSettingsUnsafe());
    }

    /**
     * Gets the quickly populated values for the frontend when creating a new virtual network
     */
    public ProtoVirtualNetworkDTO getDefaultCreationValues(Tenant tenant) {
        ProtoVirtualNetworkDTO result = new ProtoVirtualNetworkDTO();
        // In MONOTENANT tenancy the form starts in EXISTING_MONOTENANT mode, prefilled with the
        // network and subnet ids the cloud service reports for the tenant. Any other tenancy
        // starts in FM_MANAGED mode, leaving those cloud ids unset.
        if (FMApp.getFMSettingsUnsafe().tenancy == FMTenancy.MONOTENANT) {
            result.mode = VirtualNetwork.VirtualNetworkMode.EXISTING_MONOTENANT;
            // No account is preselected in monotenant mode.
            result.accountId = null;
            VirtualNetworkMetadata creationValues = cloudNetworkService.getDefaultCreationValues(tenant.getId());
            result.awsVpcId = creationValues.awsVpcId;
            result.awsSubnetId = creationValues.awsSubnetId;
            result.azureVnId = creationValues.azureVNId;
            result.azureSubnetId = creationValues.azureSubnetName;
            result.gcpProjectId = creationValues.gcpProjectId;
            result.gcpNetwork = creationValues.gcpNetwork;
            result.gcpSubnetwork = creationValues.gcpSubnetwork;
            // Starts with an empty tag list, so the frontend receives a list rather than null.
            result.gcpNetworkTags = new ArrayList<>();
        } else {
            result.mode = VirtualNetwork.VirtualNetworkMode.FM_MANAGED;
        }
        // These defaults apply in both branches: no preset security groups, automatic creation of
        // security groups and peerings, and internet access enabled.
        result.awsSecurityGroups = new ArrayList<>();
        result.awsAutoCreateSecurityGroups = true;
        result.autoCreatePeerings = true;
        result.internetAccessMode = ProtoVirtualNetworkDTO.InternetAccessMode.YES;
        return result;
    }


    /**
     * Background creation job. It keeps its own log builder and passes it to the cloud service, so
     * the lines logged during creation are what getLog reports for this future.
     */
    private class VirtualNetworkCreationThread extends SimpleFMFutureThread<VirtualNetworkSettingsDTO> {

        private final ProtoVirtualNetworkDTO dto;
        final DKUtils.SmartLogTailBuilder smartLogTail = new DKUtils.SmartLogTailBuilder();

        public VirtualNetworkCreationThread(FMAuthCtx authCtx, ProtoVirtualNetworkDTO dto) {
            // The base thread class receives the database service, the caller's auth context and
            // tenant id; compute later reads the inherited tenantId and owner fields.
            super(dbService, authCtx, authCtx.getTenantId());
            this.dto = dto;
        }

        @Override
        protected VirtualNetworkSettingsDTO compute() throws Exception {
            // Fills in the label before creation so the cloud service sees the final value. This
            // writes into the caller's DTO object. A blank label becomes "Virtual network created
            // on " plus the current date (abbreviated month, two-digit day, four-digit year), then
            // " by " and the owner's identifier.
            dto.label = withDefaultVirtualNetworkLabel(owner, dto.label);

            VirtualNetwork vn = null;
            switch (dto.mode) {
                case FM_MANAGED:
                    // Pushes a progress state announcing 3 steps for a managed network.
                    // Try-with-resources closes the state even if creation throws.
                    try (FutureProgress.AutocloseableFutureProgressState globalState = FutureProgress.pushAutoCloseableState("Creating managed virtual network", 3, FutureProgressState.StateUnit.NONE)) {
                        vn = cloudNetworkService.createManagedVirtualNetwork(tenantId, dto, smartLogTail);
                    };
                    break;
                case EXISTING_MONOTENANT:
                case EXISTING_MULTITENANT_PUBLIC_IP:
                    // The unmanaged path announces 2 steps instead of 3.
                    try (FutureProgress.AutocloseableFutureProgressState globalState = FutureProgress.pushAutoCloseableState("Creating unmanaged virtual network", 2, FutureProgressState.StateUnit.NONE)) {
                        vn = cloudNetworkService.createUnmanagedVirtualNetwork(tenantId, dto, smartLogTail);
                    };
                    break;
            }
            // Conversion runs after the progress state has been closed, so the enrichment queries
            // are not counted as creation steps.
            return convertToDtoAndEnrich(vn, FMApp.getFMSettingsUnsafe());
        }

        @Override
        public SmartLogTail getLog() {
            // Returns the log collected by the builder that was passed into the cloud calls.
            return smartLogTail.get();
        }

        /**
         * Identifier and title the future service uses to describe this job.
         */
        public FuturePayload getPayload() {
            return FuturePayload.newSimple("create-virtual-network", "Create virtual network");
        }
    }


    /**
     * Wraps the request in a creation thread and submits it. The anonymous TypeToken subclass
     * keeps the full generic result type at runtime despite Java erasure.
     */
    public FutureResponse<VirtualNetworkSettingsDTO> startCreate(FMAuthCtx authCtx, ProtoVirtualNetworkDTO dto) throws Exception {
        VirtualNetworkCreationThread ft = new VirtualNetworkCreationThread(authCtx, dto);
        return futureService.runFuture(ft, 0, new TypeToken<FutureResponse<VirtualNetworkSettingsDTO>>(){});
    }


    /**
     * Background deletion job. It holds only the network id and the two cleanup flags, and
     * resolves the entity inside its own transaction.
     */
    private class VirtualNetworkDeletionThread extends SimpleFMFutureThread<CommandResult> {

        private final String vnId;
        private final boolean deleteAutogeneratedSecurityGroups;
        private final boolean deleteAutogeneratedPeering;

        public VirtualNetworkDeletionThread(FMAuthCtx authCtx, String vnId, boolean deleteAutogeneratedSecurityGroups, boolean deleteAutogeneratedPeering) {
            super(dbService, authCtx, authCtx.getTenantId());
            this.vnId = vnId;
            this.deleteAutogeneratedSecurityGroups = deleteAutogeneratedSecurityGroups;
            this.deleteAutogeneratedPeering = deleteAutogeneratedPeering;
        }

        @Override
        protected CommandResult compute() {
            // Every check, cloud call and removal shares this one read-write transaction. The
            // early error returns below leave before commit is reached.
            try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
                Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
                // Throws IllegalArgumentException if the id does not name a network of this
                // tenant, so another tenant's network cannot be deleted.
                VirtualNetwork vn = getVirtualNetworkMandatory(tenant, vnId);

                // We only delete virtual networks without usage
                List<LogicalInstance> instanceList = dbService.listResults(LogicalInstance.class, "SELECT li from logicalinstance li where li.virtualNetwork=?1", vn);
                // Only the first matching instance is named. With instances "a" and "b" on the
                // network, the message quotes "a" and deletion stops before any cloud call.
                if (instanceList.size() > 0) {
                    String culpritInstance = instanceList.get(0).getLabel();
                    return virtualNetworkInUseError("The instance \"%s\" is using this virtual network. Only virtual networks without any usage can be deleted.", culpritInstance);
                }

                List<LogicalLoadBalancer> loadBalancerList = dbService.listResults(LogicalLoadBalancer.class, "SELECT llb from logicalloadbalancer llb where llb.virtualNetwork=?1", vn);
                // The same check applies to load balancers, and runs only once no instance uses
                // the network.
                if (loadBalancerList.size() > 0) {
                    String culpritLoadBalancer = loadBalancerList.get(0).getName();
                    return virtualNetworkInUseError("The load balancer \"%s\" is using this virtual network. Only virtual networks without any usage can be deleted.", culpritLoadBalancer);
                }


                // The result starts as a success. The status messages from the cloud calls are
                // merged into it, while the success flag itself is left as set here.
                CommandResult result = CommandResult.withSuccess(true);
                // The peering flag goes to the network deletion itself. Security groups are
                // handled afterwards as a separate, optional call.
                result.statusMessages.mergeFrom(cloudNetworkService.deleteVirtualNetwork(vn, deleteAutogeneratedPeering));
                if (deleteAutogeneratedSecurityGroups) {
                    result.statusMessages.mergeFrom(cloudNetworkService.deleteVirtualNetworkSecurityGroups(vn));
                }

                // The database row is removed only after the cloud calls return. If one of them
                // throws, commit is skipped.
                rwt.getThreadEM().remove(vn);

                rwt.commit();
                return result;
            }
        }

        /**
         * Identifier and title the future service shows for this job.
         */
        public FuturePayload getPayload() {
            return FuturePayload.newSimple("create-virtual-network", "Create virtual network");
        }
    }


    /**
     * Builds a deletion thread with the caller's cleanup choices and submits it the same way as
     * creation.
     */
    public FutureResponse<CommandResult> startDelete(FMAuthCtx authCtx, String virtualNetworkId, boolean deleteAutogeneratedSecurityGroups, boolean deleteAutogeneratedPeering) throws Exception {
        VirtualNetworkDeletionThread ft = new VirtualNetworkDeletionThread(authCtx, virtualNetworkId, deleteAutogeneratedSecurityGroups, deleteAutogeneratedPeering);
        return futureService.runFuture(ft, 0, new TypeToken<FutureResponse<CommandResult>>(){});
    }


    /**
     * Static so it can be called with any DatabaseAccessService without a service instance. It
     * returns every network whose tenant is the given one.
     */
    public static List<VirtualNetwork> getNetworks(Tenant tenant, DatabaseAccessService service) {
        return service.listResults(VirtualNetwork.class, "SELECT vn from virtualnetwork vn where vn.tenant=?1", tenant);
    }

    /**
     * Settings are fetched once for the whole loop. Each network still costs its own peering
     * lookups and two count queries inside the enrichment.
     */
    public List<VirtualNetworkSettingsDTO> list(Tenant tenant) {
        List<VirtualNetworkSettingsDTO> ret = new ArrayList<>();
        FMSettings fmSettings = FMApp.getFMSettingsUnsafe();
        for (VirtualNetwork vn : getNetworks(tenant, this.dbService)) {
            ret.add(convertToDtoAndEnrich(vn, fmSettings));
        }
        return ret;
    }

    /**
     * Fails with IllegalArgumentException for an unknown id or a network of another tenant.
     */
    public VirtualNetworkSettingsDTO getVirtualNetworkDTO(Tenant tenant, String vnId) {
        VirtualNetwork vn = getVirtualNetworkMandatory(tenant, vnId);
        return convertToDtoAndEnrich(vn, FMApp.getFMSettingsUnsafe());
    }

    /**
     * Get the network or fail
     */
    public VirtualNetwork getVirtualNetworkMandatory(Tenant tenant, String vnId){
        // Delegates to the id-based lookup with the tenant's id.
        return getVirtualNetworkMandatory(tenant.getId(), vnId);
    }

    /**
     * Get the network or fail
     */
    public VirtualNetwork getVirtualNetworkMandatory(String tenantId, String vnId){
        // Matching both the network id and the tenant id keeps a lookup from returning another
        // tenant's network. Zero rows gives null, and then the exception below quotes both ids.
        VirtualNetwork vn = dbService.getSingleResult(VirtualNetwork.class, "SELECT vn from virtualnetwork vn where vn.id=?1 AND vn.tenant.id=?2", vnId, tenantId);
        if (vn == null) {
            throw new IllegalArgumentException(String.format("Unknown virtual network: tenantId=%s vnId=%s", tenantId, vnId));
        }
        return vn;
    }

    /**
     * Update the virtual network settings
     */
    public VirtualNetworkSettingsDTO saveVirtualNetwork(AuthCtx authCtx, Tenant tenant, String virtualNetworkId, VirtualNetworkSettingsDTO dto) throws UnauthorizedException {
        // Loading, validation and all field updates happen in one transaction; an exception thrown
        // before commit means commit is never called.
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            VirtualNetwork vn = getVirtualNetworkMandatory(tenant, virtualNetworkId);
            // Validation runs before any field is changed.
            cloudNetworkService.validateSettings(vn, dto);

            // FM_MANAGED and default share one branch, so every mode gets the same update path.
            switch (vn.getMode()) {
                case FM_MANAGED:
                default:
                    // Rejects the FM_MANAGED_CLOUD_DNS_SERVICE DNS strategy combined with Let's
                    // Encrypt HTTPS, before any setter is called.
                    if (dto.dnsStrategy == VirtualNetwork.DNSStrategy.FM_MANAGED_CLOUD_DNS_SERVICE && dto.httpsStrategy == VirtualNetwork.HTTPSStrategy.LETSENCRYPT) {
                        throw new IllegalArgumentException("Let's Encrypt cannot be used with this DNS strategy");
                    }

                    // Mode, managed CIDR, VPC id, first subnet id, AWS region and availability
                    // zone are not copied from the DTO, so the stored values stay unchanged.
                    vn.setTenant(tenant);
                    // A blank label is replaced by the dated default, using the caller's
                    // identifier.
                    vn.setLabel(withDefaultVirtualNetworkLabel(authCtx, dto.label));
                    vn.setDescription(dto.description);
                    // Tags are stored as a JSON string and parsed back by CloudTagList.fromJSON in
                    // convertToDto.
                    vn.setCloudTags(CloudTagList.toJSON(dto.cloudTags));
                    vn.setAwsSecurityGroups(dto.awsSecurityGroups);
                    vn.setAwsAssignPublicIP(dto.awsAssignPublicIP);
                    vn.setAzureAssignPublicIP(dto.azureAssignPublicIP);
                    vn.setGcpAssignPublicIP(dto.gcpAssignPublicIP);

                    vn.setDnsStrategy(dto.dnsStrategy);
                    vn.setContactMail(dto.contactMail);
                    // stripToNull trims whitespace and turns a blank zone id into null, for
                    // example "  Z1 " becomes "Z1" and "   " becomes null.
                    vn.setAwsRoute53PublicIPZoneId(StringUtils.stripToNull(dto.awsRoute53PublicIPZoneId));
                    vn.setAwsRoute53PrivateIPZoneId(StringUtils.stripToNull(dto.awsRoute53PrivateIPZoneId));
                    vn.setAzureVnId(dto.azureVnId);
                    vn.setAzureRgName(dto.azureRgName);
                    vn.setAzureSubnet(dto.azureSubnet);
                    vn.setAwsSecondSubnetId(dto.awsSecondSubnetId);
                    vn.setAzureSecondSubnet(dto.azureSecondSubnet);
                    vn.setAzureRgNameForCreatedResources(dto.azureRgNameForCreatedResources);
                    vn.setAzureRegion(dto.azureRegion);

                    vn.setHttpsStrategy(dto.httpsStrategy);
                    vn.setHttpStrategy(dto.httpStrategy);
                    // Azure DNS zone ids get the same trimming. The GCP zone ids below are stored
                    // exactly as sent.
                    vn.setAzureDnsZoneId(StringUtils.stripToNull(dto.azureDnsZoneId));
                    vn.setAzurePrivateDnsZoneId(StringUtils.stripToNull(dto.azurePrivateDnsZoneId));

                    vn.setGcpProjectId(dto.gcpProjectId);
                    vn.setGcpProjectIdForCreatedResources(dto.gcpProjectIdForCreatedResources);
                    vn.setGcpNetwork(dto.gcpNetwork);
                    vn.setGcpSubnetwork(dto.gcpSubnetwork);
                    vn.setGcpRegion(dto.gcpRegion);
                    vn.setGcpZone(dto.gcpZone);
                    vn.setGcpNetworkTags(dto.gcpNetworkTags);
                    vn.setGcpCloudDnsPublicIPZoneId(dto.gcpCloudDnsPublicIPZoneId);
                    vn.setGcpCloudDnsPrivateIPZoneId(dto.gcpCloudDnsPrivateIPZoneId);

                    vn.setManagedNodesDirectory(dto.managedNodesDirectory);
                    vn.setEventServerNodeLabel(dto.eventServerNodeLabel);
                    vn.setGovernServerNodeLabel(dto.governServerNodeLabel);
                    vn.setNodesDirectoryDeployerMode(dto.nodesDirectoryDeployerMode);

                    vn.setFMVisibleURL(dto.fmVisibleURL);

                    // Persist and commit come before conversion, so the returned DTO reflects the
                    // saved entity.
                    rwt.getThreadEM().persist(vn);
                    rwt.commit();
                    return convertToDtoAndEnrich(vn, FMApp.getFMSettingsUnsafe());

            }
        }
    }

    /**
     * Copies the stored fields one by one. Tags are parsed from JSON, and inherited tags and the
     * AWS region are computed with the current FM settings.
     */
    private VirtualNetworkSettingsDTO convertToDto(VirtualNetwork vn) {
        VirtualNetworkSettingsDTO dto = new VirtualNetworkSettingsDTO();
        dto.id = vn.getId();
        dto.label = vn.getLabel();
        dto.description = vn.getDescription();
        dto.cloudTags = CloudTagList.fromJSON(vn.getCloudTags());
        dto.inheritedCloudTags = vn.getInheritedCloudTags(FMApp.getFMSettingsUnsafe());

        dto.mode = vn.getMode();
        dto.managedCidr = vn.getManagedCidr();
        dto.awsVpcId = vn.getAwsVpcId();
        // The region value comes from a call that is also given the FM settings, not from a plain
        // getter.
        dto.awsRegionId = vn.getAwsRegionOrSettingsDefault(FMApp.getFMSettingsUnsafe());
        dto.awsAvailabilityZone = vn.getAwsAvailabilityZone();
        dto.awsSubnetId = vn.getAwsSubnetId();
        dto.awsSecondSubnetId = vn.getAwsSecondSubnetId();
        dto.awsSecurityGroups = vn.getAwsSecurityGroups();
        dto.awsDefaultSecurityGroup = vn.getAwsDefaultSecurityGroup();
        dto.awsAssignPublicIP = vn.isAwsAssignPublicIP();
        dto.azureAssignPublicIP = vn.isAzureAssignPublicIP();
        dto.gcpAssignPublicIP = vn.isGcpAssignPublicIP();

        dto.managedNodesDirectory = vn.isManagedNodesDirectory();
        dto.eventServerNodeLabel = vn.getEventServerNodeLabel();
        dto.governServerNodeLabel = vn.getGovernServerNodeLabel();
        dto.nodesDirectoryDeployerMode = vn.getNodesDirectoryDeployerMode();

        dto.dnsStrategy = vn.getDnsStrategy();
        dto.contactMail = vn.getContactMail();
        dto.awsRoute53PrivateIPZoneId = vn.getAwsRoute53PrivateIPZoneId();
        dto.awsRoute53PublicIPZoneId = vn.getAwsRoute53PublicIPZoneId();
        dto.azureVnId = vn.getAzureVnId();
        dto.azureRgName = vn.getAzureRgName();
        dto.azureSubnet = vn.getAzureSubnet();
        dto.azureSecondSubnet = vn.getAzureSecondSubnet();
        dto.azureRgNameForCreatedResources = vn.getAzureRgNameForCreatedResources();
        dto.httpsStrategy = vn.getHttpsStrategy();
        dto.httpStrategy = vn.getHttpStrategy();
        dto.azureDnsZoneId = vn.getAzureDnsZoneId();
        dto.azurePrivateDnsZoneId = vn.getAzurePrivateDnsZoneId();
        dto.azureRegion = vn.getAzureRegion();

        dto.gcpProjectId = vn.getGcpProjectId();
        dto.gcpProjectIdForCreatedResources = vn.getGcpProjectIdForCreatedResources();
        dto.gcpNetwork = vn.getGcpNetwork();
        dto.gcpSubnetwork = vn.getGcpSubnetwork();
        dto.gcpRegion = vn.getGcpRegion();
        dto.gcpZone = vn.getGcpZone();
        dto.gcpNetworkTags = vn.getGcpNetworkTags();
        dto.gcpCloudDnsPublicIPZoneId = vn.getGcpCloudDnsPublicIPZoneId();
        dto.gcpCloudDnsPrivateIPZoneId = vn.getGcpCloudDnsPrivateIPZoneId();

        dto.fmVisibleURL = vn.getFMVisibleURL();
        return dto;
    }

    /**
     * Adds values that are not stored on the entity: peering facts from the cloud service, the
     * cloud account details and usage counts from two database queries.
     */
    private VirtualNetworkSettingsDTO convertToDtoAndEnrich(VirtualNetwork vn, FMSettings fmSettings) {
        VirtualNetworkSettingsDTO dto = convertToDto(vn);

        // hasPeering is true exactly when the cloud service returns a peering id, and peeringId is
        // null when it returns none.
        Optional<String> peering = cloudNetworkService.getPeeringId(vn.getTenant().getId(), vn);
        dto.needPeering = cloudNetworkService.needsPeering(vn.getTenant().getId(), vn);
        dto.hasPeering = peering.isPresent();
        dto.peeringId = peering.orElse(null);
        // The peering state enum is sent as its constant name string.
        dto.peeringState = vn.getPeeringState().name();

        // Account id, label and Azure tenant and subscription all come from the same
        // account-or-virtual-account lookup on the network.
        dto.accountId = vn.getCloudAccountOrVirtualCloudAccount().getId();
        dto.accountLabel = vn.getCloudAccountOrVirtualCloudAccount().getLabel();
        dto.azureTenantId = vn.getCloudAccountOrVirtualCloudAccount().getAzureTenantId();
        dto.azureSubscription = vn.getCloudAccountOrVirtualCloudAccount().getAzureSubscription();

        List<LogicalInstance> instanceList = dbService.listResults(LogicalInstance.class, "SELECT li from logicalinstance li where li.virtualNetwork=?1", vn);
        // Provisioned means the instance currently has a physical instance. Three instances with
        // one physical instance give nbInstances 3 and nbInstancesProvisioned 1.
        dto.nbInstances = instanceList.size();
        dto.nbInstancesProvisioned = filterProvisioned(instanceList).size();

        List<LogicalLoadBalancer> loadBalancerList = dbService.listResults(LogicalLoadBalancer.class, "SELECT llb from logicalloadbalancer llb where llb.virtualNetwork=?1", vn);
        dto.nbLoadBalancers = loadBalancerList.size();
        // Load balancers count as provisioned by the same rule, using their current physical load
        // balancer; the stream count is a long.
        dto.nbLoadBalancersProvisioned = loadBalancerList.stream().filter((lb) -> lb.getCurrentPhysicalLoadBalancer() != null).count();

        return dto;
    }

    /**
     * Returns a new list holding, in their original order, the instances whose current physical
     * instance is not null.
     */
    private static List<LogicalInstance> filterProvisioned(List<LogicalInstance> instanceList) {
        List<LogicalInstance> result = new ArrayList<>();
        for (LogicalInstance li : instanceList) {
            if (li.getCurrentPhysicalInstance() != null) {
                result.add(li);
            }
        }
        return result;
    }

    private static CommandResult virtualNetworkInUseError(@PrintFormat String errMsgFormat, Object... args) {
        CommandResult result = CommandResult.withSuccess(false);
        result.statusMessages.withFatal(FMServerCodes.ERR_VIRTUAL_NETWORK_IN_USE, String.format(errMsgFormat, args));
        return result;
    }

    private static String withDefaultVirtualNetworkLabel(AuthCtx authCtx, String label){
        // A label that is not blank is kept exactly as given. Null, empty or whitespace-only
        // labels get the dated default with the caller's identifier, using today's date.
        return StringUtils.isNotBlank(label) ? label :  "Virtual network created on " + DateTimeFormat.forPattern("MMM dd yyyy").print( DateTime.now() ) + " by " + authCtx.getIdentifier();
    }

}
