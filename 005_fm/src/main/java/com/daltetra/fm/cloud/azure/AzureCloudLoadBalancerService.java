/*
 * Provisions, reconciles, inspects and tears down an Azure application gateway that fronts a
 * logical load balancer's instances, and keeps the matching DNS A records and their database rows
 * in step. Every active hostname owns four gateway child resources (listener, backend HTTP
 * configuration, routing rule, backend pool) that share one name: the fixed prefix followed by the
 * hostname. Orphan detection, status checks and deletion all work by stripping that prefix.
 * Creation persists the physical record and its computed gateway id before calling the cloud, so a
 * failure can be rolled back through the delete path, and the nested AzureGatewayBuilder then
 * chains the SDK definition stages in a fixed order. Updates stage all changes on one gateway
 * Update held by ApplicationGatewayUpdateUtils, apply it once if anything was staged, and then
 * refresh DNS. The status method reads the live gateway and appends one message per mismatch,
 * setting a lower status for each.
 */
package com.daltetra.fm.cloud.azure;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgress.AutocloseableFutureProgressState;
import com.daltetra.dip.futures.FutureProgress.AutocloseableFutureProgressStateWithAutoincrement;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;
import com.daltetra.dip.utils.StringUtils;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.compute.models.VirtualMachine;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.compute.models.VirtualMachines;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.dns.models.ARecordSet;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ApplicationGateway;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ApplicationGatewayBackend;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ApplicationGatewayBackendAddress;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ApplicationGatewayBackendHttpConfiguration;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ApplicationGatewayFirewallMode;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ApplicationGatewayListener;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ApplicationGatewayOperationalState;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ApplicationGatewaySkuName;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ApplicationGatewaySslCertificate;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ApplicationGatewayTier;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ManagedServiceIdentity;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ManagedServiceIdentityUserAssignedIdentities;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.NetworkInterface;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.NicIpConfiguration;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.PublicIPSkuType;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.PublicIpAddress;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ResourceIdentityType;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.resources.fluentcore.arm.models.HasName;
import com.daltetra.fm.cloud.CloudLoadBalancerServiceInterface;
import com.daltetra.fm.cloud.DNSservice;
import com.daltetra.fm.cloud.LoadBalancerUtils;
import com.daltetra.fm.model.db.CertificateMode;
import com.daltetra.fm.model.db.CloudAccount;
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
import com.daltetra.fm.server.db.DatabaseAccessService.ReadWriteTransaction;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.log4j.Priority;
import org.springframework.beans.factory.annotation.Autowired;

import static com.daltetra.fm.cloud.azure.AzureCloudLoadBalancerService.LoadBalancerAzureCodes.*;

/**
 * An helper class for creating and managing an Application gateway on Azure
 */
public class AzureCloudLoadBalancerService implements CloudLoadBalancerServiceInterface {

    /**
     * Shared by every method here; the SmartLogTailBuilder calls also take this logger, so their
     * lines reach the log as well as the user-facing tail.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.fm.cloud.azure.loadbalancer");

    /**
     * Prefix of every gateway child resource name and of the DNS record tag name; hostname app
     * gives FM-managed.for-hostname.app. deleteOrphanResources and the status checks only
     * recognise names that start with it, so changing it would make existing resources look
     * foreign.
     */
    public static final String LB_RESOURCE_NAME_PREFIX = "FM-managed.for-hostname.";

    /**
     * Returns the Azure management client for a cloud account; every call site resolves that
     * account from the load balancer's virtual network via getCloudAccountOrVirtualCloudAccount.
     */
    @Autowired private AzureClientService clientService;
    /**
     * Creates, reads and removes the A records that the load balancer hostnames point at, and
     * takes part in resolving a subdomain or FQDN to the full name that listeners use.
     */
    @Autowired private AzureDNSService azureDNSService;
    /**
     * Entity manager used here only to delete DNS record rows and look them up by name; rows for
     * the load balancer records themselves are persisted through the caller's
     * ReadWriteTransaction.
     */
    @Autowired private DatabaseAccessService dbService;

