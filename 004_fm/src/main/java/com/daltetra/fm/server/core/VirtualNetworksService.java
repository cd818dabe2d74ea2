/*
 * Manages a tenant's virtual network records. It creates them through the cloud network service,
 * either directly or as a background future, and it lists, fetches, updates and deletes them.
 * Every DTO it returns goes through convertToDtoAndEnrich, which copies the entity's fields, adds
 * the configured AWS region and counts the logical instances attached to the network. Creation
 * picks the managed or unmanaged cloud path from the requested mode, and deletion refuses while
 * any logical instance still references the network. Updates and deletions run inside a read-write
 * transaction where commit is the last step, so an exception thrown earlier skips it.
 */
package com.daltetra.fm.server.core;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureServiceBase;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormat;
import com.daltetra.fm.cloud.CloudNetworkService;
import com.daltetra.fm.cloud.VirtualNetworkMetadata;
import com.daltetra.fm.futures.SimpleFMFutureThread;
import com.daltetra.fm.model.FMServerCodes;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.CloudTagList;
import com.daltetra.fm.model.published.CommandResult;
import com.daltetra.fm.model.published.ProtoVirtualNetworkDTO;
import com.daltetra.fm.model.published.VirtualNetworkSettingsDTO;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds no state of its own beyond the three Spring-injected collaborators, which the inner future
 * classes also reach through the enclosing instance.
 */
public class VirtualNetworksService {
    @Autowired
    private DatabaseAccessService dbService;
    @Autowired
    private CloudNetworkService cloudNetworkService;
    @Autowired
    private FutureServiceBase futureService;

    /**
     * Synchronous creation that dispatches on the requested mode. The two EXISTING_* modes share
     * the unmanaged path. Unlike the background path, the label is passed through exactly as
     * given, with no generated default.
     */
    public VirtualNetworkSettingsDTO createVirtualNetwork(String tenantId, ProtoVirtualNetworkDTO in) throws Exception {
        VirtualNetwork vn = null;
        switch(in.mode) {
            case FM_MANAGED:
                vn = cloudNetworkService.createManagedVirtualNetwork(tenantId, in);
                break;
            case EXISTING_MONOTENANT:
            case EXISTING_MULTITENANT_PUBLIC_IP:
                vn = cloudNetworkService.createUnmanagedVirtualNetwork(tenantId, in);
                break;
        }
        return convertToDtoAndEnrich(vn, FMApp.getFMSettingsUnsafe());
    }

    /**
     * Prefills a creation form according to server tenancy. A monotenant server proposes reusing
     * the existing cloud network identifiers that the cloud service reports for the tenant. Any
     * other tenancy asks for a server-managed network. Both variants turn on automatic AWS
     * security group creation with an empty explicit group list and default internet access to
     * YES.
     */
    public ProtoVirtualNetworkDTO getDefaultCreationValues(FMAuthCtx authCtx) {
        ProtoVirtualNetworkDTO result = new ProtoVirtualNetworkDTO();
        if (FMApp.getFMSettingsUnsafe().tenancy == FMSettings.FMTenancy.MONOTENANT) {
            result.mode = VirtualNetwork.VirtualNetworkMode.EXISTING_MONOTENANT;
            VirtualNetworkMetadata creationValues = cloudNetworkService.getDefaultCreationValues(authCtx.getTenantId());
            result.awsVpcId = creationValues.awsVpcId;
            result.awsSubnetId = creationValues.awsSubnetId;
            result.azureVnId = creationValues.azureVNId;
            // The DTO's subnet id field receives the subnet name from the metadata.
            result.azureSubnetId = creationValues.azureSubnetName;
            result.awsAutoCreateSecurityGroups = true;
            result.awsSecurityGroups = new ArrayList<>();
            result.gcpProjectId = creationValues.gcpProjectId;
            result.gcpNetwork = creationValues.gcpNetwork;
            result.gcpSubnetwork = creationValues.gcpSubnetwork;
            result.gcpNetworkTags = new ArrayList<>();
        } else {
            result.mode = VirtualNetwork.VirtualNetworkMode.FM_MANAGED;
            result.awsAutoCreateSecurityGroups = true;
            result.awsSecurityGroups = new ArrayList<>();
        }
        result.internetAccessMode = ProtoVirtualNetworkDTO.InternetAccessMode.YES;
        return result;
    }

    /**
     * Background job for creation. The superclass constructor supplies the owner and tenantId
     * fields that compute uses.
     */
    private class VirtualNetworkCreationThread extends SimpleFMFutureThread<VirtualNetworkSettingsDTO> {
        private final ProtoVirtualNetworkDTO dto;

