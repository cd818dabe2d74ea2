/*
 * Manages the database side of logical load balancers: listing them by tenant or virtual network,
 * creating and updating them from public API objects, reporting status, reacting to instance
 * changes and deleting them. Create and save validate input for the configured cloud (AWS or
 * Azure), check that requested instances are not attached elsewhere, then write entities inside a
 * read-write transaction and return a DTO without touching cloud resources. Node mappings link
 * instances to a load balancer; save keeps dropped mappings that are still provisioned as INACTIVE
 * and deletes the rest, and convertToDTO hides INACTIVE ones. getLoadBalancerMand attaches the
 * current physical load balancer, which status and delete both rely on.
 */
package com.daltetra.fm.server.loadbalancers;

import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.server.api.PublicAPICodes;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.fm.cloud.CloudDNSservice;
import com.daltetra.fm.cloud.CloudLoadBalancerService;
import com.daltetra.fm.model.db.LoadBalancerNodeMapping;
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.daltetra.dip.futures.FutureProgressState.StateUnit.SIZE;
import static com.daltetra.fm.model.db.CertificateMode.AWS_ARN;
import static com.daltetra.fm.model.db.CertificateMode.AZURE_SECRET_ID;
import static com.daltetra.fm.model.db.LoadBalancerNodeMapping.Status.ACTIVE;
import static com.daltetra.fm.model.db.LoadBalancerNodeMapping.Status.INACTIVE;
import static com.daltetra.fm.model.db.LoadBalancerPublicIPMode.STATIC_PUBLIC_IP;
import static com.daltetra.fm.server.loadbalancers.LoadBalancerCodes.LOAD_BALANCER_DELETE_ERROR;
import static com.daltetra.fm.utils.APIInputValidator.checkArgument;
import static com.daltetra.fm.utils.APIInputValidator.checkNotBlank;
import static com.daltetra.fm.utils.APIInputValidator.checkNotNull;
import static org.apache.commons.lang.StringUtils.isBlank;

/**
 * Spring singleton; every public method works on the calling thread's entity manager obtained
 * through dbService.
 */
@Service
public class LoadBalancersCRUDService {

    /**
     * Only used by deleteLoadBalancer when deletion fails.
     */
    private static final DKULogger logger = DKULogger.getLogger("fm.lb");

    private final DatabaseAccessService dbService;
    private final CloudLoadBalancerService cloudLoadBalancerService;
    private final FMFutureService futureService;
    private final InstancesCRUDService instancesCRUDService;
    private final CloudDNSservice cloudDNSservice;
    private final FMApp fmApp;

    /**
     * All collaborators are injected here; cloud-facing work is delegated to
     * cloudLoadBalancerService and cloudDNSservice, persistence to dbService.
     */
    @Autowired
    public LoadBalancersCRUDService(DatabaseAccessService dbService, CloudLoadBalancerService cloudLoadBalancerService,
                                    FMFutureService futureService, InstancesCRUDService instancesCRUDService,
                                    CloudDNSservice cloudDNSservice, FMApp fmApp) {
        this.dbService = dbService;
        this.cloudLoadBalancerService = cloudLoadBalancerService;
        this.futureService = futureService;
        this.instancesCRUDService = instancesCRUDService;
        this.cloudDNSservice = cloudDNSservice;
        this.fmApp = fmApp;
    }

    /** Returns all logical load balancers for a tenant */
    public List<LoadBalancerDTO> list(String tenantId) {
        // The assert only runs when JVM assertions are enabled; otherwise a missing tenant is not
        // caught here and null reaches the query below.
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
        assert tenant != null;

        List<LoadBalancerDTO> ret = new ArrayList<>();
        for (LogicalLoadBalancer lb : dbService.listResults(LogicalLoadBalancer.class,
                "SELECT lb from logicalloadbalancer lb where lb.tenant=?1", tenant)) {
            // populateDNS is false, so publicDnsZone and privateDnsZone stay unset in list
            // results.
            ret.add(convertToDTO(lb, false));
        }
        return ret;
    }