    /**
     * Creates the gateway for a logical load balancer and returns the new physical record, which
     * stays linked as its current one. The steps run in order: persist the record with its
     * precomputed gateway id, build the gateway in Azure, then create one A record set per active
     * hostname that points at the gateway's public frontend IP. Any throwable after the first step
     * triggers the rollback in the catch block and is then rethrown. Requires at least one node
     * mapping, active or not.
     */
    @Override
    public PhysicalLoadBalancer createPhysicalLoadBalancer(LogicalLoadBalancer lb, ReadWriteTransaction rwt, final SmartLogTailBuilder smartLogTail) throws InterruptedException {
        // Fails before anything is persisted or created; this counts all mappings, including
        // inactive ones, so a load balancer whose mappings are all inactive passes this check.
        if (lb.getLoadBalancerNodeMapping().size() == 0) {
            throw new IllegalStateException("Load balancer should have at least one node mapping");
        }
        // The outer state is declared with three steps, one for each nested auto-incrementing
        // state pushed below.
        try( AutocloseableFutureProgressState globalState = FutureProgress.pushAutoCloseableState("Creating load balancer", 3, FutureProgressState.StateUnit.NONE)) {

            // Load balancer creation
            final PhysicalLoadBalancer physicalLoadBalancer = new PhysicalLoadBalancer();
            // The physical id doubles as the Azure gateway name (see setupGateway) and also feeds
            // the certificate entry name and the dynamic IP name, so it has to be unique within
            // the resource group.
            String physicalLoadBalancerId = "plb-" + SecretKeyGenerator.generate(12);
            physicalLoadBalancer.setId(physicalLoadBalancerId);
            physicalLoadBalancer.setLogicalLoadBalancer(lb);

            // Create application gateway resource id and save it in the database
            try (AutocloseableFutureProgressStateWithAutoincrement preparingLBStep = FutureProgress.pushAutoCloseableState("Preparing Azure load balancer", 1)) {
                smartLogTail.appendLine("Initializing Azure gateway setup.", logger, Priority.INFO);
                // The Azure id is derived rather than read back, so it can be stored before the
                // gateway exists; resource group rg1, subscription s1 and id plb-X give
                // /subscriptions/s1/resourceGroups/rg1/providers/Microsoft.Network/applicationGateways/plb-X.
                // Because it is stored first, the rollback and later deletions can address the
                // gateway even if creation fails partway.
                physicalLoadBalancer.setAzureApplicationGatewayId(buildApplicationGatewayResourceId(lb.getVirtualNetwork().getAzureRgName(), lb.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount().getAzureSubscription(), physicalLoadBalancerId));
                // Linking before persisting matters because deletePhysicalLoadBalancer starts from
                // lb.getCurrentPhysicalLoadBalancer(); during rollback it finds this record
                // through that link.
                lb.setCurrentPhysicalLoadBalancer(physicalLoadBalancer);
                // Both rows go into the caller's transaction; on success nothing is committed
                // here, so committing is up to the caller.
                rwt.getThreadEM().persist(physicalLoadBalancer);
                rwt.getThreadEM().persist(lb);
            }

            // The rollback covers everything from here through the DNS loop. The persist step
            // above lies outside it, and no cloud resource exists yet when that step fails.
            try {
                //Create gateway
                final ApplicationGateway applicationGateway;
                try (AutocloseableFutureProgressStateWithAutoincrement createLBStep = FutureProgress.pushAutoCloseableState("Creating Azure load balancer", 1)) {
                    smartLogTail.appendLine("Starting the creation of Azure gateway...", logger, Priority.INFO);
                    // Blocks until Azure returns the created gateway; for the dynamic IP mode the
                    // builder first creates a public IP and records its id on
                    // physicalLoadBalancer.
                    applicationGateway = new AzureGatewayBuilder(lb, physicalLoadBalancer).build();
                    smartLogTail.replaceLastLine("Azure gateway successfully created with ID: '" + applicationGateway.id() +"'", logger, Priority.INFO);
                }

                // The frontend IP is read once and reused for every hostname's A record.
                PublicIpAddress publicIPAddress = applicationGateway.defaultPublicFrontend().getPublicIpAddress();

                // Add DNS records of FMs to Azure
                try (AutocloseableFutureProgressStateWithAutoincrement dssRecordsStep = FutureProgress.pushAutoCloseableState("Creating DNS records", lb.getLoadBalancerNodeMapping().size(), FutureProgressState.StateUnit.SIZE, 1)) {
                    // Save DNS records in fm db
                    Map<String, Set<LoadBalancerNodeMapping>> nodeMappingsPerHostName = lb.getLoadBalancerActiveNodeMappingsPerSubdomainOrFQDN();
                    // Each key is a subdomain or FQDN with at least one active mapping. Mappings
                    // that share a hostname share one record set, so records are created per
                    // hostname rather than per mapping.
                    for (String hostname : nodeMappingsPerHostName.keySet()) {
                        try (AutocloseableFutureProgressStateWithAutoincrement dssRecordStep = FutureProgress.pushAutoCloseableState("Creating DNS records", 1)) {
                            smartLogTail.appendLine("Setting up DNS record for '" + hostname + "'...", logger, Priority.INFO);
                            // Returns the created records keyed by zone type. The tag name reuses
                            // the prefixed resource name, which ties the record to this hostname's
                            // gateway resources.
                            Map<DNSservice.ZoneType, PhysicalDNSRecord> zoneTypePhysicalDNSRecordMap
                                    = azureDNSService.addDNSRecords(lb.getVirtualNetwork(), hostname, publicIPAddress.ipAddress(), null, DNSservice.RecordType.A,
                                        AzureUtils.getTagsWithName(LB_RESOURCE_NAME_PREFIX + hostname, lb.getCloudApplicableTags(FMApp.getFMSettingsUnsafe())));
                            smartLogTail.replaceLastLine("DNS record for '" + hostname + "' has been successfully created", logger, Priority.INFO);
                            // Every mapping of the hostname receives the same record rows. A zone
                            // missing from the result leaves that mapping field untouched, so a
                            // load balancer with only a private zone gets no public record
                            // reference.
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
            } catch (Throwable e1) {
                // Rollback order: delete the cloud resources through the normal delete path, which
                // finds this record through the link set earlier; then unlink and remove the
                // physical record; then commit. The original error is rethrown afterwards.
                logger.error("An error occurred during gateway creation: ", e1);
                logger.info("Cleaning up gateway components");
                smartLogTail.appendLine("Encountered an error during gateway creation, initiating cleanup...");
                deletePhysicalLoadBalancer(lb, rwt, smartLogTail);
                lb.setCurrentPhysicalLoadBalancer(null);
                rwt.getThreadEM().persist(lb);
                rwt.getThreadEM().remove(physicalLoadBalancer);
                // Commits inside the failure path, so the unlinking and the removal of the
                // physical record are stored before the error propagates to the caller.
                rwt.commit();
                throw e1;
            }
            return physicalLoadBalancer;
        }
    }

    /**
     * Removes DNS records, then the gateway, then a gateway-owned public IP, clearing each stored
     * id as its resource goes. Returns true on every path that completes, including when there is
     * no current physical record. It does not unlink or remove the physical record itself;
     * createPhysicalLoadBalancer's rollback does that after calling it.
     */
    @Override
    public boolean deletePhysicalLoadBalancer(LogicalLoadBalancer lb, ReadWriteTransaction rwt, final SmartLogTailBuilder smartLogTail) throws InterruptedException {
        PhysicalLoadBalancer plb = lb.getCurrentPhysicalLoadBalancer();
        try(AutocloseableFutureProgressState globalState = FutureProgress.pushAutoCloseableState("Deleting Azure load balancer", 3, FutureProgressState.StateUnit.NONE)) {
            // The check sits inside the progress block, so the three-step state is still pushed
            // and popped when there is nothing to delete.
            if (plb == null) return true;

            // Remove DNS records
            try (AutocloseableFutureProgressStateWithAutoincrement nodeMappingsStep = FutureProgress.pushAutoCloseableState("Deleting node mappings", lb.getLoadBalancerNodeMapping().size(), FutureProgressState.StateUnit.SIZE, 1)) {
                // Only hostnames with active mappings are visited here, so records held by
                // inactive mappings are left in place by this loop.
                Map<String, Set<LoadBalancerNodeMapping>> nodeMappingsPerHostName = lb.getLoadBalancerActiveNodeMappingsPerSubdomainOrFQDN();
                for (String hostname : nodeMappingsPerHostName.keySet()) {
                    try (AutocloseableFutureProgressStateWithAutoincrement nodeMappingStep = FutureProgress.pushAutoCloseableState("Deleting DNS records for node mapping '" + hostname + "'", 1)) {
                        Set<LoadBalancerNodeMapping> nodeMappings = nodeMappingsPerHostName.get(hostname);
                        // At creation all mappings of a hostname were given the same record rows,
                        // so one representative is enough to locate the cloud records. The
                        // database rows are then removed and the references cleared for each
                        // mapping.
                        LoadBalancerNodeMapping anyNodeMapping = nodeMappings.iterator().next();
                        // Remove public DNS records
                        smartLogTail.appendLine("Removing public DNS record for '" + hostname + "'...", logger, Priority.INFO);
                        azureDNSService.removeDNSRecord(lb.getVirtualNetwork(), anyNodeMapping.getPublicPhysicalDNSRecord());
                        smartLogTail.replaceLastLine("Public DNS record for '" + hostname + "' successfully deleted", logger, Priority.INFO);
                        // Remove private DNS records
                        smartLogTail.appendLine("Removing private DNS record for '" + hostname + "'...", logger, Priority.INFO);
                        azureDNSService.removeDNSRecord(lb.getVirtualNetwork(), anyNodeMapping.getPrivatePhysicalDNSRecord());
                        smartLogTail.replaceLastLine("Private DNS record for '" + hostname + "' successfully deleted", logger, Priority.INFO);
                        // Clears both references on every mapping of the hostname, so no mapping
                        // keeps pointing at a row removed just before.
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

            // Remove application gateway
            try (AutocloseableFutureProgressStateWithAutoincrement lbStep = FutureProgress.pushAutoCloseableState("Deleting Azure load balancer", 1, FutureProgressState.StateUnit.SIZE, 1)) {
                // A null id means there is no gateway id to delete. Because the id is cleared
                // after deletion, a second call skips this step.
                if (plb.getAzureApplicationGatewayId() != null) {
                    smartLogTail.appendLine("Initiating deletion of load balancer with ID '" + plb.getAzureApplicationGatewayId() + "'...", logger, Priority.INFO);
                    CloudAccount cloudAccount = lb.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();
                    // The gateway is deleted before the public IP step that follows, since the
                    // gateway uses that IP as its frontend.
                    clientService.getAzureClient(cloudAccount).applicationGateways().deleteById(plb.getAzureApplicationGatewayId());
                    smartLogTail.replaceLastLine("Load balancer with ID '" + plb.getAzureApplicationGatewayId() + "' has been deleted", logger, Priority.INFO);
                    plb.setAzureApplicationGatewayId(null);
                } else {
                    smartLogTail.appendLine("No Azure load balancer found to delete", logger, Priority.INFO);
                }
            }

            // Remove managed external IP
            try (AutocloseableFutureProgressStateWithAutoincrement externalIPStep = FutureProgress.pushAutoCloseableState("Deleting managed external IP", 1, FutureProgressState.StateUnit.SIZE, 1)) {
                // Only an IP created by the builder in the dynamic mode is recorded on the
                // physical record; an existing static IP is never stored there, so this step
                // leaves it in place.
                if (plb.getAzureFMManagedExternalIpId() != null) {
                    smartLogTail.appendLine("Removing public IP address with ID '" + plb.getAzureFMManagedExternalIpId() + "'...", logger, Priority.INFO);
                    CloudAccount cloudAccount = lb.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();
                    clientService.getAzureClient(cloudAccount).publicIpAddresses().deleteById(plb.getAzureFMManagedExternalIpId());
                    smartLogTail.replaceLastLine("Public IP address with ID '" + plb.getAzureFMManagedExternalIpId() + "' successfully deleted", logger, Priority.INFO);
                    plb.setAzureExternalIpId(null);
                } else {
                    smartLogTail.appendLine("No managed external IP found to delete", logger, Priority.INFO);
                }
            }
            return true;
        }
    }

    /**
     * Reconciles an existing gateway with the current node mappings without recreating it. All
     * changes are staged on one Update. The certificate goes first because HTTPS listeners
     * reference it by name; orphan removal follows, then for each active hostname the listener,
     * backend HTTP configuration, routing rule and backend pool. The staged update is applied
     * once, only if something touched it, and DNS records are synchronised last against the
     * gateway's frontend IP.
     */
    @Override
    public void updatePhysicalLoadBalancer(LogicalLoadBalancer loadBalancer, ReadWriteTransaction rwt, SmartLogTailBuilder smartLogTail, @Nonnull PhysicalLoadBalancer physicalLoadBalancer) throws InterruptedException {
        // Retrieve application gateway
        CloudAccount cloudAccount = loadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();
        // A null result is turned into an explicit error, because this method only modifies an
        // existing gateway and cannot create one.
        ApplicationGateway applicationGateway = clientService.getAzureClient(cloudAccount).applicationGateways().getById(physicalLoadBalancer.getAzureApplicationGatewayId());
        if (applicationGateway == null) {
            throw new IllegalStateException("Application gateway not provisioned. Please provision or reprovision instead.");
        }
        // Every helper receives this wrapper and must obtain the Update through gateway(), which
        // marks it dirty. Reads go to the fetched applicationGateway snapshot, which does not
        // change while changes are staged.
        final ApplicationGatewayUpdateUtils applicationGatewayUpdateUtils = new ApplicationGatewayUpdateUtils(applicationGateway.update());
        try (AutocloseableFutureProgressState global = FutureProgress.pushAutoCloseableState("Updating load balancer", 3, FutureProgressState.StateUnit.NONE)) {
            try (AutocloseableFutureProgressStateWithAutoincrement step = FutureProgress.pushAutoCloseableState("Preparing load balancer update", 1)) {
                // Ensure certificate has expected configuration
                updateSSL(loadBalancer, physicalLoadBalancer, applicationGateway, applicationGatewayUpdateUtils, smartLogTail);

                // Computed once and shared by the orphan pass and the per-hostname loop, so both
                // work on the same hostname set.
                Map<String, Set<LoadBalancerNodeMapping>> nodeMappingsPerSubdomainOrFQDN = loadBalancer.getLoadBalancerActiveNodeMappingsPerSubdomainOrFQDN();

                // Remove orphan application gateway resources
                deleteOrphanResources(applicationGateway, nodeMappingsPerSubdomainOrFQDN, applicationGatewayUpdateUtils, smartLogTail);

                // Update all resources
                for (String subdomainOrFQDN : nodeMappingsPerSubdomainOrFQDN.keySet()) {
                    // Listener update
                    updateListeners(loadBalancer, physicalLoadBalancer, smartLogTail, subdomainOrFQDN, applicationGateway, applicationGatewayUpdateUtils);

                    // Backend configs
                    updateBackendConfigs(loadBalancer, smartLogTail, subdomainOrFQDN, applicationGateway, applicationGatewayUpdateUtils);

                    // Request routing rules
                    updateRequestRoutingRules(smartLogTail, subdomainOrFQDN, applicationGateway, applicationGatewayUpdateUtils);

                    // Backends
                    updateBackends(loadBalancer, smartLogTail, subdomainOrFQDN, applicationGateway, applicationGatewayUpdateUtils);
                }
            }
            try (AutocloseableFutureProgressStateWithAutoincrement step = FutureProgress.pushAutoCloseableState("Updating Azure load balancer", 1)) {
                // Skips the apply when nothing was staged, which avoids a gateway update that the
                // log line says can take several minutes.
                if (applicationGatewayUpdateUtils.needUpdate) {
                    smartLogTail.appendLine("Updating Azure load balancer, this step may take several minutes", logger, Priority.INFO);
                    applicationGatewayUpdateUtils.gateway().apply();
                }
            }
            // Finally update DNS records
            updateDnsRecords(applicationGateway, loadBalancer, rwt, smartLogTail);
        }
    }

    /**
     * Stages removal of every prefixed backend, routing rule, HTTP configuration and listener
     * whose hostname suffix is no longer an active key; resources whose names lack the prefix are
     * never touched. With active keys {app}, the names FM-managed.for-hostname.app and
     * FM-managed.for-hostname.old are both examined and only the second is removed. SSL
     * certificate entries are handled by updateSSL, not here.
     */
    private void deleteOrphanResources(ApplicationGateway applicationGateway,
                                       Map<String, Set<LoadBalancerNodeMapping>> nodeMappingsPerHostName,
                                       ApplicationGatewayUpdateUtils applicationGatewayUpdateUtils,
                                       SmartLogTailBuilder smartLogTail) {

        // The predicate strips the prefix and looks the remainder up in the active map, so the
        // match is exact: a prefixed name for app.example.com does not match the key app.
        Predicate<HasName> isOrphan = (lbEntity ->
                lbEntity.name().startsWith(LB_RESOURCE_NAME_PREFIX) && !nodeMappingsPerHostName.containsKey(lbEntity.name().substring(LB_RESOURCE_NAME_PREFIX.length())));

        // Orphan backends
        applicationGateway.backends().values().stream()
                .filter(isOrphan)
                .map(HasName::name)
                .collect(Collectors.toSet())
                .forEach(name -> {
                    // Names are collected into a set first, so the stream over the fetched
                    // backends finishes before any removal is staged. Each removal also marks the
                    // update as needed.
                    smartLogTail.appendLine("Deleting orphan backend '" + name + "'", logger, Priority.INFO);
                    applicationGatewayUpdateUtils.gateway().withoutBackend(name);
                });

        // Orphan request routing rule
        applicationGateway.requestRoutingRules().values().stream()
                .filter(isOrphan)
                .map(HasName::name)
                .collect(Collectors.toSet())
                .forEach(name -> {
                    smartLogTail.appendLine("Deleting orphan request routing rule '" + name + "'", logger, Priority.INFO);
                    // Removing a rule here and removing its listener further down land in the same
                    // staged update, so Azure receives both together when apply runs.
                    applicationGatewayUpdateUtils.gateway().withoutRequestRoutingRule(name);
                });

        // Orphan backend http configuration
        applicationGateway.backendHttpConfigurations().values().stream()
                .filter(isOrphan)
                .map(HasName::name)
                .collect(Collectors.toSet())
                .forEach(name -> {
                    smartLogTail.appendLine("Deleting orphan HTTP configuration '" + name + "'", logger, Priority.INFO);
                    applicationGatewayUpdateUtils.gateway().withoutBackendHttpConfiguration(name);
                });

        // Orphan listeners
        applicationGateway.listeners().values().stream()
                .filter(isOrphan)
                .map(HasName::name)
                .collect(Collectors.toSet())
                .forEach(name -> {
                    // Listeners are removed last in this pass; all four kinds of removal reach
                    // Azure together in the one apply.
                    smartLogTail.appendLine("Deleting orphan listener '" + name + "'", logger, Priority.INFO);
                    applicationGatewayUpdateUtils.gateway().withoutListener(name);
                });
    }

    /**
     * Creates the hostname's routing rule only when it is missing; an existing rule is never
     * changed. The rule just links the three same-named resources, whose settings are reconciled
     * by their own methods. It refers to the listener, HTTP configuration and backend by the
     * shared name, so those must exist or be staged in the same update before apply.
     */
    private void updateRequestRoutingRules(SmartLogTailBuilder smartLogTail,
                                           String hostname,
                                           ApplicationGateway applicationGateway,
                                           ApplicationGatewayUpdateUtils applicationGatewayUpdateUtils) {

        if (!applicationGateway.requestRoutingRules().containsKey(getResourceIdForHostname(hostname))) {
            smartLogTail.appendLine("Setting up for rule creation: '" + getResourceIdForHostname(hostname) + "'", logger, Priority.INFO);

            applicationGatewayUpdateUtils.gateway()
                    .defineRequestRoutingRule(getResourceIdForHostname(hostname))
                    .fromListener(getResourceIdForHostname(hostname))
                    .toBackendHttpConfiguration(getResourceIdForHostname(hostname))
                    .toBackend(getResourceIdForHostname(hostname))
                    .attach();
        } else {
            smartLogTail.appendLine("No updates required for the rule: configurations are in the listener, backend, or backend settings", logger, Priority.INFO);
        }
    }

    /**
     * One name per hostname for all four child resources and the DNS tag; the hostname is appended
     * as it is, with no escaping or length handling.
     */
    private static String getResourceIdForHostname(String hostname) {
        return LB_RESOURCE_NAME_PREFIX + hostname;
    }

    /**
     * Picks one of four paths from two facts: whether the backend pool exists, and whether any
     * mapping of this hostname has a provisioned instance. The paths are create empty, create with
     * IPs, empty an existing pool, or diff its addresses. Unprovisioned instances are left out, so
     * a hostname whose instances are all unprovisioned keeps an empty pool rather than none.
     * Callers pass active hostnames only; for any other key the lookup returns no set.
     */
    private void updateBackends(LogicalLoadBalancer loadBalancer,
                                SmartLogTailBuilder smartLogTail,
                                String hostname,
                                ApplicationGateway applicationGateway,
                                ApplicationGatewayUpdateUtils applicationGatewayUpdateUtils) {
        // Update backends
        Set<LoadBalancerNodeMapping> nodeMappings = loadBalancer.getLoadBalancerActiveNodeMappingsPerSubdomainOrFQDN().get(hostname);
        // Distinct physical instances of the provisioned mappings; each path below resolves their
        // private IPs through the VM API.
        Set<PhysicalInstance> physicalInstances = nodeMappings.stream()
                .filter(LoadBalancerNodeMapping::isInstanceProvisioned)
                .map(nodeMapping -> nodeMapping.getLogicalInstance().getCurrentPhysicalInstance())
                .collect(Collectors.toSet());

        ApplicationGatewayBackend currentBackend = applicationGateway.backends().get(getResourceIdForHostname(hostname));
        if (currentBackend == null) {
            if (physicalInstances.isEmpty()) {
                createEmptyBackend(applicationGatewayUpdateUtils, smartLogTail, hostname);
            } else {
                createBackend(loadBalancer, applicationGatewayUpdateUtils, smartLogTail, hostname, physicalInstances);
            }
        } else {
            if (physicalInstances.isEmpty()) {
                emptyExistingBackend(applicationGatewayUpdateUtils, smartLogTail, hostname, currentBackend);
            } else {
                synchronizeBackend(loadBalancer, applicationGatewayUpdateUtils, smartLogTail, hostname, physicalInstances, currentBackend);
            }
        }
    }

    /**
     * The backend port follows the virtual network's HTTPS strategy: 80 for NONE, otherwise 443
     * with HTTPS. An existing configuration is rewritten only when its port differs. Stored port
     * 80 with the strategy now HTTPS gives an update to 443 with HTTPS; since only the port is
     * compared, a change elsewhere with the same port stages nothing.
     */
    private void updateBackendConfigs(LogicalLoadBalancer loadBalancer,
                                      SmartLogTailBuilder smartLogTail,
                                      String hostname,
                                      ApplicationGateway applicationGateway,
                                      ApplicationGatewayUpdateUtils applicationGatewayUpdateUtils) {
        String backendConfigId = getResourceIdForHostname(hostname);
        int backendPort = loadBalancer.getVirtualNetwork().getHttpsStrategy() == VirtualNetwork.HTTPSStrategy.NONE ? 80: 443;

        if (!applicationGateway.backendHttpConfigurations().containsKey(backendConfigId)) {
            smartLogTail.appendLine("Setting up for backend configuration creation: '" + backendConfigId + "'", logger, Priority.INFO);

            if (loadBalancer.getVirtualNetwork().getHttpsStrategy() == VirtualNetwork.HTTPSStrategy.NONE) {
                applicationGatewayUpdateUtils.gateway()
                        .defineBackendHttpConfiguration(backendConfigId)
                        .withPort(backendPort)
                        .withCookieBasedAffinity()
                        .attach();
            } else {
                applicationGatewayUpdateUtils.gateway()
                        .defineBackendHttpConfiguration(backendConfigId)
                        .withPort(backendPort)
                        .withCookieBasedAffinity()
                        .withHttps()
                        .attach();
            }
        } else if (applicationGateway.backendHttpConfigurations().get(backendConfigId).port() != backendPort) {
            smartLogTail.appendLine("Setting up for backend configuration update: '" + backendConfigId + "'", logger, Priority.INFO);

            if (loadBalancer.getVirtualNetwork().getHttpsStrategy() == VirtualNetwork.HTTPSStrategy.NONE) {
                applicationGatewayUpdateUtils.gateway()
                        .updateBackendHttpConfiguration(backendConfigId)
                        .withPort(backendPort)
                        .withCookieBasedAffinity()
                        .parent();
            } else {
                applicationGatewayUpdateUtils.gateway()
                        .updateBackendHttpConfiguration(backendConfigId)
                        .withPort(backendPort)
                        .withCookieBasedAffinity()
                        .withHttps()
                        .parent();
            }
        }
    }

    /**
     * The frontend port follows the load balancer's certificate mode: 80 with HTTP for
     * NO_CERTIFICATE, otherwise 443 with HTTPS and this gateway's certificate entry. The listener
     * hostname is the full FQDN resolved from the subdomain or FQDN key. An existing listener is
     * rewritten only when its hostname or port differs; certificate settings are not compared
     * here.
     */
    private void updateListeners(LogicalLoadBalancer loadBalancer,
                                 PhysicalLoadBalancer physicalLoadBalancer,
                                 SmartLogTailBuilder smartLogTail,
                                 String subdomainOrFQDN,
                                 ApplicationGateway applicationGateway,
                                 ApplicationGatewayUpdateUtils applicationGatewayUpdateUtils) {
        String listenerId = getResourceIdForHostname(subdomainOrFQDN);
        int expectedPort = loadBalancer.getCertificateMode() == CertificateMode.NO_CERTIFICATE ? 80 : 443;
        // Listeners match on the full name that getFQDN derives from the key. The listener status
        // check resolves it the same way, so the two stay consistent.
        String nodeMappingFQDN = LoadBalancerUtils.getFQDN(subdomainOrFQDN, loadBalancer, azureDNSService);

        if (!applicationGateway.listeners().containsKey(listenerId)) {
            smartLogTail.appendLine("Setting up for listener creation: '" + listenerId + "'", logger, Priority.INFO);

            if (loadBalancer.getCertificateMode() == CertificateMode.NO_CERTIFICATE) {
                applicationGatewayUpdateUtils.gateway()
                        .defineListener(listenerId)
                        .withPublicFrontend()
                        .withFrontendPort(expectedPort)
                        .withHttp()
                        .withHostname(nodeMappingFQDN)
                        .attach();
            } else {
                // The certificate is referenced by its per-gateway entry name; updateSSL runs
                // before this in the update flow, so a newly defined entry is in the same staged
                // update.
                applicationGatewayUpdateUtils.gateway()
                        .defineListener(listenerId)
                        .withPublicFrontend()
                        .withFrontendPort(expectedPort)
                        .withHttps()
                        .withSslCertificate(getCertificateConfigId(physicalLoadBalancer.getId()))
                        .withHostname(nodeMappingFQDN)
                        .attach();
            }
        } else {
            ApplicationGatewayListener applicationGatewayListener = applicationGateway.listeners().get(listenerId);
            // Hostname and port are the only two things compared. A listener on port 80 when the
            // mode now needs a certificate therefore gets rewritten to 443 with HTTPS.
            if (!applicationGatewayListener.hostname().equals(nodeMappingFQDN)
                    || applicationGatewayListener.frontendPortNumber() != expectedPort
            ) {
                smartLogTail.appendLine("Setting up for listener update: '" + listenerId + "'", logger, Priority.INFO);

                if (loadBalancer.getCertificateMode() == CertificateMode.NO_CERTIFICATE) {
                    applicationGatewayUpdateUtils.gateway()
                            .updateListener(listenerId)
                            .withPublicFrontend()
                            .withFrontendPort(expectedPort)
                            .withHttp()
                            .withHostname(nodeMappingFQDN)
                            .parent();
                } else {
                    applicationGatewayUpdateUtils.gateway()
                            .updateListener(listenerId)
                            .withPublicFrontend()
                            .withFrontendPort(expectedPort)
                            .withHttps()
                            .withSslCertificate(getCertificateConfigId(physicalLoadBalancer.getId()))
                            .withHostname(nodeMappingFQDN)
                            .parent();
                }
            }
        }
    }

    /**
     * Builds a status and its messages by inspecting the live gateway; it changes neither cloud
     * nor database state. No physical record, no stored id, or a gateway that cannot be found
     * gives NOT_PROVISIONED. A stopped or stopping gateway gives NEED_REPROVISIONING and a
     * starting one PROVISIONING, and both return at once. Otherwise the per-resource checks run in
     * sequence, each able to call setStatus, and the inactive-mapping check runs last on every
     * path that reaches it.
     */
    @Override
    public LoadBalancerPhysicalStatus getPhysicalLoadBalancerStatus(LogicalLoadBalancer loadBalancer) {
        LoadBalancerPhysicalStatus loadBalancerPhysicalStatus = new LoadBalancerPhysicalStatus();
        PhysicalLoadBalancer currentPhysicalLoadBalancer = loadBalancer.getCurrentPhysicalLoadBalancer();
        // Starts from PROVISIONED; the branches and checks below call setStatus again wherever
        // they find a problem.
        loadBalancerPhysicalStatus.setStatus(PhysicalStatus.PROVISIONED);
        if (currentPhysicalLoadBalancer == null || currentPhysicalLoadBalancer.getAzureApplicationGatewayId() == null) {
            loadBalancerPhysicalStatus.infoMessages.withWarning(AZURE_LB_NOT_PROVISIONED, "");
            loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NOT_PROVISIONED);
        } else {
            CloudAccount cloudAccount = loadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();
            // Looked up afresh on every status call; nothing from an earlier call is reused.
            ApplicationGateway applicationGateway = clientService.getAzureClient(cloudAccount).applicationGateways().getById(currentPhysicalLoadBalancer.getAzureApplicationGatewayId());
            if (applicationGateway == null) {
                loadBalancerPhysicalStatus.infoMessages.withWarning(AZURE_LB_NOT_PROVISIONED, "Couldn't find application gateway with id '" + currentPhysicalLoadBalancer.getAzureApplicationGatewayId() + "'");
                loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NOT_PROVISIONED);
            } else {
                loadBalancerPhysicalStatus.loadBalancerLink = getLoadBalancerLink(loadBalancer);
                ApplicationGatewayOperationalState applicationGatewayOperationalState = applicationGateway.operationalState();
                // Only these early returns skip the resource checks and the inactive-mapping check
                // at the end.
                if (ApplicationGatewayOperationalState.STOPPED.equals(applicationGatewayOperationalState)
                        || ApplicationGatewayOperationalState.STOPPING.equals(applicationGatewayOperationalState)
                ) {
                    loadBalancerPhysicalStatus.infoMessages.withWarning(AZURE_LB_CLOUD_UNAVAILABLE, "Application gateway '" + currentPhysicalLoadBalancer.getAzureApplicationGatewayId() + "' is stopped.");
                    loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_REPROVISIONING);
                    return loadBalancerPhysicalStatus;
                } else if (ApplicationGatewayOperationalState.STARTING.equals(applicationGatewayOperationalState)) {
                    loadBalancerPhysicalStatus.infoMessages.withInfo(AZURE_LB_PROVISIONING, "Application gateway '" + currentPhysicalLoadBalancer.getAzureApplicationGatewayId() + "' is starting.");
                    loadBalancerPhysicalStatus.setStatus(PhysicalStatus.PROVISIONING);
                    return loadBalancerPhysicalStatus;
                } else if (ApplicationGatewayOperationalState.RUNNING.equals(applicationGatewayOperationalState)) {
                    loadBalancerPhysicalStatus.infoMessages.withInfo(AZURE_LB_PROVISIONED, "Application gateway '" + currentPhysicalLoadBalancer.getAzureApplicationGatewayId() + "' is running.");
                    loadBalancerPhysicalStatus.setStatus(PhysicalStatus.PROVISIONED);
                } else {
                    loadBalancerPhysicalStatus.infoMessages.withWarning(AZURE_LB_CLOUD_UNAVAILABLE, "Application gateway '" + currentPhysicalLoadBalancer.getAzureApplicationGatewayId() + "' status unknown: '" + applicationGatewayOperationalState + "'");
                    loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NOT_PROVISIONED);
                }
                // Objects.equals tolerates a null id on either side; the gateway's network id is
                // compared with the virtual network's stored Azure id.
                if (!Objects.equals(applicationGateway.networkId(), loadBalancer.getVirtualNetwork().getAzureVnId())) {
                    loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_REPROVISIONING);
                    loadBalancerPhysicalStatus.infoMessages.withWarning(AZURE_LB_WRONG_NETWORK, "Load balancer is in virtual network '" + applicationGateway.networkId() + "' instead of expected virtual network '" + loadBalancer.getVirtualNetwork().getAzureVnId() + "'");
                }
                // These checks run in this order, and each may append messages and call setStatus,
                // so the final status depends on which of them fired.
                getLoadBalancerPublicIPStatus(loadBalancer, loadBalancerPhysicalStatus);
                getLoadBalancerListenersStatus(loadBalancer, loadBalancerPhysicalStatus, applicationGateway);
                getLoadBalancerBackendConfigStatus(loadBalancer, loadBalancerPhysicalStatus, applicationGateway);
                getLoadBalancerRequestRoutingRulesStatus(loadBalancer, loadBalancerPhysicalStatus, applicationGateway);
                getLoadBalancerBackendsStatus(loadBalancer, loadBalancerPhysicalStatus, applicationGateway);
                getLoadBalancerDNSStatus(loadBalancer, loadBalancerPhysicalStatus, applicationGateway);
            }
        }
        // Inactive mappings come from all mappings rather than the active map; a single one leads
        // to a setStatus(NEED_UPDATING) call on this path, whatever was set before. The message
        // lists each as subdomainOrFQDN->instance label joined by commas, for example
        // app->node-1,api->node-2.
        List<LoadBalancerNodeMapping> inactiveNodes = loadBalancer.getLoadBalancerNodeMapping().stream().filter(nodeMapping -> nodeMapping.getStatus() == LoadBalancerNodeMapping.Status.INACTIVE).collect(Collectors.toList());
        if(inactiveNodes.size() > 0) {
         	loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_UPDATING);
         	loadBalancerPhysicalStatus.infoMessages.withWarning(LB_NODES_UPDATED_NODE_MAPPING_NEED_REPROVISIONING,
         			"The following node mappings are inactive but still associated to cloud resources: " + inactiveNodes.stream()
				.map(n -> n.getSubdomainOrFQDN() + "->" + n.getLogicalInstance().getLabel()).collect(Collectors.joining(","))); 
        }
        return loadBalancerPhysicalStatus;
    }