        public VirtualNetworkCreationThread(FMAuthCtx authCtx, ProtoVirtualNetworkDTO dto) {
            super(dbService, authCtx, authCtx.getTenantId());
            this.dto = dto;
        }

        @Override
        protected VirtualNetworkSettingsDTO compute() throws Exception {
            // The caller's DTO is changed in place before dispatch, so the cloud service already
            // receives the generated label when the requested one is blank.
            dto.label = withDefaultVirtualNetworkLabel(owner, dto.label);
            VirtualNetwork vn = null;
            switch(dto.mode) {
                case FM_MANAGED:
                    vn = cloudNetworkService.createManagedVirtualNetwork(tenantId, dto);
                    break;
                case EXISTING_MONOTENANT:
                case EXISTING_MULTITENANT_PUBLIC_IP:
                    vn = cloudNetworkService.createUnmanagedVirtualNetwork(tenantId, dto);
                    break;
            }
            return convertToDtoAndEnrich(vn, FMApp.getFMSettingsUnsafe());
        }

        /**
         * Identifier and human-readable description that the future service attaches to this job.
         */
        public FuturePayload getPayload() {
            return FuturePayload.newSimple("create-virtual-network", "Create virtual network");
        }
    }

    /**
     * Wraps the creation in a future and returns immediately. The TypeToken carries the full
     * generic result type, which Java erasure would otherwise lose when the response is
     * (de)serialized.
     */
    public FutureResponse<VirtualNetworkSettingsDTO> startCreate(FMAuthCtx authCtx, ProtoVirtualNetworkDTO dto) throws Exception {
        VirtualNetworkCreationThread ft = new VirtualNetworkCreationThread(authCtx, dto);
        return futureService.runFuture(ft, 0, new TypeToken<FutureResponse<VirtualNetworkSettingsDTO>>(){});
    }

    private class VirtualNetworkDeletionThread extends SimpleFMFutureThread<CommandResult> {
        private final String vnId;
        private final boolean deleteAutogeneratedSecurityGroups;

        public VirtualNetworkDeletionThread(FMAuthCtx authCtx, String vnId, boolean deleteAutogeneratedSecurityGroups) {
            super(dbService, authCtx, authCtx.getTenantId());
            this.vnId = vnId;
            this.deleteAutogeneratedSecurityGroups = deleteAutogeneratedSecurityGroups;
        }

        @Override
        protected CommandResult compute() {
            // The usage check, the optional cloud cleanup and the entity removal all happen in one
            // transaction, so the check and the removal work on the same database session.
            try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
                // Throws IllegalArgumentException, which propagates out of compute, when the id is
                // unknown or belongs to another tenant.
                VirtualNetwork vn = getVirtualNetworkMandatory(tenantId, vnId);
                List<LogicalInstance> instanceList = dbService.listResults(LogicalInstance.class, "SELECT li from logicalinstance li where li.virtualNetwork=?1" , vn);
                // Only the first instance returned by the query is named. For example, with three
                // attached instances the message cites one label. A failure result is returned
                // rather than thrown, and since commit is never reached, nothing is changed.
                if (instanceList.size() > 0) {
                    String culpritInstance = instanceList.get(0).getLabel();
                    return virtualNetworkInUseError("The instance \"%s\" is using this virtual network. Only virtual networks without any usage can be deleted.", culpritInstance);
                } else {
                    // Virtual network not in use
                    CommandResult result = CommandResult.withSuccess(true);
                    // Cloud security groups are deleted before the entity is removed. Their status
                    // messages are merged into the successful result, which is returned alongside
                    // them.
                    if (deleteAutogeneratedSecurityGroups) {
                        result.statusMessages.mergeFrom(cloudNetworkService.deleteVirtualNetworkSecurityGroups(vn));
                    }
                    // Removal only takes effect through the commit on the next line.
                    rwt.getThreadEM().remove(vn);
                    rwt.commit();
                    return result;
                }
            }
        }