    /** Returns all logical load balancers of a virtual network */
    public List<LoadBalancerDTO> list(VirtualNetwork virtualNetwork) {
        // Same entities as listInternal, converted without DNS zone lookups.
        return listInternal(virtualNetwork).stream()
                .map(lb -> convertToDTO(lb, false))
                .collect(Collectors.toList());
    }

    /** Returns all logical load balancers of a virtual network */
    public List<LogicalLoadBalancer> listInternal(VirtualNetwork virtualNetwork) {
        // Filters on the virtual network entity only, with no tenant condition; callers pass a
        // network they have already resolved.
        return dbService.listResults(LogicalLoadBalancer.class,
                "SELECT lb from logicalloadbalancer lb where lb.virtualNetwork=?1", virtualNetwork);
    }

    /** Creates a new logical load balander from a public API object (DOES NOT persist it in the cloud) */
    public LoadBalancerDTO create(String tenantId, ProtoLoadBalancer plb) {
        // All checks run before any transaction opens, so invalid input fails without database
        // writes.
        checkNotBlank(plb.name, "Load balancer name is null");
        checkNotBlank(plb.virtualNetworkId, "Load balancer virtual network id is null");
        checkNotNull(plb.certificateMode, "Load balancer certificate mode is null");

        FMSettings settings = fmApp.getFMSettings();
        // AWS needs an ARN only in AWS_ARN mode; Azure always needs tier and public IP mode, plus
        // a secret id in AZURE_SECRET_ID mode and a public IP id in STATIC_PUBLIC_IP mode.
        // Example: Azure, STATIC_PUBLIC_IP, blank azurePublicIPID fails here. Any other cloud
        // throws IllegalStateException.
        switch (settings.cloud) {
            case AWS:
                if (plb.certificateMode == AWS_ARN) {
                    checkNotBlank(plb.awsCertificateARN, "Load balancer AWS certificate ARN is null");
                }
                break;
            case AZURE:
                checkNotNull(plb.tier, "Load balancer type is null");
                checkNotNull(plb.publicIpMode, "Load balancer public ip mode is null");
                if (plb.certificateMode == AZURE_SECRET_ID) {
                    checkNotBlank(plb.azureCertificateSecretId, "Load balancer certificate secret id is null");
                }
                if (plb.publicIpMode == STATIC_PUBLIC_IP) {
                    checkNotBlank(plb.azurePublicIPID, "Load balancer public IP id is null");
                }
                break;
            default:
                throw new IllegalStateException("Load balancer not supported for cloud type: " + settings.cloud);
        }

        LogicalLoadBalancer lb = new LogicalLoadBalancer();
        // The id is fixed before persisting: "lb-" followed by 12 generated characters.
        lb.setId("lb-" + SecretKeyGenerator.generate(12));
        lb.setName(plb.name);

        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {

            // getLoadBalancer matches mappings of any status, so an instance with only an INACTIVE
            // mapping elsewhere is also rejected. The message string is built before checkArgument
            // runs, so getInternal resolves each instance's label whether or not the check fails.
            plb.nodes.forEach(protoNodeMapping -> checkArgument(getLoadBalancer(protoNodeMapping.instanceId) == null,
                    PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Instance '" + instancesCRUDService
                            .getInternal(tenantId, protoNodeMapping.instanceId).getLabel()
                            + "' already associated to another load balancer"));

            // The name lookup has no tenant condition, so names must be unique across all tenants.
            List<LogicalLoadBalancer> existingLBs = dbService.listResults(LogicalLoadBalancer.class,
                    "SELECT lb from logicalloadbalancer lb where lb.name=?1", plb.name);
            checkArgument(existingLBs.isEmpty(), PublicAPICodes.ERR_PUBLICAPI_EMPTY_PARAMETER,
                    "Load balancer name is already in use");

            Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
            assert tenant != null;
            lb.setTenant(tenant);

            // checkNotNull has to come first because the next check dereferences vn.getTenant().
            VirtualNetwork vn = dbService.getThreadEM().find(VirtualNetwork.class, plb.virtualNetworkId);
            checkNotNull(vn, "Virtual network '" + plb.virtualNetworkId + "' doesn't exist.");
            // The virtual network must belong to this tenant.
            checkArgument(vn.getTenant().getId().equals(tenantId), PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                    "Virtual network '" + plb.virtualNetworkId + "' doesn't exist.");
            lb.setVirtualNetwork(vn);

            // Tags are stored on the entity as a JSON string and decoded again in convertToDTO.
            lb.setCloudTags(CloudTagList.toJSON(plb.cloudTags));
            lb.setDescription(plb.description);
            lb.setTier(plb.tier);

            lb.setCertificateMode(plb.certificateMode);
            lb.setAwsCertificateARN(plb.awsCertificateARN);
            lb.setAzureCertificateSecretId(plb.azureCertificateSecretId);
            lb.setPublicIpMode(plb.publicIpMode);
            lb.setAzurePublicIPID(plb.azurePublicIPID);

            // lb gets its tenant before the mappings are built because toEntity reads
            // loadBalancer.getTenant() to resolve each instance.
            dbService.getThreadEM().persist(lb);

            lb.setLoadBalancerNodeMapping(plb.nodes.stream()
                    .map(n -> createEntity(n, lb))
                    .collect(Collectors.toSet()));

            // Committed before conversion; the returned DTO includes DNS zones.
            rwt.commit();

            return convertToDTO(lb, true);
        }
    }

