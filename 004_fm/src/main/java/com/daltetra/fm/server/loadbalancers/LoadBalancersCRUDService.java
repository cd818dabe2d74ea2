/*
 * Manages logical load balancers stored in the database: listing, creating, updating, reading,
 * reporting status and deleting them, and mapping logical instances to each balancer under a
 * hostname. create and save first validate input against the cloud named in the FM settings.
 * Inside a read-write transaction they then reject any instance already mapped to a different
 * balancer, before writing the entity and its node mappings. Every method returning a
 * LoadBalancerDTO builds it with convertToDTO, which hides inactive mappings and can also fill in
 * DNS zone names. getLoadBalancerMand is the tenant-scoped lookup behind the single-balancer
 * methods; it also attaches the physical load balancer, whose presence marks the balancer as
 * provisioned and blocks deletion.
 */
package com.daltetra.fm.server.loadbalancers;

import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.server.api.PublicAPICodes;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.fm.cloud.DNSservice;
import com.daltetra.fm.model.db.CertificateMode;
import com.daltetra.fm.model.db.LoadBalancerNodeMapping;
import com.daltetra.fm.model.db.LoadBalancerPublicIPMode;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.LogicalLoadBalancer;
import com.daltetra.fm.model.db.PhysicalLoadBalancer;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.CloudTagList;
import com.daltetra.fm.model.published.CommandResult;
import com.daltetra.fm.model.published.LoadBalancerDTO;
import com.daltetra.fm.model.published.LoadBalancerLogicalStatus;
import com.daltetra.fm.model.published.LoadBalancerNodeMappingDTO;
import com.daltetra.fm.model.published.ProtoLoadBalancer;
import com.daltetra.fm.model.published.ProtoLoadBalancerNodeMapping;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.core.FMFutureResponse;
import com.daltetra.fm.server.core.FMFutureService;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.instances.InstancesCRUDService;
import com.daltetra.fm.server.instances.InstancesHelper;
import com.daltetra.fm.utils.APIInputValidator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LoadBalancersCRUDService {

    private static final DKULogger logger = DKULogger.getLogger("fm.lb");

    /**
     * Database access used for every query, entity lookup and read-write transaction in this
     * service.
     */
    private final DatabaseAccessService dbService;
    private final FMFutureService futureService;
    /**
     * Used only to resolve instance labels for the "already associated" error messages.
     */
    private final InstancesCRUDService instancesCRUDService;
    /**
     * Supplies the public and private DNS zone domains of a virtual network when a DTO is built
     * with populateDNS set.
     */
    private final DNSservice dnsService;
    /**
     * Source of the FM settings, whose cloud field selects the validation rules and which are
     * passed when computing inherited cloud tags.
     */
    private final FMApp fmApp;

    @Autowired
    public LoadBalancersCRUDService(
        DatabaseAccessService dbService,
        FMFutureService futureService,
        InstancesCRUDService instancesCRUDService,
        DNSservice dnsService,
        FMApp fmApp) {
        this.dbService = dbService;
        this.futureService = futureService;
        this.instancesCRUDService = instancesCRUDService;
        this.dnsService = dnsService;
        this.fmApp = fmApp;
    }

    /**
     * Lists all balancers of the tenant without DNS zones, so no DNS service call is made per
     * balancer. The tenant must exist; this is only asserted, so with assertions disabled a
     * missing tenant is passed to the query as null.
     */
    public List<LoadBalancerDTO> list(String tenantId) {
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
        assert tenant != null;
        List<LoadBalancerDTO> ret = new ArrayList<>();
        for (LogicalLoadBalancer lb : dbService.listResults(LogicalLoadBalancer.class,
            "SELECT lb from logicalloadbalancer lb where lb.tenant=?1", tenant)) {
            ret.add(convertToDTO(lb, false));
        }
        return ret;
    }

    /**
     * Same DTO conversion as the tenant listing, without DNS zones, over the balancers attached to
     * the given network.
     */
    public List<LoadBalancerDTO> list(VirtualNetwork virtualNetwork) {
        return listInternal(virtualNetwork).stream()
            .map(lb -> convertToDTO(lb, false))
            .collect(Collectors.toList());
    }

    /**
     * Returns the entities themselves rather than DTOs, for callers that need the balancers'
     * persistent state.
     */
    public List<LogicalLoadBalancer> listInternal(VirtualNetwork virtualNetwork) {
        return dbService.listResults(LogicalLoadBalancer.class,
            "SELECT lb from logicalloadbalancer lb where lb.virtualNetwork=?1", virtualNetwork);
    }

    /**
     * Builds a new balancer from the proto; the proto's node list is read directly, so it must not
     * be null.
     */
    public LoadBalancerDTO create(String tenantId, ProtoLoadBalancer plb) {
        APIInputValidator.checkNotBlank(plb.name, "Load balancer name is null");
        APIInputValidator.checkNotBlank(plb.virtualNetworkId, "Load balancer virtual network id is null");
        APIInputValidator.checkNotNull(plb.certificateMode, "Load balancer certificate mode is null");


        FMSettings settings = fmApp.getFMSettings();
        // Required fields depend on the cloud. On Azure, tier and public IP mode are mandatory;
        // AZURE_SECRET_ID needs a secret id and STATIC_PUBLIC_IP needs a public IP id. On AWS,
        // only AWS_ARN needs an ARN. For example, an AWS request with mode AWS_ARN and a blank ARN
        // is rejected here. Any other cloud throws before anything is written.
        switch (settings.cloud) {
            case AZURE:
                APIInputValidator.checkNotNull(plb.tier, "Load balancer type is null");
                APIInputValidator.checkNotNull(plb.publicIpMode, "Load balancer public ip mode is null");
                if (plb.certificateMode == CertificateMode.AZURE_SECRET_ID) {
                    APIInputValidator.checkNotBlank(plb.azureCertificateSecretId, "Load balancer certificate secret id is null");
                }
                if (plb.publicIpMode == LoadBalancerPublicIPMode.STATIC_PUBLIC_IP) {
                    APIInputValidator.checkNotBlank(plb.azurePublicIPID, "Load balancer public IP id is null");
                }
                break;
            case AWS:
                if (plb.certificateMode == CertificateMode.AWS_ARN) {
                    APIInputValidator.checkNotBlank(plb.awsCertificateARN, "Load balancer AWS certificate ARN is null");
                }
                break;
            default:
                throw new IllegalStateException("Load balancer not supported for cloud type: " + settings.cloud);
        }

        LogicalLoadBalancer lb = new LogicalLoadBalancer();
        // The id is "lb-" followed by 12 generated characters.
        lb.setId("lb-" + SecretKeyGenerator.generate(12));
        lb.setName(plb.name);
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            // Each requested instance must have no mapping to any balancer, whatever its status.
            // The label lookup runs for every node even when the check passes, because the message
            // string is built before checkArgument is called.
            plb.nodes.forEach(protoNodeMapping -> APIInputValidator.checkArgument(getLoadBalancer(protoNodeMapping.instanceId).isEmpty(),
                PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Instance '" + instancesCRUDService.getInternal(tenantId, protoNodeMapping.instanceId).getLabel() + "' already associated to another load balancer"));
            // The query filters on name only, so a name must be unique across all tenants, not
            // just this one.
            List<LogicalLoadBalancer> existingLBs = dbService.listResults(LogicalLoadBalancer.class, "SELECT lb from logicalloadbalancer lb where lb.name=?1", plb.name);
            APIInputValidator.checkArgument(existingLBs.isEmpty(), PublicAPICodes.ERR_PUBLICAPI_EMPTY_PARAMETER, "Load balancer name is already in use");
            Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
            assert tenant != null;
            lb.setTenant(tenant);
            VirtualNetwork vn = dbService.getThreadEM().find(VirtualNetwork.class, plb.virtualNetworkId);
            APIInputValidator.checkNotNull(vn, "Virtual network '" + plb.virtualNetworkId + "' doesn't exist.");
            // A network owned by another tenant gets the same "doesn't exist" message as a missing
            // one.
            APIInputValidator.checkArgument(vn.getTenant().getId().equals(tenant.getId()),
                PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Virtual network '" + plb.virtualNetworkId + "' doesn't exist.");
            lb.setVirtualNetwork(vn);
            lb.setCloudTags(CloudTagList.toJSON(plb.cloudTags));
            lb.setDescription(plb.description);
            lb.setTier(plb.tier);
            lb.setCertificateMode(plb.certificateMode);
            lb.setAwsCertificateARN(plb.awsCertificateARN);
            lb.setAzureCertificateSecretId(plb.azureCertificateSecretId);
            lb.setPublicIpMode(plb.publicIpMode);
            lb.setAzurePublicIPID(plb.azurePublicIPID);
            // The tenant must already be set at this point, because createEntity resolves each
            // instance through lb.getTenant().
            dbService.getThreadEM().persist(lb);
            lb.setLoadBalancerNodeMapping(plb.nodes.stream().map(n -> createEntity(n, lb)).collect(Collectors.toSet()));
            rwt.commit();
            return convertToDTO(lb, true);
        }
    }

    /**
     * Looks up the mapping by instance id alone, across all balancers and statuses; empty when the
     * instance has no mapping.
     */
    public Optional<LogicalLoadBalancer> getLoadBalancer(String logicalInstanceId) {
        LoadBalancerNodeMapping mapping = dbService.getSingleResult(LoadBalancerNodeMapping.class,
            "SELECT lbm from loadbalancernodemapping lbm where lbm.logicalInstance.id = ?1", logicalInstanceId);
        return Optional.ofNullable(mapping)
            .map(LoadBalancerNodeMapping::getLogicalLoadBalancer);
    }

    /**
     * Updates an existing balancer from a full DTO. provisionedNodeIdSet holds mapping ids, not
     * instance ids, and decides whether a dropped mapping is deactivated or deleted. The name is
     * never copied from the DTO, so the stored name is kept.
     */
    public LoadBalancerDTO save(String tenantId, LoadBalancerDTO loadBalancerDTO, Set<String> provisionedNodeIdSet) {
        APIInputValidator.checkNotBlank(loadBalancerDTO.name, "Load balancer name is null");
        APIInputValidator.checkNotBlank(loadBalancerDTO.virtualNetworkId, "Load balancer virtual network id is null");
        APIInputValidator.checkNotNull(loadBalancerDTO.certificateMode, "Load balancer certificate mode is null");


        // Same per-cloud rules as in create.
        FMSettings settings = fmApp.getFMSettings();
        switch (settings.cloud) {
            case AZURE:
                APIInputValidator.checkNotNull(loadBalancerDTO.tier, "Load balancer type is null");
                APIInputValidator.checkNotNull(loadBalancerDTO.publicIpMode, "Load balancer public ip mode is null");
                if (loadBalancerDTO.certificateMode == CertificateMode.AZURE_SECRET_ID) {
                    APIInputValidator.checkNotBlank(loadBalancerDTO.azureCertificateSecretId, "Load balancer certificate secret id is null");
                }
                if (loadBalancerDTO.publicIpMode == LoadBalancerPublicIPMode.STATIC_PUBLIC_IP) {
                    APIInputValidator.checkNotBlank(loadBalancerDTO.azurePublicIPID, "Load balancer public IP id is null");
                }
                break;
            case AWS:
                if (loadBalancerDTO.certificateMode == CertificateMode.AWS_ARN) {
                    APIInputValidator.checkNotBlank(loadBalancerDTO.awsCertificateARN, "Load balancer AWS certificate ARN is null");
                }
                break;
            default:
                throw new IllegalStateException("Load balancer not supported for cloud type: " + settings.cloud);
        }

        LogicalLoadBalancer lb = getLoadBalancerMand(tenantId, loadBalancerDTO.id);
        lb.setDescription(loadBalancerDTO.description);
        // Snapshot of the current mappings keyed by mapping id. The loop below removes every entry
        // that is kept, so whatever remains afterwards is what the DTO dropped.
        Map<String, LoadBalancerNodeMapping> oldLBNodeMapping = lb.getLoadBalancerNodeMapping().stream()
            .collect(Collectors.toMap(LoadBalancerNodeMapping::getId, Function.identity()));

        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction(true)) {
            // An instance passes if it has no mapping or is mapped to this same balancer
            // (orElse(true) covers the unmapped case). For example, an instance mapped to lb-B
            // fails when saving lb-A.
            loadBalancerDTO.nodes.forEach(protoNodeMapping -> APIInputValidator.checkArgument(
                getLoadBalancer(protoNodeMapping.instanceId)
                    .map(LogicalLoadBalancer::getId)
                    .map(loadBalancerDTO.id::equals)
                    .orElse(true),
                PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Instance '" + instancesCRUDService.getInternal(tenantId, protoNodeMapping.instanceId).getLabel() + "' already associated to another load balancer"));
            Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
            assert tenant != null;
            lb.setTenant(tenant);
            VirtualNetwork vn = dbService.getThreadEM().find(VirtualNetwork.class, loadBalancerDTO.virtualNetworkId);
            APIInputValidator.checkNotNull(vn, "Virtual network '" + loadBalancerDTO.virtualNetworkId + "' doesn't exist.");
            APIInputValidator.checkArgument(vn.getTenant().getId().equals(tenant.getId()),
                PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Virtual network '" + loadBalancerDTO.virtualNetworkId + "' doesn't exist.");
            lb.setVirtualNetwork(vn);
            lb.setTier(loadBalancerDTO.tier);
            lb.setCloudTags(CloudTagList.toJSON(loadBalancerDTO.cloudTags));

            Set<LoadBalancerNodeMapping> loadBalancerNodeMappings = new HashSet<>();
            for (LoadBalancerNodeMappingDTO node : loadBalancerDTO.nodes) {
                LogicalInstance instance = InstancesHelper.getInstanceMandatory(dbService, lb.getTenant().getId(), node.instanceId);
                // Reusing an existing mapping for the same balancer and instance keeps its id. The
                // provisioned-id set and the snapshot both depend on those ids staying the same.
                LoadBalancerNodeMapping loadBalancerNodeMapping = getLoadBalancerMapping(lb.getId(), node.instanceId);
                if (loadBalancerNodeMapping == null) {
                    loadBalancerNodeMapping =  new LoadBalancerNodeMapping();
                    loadBalancerNodeMapping.setLogicalInstance(instance);
                    loadBalancerNodeMapping.setLogicalLoadBalancer(lb);
                    loadBalancerNodeMapping.setId("lb-node-mapping-" + SecretKeyGenerator.generate(12));
                } else {
                    oldLBNodeMapping.remove(loadBalancerNodeMapping.getId());
                    // A mapping that was deactivated by an earlier save becomes active again when
                    // its instance reappears in the DTO.
                    loadBalancerNodeMapping.setStatus(LoadBalancerNodeMapping.Status.ACTIVE);
                }
                // The hostname is overwritten for reused and new mappings alike.
                loadBalancerNodeMapping.setSubdomainOrFQDN(node.hostname);
                loadBalancerNodeMappings.add(loadBalancerNodeMapping);
            }
            lb.setLoadBalancerNodeMapping(loadBalancerNodeMappings);
            lb.setCertificateMode(loadBalancerDTO.certificateMode);
            lb.setAwsCertificateARN(loadBalancerDTO.awsCertificateARN);
            lb.setAzureCertificateSecretId(loadBalancerDTO.azureCertificateSecretId);
            lb.setPublicIpMode(loadBalancerDTO.publicIpMode);
            lb.setAzurePublicIPID(loadBalancerDTO.azurePublicIPID);

            dbService.getThreadEM().persist(lb);

            // Mappings dropped from the DTO: still-provisioned ones are only deactivated, the others are removed
            for (LoadBalancerNodeMapping node : oldLBNodeMapping.values()) {
                // Example: old mappings m1 and m2, the DTO keeps only m1's instance, and
                // provisionedNodeIdSet contains m2. Then m2 is set INACTIVE and kept, and
                // convertToDTO hides it from now on. Had the set been empty, m2 would be deleted.
                if (provisionedNodeIdSet.contains(node.getId())) {
                    node.setStatus(LoadBalancerNodeMapping.Status.INACTIVE);
                    dbService.getThreadEM().persist(node);
                } else {
                    LogicalInstance instance = node.getLogicalInstance();
                    dbService.getThreadEM().remove(node);
                }
            }
            rwt.commit();
            return convertToDTO(lb, true);
        }
    }

    /**
     * Includes DNS zones, unlike the list methods.
     */
    public LoadBalancerDTO get(String tenantId, String loadBalancerId) {
        LogicalLoadBalancer lb = getLoadBalancerMand(tenantId, loadBalancerId);

        return convertToDTO(lb, true);
    }

    /**
     * Returns null when no physical balancer references this logical one; the status and delete
     * paths treat that as not provisioned.
     */
    public PhysicalLoadBalancer getPhysicalLoadBalancer(LogicalLoadBalancer logicalLoadBalancer) {
        return dbService.getSingleResult(PhysicalLoadBalancer.class, "SELECT pi from physicalloadbalancer pi where pi.logicalLoadBalancer=?1", logicalLoadBalancer);
    }

    /**
     * Combines the provisioning state with the latest background job for this balancer.
     */
    public LoadBalancerLogicalStatus getLogicalLoadBalancerStatus(String tenantId, String loadBalancerId) {
        LogicalLoadBalancer loadBalancer = getLoadBalancerMand(tenantId, loadBalancerId);
        // Keeps updates whose source object is this balancer and sorts them by start time in
        // descending order, so the most recent job comes first. It is null when no update exists.
        FMFutureResponse job = futureService.getUpdates().stream()
            .filter(u -> u.sourceObjectId != null && u.sourceObjectId.equals(loadBalancerId))
            .sorted((u1, u2) -> Long.compare(u2.startTime, u1.startTime))
            .findFirst().orElse(null);
        // getCurrentPhysicalLoadBalancer is set by getLoadBalancerMand above, so it reflects the
        // database at the time of the call.
        return new LoadBalancerLogicalStatus(
            loadBalancer.getCurrentPhysicalLoadBalancer() != null ? LoadBalancerDTO.PhysicalStatus.PROVISIONED : LoadBalancerDTO.PhysicalStatus.NOT_PROVISIONED,
            job);
    }

    /**
     * Only reads the entity, so it can run both inside and outside a transaction.
     */
    private LoadBalancerDTO convertToDTO(LogicalLoadBalancer loadBalancer, boolean populateDNS) {
        LoadBalancerDTO lbdto = new LoadBalancerDTO();
        VirtualNetwork vn = loadBalancer.getVirtualNetwork();
        lbdto.id = loadBalancer.getId();
        lbdto.name = loadBalancer.getName();
        lbdto.description = loadBalancer.getDescription();
        lbdto.tier = loadBalancer.getTier();
        lbdto.virtualNetworkId = vn.getId();
        // Falls back to the network id when the label is blank, so the label shown is never empty.
        lbdto.virtualNetworkLabel = StringUtils.isBlank(vn.getLabel()) ? vn.getId() : vn.getLabel();
        lbdto.cloudTags = CloudTagList.fromJSON(loadBalancer.getCloudTags());
        lbdto.inheritedCloudTags = loadBalancer.getInheritedCloudTags(fmApp.getFMSettings());
        // INACTIVE mappings, which are kept only because they are still provisioned, are left out
        // of the DTO. A save of this DTO would therefore drop them again.
        lbdto.nodes = loadBalancer.getLoadBalancerNodeMapping().stream()
            .filter(m -> m.getStatus() != LoadBalancerNodeMapping.Status.INACTIVE)
            .map(m -> new LoadBalancerNodeMappingDTO(m.getSubdomainOrFQDN(), m.getLogicalInstance().getId()))
            .collect(Collectors.toSet());
        lbdto.certificateMode = loadBalancer.getCertificateMode();
        lbdto.awsCertificateARN = loadBalancer.getAwsCertificateARN();
        lbdto.azureCertificateSecretId = loadBalancer.getAzureCertificateSecretId();
        lbdto.publicIpMode = loadBalancer.getPublicIpMode();
        lbdto.azurePublicIPID = loadBalancer.getAzurePublicIPID();
        if (populateDNS) {
            lbdto.publicDnsZone = dnsService.getPublicDNSZoneDomain(vn);
            lbdto.privateDnsZone = dnsService.getPrivateDNSZoneDomain(vn);
        }
        return lbdto;
    }

    /**
     * The instance is resolved within the balancer's tenant, so the balancer's tenant must be set
     * first; otherwise getTenant() here would be null.
     */
    private LoadBalancerNodeMapping toEntity(
        ProtoLoadBalancerNodeMapping protoLoadBalancerNodeMapping, String id, LogicalLoadBalancer loadBalancer) {
        LoadBalancerNodeMapping loadBalancerNodeMapping = new LoadBalancerNodeMapping();
        loadBalancerNodeMapping.setLogicalLoadBalancer(loadBalancer);
        loadBalancerNodeMapping.setId(id);
        loadBalancerNodeMapping.setSubdomainOrFQDN(protoLoadBalancerNodeMapping.hostname);
        loadBalancerNodeMapping.setLogicalInstance(InstancesHelper.getInstanceMandatory(dbService, loadBalancer.getTenant().getId(), protoLoadBalancerNodeMapping.instanceId));
        return loadBalancerNodeMapping;
    }

    /**
     * Gives each new mapping an id of "lb-node-mapping-" plus 12 generated characters, the same
     * format that save uses.
     */
    private LoadBalancerNodeMapping createEntity(
        ProtoLoadBalancerNodeMapping protoLoadBalancerNodeMapping, LogicalLoadBalancer loadBalancer) {
        return toEntity(protoLoadBalancerNodeMapping, "lb-node-mapping-" + SecretKeyGenerator.generate(12), loadBalancer);
    }

    /**
     * Matching on both tenant id and balancer id means a balancer of another tenant is reported as
     * unknown. The result also carries its current physical load balancer, or null.
     */
    public LogicalLoadBalancer getLoadBalancerMand(String tenantId, String loadBalancerId) {
        LogicalLoadBalancer lb = dbService.getSingleResult(LogicalLoadBalancer.class,
            "SELECT lb from logicalloadbalancer lb where lb.tenant.id = ?1 AND lb.id = ?2",
            tenantId, loadBalancerId);
        if (lb == null) {
            throw new IllegalStateException(String.format("Unknown or missing load balancer: %s.%s",
                tenantId, loadBalancerId));
        }
        lb.setCurrentPhysicalLoadBalancer(getPhysicalLoadBalancer(lb));
        return lb;
    }

    /**
     * Finds the mapping of one instance within one balancer; null when the instance is not mapped
     * to it.
     */
    private LoadBalancerNodeMapping getLoadBalancerMapping(String loadBalancerId, String instanceId) {
        return dbService.getSingleResult(LoadBalancerNodeMapping.class,
            "SELECT lbm from loadbalancernodemapping lbm where lbm.logicalInstance.id = ?1 AND lbm.logicalLoadBalancer.id = ?2",
            instanceId, loadBalancerId);
    }

    /**
     * Returns other balancers that share at least one subdomain or FQDN with the given one. For
     * example, if lb-A maps "app" and lb-B also maps "app", calling this with lb-A returns lb-B.
     * Mapping status and tenant are not considered.
     */
    public List<LogicalLoadBalancer> getLoadBalancersWithConflictingSubdomainOrFQDN(String loadBalancerId) {
        return dbService.listResults(LogicalLoadBalancer.class, "" +
            "    SELECT llb FROM logicalloadbalancer llb\n" +
            "        WHERE llb.id <> ?1\n" +
            "        AND EXISTS (\n" +
            "            SELECT 1 FROM loadbalancernodemapping lbnm1, loadbalancernodemapping lbnm2\n" +
            "            WHERE lbnm1.logicalLoadBalancer.id = llb.id\n" +
            "            AND lbnm2.logicalLoadBalancer.id = ?1\n" +
            "            AND lbnm1.subdomainOrFQDN  = lbnm2.subdomainOrFQDN)\n", loadBalancerId);
    }

    public CommandResult deleteLoadBalancer(String tenantId, String loadBalancerId, DKUtils.SmartLogTailBuilder smartLogTail) {
        // The transaction is shared by the success path and the catch block, and each of them
        // commits it.
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            CommandResult result;
            Tenant tenant = rwt.getThreadEM().find(Tenant.class, tenantId);
            assert tenant != null;
            LogicalLoadBalancer lb = getLoadBalancerMand(tenantId, loadBalancerId);
            // Reports a single progress step while the removal runs.
            try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement deletingLBStep = FutureProgress.pushAutoCloseableState("Deleting node mappings", 1, FutureProgressState.StateUnit.SIZE, 1.)) {
                PhysicalLoadBalancer pi = lb.getCurrentPhysicalLoadBalancer();
                // A provisioned balancer is refused. The exception thrown here is caught below, so
                // the caller receives a failed CommandResult instead of an exception.
                if (pi != null) {
                    throw new IllegalStateException("Load balancer is currently provisioned. Deprovision it first to delete it.");
                } else {
                    rwt.getThreadEM().remove(lb);
                    rwt.commit();

                    result = CommandResult.withSuccess(true);
                }
            } catch (Exception e) {
                logger.error("Could not delete physical LB.", e);
                logger.info("Saving current LB physical state: " + lb.getCurrentPhysicalLoadBalancer());
                rwt.getThreadEM().persist(lb);
                rwt.commit();
                CommandResult commandResult = CommandResult.withSuccess(false);
                commandResult.statusMessages.withError(LoadBalancerCodes.LOAD_BALANCER_DELETE_ERROR, e.getMessage());
                return commandResult;
            }
            return result;
        }
    }
}