        public FuturePayload getPayload() {
            return FuturePayload.newSimple("create-virtual-network", "Create virtual network");
        }
    }

    /**
     * Same future pattern as startCreate, with a CommandResult as the payload type.
     */
    public FutureResponse<CommandResult> startDelete(FMAuthCtx authCtx, String virtualNetworkId, boolean deleteAutogeneratedSecurityGroups) throws Exception {
        VirtualNetworkDeletionThread ft = new VirtualNetworkDeletionThread(authCtx, virtualNetworkId, deleteAutogeneratedSecurityGroups);
        return futureService.runFuture(ft, 0, new TypeToken<FutureResponse<CommandResult>>(){});
    }

    /**
     * Settings are read once and reused for every network. Each enrichment still runs its own
     * instance query, so the number of queries grows with the number of networks.
     */
    public List<VirtualNetworkSettingsDTO> list(String tenantId) {
        List<VirtualNetworkSettingsDTO> ret = new ArrayList<>();
        FMSettings fmSettings = FMApp.getFMSettingsUnsafe();
        for (VirtualNetwork vn: dbService.listResults(VirtualNetwork.class, "SELECT vn from virtualnetwork vn where vn.tenant.id=?1", tenantId)) {
            ret.add(convertToDtoAndEnrich(vn, fmSettings));
        }
        return ret;
    }

    public VirtualNetworkSettingsDTO getVirtualNetworkDTO(String tenantId, String vnId) {
        VirtualNetwork vn = getVirtualNetworkMandatory(tenantId, vnId);
        return convertToDtoAndEnrich(vn, FMApp.getFMSettingsUnsafe());
    }

    /**
     * The query filters on both id and tenant, so a network owned by another tenant is reported as
     * unknown instead of being returned. The assert only runs when JVM assertions are enabled.
     */
    public VirtualNetwork getVirtualNetworkMandatory(String tenantId, String vnId) {
        VirtualNetwork vn = dbService.getSingleResult(VirtualNetwork.class, "SELECT vn from virtualnetwork vn where vn.id=?1 and vn.tenant.id=?2", vnId, tenantId);
        if (vn == null) throw new IllegalArgumentException(String.format("Unknown virtual network: tenantId=%s vnId=%s", tenantId, vnId));
        assert vn.getTenant().getId().equals(tenantId);
        return vn;
    }

    /**
     * Looks the network up by primary key alone, then checks ownership explicitly. A tenant
     * mismatch raises UnauthorizedException before any validation or change is made.
     */
    public VirtualNetworkSettingsDTO saveVirtualNetwork(AuthCtx authCtx, String tenantId, String virtualNetworkId, VirtualNetworkSettingsDTO dto) throws UnauthorizedException {
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            VirtualNetwork vn = dbService.getThreadEM().find(VirtualNetwork.class, virtualNetworkId);
            if (!vn.getTenant().getId().equals(tenantId)) throw new UnauthorizedException("Forbidden", "forbidden");
            // Cloud-specific validation runs before any field is copied, so a rejection leaves the
            // managed entity untouched.
            cloudNetworkService.validateSettings(vn, dto);
            switch (vn.getMode()) {
                case FM_MANAGED:
                case EXISTING_MONOTENANT:
                case EXISTING_MULTITENANT_PUBLIC_IP:
                    break; // nothing to check
            }

            // Managed cloud DNS cannot be combined with Let's Encrypt HTTPS. This is checked
            // before the setters for the same reason as the validation above.
            if (dto.dnsStrategy == VirtualNetwork.DNSStrategy.FM_MANAGED_CLOUD_DNS_SERVICE && dto.httpsStrategy == VirtualNetwork.HTTPSStrategy.LETSENCRYPT) {
                throw new IllegalArgumentException("Let's Encrypt cannot be used with this DNS strategy");
            }

            // A blank or null label is replaced by the generated default, which is built from the
            // caller's identifier.
            vn.setLabel(withDefaultVirtualNetworkLabel(authCtx, dto.label));
            vn.setDescription(dto.description);
            // Cloud tags are stored as a JSON string. convertToDto parses them back with
            // CloudTagList.fromJSON.
            vn.setCloudTags(CloudTagList.toJSON(dto.cloudTags));
            vn.setAwsSecurityGroups(dto.awsSecurityGroups);
            vn.setAwsAssignPublicIP(dto.awsAssignPublicIP);
            vn.setAzureAssignPublicIP(dto.azureAssignPublicIP);
            vn.setGcpAssignPublicIP(dto.gcpAssignPublicIP);
            vn.setDnsStrategy(dto.dnsStrategy);
            vn.setContactMail(dto.contactMail);
            vn.setAwsRoute53PublicIPZoneId(dto.awsRoute53PublicIPZoneId);
            vn.setAwsRoute53PrivateIPZoneId(dto.awsRoute53PrivateIPZoneId);
            vn.setAzureVnId(dto.azureVnId);
            vn.setAzureRgName(dto.azureRgName);
            vn.setAzureSubnet(dto.azureSubnet);
            vn.setAzureRgNameForCreatedResources(dto.azureRgNameForCreatedResources);
            vn.setHttpsStrategy(dto.httpsStrategy);
            vn.setHttpStrategy(dto.httpStrategy);
            vn.setAzureDnsZoneId(dto.azureDnsZoneId);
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
            // The DTO is built only after commit, so it reflects the saved values together with
            // fresh instance counts.
            rwt.getThreadEM().persist(vn);
            rwt.commit();
            return convertToDtoAndEnrich(vn, FMApp.getFMSettingsUnsafe());
        }
    }

    /**
     * Copies the entity field by field. Mode, managedCidr, awsVpcId, awsAvailabilityZone,
     * awsSubnetId and awsDefaultSecurityGroup are read here but never written by
     * saveVirtualNetwork, so within this class they are fixed once the network is created.
     */
    private VirtualNetworkSettingsDTO convertToDto(VirtualNetwork vn) {
        VirtualNetworkSettingsDTO dto = new VirtualNetworkSettingsDTO();
        dto.id = vn.getId();
        dto.label = vn.getLabel();
        dto.description = vn.getDescription();
        dto.cloudTags = CloudTagList.fromJSON(vn.getCloudTags());
        dto.mode = vn.getMode();
        dto.managedCidr = vn.getManagedCidr();
        dto.awsVpcId = vn.getAwsVpcId();
        dto.awsAvailabilityZone = vn.getAwsAvailabilityZone();
        dto.awsSubnetId = vn.getAwsSubnetId();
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
        dto.azureVnId =vn.getAzureVnId();
        dto.azureRgName = vn.getAzureRgName();
        dto.azureSubnet = vn.getAzureSubnet();
        dto.azureRgNameForCreatedResources = vn.getAzureRgNameForCreatedResources();
        dto.httpsStrategy = vn.getHttpsStrategy();
        dto.httpStrategy = vn.getHttpStrategy();
        dto.azureDnsZoneId = vn.getAzureDnsZoneId();
        dto.gcpProjectId = vn.getGcpProjectId();
        dto.gcpProjectIdForCreatedResources = vn.getGcpProjectIdForCreatedResources();
        dto.gcpNetwork = vn.getGcpNetwork();
        dto.gcpSubnetwork = vn.getGcpSubnetwork();
        dto.gcpRegion = vn.getGcpRegion();
        dto.gcpZone = vn.getGcpZone();
        dto.gcpNetworkTags = vn.getGcpNetworkTags();
        dto.gcpCloudDnsPublicIPZoneId = vn.getGcpCloudDnsPublicIPZoneId();
        dto.gcpCloudDnsPrivateIPZoneId = vn.getGcpCloudDnsPrivateIPZoneId();
        return dto;
    }

    /**
     * Adds values that the entity does not hold. awsRegionId is set only when AWS settings exist
     * and otherwise keeps the DTO's default. For example, with three attached instances of which
     * one has a current physical instance, nbInstances is 3 and nbInstancesProvisioned is 1.
     */
    private VirtualNetworkSettingsDTO convertToDtoAndEnrich(VirtualNetwork vn, FMSettings fmSettings) {
        VirtualNetworkSettingsDTO dto = convertToDto(vn);
        if(fmSettings.awsSettings != null) {
            dto.awsRegionId = fmSettings.awsSettings.regionId;
        }
        List<LogicalInstance> instanceList = dbService.listResults(LogicalInstance.class, "SELECT li from logicalinstance li where li.virtualNetwork=?1" , vn);
        dto.nbInstances = instanceList.size();
        dto.nbInstancesProvisioned = filterProvisioned(instanceList).size();
        return dto;
    }

    /**
     * Returns a new list of the instances that have a current physical instance; the input list is
     * not modified.
     */
    private static List<LogicalInstance> filterProvisioned(List<LogicalInstance> instanceList) {
        List<LogicalInstance> result = new ArrayList<>();
        for (LogicalInstance li: instanceList) {
            if (li.getCurrentPhysicalInstance() != null) {
                result.add(li);
            }
        }
        return result;
    }

    /**
     * Builds a failed CommandResult carrying one fatal message under the in-use error code. The
     * text is produced by applying String.format to the format and args.
     */
    private static CommandResult virtualNetworkInUseError(String errMsgFormat, Object... args) {
        CommandResult result = CommandResult.withSuccess(false);
        result.statusMessages.withFatal(FMServerCodes.ERR_VIRTUAL_NETWORK_IN_USE, String.format(errMsgFormat, args));
        return result;
    }

    /**
     * A label counts as missing when StringUtils.isNotBlank fails, which covers null, empty and
     * whitespace-only values. The generated text combines the current date (abbreviated month,
     * two-digit day, four-digit year, in the JVM's default zone and locale) with the caller's
     * identifier.
     */
    private static String withDefaultVirtualNetworkLabel(AuthCtx authCtx, String label) {
        return StringUtils.isNotBlank(label) ? label : "Virtual network created on " + DateTimeFormat.forPattern("MMM dd yyyy").print(DateTime.now()) + " by " + authCtx.getIdentifier();
    }
}