    /** Returns the load balancer an instance is attached to */
    @Nullable
    public LogicalLoadBalancer getLoadBalancer(String logicalInstanceId) {
        // Expects at most one mapping per instance, of any status; no mapping means the instance
        // is free and null is returned.
        LoadBalancerNodeMapping mapping = dbService.getSingleResult(LoadBalancerNodeMapping.class,
                "SELECT lbm from loadbalancernodemapping lbm where lbm.logicalInstance.id = ?1", logicalInstanceId);

        if (mapping == null) {
            return null;
        }

        return mapping.getLogicalLoadBalancer();
    }

    /** Update the logical load balander (DOES NOT update it the cloud) */
    public LoadBalancerDTO save(String tenantId, LoadBalancerDTO loadBalancerDTO) {
        // Same validation as create; the name must be present even though save never copies it
        // onto the entity, so renaming is not possible here.
        checkNotBlank(loadBalancerDTO.name, "Load balancer name is null");
        checkNotBlank(loadBalancerDTO.virtualNetworkId, "Load balancer virtual network id is null");
        checkNotNull(loadBalancerDTO.certificateMode, "Load balancer certificate mode is null");

        FMSettings settings = fmApp.getFMSettings();
        switch (settings.cloud) {
            case AWS:
                if (loadBalancerDTO.certificateMode == AWS_ARN) {
                    checkNotBlank(loadBalancerDTO.awsCertificateARN, "Load balancer AWS certificate ARN is null");
                }
                break;
            case AZURE:
                checkNotNull(loadBalancerDTO.tier, "Load balancer type is null");
                checkNotNull(loadBalancerDTO.publicIpMode, "Load balancer public ip mode is null");
                if (loadBalancerDTO.certificateMode == AZURE_SECRET_ID) {
                    checkNotBlank(loadBalancerDTO.azureCertificateSecretId, "Load balancer certificate secret id is null");
                }
                if (loadBalancerDTO.publicIpMode == STATIC_PUBLIC_IP) {
                    checkNotBlank(loadBalancerDTO.azurePublicIPID, "Load balancer public IP id is null");
                }
                break;
            default:
                throw new IllegalStateException("Load balancer not supported for cloud type: " + settings.cloud);
        }

        // Loaded outside the transaction and with its physical load balancer attached; throws if
        // the id does not belong to this tenant.
        LogicalLoadBalancer lb = getLoadBalancerMand(tenantId, loadBalancerDTO.id);
        lb.setDescription(loadBalancerDTO.description);

        // Keyed by mapping id; every mapping reused below is removed from this map, leaving those
        // the request dropped. Example: existing mappings for instances A and B, request lists A
        // and C: A is reused, C is created, B remains here.
        Map<String, LoadBalancerNodeMapping> oldLBNodeMapping = lb.getLoadBalancerNodeMapping().stream()
                .collect(Collectors.toMap(LoadBalancerNodeMapping::getId, Function.identity()));

        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {

            // Unlike create, an instance already mapped to this same load balancer passes.
            loadBalancerDTO.nodes.forEach(protoNodeMapping -> {
                LogicalLoadBalancer loadBalancerAssociatedToInstance = getLoadBalancer(protoNodeMapping.instanceId);
                checkArgument(loadBalancerAssociatedToInstance == null
                                || loadBalancerAssociatedToInstance.getId().equals(loadBalancerDTO.id),
                        PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                        "Instance '" + instancesCRUDService.getInternal(tenantId, protoNodeMapping.instanceId).getLabel()
                                + "' already associated to another load balancer");
            });

            Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
            assert tenant != null;
            lb.setTenant(tenant);

            VirtualNetwork vn = dbService.getThreadEM().find(VirtualNetwork.class, loadBalancerDTO.virtualNetworkId);
            checkNotNull(vn, "Virtual network '" + loadBalancerDTO.virtualNetworkId + "' doesn't exist.");
            checkArgument(vn.getTenant().getId().equals(tenantId), PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                    "Virtual network '" + loadBalancerDTO.virtualNetworkId + "' doesn't exist.");
            lb.setVirtualNetwork(vn);

            lb.setTier(loadBalancerDTO.tier);
            lb.setCloudTags(CloudTagList.toJSON(loadBalancerDTO.cloudTags));

            Set<LoadBalancerNodeMapping> loadBalancerNodeMappings = new HashSet<>();
            for (LoadBalancerNodeMappingDTO node : loadBalancerDTO.nodes) {
                // Throws if the instance does not exist for the load balancer's tenant.
                LogicalInstance instance = InstancesHelper.getInstanceMandatory(dbService, lb.getTenant().getId(), node.instanceId);
                // Reusing a mapping keeps its id and resets it to ACTIVE, so a mapping deactivated
                // by an earlier save comes back; a new mapping gets a fresh id and no explicit
                // status.
                LoadBalancerNodeMapping loadBalancerNodeMapping = getLoadBalancerMapping(lb.getId(), node.instanceId);
                if (loadBalancerNodeMapping == null) {
                    loadBalancerNodeMapping = new LoadBalancerNodeMapping();
                    loadBalancerNodeMapping.setLogicalInstance(instance);
                    loadBalancerNodeMapping.setLogicalLoadBalancer(lb);
                    loadBalancerNodeMapping.setId("lb-node-mapping-" + SecretKeyGenerator.generate(12));
                } else {
                    oldLBNodeMapping.remove(loadBalancerNodeMapping.getId());
                    loadBalancerNodeMapping.setStatus(ACTIVE);
                }
                // The hostname from the request overwrites the stored one for both reused and new
                // mappings.
                loadBalancerNodeMapping.setSubdomainOrFQDN(node.hostname);
                loadBalancerNodeMappings.add(loadBalancerNodeMapping);
            }
            // Replaces the whole collection; dropped mappings are handled after persisting.
            lb.setLoadBalancerNodeMapping(loadBalancerNodeMappings);

            lb.setCertificateMode(loadBalancerDTO.certificateMode);
            lb.setAwsCertificateARN(loadBalancerDTO.awsCertificateARN);
            lb.setAzureCertificateSecretId(loadBalancerDTO.azureCertificateSecretId);
            lb.setPublicIpMode(loadBalancerDTO.publicIpMode);
            lb.setAzurePublicIPID(loadBalancerDTO.azurePublicIPID);

            dbService.getThreadEM().persist(lb);

            // Dropped mappings still provisioned in the cloud stay as INACTIVE rows, which
            // convertToDTO leaves out; unprovisioned ones are deleted outright.
            for (LoadBalancerNodeMapping node : oldLBNodeMapping.values()) {
                if (cloudLoadBalancerService.isLoadBalancerNodeMappingProvisioned(lb, node)) {
                    node.setStatus(INACTIVE);
                    dbService.getThreadEM().persist(node);
                } else { // if the node mapping is not provisioned we don't need to keep track of it, we can just delete it
                    node.getLogicalInstance();
                    dbService.getThreadEM().remove(node);
                }
            }

            rwt.commit();

            return convertToDTO(lb, true);
        }
    }