    /**
     * Resyncs only the backend pool of the hostname that the instance is mapped to, so the
     * instance's private IP enters or leaves that pool to match its provisioned state. Does
     * nothing without a physical record. Throws if the gateway is gone or if the instance has no
     * mapping. Applies the staged update at once when anything was staged.
     */
    @Override
    public void onInstancePhysicalStateChange(ReadWriteTransaction rwt, LogicalLoadBalancer currentLoadBalancer, LogicalInstance logicalInstance) {
        if (currentLoadBalancer.getCurrentPhysicalLoadBalancer() == null) {
            return;
        }
        logger.info("Instance '" + logicalInstance.getLabel() + "' physical state has changed, updating LB.");
        String gatewayId = currentLoadBalancer.getCurrentPhysicalLoadBalancer().getAzureApplicationGatewayId();
        CloudAccount cloudAccount = currentLoadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();
        ApplicationGateway applicationGateway = clientService.getAzureClient(cloudAccount).applicationGateways().getById(gatewayId);
        if (applicationGateway == null) {
            throw new IllegalStateException("Couldn't find gateway '" + gatewayId + "'");
        }
        // findAny picks a single mapping, so if the instance has several mappings only that one's
        // hostname is resynchronised.
        LoadBalancerNodeMapping nodeMapping = currentLoadBalancer.getLoadBalancerNodeMapping().stream()
                .filter(e -> e.getLogicalInstance().getId().equals(logicalInstance.getId()))
                .findAny()
                .orElseThrow(() -> new IllegalArgumentException("Load balancer '" + currentLoadBalancer.getName() + "' doesn't have a node mapping for instance '" + logicalInstance.getLabel() + "'"));
        // A hostname with no active mapping has no backend to synchronize here.
        if (!currentLoadBalancer.getLoadBalancerActiveNodeMappingsPerSubdomainOrFQDN().containsKey(nodeMapping.getSubdomainOrFQDN())) {
            logger.info("Node mapping '" + nodeMapping.getSubdomainOrFQDN() + "' is not active, skipping LB backend update.");
            return;
        }

        ApplicationGatewayUpdateUtils applicationGatewayUpdateUtils = new ApplicationGatewayUpdateUtils(applicationGateway.update());
        // A fresh SmartLogTailBuilder is passed and never read afterwards, so the lines
        // updateBackends writes reach only the logger.
        updateBackends(currentLoadBalancer, new SmartLogTailBuilder(), nodeMapping.getSubdomainOrFQDN(), applicationGateway, applicationGatewayUpdateUtils);
        if (applicationGatewayUpdateUtils.needUpdate) {
            applicationGatewayUpdateUtils.gateway().apply();
        }
    }

