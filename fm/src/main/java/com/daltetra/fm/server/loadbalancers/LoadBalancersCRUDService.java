/*
 * Manages tenant load balancer records. Requests are first validated against the configured cloud
 * (AWS or Azure). Logical load balancer entities and their instance-to-hostname node mappings are
 * then created or updated inside read-write transactions, and entities are converted to DTOs for
 * callers. Lookups by id go through getLoadBalancerMand, which also attaches the physical load
 * balancer row so that status, node-mapping deletion and load balancer deletion can tell whether
 * it is provisioned. Create and save reject instances already mapped to a different load balancer.
 * Save keeps provisioned leftover mappings as INACTIVE rather than deleting them.
 */
package com.daltetra.fm.server.loadbalancers;

import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.server.api.PublicAPICodes;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.fm.cloud.FQDNService;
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
import org.jspecify.annotations.NullMarked;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LoadBalancersCRUDService {
    private static final DKULogger logger = DKULogger.getLogger("fm.lb");

    private final DatabaseAccessService dbService;

    private final FMFutureService futureService;

    private final InstancesCRUDService instancesCRUDService;

    private final FMApp fmApp;

    private final FQDNService<?, ?> fqdnService;

    @Autowired
    public LoadBalancersCRUDService(DatabaseAccessService dbService,
            FMFutureService futureService,
            InstancesCRUDService instancesCRUDService, FMApp fmApp, FQDNService<?, ?> fqdnService) {
        this.dbService = dbService;
        this.futureService = futureService;
        this.instancesCRUDService = instancesCRUDService;
        this.fmApp = fmApp;
        this.fqdnService = fqdnService;
    }

    /**
     * Assumes the tenant exists; the assert only fires when JVM assertions are enabled. DTOs are
     * built with populateDNS false, so publicDnsZone and privateDnsZone stay null and no FQDN
     * lookup is made per load balancer.
     */
    public List<LoadBalancerDTO> list(String tenantId) {
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
        assert tenant != null;        List<LoadBalancerDTO> ret = new ArrayList<>();
        for (LogicalLoadBalancer lb : dbService.listResults(LogicalLoadBalancer.class, "SELECT lb from logicalloadbalancer lb where lb.tenant=?1", tenant)) {
            ret.add(convertToDTO(lb, false));
        }
        return ret;
    }

    /**
     * Same DTO shape as the tenant listing, with DNS zones left null, but scoped to one virtual
     * network instead of one tenant.
     */
    public List<LoadBalancerDTO> list(VirtualNetwork virtualNetwork) {
        return listInternal(virtualNetwork).stream().map(lb -> convertToDTO(lb, false)).collect(Collectors.toList());
    }

    /**
     * Returns the entities themselves rather than DTOs, for callers that work with the persisted
     * objects.
     */
    public List<LogicalLoadBalancer> listInternal(VirtualNetwork virtualNetwork) {
        return dbService.listResults(LogicalLoadBalancer.class,
                "SELECT lb from logicalloadbalancer lb where lb.virtualNetwork=?1", virtualNetwork);
    }

    /**
     * All validation runs before the transaction opens. Name, virtual network id and certificate
     * mode are always required; the remaining checks depend on the configured cloud. Example: on
     * Azure with publicIpMode NO_PUBLIC_IP, azurePrivateIP must be non-blank while azurePublicIPID
     * is not checked. Any cloud other than AWS or Azure throws IllegalStateException.
     */
    public LoadBalancerDTO create(String tenantId, ProtoLoadBalancer plb) {
        APIInputValidator.checkNotBlank(plb.name, "Load balancer name is empty");
        APIInputValidator.checkNotBlank(plb.virtualNetworkId, "Load balancer virtual network id is empty");
        APIInputValidator.checkNotNull(plb.certificateMode, "Load balancer certificate mode is not defined");

        // Check certificate mode for each cloud
        FMSettings settings = fmApp.getFMSettings();
        switch (settings.cloud) {
            case AWS:
                if (plb.certificateMode == CertificateMode.AWS_ARN) {
                    APIInputValidator.checkNotBlank(plb.awsCertificateARN, "Load balancer AWS certificate ARN is empty");
                }
                break;
            case AZURE:
                // Azure additionally requires tier and public IP mode; the AWS branch checks
                // neither and only needs the ARN when the mode is AWS_ARN.
                APIInputValidator.checkNotNull(plb.tier, "Load balancer type is null");
                APIInputValidator.checkNotNull(plb.publicIpMode, "Load balancer public ip mode is not defined");
                if (plb.certificateMode == CertificateMode.AZURE_SECRET_ID) {
                    APIInputValidator.checkNotBlank(plb.azureCertificateSecretId, "Load balancer certificate secret id is empty");
                }
                if (plb.publicIpMode == LoadBalancerPublicIPMode.STATIC_PUBLIC_IP) {
                    APIInputValidator.checkNotBlank(plb.azurePublicIPID, "Load balancer public IP id is empty");
                }
                if (plb.publicIpMode == LoadBalancerPublicIPMode.NO_PUBLIC_IP) {
                    APIInputValidator.checkNotBlank(plb.azurePrivateIP, "Load balancer private IP is empty");
                }
                break;
            default:
                throw new IllegalStateException("Load balancer not supported for cloud type: " + settings.cloud);
        }

        // The id is "lb-" followed by 12 characters from SecretKeyGenerator, assigned before any
        // database check runs.
        LogicalLoadBalancer lb = new LogicalLoadBalancer();
        lb.setId("lb-" + SecretKeyGenerator.generate(12));
        lb.setName(plb.name);

        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            // Each requested instance must have no mapping row at all. The error message,
            // including the getInternal label lookup, is built as an argument, so it is evaluated
            // for every node even when the check passes.
            plb.nodes.forEach(protoNodeMapping -> APIInputValidator.checkArgument(getLoadBalancer(protoNodeMapping.instanceId).isEmpty(),
                    PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                    "Instance '" + instancesCRUDService.getInternal(tenantId, protoNodeMapping.instanceId).getLabel() + "' already associated to another load balancer"));

            // The query filters on name alone, so a name already used by any tenant's load
            // balancer is rejected.
            List<LogicalLoadBalancer> existingLBs = dbService.listResults(LogicalLoadBalancer.class,
                    "SELECT lb from logicalloadbalancer lb where lb.name=?1", plb.name);
            APIInputValidator.checkArgument(existingLBs.isEmpty(), PublicAPICodes.ERR_PUBLICAPI_EMPTY_PARAMETER, "Load balancer name is already in use");

            Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
            assert tenant != null;
            lb.setTenant(tenant);

            // The network must exist and belong to the same tenant; a network of another tenant
            // yields the same "doesn't exist" message as a missing one.
            VirtualNetwork vn = dbService.getThreadEM().find(VirtualNetwork.class, plb.virtualNetworkId);
            APIInputValidator.checkNotNull(vn, "Virtual network '" + plb.virtualNetworkId + "' doesn't exist.");
            APIInputValidator.checkArgument(vn.getTenant() != null && tenant.getId().equals(vn.getTenant().getId()),
                    PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                    "Virtual network '" + plb.virtualNetworkId + "' doesn't exist.");

            lb.setVirtualNetwork(vn);
            lb.setCloudTags(CloudTagList.toJSON(plb.cloudTags));
            lb.setDescription(plb.description);
            lb.setTier(plb.tier);

            // Load balancer certificates
            lb.setCertificateMode(plb.certificateMode);
            lb.setAwsCertificateARN(plb.awsCertificateARN);
            lb.setAzureCertificateSecretId(plb.azureCertificateSecretId);

            // Load balancer public ip
            lb.setPublicIpMode(plb.publicIpMode);
            lb.setAzurePublicIPID(plb.azurePublicIPID);
            lb.setAzurePrivateIP(plb.azurePrivateIP);

            // Mappings are attached after the persist; createEntity reads lb.getTenant(), set
            // above, to resolve each instance within this tenant.
            dbService.getThreadEM().persist(lb);

            lb.setLoadBalancerNodeMapping(plb.nodes.stream().map(n -> createEntity(n, lb)).collect(Collectors.toSet()));

            rwt.commit();
            // populateDNS is true, so the returned DTO carries the virtual network's DNS zones.
            return convertToDTO(lb, true);
        }
    }

    /**
     * Looks up the mapping row for the instance across all load balancers and tenants; a null
     * result from getSingleResult becomes an empty Optional.
     */
    public Optional<LogicalLoadBalancer> getLoadBalancer(String logicalInstanceId) {
        LoadBalancerNodeMapping mapping = dbService.getSingleResult(
                LoadBalancerNodeMapping.class,
                "SELECT lbm from loadbalancernodemapping lbm where lbm.logicalInstance.id = ?1",
                logicalInstanceId);
        return Optional.ofNullable(mapping).map(LoadBalancerNodeMapping::getLogicalLoadBalancer);
    }

    /**
     * Updates an existing load balancer. provisionedNodeIdSet holds mapping ids that must not be
     * hard-deleted when they drop out of the request. Unlike create, Azure also requires at least
     * one node. The name is validated but is not copied onto the entity here.
     */
    public LoadBalancerDTO save(String tenantId, LoadBalancerDTO loadBalancerDTO, Set<String> provisionedNodeIdSet) {
        APIInputValidator.checkNotBlank(loadBalancerDTO.name, "Load balancer name is empty");
        APIInputValidator.checkNotBlank(loadBalancerDTO.virtualNetworkId, "Load balancer virtual network id is empty");
        APIInputValidator.checkNotNull(loadBalancerDTO.certificateMode, "Load balancer certificate mode is not defined");

        // Check certificate mode for each cloud
        FMSettings settings = fmApp.getFMSettings();
        switch (settings.cloud) {
            case AWS:
                if (loadBalancerDTO.certificateMode == CertificateMode.AWS_ARN) {
                    APIInputValidator.checkNotBlank(loadBalancerDTO.awsCertificateARN, "Load balancer AWS certificate ARN is empty");
                }
                break;
            case AZURE:
                APIInputValidator.checkNotNull(loadBalancerDTO.tier, "Load balancer type is not defined");
                APIInputValidator.checkNotNull(loadBalancerDTO.publicIpMode, "Load balancer public ip mode is not defined");
                APIInputValidator.checkCollectionNotEmpty(loadBalancerDTO.nodes, "Load balancer has no mapped nodes");
                if (loadBalancerDTO.certificateMode == CertificateMode.AZURE_SECRET_ID) {
                    APIInputValidator.checkNotBlank(loadBalancerDTO.azureCertificateSecretId, "Load balancer certificate secret id is empty");
                }
                if (loadBalancerDTO.publicIpMode == LoadBalancerPublicIPMode.STATIC_PUBLIC_IP) {
                    APIInputValidator.checkNotBlank(loadBalancerDTO.azurePublicIPID, "Load balancer public IP id is empty");
                }
                if (loadBalancerDTO.publicIpMode == LoadBalancerPublicIPMode.NO_PUBLIC_IP) {
                    APIInputValidator.checkNotBlank(loadBalancerDTO.azurePrivateIP, "Load balancer private IP is empty");
                }
                break;
            default:
                throw new IllegalStateException("Load balancer not supported for cloud type: " + settings.cloud);
        }

        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction(true)) {
            // Throws IllegalStateException if the id does not belong to this tenant, and also
            // loads the current physical load balancer.
            LogicalLoadBalancer lb = getLoadBalancerMand(tenantId, loadBalancerDTO.id);
            lb.setDescription(loadBalancerDTO.description);

            // Snapshot of the current mappings keyed by id. Entries matched by the request are
            // removed below, so what remains afterwards are the mappings to drop.
            Map<String, LoadBalancerNodeMapping> oldLBNodeMapping = lb.getLoadBalancerNodeMapping().stream().collect(Collectors.toMap(LoadBalancerNodeMapping::getId, Function.identity()));
            // An instance passes when it has no mapping (orElse(true)) or when its mapping already
            // belongs to this same load balancer id. Only a mapping to a different load balancer
            // fails.
            loadBalancerDTO.nodes.forEach(protoNodeMapping ->
                    APIInputValidator.checkArgument(
                            getLoadBalancer(protoNodeMapping.instanceId)
                                    .map(LogicalLoadBalancer::getId)
                                    .map(loadBalancerDTO.id::equals).orElse(true),
                            PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                            "Instance '" + instancesCRUDService.getInternal(tenantId, protoNodeMapping.instanceId).getLabel() + "' already associated to another load balancer"));

            Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
            assert tenant != null;
            lb.setTenant(tenant);

            VirtualNetwork vn = dbService.getThreadEM().find(VirtualNetwork.class, loadBalancerDTO.virtualNetworkId);
            APIInputValidator.checkNotNull(vn, "Virtual network '" + loadBalancerDTO.virtualNetworkId + "' doesn't exist.");
            APIInputValidator.checkArgument(vn.getTenant() != null && tenant.getId().equals(vn.getTenant().getId()),
                    PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                    "Virtual network '" + loadBalancerDTO.virtualNetworkId + "' doesn't exist.");

            lb.setVirtualNetwork(vn);
            lb.setTier(loadBalancerDTO.tier);
            lb.setCloudTags(CloudTagList.toJSON(loadBalancerDTO.cloudTags));

            Set<LoadBalancerNodeMapping> loadBalancerNodeMappings = new HashSet<>();
            // Example: existing mappings A for i1 and B for i2, request with i2 and i3. B is
            // reused, set ACTIVE and removed from the snapshot. A new mapping is made for i3, and
            // A remains in the snapshot as a leftover. The hostname is overwritten in both cases.
            for (LoadBalancerNodeMappingDTO node : loadBalancerDTO.nodes) {
                // Throws if the instance is not found for this tenant, before any mapping is
                // touched.
                LogicalInstance instance = InstancesHelper.getInstanceMandatory(dbService, lb.getTenant().getId(), node.instanceId);
                // Si ce n'est pas un noeud créé, le supprimer de la liste
                LoadBalancerNodeMapping loadBalancerNodeMapping = getLoadBalancerMapping(lb.getId(), node.instanceId);
                if (loadBalancerNodeMapping == null) {
                    loadBalancerNodeMapping = new LoadBalancerNodeMapping();
                    loadBalancerNodeMapping.setLogicalInstance(instance);
                    loadBalancerNodeMapping.setLogicalLoadBalancer(lb);
                    // New mappings get a fresh "lb-node-mapping-" id and no status is set here.
                    loadBalancerNodeMapping.setId("lb-node-mapping-" + SecretKeyGenerator.generate(12));
                }else{
                    oldLBNodeMapping.remove(loadBalancerNodeMapping.getId());
                    loadBalancerNodeMapping.setStatus(LoadBalancerNodeMapping.Status.ACTIVE);
                }
                loadBalancerNodeMapping.setSubdomainOrFQDN(node.hostname);
                loadBalancerNodeMappings.add(loadBalancerNodeMapping);
            }


            // The new set replaces the entity's collection, so leftovers from the snapshot are no
            // longer in it.
            lb.setLoadBalancerNodeMapping(loadBalancerNodeMappings);

            // Load balancer certificates
            lb.setCertificateMode(loadBalancerDTO.certificateMode);
            lb.setAwsCertificateARN(loadBalancerDTO.awsCertificateARN);
            lb.setAzureCertificateSecretId(loadBalancerDTO.azureCertificateSecretId);

            // Load balancer public ip
            lb.setPublicIpMode(loadBalancerDTO.publicIpMode);
            lb.setAzurePublicIPID(loadBalancerDTO.azurePublicIPID);
            lb.setAzurePrivateIP(loadBalancerDTO.azurePrivateIP);

            dbService.getThreadEM().merge(lb);

            //Use to delete nodemapping not provisioned
            for (LoadBalancerNodeMapping node : oldLBNodeMapping.values()) {
                if(provisionedNodeIdSet.contains(node.getId())){
                    //set the provisioned node inactive instead of removing it
                    node.setStatus(LoadBalancerNodeMapping.Status.INACTIVE);
                    dbService.getThreadEM().persist(node);
                }else{
                    dbService.getThreadEM().remove(node);
                }
            }

            rwt.commit();
            return convertToDTO(lb, true);
        }
    }

    /**
     * Tenant-scoped fetch that throws when not found; the DTO includes DNS zones.
     */
    public LoadBalancerDTO get(String tenantId, String loadBalancerId) {
        LogicalLoadBalancer lb = getLoadBalancerMand(tenantId, loadBalancerId);
        return convertToDTO(lb, true);
    }

    /**
     * The physical row linked to this logical load balancer, or null when there is none; callers
     * treat null as not provisioned.
     */
    public PhysicalLoadBalancer getPhysicalLoadBalancer(LogicalLoadBalancer logicalLoadBalancer) {
        return dbService.getSingleResult(PhysicalLoadBalancer.class,
                "SELECT pi from physicalloadbalancer pi where pi.logicalLoadBalancer=?1", logicalLoadBalancer);
    }

    /**
     * The job is the most recent future update whose sourceObjectId equals the load balancer id,
     * ordered by startTime descending. Example: updates started at 100 and 250 give the one at
     * 250. It is null when none match. The physical status is PROVISIONED exactly when a physical
     * row was found.
     */
    public LoadBalancerLogicalStatus getLogicalLoadBalancerStatus(String tenantId, String loadBalancerId) {
        LogicalLoadBalancer loadBalancer = getLoadBalancerMand(tenantId, loadBalancerId);
        FMFutureResponse<?> job = futureService
                .getUpdates()
                .stream()
                .filter(u -> u.sourceObjectId != null && u.sourceObjectId.equals(loadBalancerId))
                .sorted((u1, u2) -> Long.compare(u2.startTime, u1.startTime))
                .findFirst()
                .orElse(null);
        return new LoadBalancerLogicalStatus(loadBalancer.getCurrentPhysicalLoadBalancer() != null ? LoadBalancerDTO.PhysicalStatus.PROVISIONED : LoadBalancerDTO.PhysicalStatus.NOT_PROVISIONED, job);
    }

    /**
     * Searches only the entity's in-memory mapping collection by instance equality and does not
     * query the database. Throws IllegalStateException when no mapping matches.
     */
    @NullMarked
    public LoadBalancerNodeMapping getNodeMappingMandatory(
            DatabaseAccessService.ReadWriteTransaction rwt,
            LogicalLoadBalancer loadBalancer,
            LogicalInstance logicalInstance) {
        return loadBalancer.getLoadBalancerNodeMapping().stream()
                .filter(n -> n.getLogicalInstance().equals(logicalInstance))
                .findAny()
                .orElseThrow(() -> new IllegalStateException(
                        "Node mapping does not exist although instance '" + logicalInstance.getLabel() + " ' is linked to lb '" + loadBalancer.getName() + "'"));
    }

    /**
     * Removes the mapping from the entity's collection and from the entity manager, then persists
     * the load balancer and its current physical load balancer, if one is set. Nothing is
     * committed here; the caller owns the transaction and must commit it.
     */
    @NullMarked
    public void deleteNodeMapping(
            DatabaseAccessService.ReadWriteTransaction rwt,
            LogicalLoadBalancer loadBalancer,
            LoadBalancerNodeMapping nodeMapping
    ) {
        loadBalancer.getLoadBalancerNodeMapping().remove(nodeMapping);
        rwt.getThreadEM().remove(nodeMapping);
        rwt.getThreadEM().persist(loadBalancer);

        if (loadBalancer.getCurrentPhysicalLoadBalancer() != null) {
            rwt.getThreadEM().persist(loadBalancer.getCurrentPhysicalLoadBalancer());
        }
    }

    /**
     * The virtual network label falls back to its id when blank. INACTIVE mappings are left out of
     * nodes. DNS zone fields are filled only when populateDNS is true and are otherwise null.
     */
    private LoadBalancerDTO convertToDTO(LogicalLoadBalancer loadBalancer, boolean populateDNS) {
        LoadBalancerDTO lbdto = new LoadBalancerDTO();
        VirtualNetwork vn = loadBalancer.getVirtualNetwork();
        lbdto.id = loadBalancer.getId();
        lbdto.name = loadBalancer.getName();
        lbdto.description = loadBalancer.getDescription();
        lbdto.tier = loadBalancer.getTier();
        lbdto.virtualNetworkId = vn.getId();
        lbdto.virtualNetworkLabel = StringUtils.isBlank(vn.getLabel()) ? vn.getId() : vn.getLabel();
        lbdto.cloudTags = CloudTagList.fromJSON(loadBalancer.getCloudTags());
        lbdto.inheritedCloudTags = loadBalancer.getInheritedCloudTags(fmApp.getFMSettings());
        lbdto.nodes = loadBalancer.getLoadBalancerNodeMapping().stream().filter(m -> m.getStatus() != LoadBalancerNodeMapping.Status.INACTIVE).map(m -> new LoadBalancerNodeMappingDTO(m.getSubdomainOrFQDN(), m.getLogicalInstance().getId())).collect(Collectors.toSet());
        lbdto.certificateMode = loadBalancer.getCertificateMode();
        lbdto.awsCertificateARN = loadBalancer.getAwsCertificateARN();
        lbdto.azureCertificateSecretId = loadBalancer.getAzureCertificateSecretId();
        lbdto.publicIpMode = loadBalancer.getPublicIpMode();
        lbdto.azurePublicIPID = loadBalancer.getAzurePublicIPID();
        lbdto.azurePrivateIP = loadBalancer.getAzurePrivateIP();
        if(populateDNS) {
            lbdto.publicDnsZone = fqdnService.getPublicDnsZoneDomain(vn).orElse(null);
            lbdto.privateDnsZone = fqdnService.getPrivateDnsZoneDomain(vn).orElse(null);
        }
        return lbdto;
    }

    /**
     * The instance is resolved within the load balancer's tenant, so the tenant must be set first.
     * Status is not set here.
     */
    private LoadBalancerNodeMapping toEntity(ProtoLoadBalancerNodeMapping protoLoadBalancerNodeMapping, String id, LogicalLoadBalancer loadBalancer) {
        LoadBalancerNodeMapping loadBalancerNodeMapping = new LoadBalancerNodeMapping();
        loadBalancerNodeMapping.setLogicalLoadBalancer(loadBalancer);
        loadBalancerNodeMapping.setId(id);
        loadBalancerNodeMapping.setSubdomainOrFQDN(protoLoadBalancerNodeMapping.hostname);
        loadBalancerNodeMapping.setLogicalInstance(InstancesHelper.getInstanceMandatory(dbService, loadBalancer.getTenant().getId(), protoLoadBalancerNodeMapping.instanceId));
        return loadBalancerNodeMapping;
    }

    /**
     * Same id scheme as mappings created in save: "lb-node-mapping-" plus 12 generated characters.
     */
    private LoadBalancerNodeMapping createEntity(ProtoLoadBalancerNodeMapping protoLoadBalancerNodeMapping, LogicalLoadBalancer loadBalancer) {
        return toEntity(protoLoadBalancerNodeMapping, "lb-node-mapping-" + SecretKeyGenerator.generate(12), loadBalancer);
    }

    /**
     * Matches on both tenant id and load balancer id, so an id from another tenant is reported as
     * unknown. The returned entity has currentPhysicalLoadBalancer set, which the status,
     * node-mapping deletion and load balancer deletion methods read.
     */
    public LogicalLoadBalancer getLoadBalancerMand(String tenantId, String loadBalancerId) {
        LogicalLoadBalancer lb = dbService.getSingleResult(
            LogicalLoadBalancer.class,
            "SELECT lb from logicalloadbalancer lb where lb.tenant.id = ?1 AND lb.id = ?2",
            tenantId,
            loadBalancerId
        );
        if (lb == null) {
            throw new IllegalStateException(String.format("Unknown or missing load balancer: %s.%s", tenantId, loadBalancerId));
        }
        // Fetch current physical state
        lb.setCurrentPhysicalLoadBalancer(getPhysicalLoadBalancer(lb));
        return lb;
    }

    /**
     * Returns null when this instance has no mapping on this load balancer; save uses that to
     * decide between reuse and creation.
     */
    private LoadBalancerNodeMapping getLoadBalancerMapping(String loadBalancerId, String instanceId) {
        return dbService.getSingleResult(
            LoadBalancerNodeMapping.class,
            "SELECT lbm from loadbalancernodemapping lbm where lbm.logicalInstance.id = ?1 AND lbm.logicalLoadBalancer.id = ?2",
            instanceId,
            loadBalancerId
        );
    }

    /**
     * Returns the other load balancers that have at least one mapping whose subdomainOrFQDN equals
     * a value used by any mapping of the given load balancer. Example: if the given one maps "app"
     * and another maps "app", the other is returned. No status filter is applied, so INACTIVE
     * mappings also count.
     */
    public List<LogicalLoadBalancer> getLoadBalancersWithConflictingSubdomainOrFQDN(String loadBalancerId) {
        return dbService.listResults(LogicalLoadBalancer.class, """
                    SELECT llb FROM logicalloadbalancer llb
                        WHERE llb.id <> ?1
                        AND EXISTS (
                            SELECT 1 FROM loadbalancernodemapping lbnm1, loadbalancernodemapping lbnm2
                            WHERE lbnm1.logicalLoadBalancer.id = llb.id
                            AND lbnm2.logicalLoadBalancer.id = ?1
                            AND lbnm1.subdomainOrFQDN  = lbnm2.subdomainOrFQDN)
                """,
                loadBalancerId
        );
    }

    /**
     * A missing load balancer makes getLoadBalancerMand throw outside the inner try, so that error
     * propagates. Once the load balancer is found, every failure is caught and returned as a
     * CommandResult.
     */
    public CommandResult deleteLoadBalancer(String tenantId, String loadBalancerId, DKUtils.SmartLogTailBuilder smartLogTail) {
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            Tenant tenant = rwt.getThreadEM().find(Tenant.class, tenantId);
            assert tenant != null;

            LogicalLoadBalancer lb = getLoadBalancerMand(tenantId, loadBalancerId);
            // The progress step is one unit long and auto-increments when closed.
            try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement deletingLBStep = FutureProgress.pushAutoCloseableState(
                    "Deleting node mappings", 1, FutureProgressState.StateUnit.SIZE, 1)
            ) {
                PhysicalLoadBalancer pi = lb.getCurrentPhysicalLoadBalancer();
                // A provisioned load balancer is not deleted. The exception goes to the catch
                // below and is reported as a failed result, not thrown.
                if (pi != null) {
                    throw new IllegalStateException("Load balancer is currently provisioned. Deprovision it first to delete it.");
                }

                rwt.getThreadEM().remove(lb);
                rwt.commit();
                return CommandResult.withSuccess(true);
            } catch (Exception e) {
                logger.error("Could not delete physical LB.", e);
                logger.info("Saving current LB physical state: " + lb.getCurrentPhysicalLoadBalancer());
                rwt.getThreadEM().persist(lb);
                rwt.commit();
                var commandResult = CommandResult.withSuccess(false);
                commandResult.statusMessages.withError(LoadBalancerCodes.LOAD_BALANCER_DELETE_ERROR, e.getMessage());
                return commandResult;
            }
        }
    }
}