    /** Gets a logical load balancer with logical and physical information */
    public LoadBalancerDTO get(String tenantId, String loadBalancerId) {
        // Unlike list, fills DNS zones.
        LogicalLoadBalancer lb = getLoadBalancerMand(tenantId, loadBalancerId);
        return convertToDTO(lb, true);
    }

    /**
     * Returns null when no physical load balancer row references this logical one.
     */
    public PhysicalLoadBalancer getPhysicalLoadBalancer(LogicalLoadBalancer logicalLoadBalancer) {
        return dbService.getSingleResult(PhysicalLoadBalancer.class,
                "SELECT pi from physicalloadbalancer pi where pi.logicalLoadBalancer=?1", logicalLoadBalancer);
    }

    /** Returns a load balancer status */
    public LoadBalancerLogicalStatus getLogicalLoadBalancerStatus(String tenantId, String loadBalancerId) {
        LogicalLoadBalancer loadBalancer = getLoadBalancerMand(tenantId, loadBalancerId);

        // Picks the most recent future whose sourceObjectId is this load balancer, by sorting on
        // startTime descending. Example: jobs started at 100 and 250 give the one at 250; no match
        // gives null.
        FMFutureResponse job = futureService.getUpdates().stream()
                .filter(u -> u.sourceObjectId != null && u.sourceObjectId.equals(loadBalancerId))
                .sorted((u1, u2) -> Long.compare(u2.startTime, u1.startTime)) // find the most recent
                .findFirst()
                .orElse(null);

        // PROVISIONED exactly when getLoadBalancerMand found a physical load balancer.
        return new LoadBalancerLogicalStatus(
                loadBalancer.getCurrentPhysicalLoadBalancer() != null ? LoadBalancerDTO.PhysicalStatus.PROVISIONED : LoadBalancerDTO.PhysicalStatus.NOT_PROVISIONED,
                job);
    }

