/*
 * Manages the Azure application gateways behind a logical load balancer. It creates, deletes and
 * updates them in place, reports their status and reacts to instance changes. Creation first
 * persists a physical load balancer that has a random id. It then creates the gateway and its
 * public IP, and adds one A record per hostname; if any step throws, everything is deleted and the
 * link is rolled back. Gateway sub-resources are named with a fixed prefix plus the hostname. DNS
 * records carry the same value in a "Name" tag, which lets the shared predicate, the orphan checks
 * and the backend lookups match cloud objects back to hostnames. The status check builds the same
 * desired state as the update path and asks the wrapper to compare it with the live gateway.
 */
package com.daltetra.fm.cloud.azure;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.dns.models.ARecordSet;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ApplicationGatewayOperationalState;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.resources.fluentcore.arm.models.HasName;
import com.daltetra.fm.cloud.CloudLoadBalancerServiceInterface;
import com.daltetra.fm.cloud.DNSservice;
import com.daltetra.fm.cloud.LoadBalancerUtils;
import com.daltetra.fm.cloud.azure.sdk.AzureResourceManagerWrapper;
import com.daltetra.fm.model.db.CertificateMode;
import com.daltetra.fm.model.db.CloudAccount;
import com.daltetra.fm.model.db.LoadBalancerNodeMapping;
import com.daltetra.fm.model.db.LoadBalancerPublicIPMode;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.LogicalLoadBalancer;
import com.daltetra.fm.model.db.PhysicalDNSRecord;
import com.daltetra.fm.model.db.PhysicalLoadBalancer;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.LoadBalancerDTO;
import com.daltetra.fm.model.published.LoadBalancerPhysicalStatus;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.tag.TagService;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Priority;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class AzureCloudLoadBalancerService implements CloudLoadBalancerServiceInterface {

    /**
     * Prefix shared by gateway sub-resource names and DNS "Name" tags. Changing it would stop
     * existing resources and records from being recognised as managed, so they would look like
     * orphans or missing entries.
     */
    private static final String LB_RESOURCE_NAME_PREFIX = "FM-managed.for-hostname.";
    /**
     * Passed to the wrapper so that update and status comparison only touch gateway children whose
     * name carries the managed prefix. Children with other names are outside what it selects.
     */
    private static final Predicate<HasName> isManagedPredicate = lbEntity -> lbEntity.name().startsWith(LB_RESOURCE_NAME_PREFIX);

    private static final DKULogger logger = DKULogger.getLogger("dku.fm.cloud.azure.loadbalancer");
    /**
     * All Azure access goes through this service, either as the raw SDK client or as the wrapper
     * with higher-level gateway, IP and backend helpers.
     */
    private final AzureClientService clientService;
    private final AzureDNSService azureDNSService;
    private final DatabaseAccessService dbService;
    /**
     * Tags from this service go on the gateway and on the dynamic public IP.
     */
    private final TagService defaultKeysTagService;
    /**
     * Tags from this service go on the DNS records. The same service reads the load balancer id
     * back from record metadata, so writer and reader must stay the same for orphan detection to
     * work.
     */
    private final TagService sanitizedKeysTagService;
    private final FMApp fmApp;

    /**
     * Codes attached to the info messages of a physical status. Each constant carries a display
     * title, and every one is marked with the IRRELEVANT fixability category.
     */
    public enum LoadBalancerAzureCodes implements InfoMessage.MessageCode {
        AZURE_LB_NOT_PROVISIONED("Azure load balancer not provisioned", InfoMessage.FixabilityCategory.IRRELEVANT),
        AZURE_LB_CLOUD_UNAVAILABLE("Azure load balancer exists but is not available in the cloud", InfoMessage.FixabilityCategory.IRRELEVANT),
        AZURE_LB_CLOUD_PARTIALLY_PROVISIONED("Azure load balancer is partially provisioned in the cloud", InfoMessage.FixabilityCategory.IRRELEVANT),
        AZURE_LB_PROVISIONING("Azure load balancer is starting", InfoMessage.FixabilityCategory.IRRELEVANT),
        AZURE_LB_MISSING_DNS_RECORD("Azure load balancer is missing DNS records in Azure", InfoMessage.FixabilityCategory.IRRELEVANT),
        AZURE_LB_ORPHAN_DNS_RECORD("Azure load balancer has orphan DNS records in Azure", InfoMessage.FixabilityCategory.IRRELEVANT),
        AZURE_LB_WRONG_DNS_RECORD("Azure load balancer has wrong DNS records in Azure", InfoMessage.FixabilityCategory.IRRELEVANT),
        AZURE_LB_WRONG_NETWORK("Azure load balancer is on the WRONG network", InfoMessage.FixabilityCategory.IRRELEVANT),
        AZURE_LB_ORPHAN_RESOURCES("Azure load balancer has orphan resources", InfoMessage.FixabilityCategory.IRRELEVANT),
        AZURE_LB_VM_LOOKUP_FAILED("Could not retrieve VM or network information", InfoMessage.FixabilityCategory.IRRELEVANT),
        AZURE_LB_PROVISIONED("Azure load balancer started", InfoMessage.FixabilityCategory.IRRELEVANT),

        /**
         * Raised by the status check when a mapping is INACTIVE but still counted against the load
         * balancer.
         */
        LB_NODES_UPDATED_NODE_MAPPING_NEED_REPROVISIONING("Load balancer has some rules which needs to be updated.", InfoMessage.FixabilityCategory.IRRELEVANT);

        private final String title;
        private final InfoMessage.FixabilityCategory fixability;

        LoadBalancerAzureCodes(String title, InfoMessage.FixabilityCategory fixability) {
            this.title = title;
            this.fixability = fixability;
        }

        @Override
        public String getCode() {
            // The constant name is the code, so renaming a constant changes the code seen by
            // consumers of the messages.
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

    /**
     * Spring injects the dependencies through this constructor. The qualifiers pick which of the
     * two TagService beans feeds each field.
     */
    @Autowired
    public AzureCloudLoadBalancerService(AzureClientService clientService,
                                         AzureDNSService azureDNSService,
                                         DatabaseAccessService dbService,
                                         @Qualifier("defaultKeys") TagService defaultKeysTagService,
                                         @Qualifier("sanitizedKeys") TagService sanitizedKeysTagService,
                                         FMApp fmApp) {
        this.clientService = clientService;
        this.azureDNSService = azureDNSService;
        this.dbService = dbService;
        this.defaultKeysTagService = defaultKeysTagService;
        this.sanitizedKeysTagService = sanitizedKeysTagService;
        this.fmApp = fmApp;
    }

    /**
     * Builds the cloud side of a logical load balancer in three weighted progress steps: persist,
     * create the gateway, create DNS records. It returns the new physical load balancer linked to
     * the logical one inside the given transaction.
     */
    @Override
    public PhysicalLoadBalancer createPhysicalLoadBalancer(LogicalLoadBalancer loadBalancer, DatabaseAccessService.ReadWriteTransaction rwt, DKUtils.SmartLogTailBuilder sb) throws InterruptedException {
        // Precondition: a gateway with no node mapping is refused before anything is persisted or
        // created in the cloud.
        if (loadBalancer.getLoadBalancerNodeMapping().size() == 0) {
            throw new IllegalStateException("Load balancer should have at least one node mapping");
        }

        // The total weight of 3.0 matches the three 1.0 sub-steps pushed below, so each step
        // advances a third of the bar.
        try(final FutureProgress.AutocloseableFutureProgressState globalState = FutureProgress.pushAutoCloseableState("Creating load balancer", 3.0, FutureProgressState.StateUnit.NONE)) {
            // 1. Persist with the new ID
            final PhysicalLoadBalancer physicalLoadBalancer = new PhysicalLoadBalancer();
            // A random suffix of 12 generated characters after "plb-". This id becomes the gateway
            // name, part of the certificate configuration id and part of the dynamic public IP
            // name.
            final String physicalLoadBalancerId = "plb-" + SecretKeyGenerator.generate(12);
            physicalLoadBalancer.setId(physicalLoadBalancerId);
            physicalLoadBalancer.setLogicalLoadBalancer(loadBalancer);

            try(final FutureProgress.AutocloseableFutureProgressStateWithAutoincrement preparingLBStep = FutureProgress.pushAutoCloseableState("Preparing Azure load balancer", 1.0)) {
                sb.appendLine("Initializing Azure gateway setup.", logger, Priority.INFO);

                // The full resource id is derived before the gateway exists and stored at once. If
                // creation fails halfway, the cleanup in deletePhysicalLoadBalancer still knows
                // which gateway id to delete.
                String gatewayId = buildApplicationGatewayResourceId(
                    AzureUtils.getResourceGroupForCreatedResources(loadBalancer.getVirtualNetwork()),
                    loadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount().getAzureSubscription(),
                    physicalLoadBalancerId);
                physicalLoadBalancer.setAzureApplicationGatewayId(gatewayId);

                // Linking before persisting lets deletePhysicalLoadBalancer find this object
                // through the logical load balancer during cleanup.
                loadBalancer.setCurrentPhysicalLoadBalancer(physicalLoadBalancer);
                rwt.getThreadEM().persist(physicalLoadBalancer);
                rwt.getThreadEM().persist(loadBalancer);
            }

            // 2. Create the gateway in Azure
            try {
                final AzureResourceManagerWrapper.ApplicationGatewayWrapper applicationGateway;

                try(final FutureProgress.AutocloseableFutureProgressStateWithAutoincrement createLBStep = FutureProgress.pushAutoCloseableState("Creating Azure load balancer", 1.0)) {
                    sb.appendLine("Starting the creation of Azure gateway...", logger, Priority.INFO);
                    // Resolves the public IP, backends and certificate settings, then asks the
                    // wrapper to create the gateway.
                    applicationGateway = createApplicationGateway(loadBalancer, physicalLoadBalancer);

                    // Replaces the "Starting..." line so the log tail shows a single line per
                    // step.
                    sb.replaceLastLine("Azure gateway successfully created with ID: '" + applicationGateway.id() + "'", logger, Priority.INFO);
                }

                // 3. Create all DNS records
                try(final FutureProgress.AutocloseableFutureProgressStateWithAutoincrement dssRecordsStep = FutureProgress.pushAutoCloseableState("Creating DNS records", loadBalancer.getLoadBalancerNodeMapping().size(), FutureProgressState.StateUnit.SIZE, 1.0)) {
                    // Only active mappings are grouped by hostname. One A record is made per
                    // hostname and shared by every mapping under it.
                    Map<String, Set<LoadBalancerNodeMapping>> nodeMappingsPerHostName = loadBalancer.getLoadBalancerActiveNodeMappingsPerSubdomainOrFQDN();
                    for (String hostname : nodeMappingsPerHostName.keySet()) {
                        try(final FutureProgress.AutocloseableFutureProgressStateWithAutoincrement dssRecordStep = FutureProgress.pushAutoCloseableState("Creating DNS records", 1.0)) {
                            sb.appendLine("Setting up DNS record for '" + hostname + "'...", logger, Priority.INFO);
                            // The record points at the gateway IP. Its "Name" tag is the prefixed
                            // hostname, which is what getDNSRecordPerLoadBalancerHostname strips
                            // to recover the hostname. The result holds an entry for each zone
                            // type in which a record was made.
                            Map<DNSservice.ZoneType, PhysicalDNSRecord> zoneTypePhysicalDNSRecordMap = azureDNSService.addDNSRecords(
                                loadBalancer.getVirtualNetwork(), hostname, applicationGateway.ipAddress(), null, DNSservice.RecordType.A,
                                AzureUtils.getTagsWithName(LB_RESOURCE_NAME_PREFIX + hostname, sanitizedKeysTagService.getCloudApplicableTags(loadBalancer)));

                            sb.replaceLastLine("DNS record for '" + hostname + "' has been successfully created", logger, Priority.INFO);

                            // Every mapping of the hostname gets the same record entities.
                            // deletePhysicalLoadBalancer depends on this, because it reads the
                            // records from a single mapping.
                            for (LoadBalancerNodeMapping nodeMapping : nodeMappingsPerHostName.get(hostname)) {
                                if (zoneTypePhysicalDNSRecordMap.containsKey(DNSservice.ZoneType.PRIVATE)) {
                                    nodeMapping.setPrivatePhysicalDNSRecord(zoneTypePhysicalDNSRecordMap.get(DNSservice.ZoneType.PRIVATE));
                                }
                                if (zoneTypePhysicalDNSRecordMap.containsKey(DNSservice.ZoneType.PUBLIC)) {
                                    nodeMapping.setPublicPhysicalDNSRecord(zoneTypePhysicalDNSRecordMap.get(DNSservice.ZoneType.PUBLIC));
                                }
                            }
                        }
                    }
                }

                return physicalLoadBalancer;
            } catch (Throwable t) {
                logger.error("An error occurred during gateway creation: ", t);
                logger.info("Cleaning up gateway components");
                sb.appendLine("Encountered an error during gateway creation, initiating cleanup...");

                // Deletes whatever part was already made: DNS records, gateway, managed IP. The
                // gateway id was stored in step 1, so the gateway is targeted even if its creation
                // did not finish.
                deletePhysicalLoadBalancer(loadBalancer, rwt, sb);
                loadBalancer.setCurrentPhysicalLoadBalancer(null);
                rwt.getThreadEM().persist(loadBalancer);
                // The physical entity is unlinked and removed, then committed, so the rollback is
                // kept even though the caller will see the exception.
                rwt.getThreadEM().remove(physicalLoadBalancer);
                rwt.commit();

                throw t;
            }
        }
    }

    /**
     * Tears down the DNS records, the gateway and the managed public IP in three weighted steps.
     * It clears the matching ids and database records as it goes, and returns true on every path
     * that does not throw.
     */
    @Override
    public boolean deletePhysicalLoadBalancer(LogicalLoadBalancer loadBalancer, DatabaseAccessService.ReadWriteTransaction rwt, DKUtils.SmartLogTailBuilder smartLogTail) throws InterruptedException {
        final PhysicalLoadBalancer physicalLoadBalancer = loadBalancer.getCurrentPhysicalLoadBalancer();
        try(final FutureProgress.AutocloseableFutureProgressState globalState = FutureProgress.pushAutoCloseableState("Deleting Azure load balancer", 3.0, FutureProgressState.StateUnit.NONE)) {
            // With no physical load balancer there is nothing in the cloud to remove, and this
            // counts as success.
            if (physicalLoadBalancer == null) {
                return true;
            }

            // Only active mappings are walked, grouped by hostname, the same grouping used when
            // the records were created.
            try(final FutureProgress.AutocloseableFutureProgressStateWithAutoincrement nodeMappingsStep = FutureProgress.pushAutoCloseableState("Deleting node mappings", loadBalancer.getLoadBalancerNodeMapping().size(), FutureProgressState.StateUnit.SIZE, 1.0)) {
                Map<String, Set<LoadBalancerNodeMapping>> nodeMappingsPerHostName = loadBalancer.getLoadBalancerActiveNodeMappingsPerSubdomainOrFQDN();

                for (String hostname : nodeMappingsPerHostName.keySet()) {
                    try (final FutureProgress.AutocloseableFutureProgressStateWithAutoincrement nodeMappingStep = FutureProgress.pushAutoCloseableState("Deleting DNS records for node mapping '" + hostname + "'", 1.0)) {
                        Set<LoadBalancerNodeMapping> nodeMappings = nodeMappingsPerHostName.get(hostname);
                        // All mappings of a hostname share one record per zone, so any single
                        // mapping tells which record names to delete. Each set from the grouping
                        // holds at least one mapping.
                        LoadBalancerNodeMapping anyNodeMapping = nodeMappings.iterator().next();

                        // The public record is deleted in Azure only if this mapping holds one. A
                        // mapping with no record skips the call.
                        Optional.ofNullable(anyNodeMapping.getPublicPhysicalDNSRecord())
                            .map(PhysicalDNSRecord::getName)
                            .ifPresent(recordName -> {
                                smartLogTail.appendLine("Removing public DNS record for '" + hostname + "'...", logger, Priority.INFO);

                                azureDNSService.removeAzureDNSRecord(loadBalancer.getVirtualNetwork(), recordName);

                                smartLogTail.replaceLastLine("Public DNS record for '" + hostname + "' successfully deleted", logger, Priority.INFO);
                            });

                        // Same as above for the private zone record.
                        Optional.ofNullable(anyNodeMapping.getPrivatePhysicalDNSRecord())
                            .map(PhysicalDNSRecord::getName)
                            .ifPresent(recordName -> {
                                smartLogTail.appendLine("Removing private DNS record for '" + hostname + "'...", logger, Priority.INFO);

                                azureDNSService.removeAzureDNSRecord(loadBalancer.getVirtualNetwork(), recordName);

                                smartLogTail.replaceLastLine("Private DNS record for '" + hostname + "' successfully deleted", logger, Priority.INFO);
                            });

                        // Database records are removed and references cleared on every mapping of
                        // the hostname, not just the one used for the lookup.
                        for (LoadBalancerNodeMapping nodeMapping : nodeMappings) {
                            if (nodeMapping.getPublicPhysicalDNSRecord() != null) {
                                dbService.getThreadEM().remove(nodeMapping.getPublicPhysicalDNSRecord());
                            }
                            if (nodeMapping.getPrivatePhysicalDNSRecord() != null) {
                                dbService.getThreadEM().remove(nodeMapping.getPrivatePhysicalDNSRecord());
                            }
                            nodeMapping.setPublicPhysicalDNSRecord(null);
                            nodeMapping.setPrivatePhysicalDNSRecord(null);
                        }
                    }
                }
            }

            try(final FutureProgress.AutocloseableFutureProgressStateWithAutoincrement lbStep = FutureProgress.pushAutoCloseableState("Deleting Azure load balancer", 1.0, FutureProgressState.StateUnit.SIZE, 1.0)) {
                // A null gateway id means no gateway was recorded, and only a log line is written.
                // After deletion the id is cleared so a second call skips the cloud call.
                if (physicalLoadBalancer.getAzureApplicationGatewayId() != null) {
                    smartLogTail.appendLine("Initiating deletion of load balancer with ID '" + physicalLoadBalancer.getAzureApplicationGatewayId() + "'...", logger, Priority.INFO);
                    CloudAccount cloudAccount = loadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();
                    clientService.getAzureClient(cloudAccount).applicationGateways().deleteById(physicalLoadBalancer.getAzureApplicationGatewayId());
                    smartLogTail.replaceLastLine("Load balancer with ID '" + physicalLoadBalancer.getAzureApplicationGatewayId() + "' has been deleted", logger, Priority.INFO);
                    physicalLoadBalancer.setAzureApplicationGatewayId(null);
                } else {
                    smartLogTail.appendLine("No Azure load balancer found to delete", logger, Priority.INFO);
                }
            }

            try(final FutureProgress.AutocloseableFutureProgressStateWithAutoincrement externalIPStep = FutureProgress.pushAutoCloseableState("Deleting managed external IP", 1.0, FutureProgressState.StateUnit.SIZE, 1.0)) {
                // Only the dynamic public IP mode stores a managed IP id (see
                // getOrCreatePublicIp). A static IP belongs to the user and is left in place.
                if (physicalLoadBalancer.getAzureFMManagedExternalIpId() != null) {
                    smartLogTail.appendLine("Removing public IP address with ID '" + physicalLoadBalancer.getAzureFMManagedExternalIpId() + "'...", logger, Priority.INFO);
                    CloudAccount cloudAccount = loadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();
                    clientService.getAzureClient(cloudAccount).publicIpAddresses().deleteById(physicalLoadBalancer.getAzureFMManagedExternalIpId());
                    smartLogTail.replaceLastLine("Public IP address with ID '" + physicalLoadBalancer.getAzureFMManagedExternalIpId() + "' successfully deleted", logger, Priority.INFO);
                    physicalLoadBalancer.setAzureExternalIpId(null);
                } else {
                    smartLogTail.appendLine("No managed external IP found to delete", logger, Priority.INFO);
                }
            }

            // No step returns false in this method; failures surface as exceptions.
            return true;
        }
    }

    /**
     * Reconfigures an existing gateway to the current desired state, then brings DNS records in
     * line with the gateway IP. It requires a live gateway and throws instead of creating one.
     */
    @Override
    public void updatePhysicalLoadBalancer(LogicalLoadBalancer loadBalancer, DatabaseAccessService.ReadWriteTransaction rwt, DKUtils.SmartLogTailBuilder smartLogTail, @Nonnull PhysicalLoadBalancer physicalLoadBalancer) throws InterruptedException {
        CloudAccount cloudAccount = loadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();
        // The gateway is looked up before any progress state is pushed. A missing gateway fails
        // fast with a hint to provision or reprovision.
        AzureResourceManagerWrapper.ApplicationGatewayWrapper applicationGatewayWrapper = clientService.getAzureClientWrapper(cloudAccount).getApplicationGateway(physicalLoadBalancer.getAzureApplicationGatewayId());
        if (applicationGatewayWrapper == null) {
            throw new IllegalStateException("Application gateway not provisioned. Please provision or reprovision instead.");
        }

        try(final FutureProgress.AutocloseableFutureProgressState global = FutureProgress.pushAutoCloseableState("Updating load balancer", 3.0, FutureProgressState.StateUnit.NONE)) {
            try(final FutureProgress.AutocloseableFutureProgressStateWithAutoincrement step = FutureProgress.pushAutoCloseableState("Preparing load balancer update", 1.0)) {
                smartLogTail.appendLine("Updating Azure load balancer, this step may take several minutes", logger, Priority.INFO);

                AzureResourceManagerWrapper azureClientWrapper = clientService.getAzureClientWrapper(loadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount());
                // The desired state is built by the same helper the status check uses, so an
                // update should clear the differences that check reports.
                ApplicationGatewayUpdateData updateData = buildApplicationGatewayUpdateData(azureClientWrapper, loadBalancer, physicalLoadBalancer);
                // The wrapper applies the resources, public IP, HTTPS flag and certificate
                // settings to the gateway with the given id. The predicate limits it to children
                // that carry the managed prefix.
                azureClientWrapper.updateApplicationGateway(
                    updateData.applicationGatewayId,
                    updateData.resources,
                    updateData.isManagedPredicate,
                    updateData.publicIpId,
                    updateData.areNodesHttps,
                    updateData.certificateConfiguration
                );
            }

            // DNS is reconciled against the IP of the gateway fetched at the start of this method.
            updateDnsRecords(applicationGatewayWrapper.ipAddress(), loadBalancer, smartLogTail);
        }
    }

    /**
     * Collects the desired gateway state from the logical load balancer: active-node resources,
     * public IP, HTTPS flag and certificate settings. Update and status check both pass this same
     * record to the wrapper.
     */
    private ApplicationGatewayUpdateData buildApplicationGatewayUpdateData(AzureResourceManagerWrapper azureClientWrapper, LogicalLoadBalancer loadBalancer, PhysicalLoadBalancer physicalLoadBalancer) {
        // A Key Vault secret id is passed only in AZURE_SECRET_ID certificate mode. Other modes
        // send an empty Optional.
        Optional<String> keyVaultSecretIdOptional = loadBalancer.getCertificateMode() == CertificateMode.AZURE_SECRET_ID ? Optional.of(loadBalancer.getAzureCertificateSecretId()) : Optional.empty();
        return new ApplicationGatewayUpdateData(
            physicalLoadBalancer.getAzureApplicationGatewayId(),
            buildResourceSet(loadBalancer, azureClientWrapper, true),
            isManagedPredicate,
            getOrCreatePublicIp(loadBalancer, physicalLoadBalancer, azureClientWrapper),
            loadBalancer.getVirtualNetwork().getHttpsStrategy() != VirtualNetwork.HTTPSStrategy.NONE,
            new AzureResourceManagerWrapper.CertificateConfiguration(
                getCertificateConfigId(physicalLoadBalancer.getId()),
                keyVaultSecretIdOptional
            )
        );
    }

    /**
     * Name of every gateway sub-resource for one hostname; for hostname "shop" this gives
     * "FM-managed.for-hostname.shop".
     */
    private static String getResourceIdForHostname(String fqdnOrSubdomain) {
        return LB_RESOURCE_NAME_PREFIX + fqdnOrSubdomain;
    }

    /**
     * True only when a physical load balancer with a gateway id exists and the gateway is found in
     * a STARTING state. A missing entity, missing id, missing gateway or any other state gives
     * false.
     */
    @Override
    public boolean isLoadBalancerProvisioning(LogicalLoadBalancer loadBalancer) {
        return Optional.ofNullable(loadBalancer.getCurrentPhysicalLoadBalancer())
            .map(PhysicalLoadBalancer::getAzureApplicationGatewayId)
            .flatMap(applicationGatewayResourceId -> Optional.ofNullable(clientService.getAzureClientWrapper(loadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount()).getApplicationGateway(applicationGatewayResourceId)))
            .map(AzureResourceManagerWrapper.ApplicationGatewayWrapper::operationalState)
            .map(ApplicationGatewayOperationalState.STARTING::equals)
            .orElse(false);
    }

    /**
     * Builds the status through a chain of checks. Each setStatus overwrites the previous one, so
     * the last check that fires decides the result, while the messages add up. For example, a
     * wrong network sets NEED_REPROVISIONING, then a wrapper UPDATE result sets NEED_UPDATING,
     * then a wrong DNS record keeps NEED_UPDATING.
     */
    @Override
    public LoadBalancerPhysicalStatus getPhysicalLoadBalancerStatus(LogicalLoadBalancer loadBalancer) {
        LoadBalancerPhysicalStatus loadBalancerPhysicalStatus = new LoadBalancerPhysicalStatus();
        PhysicalLoadBalancer currentPhysicalLoadBalancer = loadBalancer.getCurrentPhysicalLoadBalancer();
        // The optimistic default stands only if no check below changes it.
        loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.PROVISIONED);

        // 1. Check that gateway exists
        if (currentPhysicalLoadBalancer == null || currentPhysicalLoadBalancer.getAzureApplicationGatewayId() == null) {
            loadBalancerPhysicalStatus.infoMessages.withWarning(
                LoadBalancerAzureCodes.AZURE_LB_NOT_PROVISIONED, "");
            loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NOT_PROVISIONED);
        } else {
            CloudAccount cloudAccount = loadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();
            String applicationGatewayId = currentPhysicalLoadBalancer.getAzureApplicationGatewayId();
            AzureResourceManagerWrapper.ApplicationGatewayWrapper applicationGateway = clientService.getAzureClientWrapper(cloudAccount).getApplicationGateway(applicationGatewayId);

            if (applicationGateway == null) {
                loadBalancerPhysicalStatus.infoMessages.withWarning(
                    LoadBalancerAzureCodes.AZURE_LB_NOT_PROVISIONED, "Couldn't find application gateway with id '" + applicationGatewayId + "'");
                loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NOT_PROVISIONED);
            } else {
                // 2. Check the operational state of the application gateway
                loadBalancerPhysicalStatus.loadBalancerLink = getLoadBalancerLink(loadBalancer);

                ApplicationGatewayOperationalState applicationGatewayOperationalState = applicationGateway.operationalState();

                // A stopped or stopping gateway returns at once. The network, node, DNS and
                // inactive-mapping checks are skipped, so their messages do not appear.
                if (ApplicationGatewayOperationalState.STOPPED.equals(applicationGatewayOperationalState) || ApplicationGatewayOperationalState.STOPPING.equals(applicationGatewayOperationalState)) {
                    loadBalancerPhysicalStatus.infoMessages.withWarning(
                        LoadBalancerAzureCodes.AZURE_LB_CLOUD_UNAVAILABLE, "Application gateway '" + applicationGatewayId + "' is stopped.");
                    loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_REPROVISIONING);
                    return loadBalancerPhysicalStatus;
                }

                // A starting gateway also returns early, because comparing a gateway that is still
                // coming up would report spurious differences.
                if (ApplicationGatewayOperationalState.STARTING.equals(applicationGatewayOperationalState)) {
                    loadBalancerPhysicalStatus.infoMessages.withInfo(
                        LoadBalancerAzureCodes.AZURE_LB_PROVISIONING, "Application gateway '" + applicationGatewayId + "' is starting.");
                    loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.PROVISIONING);
                    return loadBalancerPhysicalStatus;
                }

                // States other than RUNNING, STOPPED, STOPPING and STARTING give NOT_PROVISIONED.
                // Unlike the early returns above, the later checks still run and may overwrite it.
                if (ApplicationGatewayOperationalState.RUNNING.equals(applicationGatewayOperationalState)) {
                    loadBalancerPhysicalStatus.infoMessages.withInfo(
                        LoadBalancerAzureCodes.AZURE_LB_PROVISIONED, "Application gateway '" + applicationGatewayId + "' is running.");
                    loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.PROVISIONED);
                } else {
                    loadBalancerPhysicalStatus.infoMessages.withWarning(
                        LoadBalancerAzureCodes.AZURE_LB_CLOUD_UNAVAILABLE, "Application gateway '" + applicationGatewayId + "' status unknown: '" + applicationGatewayOperationalState + "'");
                    loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NOT_PROVISIONED);
                }

                // 3. Check that the gateway is on the correct network
                if (!Objects.equals(applicationGateway.networkId(), loadBalancer.getVirtualNetwork().getAzureVnId())) {
                    loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_REPROVISIONING);
                    loadBalancerPhysicalStatus.infoMessages.withWarning(
                        LoadBalancerAzureCodes.AZURE_LB_WRONG_NETWORK, "Load balancer is in virtual network '" + applicationGateway.networkId() + "' instead of expected virtual network '" + loadBalancer.getVirtualNetwork().getAzureVnId() + "'");
                }

                // 4. Check that the nodes are expected
                AzureResourceManagerWrapper azureClientWrapper = clientService.getAzureClientWrapper(cloudAccount);
                // Compares the desired state with the live gateway using the same builder as
                // updatePhysicalLoadBalancer.
                ApplicationGatewayUpdateData updateData = buildApplicationGatewayUpdateData(azureClientWrapper, loadBalancer, currentPhysicalLoadBalancer);
                AzureResourceManagerWrapper.StatusCheckResult statusCheckResult = azureClientWrapper.generateMessagesForStatusCheck(
                        updateData.applicationGatewayId,
                        updateData.resources,
                        updateData.isManagedPredicate,
                        updateData.publicIpId,
                        updateData.areNodesHttps(),
                        updateData.certificateConfiguration
                    );

                // With NO_ACTION the status and messages are left as they are. Otherwise the
                // reconciliation action is mapped to a status and the wrapper's messages are
                // copied in.
                if (!statusCheckResult.isNoAction()) {
                    loadBalancerPhysicalStatus.setStatus(mapFrom(statusCheckResult.reconciliationAction()));
                    statusCheckResult.messages().forEach(loadBalancerPhysicalStatus.infoMessages::addMessage);
                }

                // 5. Azure managed links
                configureAzureExternalIPLink(loadBalancer, loadBalancerPhysicalStatus);

                // DNS checks run last among the cloud checks. A DNS problem can therefore turn an
                // earlier NEED_REPROVISIONING into NEED_UPDATING.
                getLoadBalancerDNSStatus(loadBalancer, loadBalancerPhysicalStatus, applicationGateway);
            }
        }

        // 6. Check for inactive node mappings still associated to cloud resources
        List<LoadBalancerNodeMapping> inactiveNodes = loadBalancer.getLoadBalancerNodeMapping().stream()
            .filter(nodeMapping -> nodeMapping.getStatus() == LoadBalancerNodeMapping.Status.INACTIVE)
            .collect(Collectors.toList());
        if (inactiveNodes.size() > 0) {
            loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
            loadBalancerPhysicalStatus.infoMessages.withWarning(
                LoadBalancerAzureCodes.LB_NODES_UPDATED_NODE_MAPPING_NEED_REPROVISIONING,
                "The following node mappings are inactive but still associated to cloud resources: "
                    + inactiveNodes.stream().map(n -> n.getSubdomainOrFQDN() + "->" + n.getLogicalInstance().getLabel()).collect(Collectors.joining(",")));
        }

        return loadBalancerPhysicalStatus;
    }

    /**
     * Pushes fresh backend addresses after an instance changes state. Only backends are touched;
     * listeners, rules and DNS are left alone.
     */
    @Override
    public void onInstancePhysicalStateChange(DatabaseAccessService.ReadWriteTransaction rwt, LogicalLoadBalancer currentLoadBalancer, LogicalInstance logicalInstance) {
        // Nothing is provisioned, so there is no gateway to update.
        if (currentLoadBalancer.getCurrentPhysicalLoadBalancer() == null) {
            // Not provisioned
            return;
        }

        logger.info("Instance '" + logicalInstance.getLabel() + "' physical state has changed, updating LB.");

        String gatewayId = currentLoadBalancer.getCurrentPhysicalLoadBalancer().getAzureApplicationGatewayId();
        CloudAccount cloudAccount = currentLoadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();

        AzureResourceManagerWrapper azureClientWrapper = clientService.getAzureClientWrapper(cloudAccount);
        AzureResourceManagerWrapper.ApplicationGatewayWrapper applicationGatewayWrapper = azureClientWrapper.getApplicationGateway(gatewayId);
        // A recorded gateway id that no longer resolves is an error here rather than a silent
        // no-op.
        if (applicationGatewayWrapper == null) {
            throw new IllegalStateException("Couldn't find gateway '" + gatewayId + "'");
        }

        // Passing false includes inactive mappings when the backend resources are built, unlike
        // the update and status paths, which use active mappings only.
        azureClientWrapper.updateApplicationGatewayBackends(gatewayId,
            buildResourceSet(currentLoadBalancer, azureClientWrapper, false),
            isManagedPredicate);
    }

    /**
     * A mapping counts as provisioned when the gateway's backend map has an entry keyed by the
     * prefixed hostname. Whether that backend has any addresses is not checked.
     */
    @Override
    public boolean isLoadBalancerNodeMappingProvisioned(LogicalLoadBalancer loadBalancer, LoadBalancerNodeMapping nodeMapping) {
        if (loadBalancer.getCurrentPhysicalLoadBalancer() == null) {
            return false;
        }

        return clientService.getAzureClientWrapper(loadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount())
            .getBackends(loadBalancer.getCurrentPhysicalLoadBalancer().getAzureApplicationGatewayId())
            .containsKey(getResourceIdForHostname(nodeMapping.getSubdomainOrFQDN()));
    }

    /**
     * Removes the four gateway sub-resources for the hostname of a deleted instance, but only when
     * no active mapping still uses that hostname. The sub-resources are left in place while other
     * active mappings share it.
     */
    @Override
    public void onInstanceDeleteEvent(DatabaseAccessService.ReadWriteTransaction rwt, LogicalLoadBalancer loadBalancer, LoadBalancerNodeMapping nodeMapping, LogicalInstance logicalInstance) {
        PhysicalLoadBalancer physicalLoadBalancer = loadBalancer.getCurrentPhysicalLoadBalancer();

        if (physicalLoadBalancer != null) {
            // getOrDefault with an empty set makes a hostname absent from the active grouping
            // count as having no remaining mappings.
            Set<LoadBalancerNodeMapping> nodeMappingsForHostname = loadBalancer.getLoadBalancerActiveNodeMappingsPerSubdomainOrFQDN().getOrDefault(nodeMapping.getSubdomainOrFQDN(), new HashSet<>());
            if (nodeMappingsForHostname.isEmpty()) {
                logger.infoV("Instance '%s' was deleted, removing it from load balancer", logicalInstance.getId());
                // All four sub-resources share the prefixed hostname as their name, so one name
                // removes backend, rule, listener and HTTP settings together in a single update
                // that is applied at the end.
                clientService.getAzureClient(loadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount())
                    .applicationGateways()
                    .getById(physicalLoadBalancer.getAzureApplicationGatewayId())
                    .update()
                    .withoutBackend(getResourceIdForHostname(nodeMapping.getSubdomainOrFQDN()))
                    .withoutRequestRoutingRule(getResourceIdForHostname(nodeMapping.getSubdomainOrFQDN()))
                    .withoutListener(getResourceIdForHostname(nodeMapping.getSubdomainOrFQDN()))
                    .withoutBackendHttpConfiguration(getResourceIdForHostname(nodeMapping.getSubdomainOrFQDN()))
                    .apply();
            }
        }
    }

    /**
     * Returns a portal address built from tenant, subscription, resource group and the gateway's
     * live name. It returns an empty string when nothing is provisioned or the gateway cannot be
     * found.
     */
    @Override
    public String getLoadBalancerLink(LogicalLoadBalancer loadBalancer) {
        if (loadBalancer.getCurrentPhysicalLoadBalancer() == null) {
            return "";
        }

        AzureResourceManagerWrapper.ApplicationGatewayWrapper applicationGatewayWrapper = clientService
            .getAzureClientWrapper(loadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount())
            .getApplicationGateway(loadBalancer.getCurrentPhysicalLoadBalancer().getAzureApplicationGatewayId());
        if (applicationGatewayWrapper == null) {
            return "";
        }

        return "https://app.azure.com/" +
            loadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount().getAzureTenantId() + "/subscriptions/" +
            loadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount().getAzureSubscription() + "/resourceGroups/" +
            AzureUtils.getResourceGroupForCreatedResources(loadBalancer.getVirtualNetwork()) + "/providers/Microsoft.Network/applicationGateways/" +
            applicationGatewayWrapper.name();
    }

    /**
     * Fills the portal link and name of the managed public IP. This only happens in dynamic mode
     * when an IP id is stored and the IP still exists. The caller invokes it only after a gateway
     * was found, so the physical entity is not null here.
     */
    private void configureAzureExternalIPLink(LogicalLoadBalancer loadBalancer, LoadBalancerPhysicalStatus loadBalancerPhysicalStatus) {
        PhysicalLoadBalancer currentPhysicalLoadBalancer = loadBalancer.getCurrentPhysicalLoadBalancer();
        if (loadBalancer.getPublicIpMode() == LoadBalancerPublicIPMode.DYNAMIC_PUBLIC_IP) {
            Optional.ofNullable(currentPhysicalLoadBalancer.getAzureFMManagedExternalIpId())
                .flatMap(externalIpId -> {
                    CloudAccount cloudAccount = loadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();
                    return Optional.ofNullable(clientService.getAzureClientWrapper(cloudAccount).getPublicIpAddress(externalIpId));
                })
                .ifPresent(externalIp -> {
                    loadBalancerPhysicalStatus.azureExternalIPLink = buildExternalIpLink(loadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount().getAzureTenantId(), loadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount().getAzureSubscription(),
                        AzureUtils.getResourceGroupForCreatedResources(loadBalancer.getVirtualNetwork()), externalIp.name());
                    loadBalancerPhysicalStatus.azureExternalIPName = externalIp.name();
                });
        }
    }

    /**
     * Adds DNS warnings to the status. For each active hostname it checks that the A record exists
     * and matches the gateway IP, and for every managed record of this load balancer it checks
     * that a hostname still wants it.
     */
    private void getLoadBalancerDNSStatus(LogicalLoadBalancer loadBalancer, LoadBalancerPhysicalStatus loadBalancerPhysicalStatus, AzureResourceManagerWrapper.ApplicationGatewayWrapper applicationGatewayWrapper) {
        Map<String, Set<LoadBalancerNodeMapping>> nodeMappingsPerHostName = loadBalancer.getLoadBalancerActiveNodeMappingsPerSubdomainOrFQDN();

        // With DNS strategy NONE no records are expected, so presence and value checks are
        // skipped. The orphan scan below still runs.
        if (loadBalancer.getVirtualNetwork().getDnsStrategy() != VirtualNetwork.DNSStrategy.NONE) {
            String publicIPAddress = applicationGatewayWrapper.ipAddress();

            // Check for missing DNS records or wrong DNS records
            for (String hostname : nodeMappingsPerHostName.keySet()) {
                Optional<String> dnsRecord = azureDNSService.getDNSRecord(loadBalancer.getVirtualNetwork(), hostname, DNSservice.RecordType.A);
                if (dnsRecord.isPresent()) {
                    // The value returned for the hostname is compared by exact string match with
                    // the gateway IP. Any difference, including a stale address, marks the load
                    // balancer for update.
                    if (!dnsRecord.get().equals(publicIPAddress)) {
                        loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
                        loadBalancerPhysicalStatus.infoMessages.withWarning(
                            LoadBalancerAzureCodes.AZURE_LB_WRONG_DNS_RECORD, "DNS record  '" + hostname + "' = '" + dnsRecord.get() + "' not matching Load balancing DNS '" + publicIPAddress + "'.");
                    }
                } else {
                    loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
                    loadBalancerPhysicalStatus.infoMessages.withWarning(
                        LoadBalancerAzureCodes.AZURE_LB_MISSING_DNS_RECORD, "DNS record  '" + hostname + "' not found.");
                }
            }
        }

        // Check for orphan dns records
        getDNSRecordPerLoadBalancerHostname(loadBalancer.getVirtualNetwork(), loadBalancer.getId())
            .keySet()
            .stream()
            .filter(hostname -> !nodeMappingsPerHostName.containsKey(hostname))
            .forEach(hostname -> {
                loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
                loadBalancerPhysicalStatus.infoMessages.withWarning(
                    LoadBalancerAzureCodes.AZURE_LB_ORPHAN_DNS_RECORD, "DNS record  '" + hostname + "' should be removed."
                );
            });
    }

    /**
     * Returns hostname to record set for managed A records that belong to one load balancer. For a
     * record tagged Name "FM-managed.for-hostname.shop" the key is "shop". Records with no Name
     * tag, without the prefix, or with a different load balancer id are dropped. If two kept
     * records give the same hostname, Collectors.toMap throws IllegalStateException.
     */
    private Map<String, ARecordSet> getDNSRecordPerLoadBalancerHostname(
        VirtualNetwork virtualNetwork,
        String logicalLoadBalancerId
    ) {
        return azureDNSService.getDNSRecords(virtualNetwork).stream()
            .flatMap(aRecord -> Optional.ofNullable(aRecord.metadata().get("Name"))
                .filter(name -> name.startsWith(LB_RESOURCE_NAME_PREFIX))
                .map(name -> Map.entry(name.substring(LB_RESOURCE_NAME_PREFIX.length()), aRecord))
                .stream())
            .filter(entry -> logicalLoadBalancerId.equals(sanitizedKeysTagService.getLoadBalancerId(entry.getValue().metadata()).orElse(null)))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Reconciles DNS in two passes: it deletes managed records whose hostname is no longer active,
     * then creates records for active hostnames that lack one or do not point at the given IP.
     * Mappings receive the new record entities.
     */
    private void updateDnsRecords(String publicLbIpAddress, LogicalLoadBalancer loadBalancer, DKUtils.SmartLogTailBuilder smartLogTail) throws InterruptedException {
        try (final FutureProgress.AutocloseableFutureProgressStateWithAutoincrement dnsRecordsStep = FutureProgress.pushAutoCloseableState("Updating DNS records", 2.0, FutureProgressState.StateUnit.SIZE, 1.0)) {
            // The early return still closes the progress state through try-with-resources.
            if (loadBalancer.getVirtualNetwork().getDnsStrategy() == VirtualNetwork.DNSStrategy.NONE) {
                return;
            }

            Map<String, ARecordSet> dnsRecordPerHostname = getDNSRecordPerLoadBalancerHostname(loadBalancer.getVirtualNetwork(), loadBalancer.getId());
            Map<String, Set<LoadBalancerNodeMapping>> nodeMappingsPerHostName = loadBalancer.getLoadBalancerActiveNodeMappingsPerSubdomainOrFQDN();

            // Delete extra records
            Set<String> recordsToDelete = dnsRecordPerHostname.keySet().stream()
                .filter(hostname -> !nodeMappingsPerHostName.containsKey(hostname))
                .collect(Collectors.toSet());
            try (final FutureProgress.AutocloseableFutureProgressStateWithAutoincrement deleteRecordsStep = FutureProgress.pushAutoCloseableState("Deleting DNS records", recordsToDelete.size(), FutureProgressState.StateUnit.SIZE, 1.0)) {
                for (String hostname : recordsToDelete) {
                    smartLogTail.appendLine("Deleting orphan DNS record '" + hostname + "'", logger, Priority.INFO);

                    ARecordSet record = dnsRecordPerHostname.get(hostname);
                    azureDNSService.removeAzureDNSRecord(loadBalancer.getVirtualNetwork(), record.name());

                    // Clean up potential db state
                    PhysicalDNSRecord physicalDNSRecord = dbService.getSingleResult(PhysicalDNSRecord.class, "SELECT pr from physicaldnsrecord pr where pr.name=?1", record.name());
                    if (physicalDNSRecord != null) {
                        dbService.getThreadEM().remove(physicalDNSRecord);
                    }

                    FutureProgress.incrementState(1.0);
                }
            }

            // Add missing records
            Set<String> recordsToCreate = nodeMappingsPerHostName.keySet().stream()
                .filter(hostname -> !dnsRecordPerHostname.containsKey(hostname) || !dnsRecordPerHostname.get(hostname).ipv4Addresses().contains(publicLbIpAddress))
                .collect(Collectors.toSet());
            try (final FutureProgress.AutocloseableFutureProgressStateWithAutoincrement createRecordsStep = FutureProgress.pushAutoCloseableState("Creating DNS records", recordsToCreate.size(), FutureProgressState.StateUnit.SIZE, 1.0)) {
                for (String hostname : recordsToCreate) {
                    smartLogTail.appendLine("Setting up DNS record for '" + hostname + "' -> '" + publicLbIpAddress + "'", logger, Priority.INFO);
                    Map<DNSservice.ZoneType, PhysicalDNSRecord> zoneTypePhysicalDNSRecordMap = azureDNSService.addDNSRecords(loadBalancer.getVirtualNetwork(), hostname, publicLbIpAddress, null, DNSservice.RecordType.A,
                        AzureUtils.getTagsWithName(LB_RESOURCE_NAME_PREFIX + hostname, sanitizedKeysTagService.getCloudApplicableTags(loadBalancer)));

                    // Every mapping of the hostname gets the new record entities, matching how
                    // createPhysicalLoadBalancer assigns them.
                    nodeMappingsPerHostName.get(hostname).forEach(nodeMapping -> {
                        if (zoneTypePhysicalDNSRecordMap.containsKey(DNSservice.ZoneType.PRIVATE)) {
                            nodeMapping.setPrivatePhysicalDNSRecord(zoneTypePhysicalDNSRecordMap.get(DNSservice.ZoneType.PRIVATE));
                        }
                        if (zoneTypePhysicalDNSRecordMap.containsKey(DNSservice.ZoneType.PUBLIC)) {
                            nodeMapping.setPublicPhysicalDNSRecord(zoneTypePhysicalDNSRecordMap.get(DNSservice.ZoneType.PUBLIC));
                        }
                    });

                    FutureProgress.incrementState(1.0);
                }
            }
        }
    }

    /**
     * Certificate configuration id derived from the physical id; for "plb-x" it is
     * "lb-cert-plb-x". Creation and update derive it the same way, so they address the same entry.
     */
    private String getCertificateConfigId(String physicalLoadBalancerId) {
        return "lb-cert-" + physicalLoadBalancerId;
    }

    /**
     * Azure resource id of the gateway; subscription "s", group "g" and id "plb-x" give
     * "/subscriptions/s/resourceGroups/g/providers/Microsoft.Network/applicationGateways/plb-x".
     */
    private String buildApplicationGatewayResourceId(String resourceGroupName,
                                                     String azureSubscriptionId,
                                                     String physicalLoadBalancerId) {
        return "/subscriptions/" + azureSubscriptionId
            + "/resourceGroups/" + resourceGroupName
            + "/providers/Microsoft.Network/applicationGateways/" + physicalLoadBalancerId;
    }

    /**
     * Portal address for a public IP, assembled the same way as the gateway link in
     * getLoadBalancerLink.
     */
    private String buildExternalIpLink(String tenantId, String subscriptionId, String resourceGroupName, String externalIpName) {
        return "https://app.azure.com/" + tenantId +
            "/subscriptions/" + subscriptionId +
            "/resourceGroups/" + resourceGroupName +
            "/providers/Microsoft.Network/publicIPAddresses/" + externalIpName;
    }

    /**
     * Gathers region, resource group, network, second subnet, identity, tags, tier, backends,
     * public IP and certificate settings, then has the wrapper create the gateway named after the
     * physical id. It returns the wrapper's view of the new gateway.
     */
    private AzureResourceManagerWrapper.ApplicationGatewayWrapper createApplicationGateway(LogicalLoadBalancer lb, PhysicalLoadBalancer plb) {
        VirtualNetwork virtualNetwork = lb.getVirtualNetwork();
        CloudAccount cloudAccount = virtualNetwork.getCloudAccountOrVirtualCloudAccount();
        FMSettings settings = fmApp.getFMSettings();

        // The identity set on the cloud account wins unless it is null or blank. The global Azure
        // setting is used otherwise.
        String managedIdentityId = Optional.ofNullable(cloudAccount.getAzureManagedIdentityId())
            .filter(StringUtils::isNotBlank)
            .orElseGet(() -> settings.azureSettings.managedIdentityId);

        AzureResourceManagerWrapper azureClientWrapper = clientService.getAzureClientWrapper(cloudAccount);
        
        // Only active mappings become backends of a new gateway.
        Set<AzureResourceManagerWrapper.Resource> resources = buildResourceSet(lb, azureClientWrapper, true);

        // The IP must exist before the gateway, which needs its id. In dynamic mode this also
        // stores the new IP id on the physical entity so deletion can remove it.
        String publicIpId = getOrCreatePublicIp(lb, plb, azureClientWrapper);

        Optional<String> keyVaultSecretIdOptional = lb.getCertificateMode() == CertificateMode.AZURE_SECRET_ID ? Optional.of(lb.getAzureCertificateSecretId()) : Optional.empty();
        
        return azureClientWrapper.createApplicationGateway(
            plb.getId(),
            virtualNetwork.getAzureRegion(settings),
            AzureUtils.getResourceGroupForCreatedResources(virtualNetwork),
            virtualNetwork.getAzureVnId(),
            virtualNetwork.getAzureSecondSubnet(),
            managedIdentityId,
            AzureUtils.getTagsWithName(lb.getName(), defaultKeysTagService.getCloudApplicableTags(lb)),
            lb.getTier(),
            resources,
            publicIpId,
            virtualNetwork.getHttpsStrategy() != VirtualNetwork.HTTPSStrategy.NONE,
            new AzureResourceManagerWrapper.CertificateConfiguration(
                getCertificateConfigId(plb.getId()),
                keyVaultSecretIdOptional
            )
        );
    }

    /**
     * Resolves the public IP id the gateway should use. Static mode returns the configured id
     * unchanged. Dynamic mode creates an IP named "ip-" plus the physical id and records it on the
     * physical entity. Any other mode throws IllegalArgumentException.
     */
    private String getOrCreatePublicIp(LogicalLoadBalancer lb, PhysicalLoadBalancer plb, AzureResourceManagerWrapper azureClientWrapper) {
        String azurePublicIPID;
        switch (lb.getPublicIpMode()) {
            case STATIC_PUBLIC_IP -> {
                logger.info("Public IP address: " + lb.getAzurePublicIPID());

                azurePublicIPID = lb.getAzurePublicIPID();
            }
            case DYNAMIC_PUBLIC_IP -> {
                logger.info("Creating IP address ");
                //Create an IP address
                AzureResourceManagerWrapper.PublicIpAddressWrapper publicIPAddress = azureClientWrapper.createPublicIpAddress("ip-" + plb.getId(), lb.getVirtualNetwork().getAzureRegion(), AzureUtils.getResourceGroupForCreatedResources(lb.getVirtualNetwork()),
                    AzureUtils.getTagsWithName(String.format("Public IP address for %s", lb.getName()), defaultKeysTagService.getCloudApplicableTags(lb)));

                logger.info("Public IP address: " + publicIPAddress.id() + " -> " + publicIPAddress.ipAddress());

                plb.setAzureExternalIpId(publicIPAddress.id());
                azurePublicIPID = publicIPAddress.id();
            }
            default -> throw new IllegalArgumentException("Unexpected public ip mode: " + lb.getPublicIpMode());
        }
        return azurePublicIPID;
    }

    /**
     * Builds one Resource per hostname, with the prefixed id, the FQDN and the private IPs of the
     * VMs behind its mappings. Mappings with no current physical instance or no VM id add no
     * address, so a Resource can have an empty address set.
     */
    private Set<AzureResourceManagerWrapper.Resource> buildResourceSet(LogicalLoadBalancer lb, AzureResourceManagerWrapper azureClientWrapper, boolean activeNodesOnly) {
        return lb.getLoadBalancerNodeMappingsPerHostName(activeNodesOnly)
            .entrySet().stream()
            .map(entry -> new AzureResourceManagerWrapper.Resource(getResourceIdForHostname(entry.getKey()),
                LoadBalancerUtils.getFQDN(entry.getKey(), lb, azureDNSService),
                entry.getValue().stream()
                    .flatMap(nodeMapping -> Stream.ofNullable(nodeMapping.getLogicalInstance().getCurrentPhysicalInstance()))
                    .flatMap(physicalInstance -> Stream.ofNullable(physicalInstance.getAzureVMInstanceId()))
                    .map(azureClientWrapper::getInstancePrivateIp)
                    .collect(Collectors.toSet()))
            ).collect(Collectors.toSet());
    }

    /**
     * Desired gateway state, shared by the update and the status comparison so that both pass the
     * wrapper identical arguments.
     */
    private record ApplicationGatewayUpdateData(
        String applicationGatewayId,
        Set<AzureResourceManagerWrapper.Resource> resources,
        Predicate<HasName> isManagedPredicate,
        String publicIpId,
        boolean areNodesHttps,
        AzureResourceManagerWrapper.CertificateConfiguration certificateConfiguration
    ) { }

    /**
     * Maps the wrapper's reconciliation action to a physical status: NO_ACTION to PROVISIONED,
     * UPDATE to NEED_UPDATING, REPROVISION to NEED_REPROVISIONING.
     */
    private LoadBalancerDTO.PhysicalStatus mapFrom(AzureResourceManagerWrapper.ReconciliationAction reconciliationAction) {
        return switch (reconciliationAction) {
            case NO_ACTION -> LoadBalancerDTO.PhysicalStatus.PROVISIONED;
            case UPDATE -> LoadBalancerDTO.PhysicalStatus.NEED_UPDATING;
            case REPROVISION -> LoadBalancerDTO.PhysicalStatus.NEED_REPROVISIONING;
        };
    }
}