    /**
     * A mapping counts as provisioned when the gateway has a backend pool named after its
     * hostname; whether the instance's IP is in that pool is not checked. Returns false without
     * any cloud call when there is no physical record.
     */
    @Override
    public boolean isLoadBalancerNodeMappingProvisioned(LogicalLoadBalancer loadBalancer, LoadBalancerNodeMapping nodeMapping) {
        if (loadBalancer.getCurrentPhysicalLoadBalancer() == null) {
            return false;
        }
        ApplicationGateway applicationGateway = clientService.getAzureClient(loadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount())
                .applicationGateways().getById(loadBalancer.getCurrentPhysicalLoadBalancer().getAzureApplicationGatewayId());
        return applicationGateway.backends().get(getResourceIdForHostname(nodeMapping.getSubdomainOrFQDN())) != null;
    }

    /**
     * Removes the hostname's four child resources in one immediately applied update, but only when
     * no active mapping remains for that hostname. getOrDefault turns an absent key into an empty
     * set, which also triggers removal. If other active mappings still share the hostname, nothing
     * changes; DNS records and their rows are not touched here.
     */
    @Override
    public void onInstanceDeleteEvent(ReadWriteTransaction rwt, LogicalLoadBalancer loadBalancer, LoadBalancerNodeMapping nodeMapping, LogicalInstance logicalInstance) {
        PhysicalLoadBalancer physicalLoadBalancer = loadBalancer.getCurrentPhysicalLoadBalancer();
        if (physicalLoadBalancer != null) {
            Set<LoadBalancerNodeMapping> nodeMappingsForHostname = loadBalancer.getLoadBalancerActiveNodeMappingsPerSubdomainOrFQDN().getOrDefault(nodeMapping.getSubdomainOrFQDN(), new HashSet<>());
            if (nodeMappingsForHostname.isEmpty()) {
                logger.infoV("Instance '%s' was deleted, removing it from load balancer", logicalInstance.getId());
                // Delete backend, request routing rule, listener and backend http configuration
                clientService.getAzureClient(loadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount())
                        .applicationGateways().getById(physicalLoadBalancer.getAzureApplicationGatewayId()).update()
                        .withoutBackend(getResourceIdForHostname(nodeMapping.getSubdomainOrFQDN()))
                        .withoutRequestRoutingRule(getResourceIdForHostname(nodeMapping.getSubdomainOrFQDN()))
                        .withoutListener(getResourceIdForHostname(nodeMapping.getSubdomainOrFQDN()))
                        .withoutBackendHttpConfiguration(getResourceIdForHostname(nodeMapping.getSubdomainOrFQDN()))
                        .apply();
            }
        }
    }

    /**
     * Builds the Azure portal address of the gateway from tenant, subscription, resource group and
     * the gateway's live name, which costs a cloud lookup. Returns an empty string when there is
     * no physical record.
     */
    @Override
    public String getLoadBalancerLink(LogicalLoadBalancer loadBalancer) {
        if (loadBalancer.getCurrentPhysicalLoadBalancer() == null) {
            return "";
        }
        ApplicationGateway applicationGateway = clientService.getAzureClient(loadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount())
                .applicationGateways().getById(loadBalancer.getCurrentPhysicalLoadBalancer().getAzureApplicationGatewayId());
        return "https://app.azure.com/"
                + loadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount().getAzureTenantId()
                + "/subscriptions/"
                + loadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount().getAzureSubscription()
                + "/resourceGroups/" + loadBalancer.getVirtualNetwork().getAzureRgName()
                + "/providers/Microsoft.Network/applicationGateways/" + applicationGateway.name()
                ;
    }