    /** Reacts to the physical status change of an instance */
    public void onAfterInstanceStatusUpdate(String tenantId, String instanceId) {
        // Instances with no load balancer are ignored; otherwise the cloud service updates state
        // inside one transaction and the load balancer is persisted before commit.
        LogicalInstance logicalInstance = instancesCRUDService.getLogicalInstanceMand(tenantId, instanceId);
        LogicalLoadBalancer loadBalancer = instancesCRUDService.getLoadBalancer(logicalInstance);
        if (loadBalancer == null) return ;

        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            cloudLoadBalancerService.onInstancePhysicalStateChange(rwt, loadBalancer, logicalInstance);
            rwt.getThreadEM().persist(loadBalancer);
            rwt.commit();
        }
    }

    /**
     * Runs inside the caller's transaction and never commits; the caller owns the commit. Throws
     * IllegalStateException when the instance is linked but its mapping is absent from the load
     * balancer's collection.
     */
    public void deleteLoadBalancerDependencies(DatabaseAccessService.ReadWriteTransaction rwt, LogicalInstance logicalInstance) {
        LogicalLoadBalancer loadBalancer = instancesCRUDService.getLoadBalancer(logicalInstance);
        if (loadBalancer == null) return ;

        LoadBalancerNodeMapping nodeMapping = loadBalancer.getLoadBalancerNodeMapping().stream()
                .filter(n -> n.getLogicalInstance().equals(logicalInstance))
                .findAny()
                .orElseThrow(() -> new IllegalStateException("Node mapping does not exist although instance '"
                        + logicalInstance.getLabel() + " ' is linked to lb '" + loadBalancer.getName() + "'"));

        // The mapping leaves the collection first; the cloud service is told only if it was
        // provisioned, and it still receives the mapping object because the entity removal comes
        // after.
        loadBalancer.getLoadBalancerNodeMapping().remove(nodeMapping);
        if (cloudLoadBalancerService.isLoadBalancerNodeMappingProvisioned(loadBalancer, nodeMapping)) {
            cloudLoadBalancerService.onInstanceDeleteEvent(rwt, loadBalancer, nodeMapping, logicalInstance);
        }
        rwt.getThreadEM().remove(nodeMapping);
        rwt.getThreadEM().persist(loadBalancer);
        // The physical load balancer is persisted too, since the cloud callback may have changed
        // it.
        if (loadBalancer.getCurrentPhysicalLoadBalancer() != null) {
            rwt.getThreadEM().persist(loadBalancer.getCurrentPhysicalLoadBalancer());
        }
    }

    // Util methods
    private LoadBalancerDTO convertToDTO(LogicalLoadBalancer loadBalancer, boolean populateDNS) {
        LoadBalancerDTO lbdto = new LoadBalancerDTO();
        VirtualNetwork vn = loadBalancer.getVirtualNetwork();
        lbdto.id = loadBalancer.getId();
        lbdto.name = loadBalancer.getName();
        lbdto.description = loadBalancer.getDescription();
        lbdto.tier = loadBalancer.getTier();
        lbdto.virtualNetworkId = vn.getId();
        lbdto.virtualNetworkLabel = isBlank(vn.getLabel()) ? vn.getId() : vn.getLabel();
        lbdto.cloudTags = CloudTagList.fromJSON(loadBalancer.getCloudTags());
        lbdto.inheritedCloudTags = loadBalancer.getInheritedCloudTags(fmApp.getFMSettings());
        lbdto.nodes = loadBalancer.getLoadBalancerNodeMapping().stream()
                .filter(m -> m.getStatus() != INACTIVE)
                .map(m -> new LoadBalancerNodeMappingDTO(m.getSubdomainOrFQDN(), m.getLogicalInstance().getId()))
                .collect(Collectors.toSet());
        lbdto.certificateMode = loadBalancer.getCertificateMode();
        lbdto.awsCertificateARN = loadBalancer.getAwsCertificateARN();
        lbdto.azureCertificateSecretId = loadBalancer.getAzureCertificateSecretId();
        lbdto.publicIpMode = loadBalancer.getPublicIpMode();
        lbdto.azurePublicIPID = loadBalancer.getAzurePublicIPID();

        if (populateDNS) {
            lbdto.publicDnsZone = cloudDNSservice.getPublicDNSZoneDomain(vn);
            lbdto.privateDnsZone = cloudDNSservice.getPrivateDNSZoneDomain(vn);
        }

        return lbdto;
    }

    /**
     * The instance is resolved within the load balancer's tenant, so the tenant must be set before
     * this runs.
     */
    private LoadBalancerNodeMapping toEntity(ProtoLoadBalancerNodeMapping protoLoadBalancerNodeMapping, String id, LogicalLoadBalancer loadBalancer) {
        LoadBalancerNodeMapping loadBalancerNodeMapping = new LoadBalancerNodeMapping();
        loadBalancerNodeMapping.setLogicalLoadBalancer(loadBalancer);
        loadBalancerNodeMapping.setId(id);
        loadBalancerNodeMapping.setSubdomainOrFQDN(protoLoadBalancerNodeMapping.hostname);
        loadBalancerNodeMapping.setLogicalInstance(InstancesHelper.getInstanceMandatory(dbService, loadBalancer.getTenant().getId(),
                protoLoadBalancerNodeMapping.instanceId));
        return loadBalancerNodeMapping;
    }

    private LoadBalancerNodeMapping createEntity(ProtoLoadBalancerNodeMapping protoLoadBalancerNodeMapping, LogicalLoadBalancer loadBalancer) {
        // Each new mapping id is "lb-node-mapping-" plus 12 generated characters, matching the
        // prefix used in save.
        return toEntity(protoLoadBalancerNodeMapping, "lb-node-mapping-" + SecretKeyGenerator.generate(12), loadBalancer);
    }

    /**
     * Matches both tenant and id, so another tenant's load balancer is reported as unknown; the
     * result carries its current physical load balancer, which may be null.
     */
    public LogicalLoadBalancer getLoadBalancerMand(String tenantId, String loadBalancerId) {
        LogicalLoadBalancer lb = dbService.getSingleResult(LogicalLoadBalancer.class,
                "SELECT lb from logicalloadbalancer lb where lb.tenant.id = ?1 AND lb.id = ?2", tenantId, loadBalancerId);
        if (lb == null) {
            throw new IllegalStateException(String.format("Unknown or missing load balancer: %s.%s", tenantId, loadBalancerId));
        }
        lb.setCurrentPhysicalLoadBalancer(getPhysicalLoadBalancer(lb));
        return lb;
    }

    /**
     * Argument order differs from the query: instance id binds ?1, load balancer id binds ?2.
     */
    private LoadBalancerNodeMapping getLoadBalancerMapping(String loadBalancerId, String instanceId) {
        return dbService.getSingleResult(LoadBalancerNodeMapping.class,
                "SELECT lbm from loadbalancernodemapping lbm where " +
                        "lbm.logicalInstance.id = ?1 AND lbm.logicalLoadBalancer.id = ?2",
                instanceId, loadBalancerId);
    }

    /**
     * Returns every other load balancer sharing at least one subdomainOrFQDN with the given one,
     * regardless of mapping status. Example: lb-1 maps "app" and lb-2 maps "app", so querying lb-1
     * returns lb-2.
     */
    public List<LogicalLoadBalancer> getLoadBalancersWithConflictingSubdomainOrFQDN(String loadBalancerId) {
        return dbService.listResults(LogicalLoadBalancer.class, "" +
                "    SELECT llb FROM logicalloadbalancer llb\n" +
                "        WHERE llb.id <> ?1\n" +
                "        AND EXISTS (\n" +
                "            SELECT 1 FROM loadbalancernodemapping lbnm1, loadbalancernodemapping lbnm2\n" +
                "            WHERE lbnm1.logicalLoadBalancer.id = llb.id\n" +
                "            AND lbnm2.logicalLoadBalancer.id = ?1\n" +
                "            AND lbnm1.subdomainOrFQDN  = lbnm2.subdomainOrFQDN)\n",
                loadBalancerId);
    }

    /**
     * getLoadBalancerMand throwing propagates to the caller, but failures inside the progress
     * block become a CommandResult with success false and LOAD_BALANCER_DELETE_ERROR.
     */
    public CommandResult deleteLoadBalancer(String tenantId, String loadBalancerId, DKUtils.SmartLogTailBuilder smartLogTail) {
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            Tenant tenant = rwt.getThreadEM().find(Tenant.class, tenantId);
            assert tenant != null;

            LogicalLoadBalancer lb = getLoadBalancerMand(tenantId, loadBalancerId);

            // Reports a single progress unit named "Deleting node mappings" while the entity is
            // removed.
            try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement deletingLBStep = FutureProgress.pushAutoCloseableState("Deleting node mappings",
                    1.0, SIZE, 1.0)) {
                PhysicalLoadBalancer pi = lb.getCurrentPhysicalLoadBalancer();

                // A provisioned load balancer is refused; the exception lands in the catch below.
                // Example: with a physical load balancer present the result is success false with
                // the message "Load balancer is currently provisioned. Deprovision it first to
                // delete it."
                if (pi != null) {
                    throw new IllegalStateException("Load balancer is currently provisioned. Deprovision it first to delete it.");
                } else {
                    rwt.getThreadEM().remove(lb);
                }
                rwt.commit();

                return CommandResult.withSuccess(true);
            } catch (Exception e) {
                // On failure the load balancer is persisted and committed again before the error
                // result is returned.
                logger.error("Could not delete physical LB.", e);
                logger.info("Saving current LB physical state: " + lb.getCurrentPhysicalLoadBalancer());
                rwt.getThreadEM().persist(lb);
                rwt.commit();
                CommandResult commandResult = CommandResult.withSuccess(false);
                commandResult.statusMessages.withError(LOAD_BALANCER_DELETE_ERROR, e.getMessage());
                return commandResult;
            }
        }
    }
}