    /**
     * Checks only the DYNAMIC_PUBLIC_IP mode, the only mode in which setupIp stores an IP id on
     * the physical record; other modes add nothing. A missing id, or an id that no longer
     * resolves, gives NEED_REPROVISIONING; an IP that is found fills the portal link and name
     * fields.
     */
    private void getLoadBalancerPublicIPStatus(LogicalLoadBalancer loadBalancer, LoadBalancerPhysicalStatus loadBalancerPhysicalStatus) {
        PhysicalLoadBalancer currentPhysicalLoadBalancer = loadBalancer.getCurrentPhysicalLoadBalancer();
        if (loadBalancer.getPublicIpMode() == LoadBalancerPublicIPMode.DYNAMIC_PUBLIC_IP) {
            if (currentPhysicalLoadBalancer.getAzureFMManagedExternalIpId() == null) {
                loadBalancerPhysicalStatus.infoMessages.withWarning(AZURE_LB_CLOUD_PARTIALLY_PROVISIONED, "Application gateway '" + currentPhysicalLoadBalancer.getAzureApplicationGatewayId() + "' has no reference of a public IP.");
                loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_REPROVISIONING);
            } else {
                CloudAccount cloudAccount = loadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();
                PublicIpAddress externalIp = clientService.getAzureClient(cloudAccount)
                        .publicIpAddresses()
                        .getById(currentPhysicalLoadBalancer.getAzureFMManagedExternalIpId());
                if (externalIp != null) {
                    loadBalancerPhysicalStatus.azureExternalIPLink = buildExternalIpLink(
                            loadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount().getAzureTenantId(),
                            loadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount().getAzureSubscription(),
                            loadBalancer.getVirtualNetwork().getAzureRgName(),
                            externalIp.name());
                    loadBalancerPhysicalStatus.azureExternalIPName = externalIp.name();
                } else {
                    loadBalancerPhysicalStatus.infoMessages.withWarning(AZURE_LB_CLOUD_PARTIALLY_PROVISIONED, "Application gateway '" + currentPhysicalLoadBalancer.getAzureApplicationGatewayId() + "' refers a public IP '" + currentPhysicalLoadBalancer.getAzureFMManagedExternalIpId() + "' which doesn't exist anymore.");
                    loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_REPROVISIONING);
                }
            }
        }
    }

    /**
     * Checks each active hostname's listener for existence, FQDN, port and certificate, then
     * reports every listener left unmatched. The gateway's map is copied so that matched entries
     * can be removed, and whatever remains, prefixed or not, is reported. For example, listeners
     * FM-managed.for-hostname.app and FM-managed.for-hostname.old with active keys {app} leave the
     * second one, which is reported.
     */
    private void getLoadBalancerListenersStatus(LogicalLoadBalancer loadBalancer, LoadBalancerPhysicalStatus loadBalancerPhysicalStatus, ApplicationGateway applicationGateway) {
        Map<String, ApplicationGatewayListener> listeners = new HashMap<>(applicationGateway.listeners());
        Map<String, Set<LoadBalancerNodeMapping>> nodeMappingsPerHostName = loadBalancer.getLoadBalancerActiveNodeMappingsPerSubdomainOrFQDN();
        for (String subdomainOrFQDN : nodeMappingsPerHostName.keySet()) {
            String listenerId = getResourceIdForHostname(subdomainOrFQDN);
            if (!listeners.containsKey(listenerId)) {
                loadBalancerPhysicalStatus.infoMessages.withWarning(AZURE_LB_CLOUD_PARTIALLY_PROVISIONED, "The listener '" + listenerId + "' couldn't be found.");
                loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_UPDATING);
            } else {
                ApplicationGatewayListener applicationGatewayListener = listeners.get(listenerId);
                if (!applicationGatewayListener.hostname().equals(LoadBalancerUtils.getFQDN(subdomainOrFQDN, loadBalancer, azureDNSService))) {
                    loadBalancerPhysicalStatus.infoMessages.withWarning(AZURE_LB_CLOUD_PARTIALLY_PROVISIONED, "The listener '" + listenerId + "' refers to hostname '"
                            + applicationGatewayListener.hostname() + "' instead of '" + subdomainOrFQDN +"'");
                    loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_UPDATING);
                }
                // NO_CERTIFICATE expects port 80 and no certificate; every other mode expects port
                // 443 and a certificate whose Key Vault secret id equals the load balancer's.
                switch (loadBalancer.getCertificateMode()) {
                    case NO_CERTIFICATE:
                        if (applicationGatewayListener.frontendPortNumber() != 80) {
                            loadBalancerPhysicalStatus.infoMessages.withWarning(AZURE_LB_CLOUD_PARTIALLY_PROVISIONED, "The listener '" + listenerId + "' refers to port '"
                                    + applicationGatewayListener.frontendPortNumber() + "' instead of port 80");
                            loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_UPDATING);
                        }
                        if (applicationGatewayListener.sslCertificate() != null) {
                            loadBalancerPhysicalStatus.infoMessages.withWarning(AZURE_LB_CLOUD_PARTIALLY_PROVISIONED, "The listener '" + listenerId + "' refers to a certificate.");
                            loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_UPDATING);
                        }
                        break;
                    default:
                        if (applicationGatewayListener.frontendPortNumber() != 443) {
                            loadBalancerPhysicalStatus.infoMessages.withWarning(AZURE_LB_CLOUD_PARTIALLY_PROVISIONED, "The listener '" + listenerId + "' refers to port '"
                                    + applicationGatewayListener.frontendPortNumber() + "' instead of port 443");
                            loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_UPDATING);
                        }
                        if (applicationGatewayListener.sslCertificate() == null) {
                            loadBalancerPhysicalStatus.infoMessages.withWarning(AZURE_LB_CLOUD_PARTIALLY_PROVISIONED, "The listener '" + listenerId + "' doesn't have a certificate attached.");
                            loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_UPDATING);
                        } else {
                            // Objects.equals lets a null secret id on either side be compared
                            // without error.
                            if (!Objects.equals(applicationGatewayListener.sslCertificate().keyVaultSecretId(), loadBalancer.getAzureCertificateSecretId())) {
                                loadBalancerPhysicalStatus.infoMessages.withWarning(AZURE_LB_CLOUD_PARTIALLY_PROVISIONED, "The listener '" + listenerId + "' refers to certificate secret id '"
                                        + applicationGatewayListener.sslCertificate().keyVaultSecretId()
                                        + "' instead of '"
                                        + loadBalancer.getAzureCertificateSecretId()
                                        + "'"
                                );
                                loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_UPDATING);
                            }
                        }
                        break;
                }
                // Remove from map to determine if there are orphan listeners
                listeners.remove(listenerId);
            }
        }
        if (!listeners.isEmpty()) {
            loadBalancerPhysicalStatus.infoMessages.withWarning(AZURE_LB_CLOUD_PARTIALLY_PROVISIONED, "Found listeners not associated to a current node mapping: '" + String.join("', '", listeners.keySet()) + "'");
            loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_UPDATING);
        }
    }

    /**
     * Uses the same copy-and-remove scheme as the listener check. Missing configurations and
     * configurations on the wrong port are reported per active hostname, and any configuration
     * left in the copy is reported. The expected port mirrors updateBackendConfigs: 80 when the
     * network's HTTPS strategy is NONE, otherwise 443.
     */
    private void getLoadBalancerBackendConfigStatus(LogicalLoadBalancer loadBalancer, LoadBalancerPhysicalStatus loadBalancerPhysicalStatus, ApplicationGateway applicationGateway) {
        Map<String, ApplicationGatewayBackendHttpConfiguration> backendConfigs = new HashMap<>(applicationGateway.backendHttpConfigurations());
        Map<String, Set<LoadBalancerNodeMapping>> nodeMappingsPerHostName = loadBalancer.getLoadBalancerActiveNodeMappingsPerSubdomainOrFQDN();
        for (String hostname : nodeMappingsPerHostName.keySet()) {
            String backendConfigId = getResourceIdForHostname(hostname);
            if (!backendConfigs.containsKey(backendConfigId)) {
                loadBalancerPhysicalStatus.infoMessages.withWarning(AZURE_LB_CLOUD_PARTIALLY_PROVISIONED, "The backend config '" + backendConfigId + "' couldn't be found.");
                loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_UPDATING);
            } else {
                ApplicationGatewayBackendHttpConfiguration backendConfig = backendConfigs.get(backendConfigId);
                int backendPort = loadBalancer.getVirtualNetwork().getHttpsStrategy() == VirtualNetwork.HTTPSStrategy.NONE ? 80 : 443;
                if (backendConfig.port() != backendPort) {
                    loadBalancerPhysicalStatus.infoMessages.withWarning(AZURE_LB_CLOUD_PARTIALLY_PROVISIONED, "The backend config '" + backendConfigId + "' refers to port '"
                            + backendConfig.port() + "' instead of port '" + backendPort +"'");
                    loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_UPDATING);
                }
                backendConfigs.remove(backendConfigId);
            }
        }
        if (!backendConfigs.isEmpty()) {
            loadBalancerPhysicalStatus.infoMessages.withWarning(AZURE_LB_CLOUD_PARTIALLY_PROVISIONED, "Found backend configs not associated to a current node mapping: '" + backendConfigs.keySet().stream().collect(Collectors.joining("', '")) + "'");
            loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_UPDATING);
        }
    }

    /**
     * Compares hostname sets in both directions. Rule names are reduced to hostnames by stripping
     * the prefix, and unprefixed rules are ignored. Rules minus active hostnames are orphans, and
     * active hostnames minus rules are missing. For example, rules for {app, old} with active
     * {app, api} report old as orphan and api as missing. Missing rules are added as errors,
     * orphans as warnings.
     */
    private void getLoadBalancerRequestRoutingRulesStatus(LogicalLoadBalancer loadBalancer, LoadBalancerPhysicalStatus loadBalancerPhysicalStatus, ApplicationGateway applicationGateway) {
        Set<String> ruleHostnames = applicationGateway.requestRoutingRules().keySet().stream()
                .filter(name -> name.startsWith(LB_RESOURCE_NAME_PREFIX))
                .map(name -> name.substring(LB_RESOURCE_NAME_PREFIX.length()))
                .collect(Collectors.toSet());

        Set<String> nodeMappingHostnames = loadBalancer.getLoadBalancerActiveNodeMappingsPerSubdomainOrFQDN().keySet();

        // Verify if there are orphan request routing rules
        HashSet<String> rulesToDelete = new HashSet<>(ruleHostnames);
        // removeAll runs on a copy, so ruleHostnames stays intact for the reverse difference
        // below.
        rulesToDelete.removeAll(nodeMappingHostnames);

        if (!rulesToDelete.isEmpty()) {
            loadBalancerPhysicalStatus.infoMessages.withWarningV(
                    AZURE_LB_ORPHAN_RESOURCES,
                    "Orphan request routing rule should be deleted for hostnames [%s]",
                    String.join(", ", rulesToDelete));
            loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_UPDATING);
        }

        // Verify if there are missing request routing rules
        HashSet<String> rulesToAdd = new HashSet<>(nodeMappingHostnames);
        rulesToAdd.removeAll(ruleHostnames);

        if (!rulesToAdd.isEmpty()) {
            loadBalancerPhysicalStatus.infoMessages.withErrorV(
                    AZURE_LB_CLOUD_PARTIALLY_PROVISIONED,
                    "Request routing rules missing for hostnames [%s]",
                    String.join(", ", rulesToAdd));
            loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_UPDATING);
        }
    }

    private void getLoadBalancerBackendsStatus(LogicalLoadBalancer loadBalancer, LoadBalancerPhysicalStatus loadBalancerPhysicalStatus, ApplicationGateway applicationGateway) {
        Set<String> backendHostnames = applicationGateway.backends().keySet().stream()
                .filter(name -> name.startsWith(LB_RESOURCE_NAME_PREFIX))
                .map(name -> name.substring(LB_RESOURCE_NAME_PREFIX.length()))
                .collect(Collectors.toSet());

        Map<String, Set<LoadBalancerNodeMapping>> nodeMappingsPerHostName = loadBalancer.getLoadBalancerActiveNodeMappingsPerSubdomainOrFQDN();
        Set<String> nodeMappingHostnames = nodeMappingsPerHostName.keySet();

        // Verify if there are orphan backend pools
        HashSet<String> backendsToDelete = new HashSet<>(backendHostnames);
        backendsToDelete.removeAll(nodeMappingHostnames);

        if (!backendsToDelete.isEmpty()) {
            loadBalancerPhysicalStatus.infoMessages.withWarningV(
                    AZURE_LB_ORPHAN_RESOURCES,
                    "Orphan backend pool should be deleted for hostnames [%s]",
                    String.join(", ", backendsToDelete));
            loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_UPDATING);
        }

        // Verify if there are missing backend pools
        HashSet<String> backendsToAdd = new HashSet<>(nodeMappingHostnames);
        backendsToAdd.removeAll(backendHostnames);

        if (!backendsToAdd.isEmpty()) {
            loadBalancerPhysicalStatus.infoMessages.withWarningV(
                    AZURE_LB_CLOUD_PARTIALLY_PROVISIONED,
                    "Backend pools missing for hostnames [%s]",
                    String.join(", ", backendsToAdd));
            loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_UPDATING);
        }

        // Check for each backend pools, if there are the correct IP configurated.
        HashSet<String> commonHostnames = new HashSet<>(nodeMappingHostnames);
        // Only hostnames on both sides get the per-IP comparison, since missing and orphan pools
        // were already reported above.
        commonHostnames.retainAll(backendHostnames);

        CloudAccount cloudAccount = loadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();
        VirtualMachines virtualMachines = clientService.getAzureClient(cloudAccount).virtualMachines();

        for (String hostname : commonHostnames) {
            ApplicationGatewayBackend backend = applicationGateway.backends().get(getResourceIdForHostname(hostname));
            Set<LoadBalancerNodeMapping> nodeMappings = nodeMappingsPerHostName.get(hostname).stream()
                    .filter(LoadBalancerNodeMapping::isInstanceProvisioned)
                    .collect(Collectors.toSet());

            // Build map from IP to Instance label
            Map<String, String> ipToInstanceLabel = new HashMap<>();
            for (LoadBalancerNodeMapping nodeMapping : nodeMappings) {
                // A failed VM or NIC lookup becomes a warning and the loop goes on. That
                // instance's IP is then absent from the expected set, so if it is in the pool it
                // is also reported as orphan below.
                try {
                    String vmId = nodeMapping.getLogicalInstance().getCurrentPhysicalInstance().getAzureVMInstanceId();
                    NetworkInterface networkInterface = virtualMachines.getById(vmId).getPrimaryNetworkInterface();
                    String ip = networkInterface.primaryIPConfiguration().privateIpAddress();
                    String label = nodeMapping.getLogicalInstance().getLabel();
                    // Keyed by IP, so two instances resolving to the same IP leave one entry,
                    // holding the label put last.
                    ipToInstanceLabel.put(ip, label);
                } catch (Exception e) {
                    loadBalancerPhysicalStatus.infoMessages.withWarningV(
                            AZURE_LB_VM_LOOKUP_FAILED,
                            "Failed to retrieve VM or IP for instance label '%s': %s",
                            nodeMapping.getLogicalInstance().getLabel(), e.getMessage());
                }
            }
            // The IPs currently in the pool, as held by the gateway fetched for this status call.
            Set<String> backendsIps = backend.addresses().stream()
                    .map(ApplicationGatewayBackendAddress::ipAddress)
                    .collect(Collectors.toSet());

            // Check for missing IPs
            Set<String> ipsToAdd = new HashSet<>(ipToInstanceLabel.keySet());
            ipsToAdd.removeAll(backendsIps);
            if (!ipsToAdd.isEmpty()) {
                // Missing IPs are mapped back to instance labels for the message, so the warning
                // names instances rather than addresses.
                Set<String> instanceLabels = ipsToAdd.stream()
                        .map(ipToInstanceLabel::get)
                        .collect(Collectors.toSet());
                loadBalancerPhysicalStatus.infoMessages.withWarningV(
                        AZURE_LB_CLOUD_PARTIALLY_PROVISIONED,
                        "IP of instances [%s] missing in backend pool for hostname '%s'",
                        String.join(", ", instanceLabels), hostname);
                loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_UPDATING);
            }

            // Check for unexpected IPs (orphan)
            HashSet<String> ipsToDelete = new HashSet<>(backendsIps);
            ipsToDelete.removeAll(ipToInstanceLabel.keySet());
            if (!ipsToDelete.isEmpty()) {
                loadBalancerPhysicalStatus.infoMessages.withWarningV(
                        AZURE_LB_ORPHAN_RESOURCES,
                        "Orphan IPs [%s] in backend pool for hostname '%s' should be deleted",
                        String.join(", ", ipsToDelete), hostname);
                loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_UPDATING);
            }
        }
    }

    /**
     * Skipped entirely when the network's DNS strategy is NONE. For each active hostname, looks up
     * the A record value and compares it with the gateway's default public frontend IP. A mismatch
     * is reported as a wrong record and an absent record as missing, both with NEED_UPDATING.
     * Records for hostnames that are no longer active are not reported here.
     */
    private void getLoadBalancerDNSStatus(LogicalLoadBalancer loadBalancer, LoadBalancerPhysicalStatus loadBalancerPhysicalStatus, ApplicationGateway applicationGateway) {
        if (loadBalancer.getVirtualNetwork().getDnsStrategy() != VirtualNetwork.DNSStrategy.NONE) {
            PublicIpAddress publicIPAddress = applicationGateway.defaultPublicFrontend().getPublicIpAddress();
            Map<String, Set<LoadBalancerNodeMapping>> nodeMappingsPerHostName = loadBalancer.getLoadBalancerActiveNodeMappingsPerSubdomainOrFQDN();
            for (String hostname : nodeMappingsPerHostName.keySet()) {
                // The record comes back as an optional string, and the comparison below is exact
                // string equality with the frontend IP.
                Optional< String> dnsRecord = azureDNSService.getDNSRecord(loadBalancer.getVirtualNetwork(), hostname, DNSservice.RecordType.A);
                if (dnsRecord.isPresent()) {
                    if (!dnsRecord.get().equals(publicIPAddress.ipAddress())) {
                        loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_UPDATING);
                        loadBalancerPhysicalStatus.infoMessages.withWarning(AZURE_LB_WRONG_DNS_RECORD, "DNS record  '" + hostname + "' = '" + dnsRecord.get() + "' not matching Load balancing DNS '" + publicIPAddress.ipAddress() + "'.");
                    }
                } else {
                    loadBalancerPhysicalStatus.setStatus(PhysicalStatus.NEED_UPDATING);
                    loadBalancerPhysicalStatus.infoMessages.withWarning(AZURE_LB_MISSING_DNS_RECORD, "DNS record  '" + hostname + "' not found.");
                }
            }
        }
    }

    /**
     * Keeps this gateway's certificate entry in line with the certificate mode. For
     * AZURE_SECRET_ID, it defines the entry from the load balancer's Key Vault secret id when it
     * is absent, and throws when an existing entry points at a different secret, asking for
     * reprovisioning instead. Any other mode stages removal of the entry if it is present. An
     * existing entry with the same secret id stages nothing.
     */
    private void updateSSL(LogicalLoadBalancer loadBalancer,
                           PhysicalLoadBalancer currentPhysicalLoadBalancer,
                           ApplicationGateway applicationGateway,
                           ApplicationGatewayUpdateUtils applicationGatewayUpdateUtils,
                           SmartLogTailBuilder smartLogTail) {
        // Derived from the physical id as lb-cert-<id>, the same name that HTTPS listeners
        // reference.
        String sslConfigId = getCertificateConfigId(currentPhysicalLoadBalancer.getId());
        switch (loadBalancer.getCertificateMode()) {
            case AZURE_SECRET_ID:
                if (!applicationGateway.sslCertificates().containsKey(sslConfigId)) {
                    smartLogTail.appendLine("Setting up SSL configuration creation: '" + sslConfigId + "'", logger, Priority.INFO);
                    applicationGatewayUpdateUtils.gateway()
                            .defineSslCertificate(sslConfigId)
                            .withKeyVaultSecretId(loadBalancer.getAzureCertificateSecretId())
                            .attach();
                } else {
                    ApplicationGatewaySslCertificate applicationGatewaySslCertificate = applicationGateway.sslCertificates().get(sslConfigId);
                    if (!applicationGatewaySslCertificate.keyVaultSecretId().equals(loadBalancer.getAzureCertificateSecretId())) {
                        throw new IllegalStateException("Could not update a SSL certificate of an already provisioned gateway. Please provision or reprovision instead.");
                    }
                }
                break;
            default:
                if (applicationGateway.sslCertificates().containsKey(sslConfigId)) {
                    smartLogTail.appendLine("Setting up SSL configuration removal: '" + sslConfigId + "'", logger, Priority.INFO);
                    // Staged in the same update as the listener changes, so removing the
                    // certificate and switching listeners to HTTP reach Azure in one apply.
                    applicationGatewayUpdateUtils.gateway().withoutSslCertificate(sslConfigId);
                }
                break;
        }
    }

    private void synchronizeBackend(LogicalLoadBalancer loadBalancer, ApplicationGatewayUpdateUtils applicationGatewayUpdateUtils, SmartLogTailBuilder smartLogTail, String hostname, Set<PhysicalInstance> physicalInstances, ApplicationGatewayBackend backend) {
        smartLogTail.appendLine("Setting up for backend update: '" + getResourceIdForHostname(hostname) + "'", logger, Priority.INFO);
        CloudAccount cloudAccount = loadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();
        VirtualMachines virtualMachines = clientService.getAzureClient(cloudAccount).virtualMachines();

        // Get IPs that should be in backend
        Set<String> requiredIPs = physicalInstances.stream().map(
                physicalInstance -> {
                    VirtualMachine virtualMachine = virtualMachines.getById(physicalInstance.getAzureVMInstanceId());
                    NetworkInterface networkInterface = virtualMachine.getPrimaryNetworkInterface();
                    NicIpConfiguration primaryIPConfiguration = networkInterface.primaryIPConfiguration();
                    return primaryIPConfiguration.privateIpAddress();
                }).collect(Collectors.toSet());

        // Get IPs of the current backend
        Set<String> currentIPs = backend.addresses().stream()
                .map(ApplicationGatewayBackendAddress::ipAddress)
                .collect(Collectors.toSet());

        // Obtained before the diff, so it is always called, which marks the wrapper as needing an
        // update even when both sets are already equal.
        ApplicationGatewayBackend.Update updateBackend = applicationGatewayUpdateUtils.gateway().updateBackend(getResourceIdForHostname(hostname));

        // Remove IPs
        HashSet<String> ipsToRemove = new HashSet<>(currentIPs);
        ipsToRemove.removeAll(requiredIPs);

        if (!ipsToRemove.isEmpty()) {
            smartLogTail.appendLine(String.format("Removing IPs (%s) from backend '%s'", ipsToRemove.stream().collect(Collectors.joining(", ")), getResourceIdForHostname(hostname)), logger, Priority.INFO);
        }
        // Removals are staged before additions on the same backend update; the two sets are
        // disjoint, so their order does not change the result.
        ipsToRemove.forEach(updateBackend::withoutIPAddress);

        // Add IPs
        HashSet<String> ipsToAdd = new HashSet<>(requiredIPs);
        ipsToAdd.removeAll(currentIPs);

        if (!ipsToAdd.isEmpty()) {
            smartLogTail.appendLine(String.format("Adding IPs (%s) to backend '%s'", ipsToAdd.stream().collect(Collectors.joining(", ")), getResourceIdForHostname(hostname)), logger, Priority.INFO);
        }

        ipsToAdd.forEach(updateBackend::withIPAddress);

    }

    /**
     * Used when the pool exists but no mapped instance is provisioned; the pool itself is kept and
     * only its addresses are removed. The bound method reference evaluates
     * gateway().updateBackend(...) once before iterating, so the update is marked as needed even
     * for a pool that already has no addresses.
     */
    private void emptyExistingBackend(ApplicationGatewayUpdateUtils applicationGatewayUpdateUtils, SmartLogTailBuilder smartLogTail, String hostname, ApplicationGatewayBackend backend) {
        smartLogTail.appendLine("Setting up for backend emptying: '" + getResourceIdForHostname(hostname) + "'", logger, Priority.INFO);
        backend.addresses()
                .forEach(applicationGatewayUpdateUtils.gateway()
                        .updateBackend(getResourceIdForHostname(hostname))::withoutAddress);
    }

    /**
     * Used only when at least one instance is provisioned, with createEmptyBackend covering the
     * empty case. For each instance it resolves the primary private IP through the VM and its
     * primary NIC, then adds it to the backend definition and attaches.
     */
    private void createBackend(LogicalLoadBalancer loadBalancer, ApplicationGatewayUpdateUtils applicationGatewayUpdateUtils, SmartLogTailBuilder smartLogTail, String hostname, Set<PhysicalInstance> physicalInstances) {
        smartLogTail.appendLine("Setting up for backend creation: '" + getResourceIdForHostname(hostname) + "'", logger, Priority.INFO);
        CloudAccount cloudAccount = loadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();
        VirtualMachines virtualMachines = clientService.getAzureClient(cloudAccount).virtualMachines();

        ApplicationGatewayBackend.UpdateDefinitionStages.Blank<ApplicationGateway.Update> backend = applicationGatewayUpdateUtils.gateway().defineBackend(getResourceIdForHostname(hostname));

        for (PhysicalInstance physicalInstance : physicalInstances) {
            VirtualMachine virtualMachine = virtualMachines.getById(physicalInstance.getAzureVMInstanceId());

            // For each VM, retrieve the private IP address
            NetworkInterface networkInterface = virtualMachine.getPrimaryNetworkInterface();
            NicIpConfiguration primaryIPConfiguration = networkInterface.primaryIPConfiguration();
            String privateIp = primaryIPConfiguration.privateIpAddress();
            backend.withIPAddress(privateIp).attach();
        }
    }

    /**
     * Defines the pool with no addresses, so the hostname's routing rule, which targets the pool
     * by the shared name, still has a backend to refer to.
     */
    private void createEmptyBackend(ApplicationGatewayUpdateUtils applicationGatewayUpdateUtils, SmartLogTailBuilder smartLogTail, String hostname) {
        smartLogTail.appendLine("Setting up for empty backend creation: '" + getResourceIdForHostname(hostname) + "'", logger, Priority.INFO);

        applicationGatewayUpdateUtils.gateway()
                .defineBackend(getResourceIdForHostname(hostname))
                .attach();
    }

    private void updateDnsRecords(ApplicationGateway applicationGateway, LogicalLoadBalancer loadBalancer, ReadWriteTransaction rwt, final SmartLogTailBuilder smartLogTail) throws InterruptedException {
        try (AutocloseableFutureProgressStateWithAutoincrement dnsRecordsStep = FutureProgress.pushAutoCloseableState("Updating DNS records", 2, FutureProgressState.StateUnit.SIZE, 1)) {
            // Returning inside the try still pops the pushed progress state, through
            // try-with-resources.
            if (loadBalancer.getVirtualNetwork().getDnsStrategy() == VirtualNetwork.DNSStrategy.NONE) return;
            Map<String, ARecordSet> dnsRecordPerHostname = azureDNSService.getDNSRecordPerLoadBalancerHostname(loadBalancer.getVirtualNetwork());
            Map<String, Set<LoadBalancerNodeMapping>> nodeMappingsPerHostName = loadBalancer.getLoadBalancerActiveNodeMappingsPerSubdomainOrFQDN();

            // Delete FM orphan DNS records
            Set<String> recordsToDelete = dnsRecordPerHostname.keySet().stream()
                    .filter(hostname -> !nodeMappingsPerHostName.containsKey(hostname))
                    .collect(Collectors.toSet());
            try (AutocloseableFutureProgressStateWithAutoincrement deleteRecordsStep = FutureProgress.pushAutoCloseableState("Deleting DNS records", recordsToDelete.size(), FutureProgressState.StateUnit.SIZE, 1)) {
                for (String hostname : recordsToDelete) {
                    smartLogTail.appendLine("Deleting orphan DNS record '" + hostname + "'", logger, Priority.INFO);
                    ARecordSet record = dnsRecordPerHostname.get(hostname);
                    azureDNSService.removeAzureDNSRecord(loadBalancer.getVirtualNetwork(), record.name());
                    // The row is found by the record's name and removed only if present, so a
                    // record that exists in Azure without a row is still deleted from Azure.
                    PhysicalDNSRecord physicalDNSRecord = dbService.getSingleResult(PhysicalDNSRecord.class, "SELECT pr from physicaldnsrecord pr where pr.name=?1", record.name());
                    if (physicalDNSRecord != null) {
                        dbService.getThreadEM().remove(physicalDNSRecord);
                    }
                    // Advanced by hand per record, because the nested state is sized by the number
                    // of records.
                    FutureProgress.incrementState(1);
                }
            }

            // The gateway object passed in is the one fetched at the start of the update; its
            // default public frontend gives the IP that every record must contain.
            PublicIpAddress publicLbIpAddress = applicationGateway.defaultPublicFrontend().getPublicIpAddress();

            // Create missing DNS records
            Set<String> recordsToCreate = nodeMappingsPerHostName.keySet().stream()
                    .filter(hostname ->
                            !dnsRecordPerHostname.containsKey(hostname)
                                    || !dnsRecordPerHostname.get(hostname).ipv4Addresses().contains(publicLbIpAddress.ipAddress())
                    )
                    .collect(Collectors.toSet());
            try (AutocloseableFutureProgressStateWithAutoincrement createRecordsStep = FutureProgress.pushAutoCloseableState("Creating DNS records", recordsToCreate.size(), FutureProgressState.StateUnit.SIZE, 1)) {
                for (String hostname : recordsToCreate) {
                    smartLogTail.appendLine("Setting up DNS record for '" + hostname + "' -> '" + publicLbIpAddress.ipAddress() + "'", logger, Priority.INFO);
                    // A record set that already contains the IP is kept, even if it holds other
                    // IPs. A set without it goes through addDNSRecords, and the returned rows
                    // replace the references on every mapping of that hostname, zone by zone.
                    Map<DNSservice.ZoneType, PhysicalDNSRecord> zoneTypePhysicalDNSRecordMap
                            = azureDNSService.addDNSRecords(loadBalancer.getVirtualNetwork(),
                                hostname,
                                publicLbIpAddress.ipAddress(),
                                null,
                                DNSservice.RecordType.A,
                                AzureUtils.getTagsWithName(LB_RESOURCE_NAME_PREFIX + hostname, loadBalancer.getCloudApplicableTags(FMApp.getFMSettingsUnsafe())));
                    nodeMappingsPerHostName.get(hostname).forEach(nodeMapping -> {
                        if (zoneTypePhysicalDNSRecordMap.containsKey(DNSservice.ZoneType.PRIVATE)) {
                            nodeMapping.setPrivatePhysicalDNSRecord(zoneTypePhysicalDNSRecordMap.get(DNSservice.ZoneType.PRIVATE));
                        }
                        if (zoneTypePhysicalDNSRecordMap.containsKey(DNSservice.ZoneType.PUBLIC)) {
                            nodeMapping.setPublicPhysicalDNSRecord(zoneTypePhysicalDNSRecordMap.get(DNSservice.ZoneType.PUBLIC));
                        }
                    });
                    FutureProgress.incrementState(1);
                }
            }
        }
    }

    /**
     * Name of the gateway's certificate entry, for example lb-cert-plb-X for physical id plb-X;
     * used both when defining the certificate and when listeners reference it.
     */
    private String getCertificateConfigId(String physicalLoadBalancerId) {
        return "lb-cert-" + physicalLoadBalancerId;
    }

    /**
     * Builds the Azure resource id in the standard ARM form. setupGateway creates the gateway
     * under the same name (plb.getId()), so the stored id matches once the gateway exists.
     */
    private String buildApplicationGatewayResourceId(String resourceGroupName, String azureSubscriptionId, String physicalLoadBalancerId) {
        return "/subscriptions/" + azureSubscriptionId + "/resourceGroups/" + resourceGroupName + "/providers/Microsoft.Network/applicationGateways/" + physicalLoadBalancerId;
    }

    /**
     * Portal address of a public IP, built the same way as getLoadBalancerLink builds the
     * gateway's.
     */
    private String buildExternalIpLink(String tenantId, String subscriptionId, String resourceGroupName, String externalIpName) {
        return  "https://app.azure.com/"
                + tenantId
                + "/subscriptions/"
                + subscriptionId
                + "/resourceGroups/"
                + resourceGroupName
                + "/providers/Microsoft.Network/publicIPAddresses/"
                + externalIpName;
    }

    /**
     * Drives the SDK's staged gateway definition in a fixed order: base (name, region, resource
     * group), routing rules, listeners, backend HTTP configurations and pools, optional
     * certificate, public IP, then tier, identity, tags and subnet in createGateway. Each step
     * stores the stage it reached in its own field, and the next step asserts that the previous
     * field is set, so the steps must run in build()'s order. It needs at least one active
     * hostname and a public IP mode of static or dynamic; otherwise a stage field stays null.
     */
    private class AzureGatewayBuilder {

        private final LogicalLoadBalancer lb;
        private final PhysicalLoadBalancer plb;

        /**
         * The stage types narrow as the chain advances; the type after the base stage accepts only
         * a routing rule, which is why rules are defined before the listeners and backends they
         * name.
         */
        private ApplicationGateway.DefinitionStages.WithRequestRoutingRule setupGatewayResult;
        private ApplicationGateway.DefinitionStages.WithRequestRoutingRuleOrCreate setupRulesResult;
        private ApplicationGateway.DefinitionStages.WithCreate setupListenersResult;
        private ApplicationGateway.DefinitionStages.WithCreate setupBackendsResult;
        private ApplicationGateway.DefinitionStages.WithCreate setupIPResult;
        private ApplicationGateway.DefinitionStages.WithCreate setupCertificateResult;

        public AzureGatewayBuilder(LogicalLoadBalancer lb, PhysicalLoadBalancer plb) {
            this.lb = lb;
            this.plb = plb;
        }

        /**
         * Rules reference listeners, configurations and pools by the shared per-hostname name
         * before those are defined; all of them are part of the one definition passed to create.
         */
        public ApplicationGateway build() {
            return setupGateway()
                    .setupRules()
                    .setupListeners()
                    .setupBackends()
                    .setupCertificate()
                    .setupIp()
                    .createGateway();

        }

        /**
         * The gateway name is the physical id, which is what buildApplicationGatewayResourceId
         * assumed when the id was stored.
         */
        private AzureGatewayBuilder setupGateway() {
            CloudAccount cloudAccount = lb.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();
            setupGatewayResult = clientService.getAzureClient(cloudAccount)
                    .applicationGateways()
                    .define(plb.getId())
                    .withRegion(lb.getVirtualNetwork().getAzureRegion())
                    .withExistingResourceGroup(lb.getVirtualNetwork().getAzureRgName());
            return this;
        }

        /**
         * Chains one rule per active hostname, starting from the base stage on the first iteration
         * and from the previous attach result after that. With no active hostnames, attach stays
         * null and the next step's assertion fails.
         */
        private AzureGatewayBuilder setupRules() {
            assert setupGatewayResult != null;
            ApplicationGateway.DefinitionStages.WithRequestRoutingRuleOrCreate attach = null;
            Map<String, Set<LoadBalancerNodeMapping>> nodeMappingsPerHostName = lb.getLoadBalancerActiveNodeMappingsPerSubdomainOrFQDN();
            for (String hostname : nodeMappingsPerHostName.keySet()) {
                String ruleId = getResourceIdForHostname(hostname);
                logger.info("Creating rule '" + ruleId + "'");
                attach = (attach == null ? setupGatewayResult : attach)
                        .defineRequestRoutingRule(ruleId)
                        .fromListener(getResourceIdForHostname(hostname))
                        .toBackendHttpConfiguration(getResourceIdForHostname(hostname))
                        .toBackend(getResourceIdForHostname(hostname))
                        .attach();
            }
            setupRulesResult = attach;

            return this;
        }

        /**
         * Same chaining pattern as setupRules: the first listener starts from the rule stage and
         * later ones from the previous result. Port and protocol follow the certificate mode
         * exactly as in updateListeners: 80 with HTTP for NO_CERTIFICATE, otherwise 443 with HTTPS
         * and the lb-cert entry.
         */
        private AzureGatewayBuilder setupListeners() {
            assert setupRulesResult != null;
            logger.info("Defines listeners");
            ApplicationGateway.DefinitionStages.WithCreate withCreate = null;
            Map<String, Set<LoadBalancerNodeMapping>> nodeMappingsPerSubdomainOrFQDN = lb.getLoadBalancerActiveNodeMappingsPerSubdomainOrFQDN();
            for (String subdomainOrFQDN : nodeMappingsPerSubdomainOrFQDN.keySet()) {
                String listenerId = getResourceIdForHostname(subdomainOrFQDN);
                logger.info("Creating listener '" + listenerId + "'");
                String nodeMappingHostname = LoadBalancerUtils.getFQDN(subdomainOrFQDN, lb, azureDNSService);
                if (lb.getCertificateMode() == CertificateMode.NO_CERTIFICATE) {
                    withCreate = (withCreate == null ? setupRulesResult.defineListener(listenerId)
                            : withCreate.defineListener(listenerId))
                            .withPublicFrontend()
                            .withFrontendPort(80)
                            .withHttp()
                            .withHostname(nodeMappingHostname)
                            .attach();
                } else {
                    withCreate = (withCreate == null ? setupRulesResult.defineListener(listenerId) : withCreate.defineListener(listenerId))
                                    .withPublicFrontend()
                                    .withFrontendPort(443)
                                    .withHttps()
                                    .withSslCertificate(getCertificateConfigId(plb.getId()))
                                    .withHostname(nodeMappingHostname)
                                    .attach();
                }
            }
            setupListenersResult = withCreate;
            return this;
        }

        /**
         * For each hostname, defines the HTTP configuration (port from the network's HTTPS
         * strategy, with cookie affinity) and the backend pool of the same name. With provisioned
         * instances, the pool is defined once per instance, each time with that instance's primary
         * private IP. With none, it is defined empty so the rule's target exists.
         */
        private AzureGatewayBuilder setupBackends() {
            assert setupListenersResult != null;
            logger.info("Defines backend");
            ApplicationGateway.DefinitionStages.WithCreate withCreate = setupListenersResult;
            Map<String, Set<LoadBalancerNodeMapping>> nodeMappingsPerHostName = lb.getLoadBalancerActiveNodeMappingsPerSubdomainOrFQDN();
            for (String hostname : nodeMappingsPerHostName.keySet()) {
                String backendConfigId = getResourceIdForHostname(hostname);
                logger.info("Creating backend config '" + backendConfigId + "'");

                if (lb.getVirtualNetwork().getHttpsStrategy() == VirtualNetwork.HTTPSStrategy.NONE) {
                    withCreate = withCreate
                            .defineBackendHttpConfiguration(backendConfigId)
                            .withPort(80)
                            .withCookieBasedAffinity()
                            .attach();
                } else {
                    withCreate = withCreate
                            .defineBackendHttpConfiguration(backendConfigId)
                            .withPort(443)
                            .withHttps()
                            .withCookieBasedAffinity()
                            .attach();
                }
                Set<LoadBalancerNodeMapping> nodeMappings = nodeMappingsPerHostName.get(hostname);
                Set<PhysicalInstance> physicalInstances = nodeMappings.stream()
                        .filter(LoadBalancerNodeMapping::isInstanceProvisioned)
                        .map(nodeMapping -> nodeMapping.getLogicalInstance().getCurrentPhysicalInstance())
                        .collect(Collectors.toSet());
                if (!physicalInstances.isEmpty()) {
                    CloudAccount cloudAccount = lb.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();
                    VirtualMachines virtualMachines = clientService.getAzureClient(cloudAccount)
                            .virtualMachines();
                    for (PhysicalInstance physicalInstance : physicalInstances) {
                        // One VM lookup per instance; its primary NIC's primary IP configuration
                        // supplies the private IP that the pool uses.
                        String privateIp = virtualMachines.getById(physicalInstance.getAzureVMInstanceId()).getPrimaryNetworkInterface().primaryIPConfiguration().privateIpAddress();
                        withCreate = withCreate
                                .defineBackend(getResourceIdForHostname(hostname))
                                .withIPAddress(privateIp)
                                .attach();
                    }
                } else {
                    withCreate = withCreate
                            .defineBackend(getResourceIdForHostname(hostname))
                            .attach();
                }
            }
            setupBackendsResult = withCreate;
            return this;
        }

        /**
         * Only AZURE_SECRET_ID adds the Key Vault-backed certificate entry named by
         * getCertificateConfigId; every other mode passes the stage through unchanged.
         */
        private AzureGatewayBuilder setupCertificate() {
            assert setupBackendsResult != null;
            String certificateConfigId = getCertificateConfigId(plb.getId());
            switch (lb.getCertificateMode()) {
                case AZURE_SECRET_ID:
                    logger.info("Creating certificate config '" + certificateConfigId + "'");
                    setupCertificateResult = setupBackendsResult
                            .defineSslCertificate(certificateConfigId)
                            .withKeyVaultSecretId(lb.getAzureCertificateSecretId())
                            .attach();
                    break;
                default:
                    setupCertificateResult = setupBackendsResult;
                    break;
            }

            return this;
        }

        /**
         * STATIC_PUBLIC_IP attaches the existing IP whose id is stored on the logical load
         * balancer and records nothing on plb, so deletion leaves that IP in place.
         * DYNAMIC_PUBLIC_IP creates a Standard SKU static IP named ip-<physical id> in the
         * network's region and resource group. That IP is created at once, ahead of the gateway,
         * and its id is stored on plb for deletion and status checks. Any other mode leaves
         * setupIPResult null, which createGateway's assertion rejects.
         */
        private AzureGatewayBuilder setupIp() {
            assert setupCertificateResult != null;
            switch (lb.getPublicIpMode()) {
                case STATIC_PUBLIC_IP:
                    CloudAccount cloudAccount1 = lb.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();
                    PublicIpAddress publicIPAddress = clientService.getAzureClient(cloudAccount1)
                            .publicIpAddresses()
                            .getById(lb.getAzurePublicIPID());
                    logger.info("Public IP address: " + publicIPAddress.id() + " -> "+ publicIPAddress.ipAddress());
                    setupIPResult = setupCertificateResult.withExistingPublicIpAddress(publicIPAddress);
                    break;
                case DYNAMIC_PUBLIC_IP:
                    logger.info("Creating IP address ");
                    CloudAccount cloudAccount = lb.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();
                    PublicIpAddress publicIPAddress1 = clientService.getAzureClient(cloudAccount)
                            .publicIpAddresses()
                            .define("ip-" + plb.getId())
                            .withRegion(lb.getVirtualNetwork().getAzureRegion())
                            .withExistingResourceGroup(lb.getVirtualNetwork().getAzureRgName())
                            .withSku(PublicIPSkuType.STANDARD)
                            .withStaticIP()
                            .withTags(AzureUtils.getTagsWithName(String.format("Public IP address for %s", lb.getName()), lb.getCloudApplicableTags(FMApp.getFMSettingsUnsafe())))
                            .create();
                    logger.info("Public IP address: " + publicIPAddress1.id() + " -> "+ publicIPAddress1.ipAddress());
                    plb.setAzureExternalIpId(publicIPAddress1.id());
                    setupIPResult = setupCertificateResult.withExistingPublicIpAddress(publicIPAddress1);
                    break;
                default:
                    break;
            }

            return this;
        }

        /**
         * Attaches one user-assigned identity: the cloud account's managed identity id when it is
         * not blank, otherwise the application-wide setting, so an empty or whitespace account
         * value falls back. The WAF_V2 tier gets the firewall enabled in prevention mode; every
         * other tier becomes STANDARD_V2. The gateway runs on the virtual network's second subnet,
         * and create() blocks until Azure returns it.
         */
        private ApplicationGateway createGateway() {
            assert setupIPResult != null;
            Map<String, ManagedServiceIdentityUserAssignedIdentities> identities = new HashMap<>();
            String lbIdentity = lb.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount().getAzureManagedIdentityId();
            identities.put(StringUtils.nullIfBlank(lbIdentity) == null
                    ? FMApp.getFMSettingsUnsafe().azureSettings.managedIdentityId
                    : lbIdentity
                    , new ManagedServiceIdentityUserAssignedIdentities());
            ManagedServiceIdentity managedServiceIdentity = new ManagedServiceIdentity()
                    .withType(ResourceIdentityType.USER_ASSIGNED)
                    .withUserAssignedIdentities(identities);
            logger.info("Creating gateway of tier '" + lb.getTier() + "'");
            switch (lb.getTier()) {
                case WAF_V2:
                    setupIPResult = setupIPResult
                            .withTier(ApplicationGatewayTier.WAF_V2)
                            .withSize(ApplicationGatewaySkuName.WAF_V2)
                            .withWebApplicationFirewall(true, ApplicationGatewayFirewallMode.PREVENTION);
                    break;
                default:
                    setupIPResult = setupIPResult
                            .withTier(ApplicationGatewayTier.STANDARD_V2)
                            .withSize(ApplicationGatewaySkuName.STANDARD_V2);
                    break;
            }
            // The instance count is fixed at 1; the tags carry the load balancer's name plus its
            // applicable cloud tags.
            return setupIPResult
                    .withInstanceCount(1)
                    .withIdentity(managedServiceIdentity)
                    .withTags(AzureUtils.getTagsWithName(lb.getName(), lb.getCloudApplicableTags(FMApp.getFMSettingsUnsafe())))
                    .withExistingSubnet(lb.getVirtualNetwork().getAzureVnId(), lb.getVirtualNetwork().getAzureSecondSubnet())
                    .create();
        }
    }

    /**
     * Wraps one gateway Update and records whether anything was staged. The flag is set on every
     * gateway() call, not on actual changes, so callers must reach the Update through gateway()
     * only when they stage something and read from the fetched gateway otherwise.
     * updatePhysicalLoadBalancer and onInstancePhysicalStateChange call apply() only when
     * needUpdate is true.
     */
    private static class ApplicationGatewayUpdateUtils {
        private ApplicationGateway.Update gateway;
        public boolean needUpdate = false;

        public ApplicationGatewayUpdateUtils(ApplicationGateway.Update gateway) {
            this.gateway = gateway;
        }

        public ApplicationGateway.Update gateway() {
            this.needUpdate = true;
            return this.gateway;
        }
    }

    /**
     * Message codes attached to status messages; every constant here uses the IRRELEVANT
     * fixability category and differs only in its title.
     */
    public static enum LoadBalancerAzureCodes implements InfoMessage.MessageCode {
        AZURE_LB_NOT_PROVISIONED("Azure load balancer not provisioned", InfoMessage.FixabilityCategory.IRRELEVANT),
        AZURE_LB_CLOUD_UNAVAILABLE("Azure load balancer exists but is not available in the cloud", InfoMessage.FixabilityCategory.IRRELEVANT),
        AZURE_LB_CLOUD_PARTIALLY_PROVISIONED("Azure load balancer is partially provisioned in the cloud", InfoMessage.FixabilityCategory.IRRELEVANT),
        AZURE_LB_PROVISIONING("Azure load balancer is starting", InfoMessage.FixabilityCategory.IRRELEVANT),
        AZURE_LB_MISSING_DNS_RECORD("Azure load balancer is missing DNS records in Azure", InfoMessage.FixabilityCategory.IRRELEVANT),
        AZURE_LB_WRONG_DNS_RECORD("Azure load balancer has wrong DNS records in Azure", InfoMessage.FixabilityCategory.IRRELEVANT),
        AZURE_LB_WRONG_NETWORK("Azure load balancer is on the WRONG network", InfoMessage.FixabilityCategory.IRRELEVANT),
        AZURE_LB_ORPHAN_RESOURCES("Azure load balancer has orphan resources", InfoMessage.FixabilityCategory.IRRELEVANT),
        AZURE_LB_VM_LOOKUP_FAILED("Could not retrieve VM or network information", InfoMessage.FixabilityCategory.IRRELEVANT),
		AZURE_LB_PROVISIONED("Azure load balancer started", InfoMessage.FixabilityCategory.IRRELEVANT),
		LB_NODES_UPDATED_NODE_MAPPING_NEED_REPROVISIONING("Load balancer has some rules which needs to be updated.", InfoMessage.FixabilityCategory.IRRELEVANT);

        private final String title;
        private final InfoMessage.FixabilityCategory fixability;

        @Override
        public String getCode() {
            // The code is the constant's name, so renaming a constant changes the code that status
            // consumers see.
            return this.name();
        }

        @Override
        public String getCodeTitle() {
            return this.title;
        }

        @Override
        public InfoMessage.FixabilityCategory getFixability() {
            return fixability;
        }

        LoadBalancerAzureCodes(String title, InfoMessage.FixabilityCategory fixability) {
            this.title = title;
            this.fixability = fixability;
        }

    }
}
