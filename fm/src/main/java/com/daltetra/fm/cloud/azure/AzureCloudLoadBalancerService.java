/*
 * Manages the Azure side of a logical load balancer: an application gateway, an optional public
 * IP, a firewall policy named after the physical id, and DNS A records that point at the gateway.
 * createPhysicalLoadBalancer persists a PhysicalLoadBalancer record first and then builds the
 * gateway and DNS records; if anything fails, it runs deletePhysicalLoadBalancer to undo the work.
 * updatePhysicalLoadBalancer and getPhysicalLoadBalancerStatus both take the desired gateway
 * configuration from buildApplicationGatewayUpdateData, then either apply it or compare it.
 * Gateway entries and DNS records are tied to hostnames through one shared name prefix, and DNS
 * records are tied to a load balancer through its id in their tags, which is how later calls find
 * what earlier calls created.
 */
package com.daltetra.fm.cloud.azure;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.APIIllegalArgumentException;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.server.api.PublicAPICodes;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dss.shadelibazure.com.azure.core.management.exception.ManagementException;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.NetworkManager;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ApplicationGateway;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ApplicationGatewayOperationalState;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.resources.fluentcore.arm.models.HasName;
import com.daltetra.fm.cloud.CloudLoadBalancerServiceInterface;
import com.daltetra.fm.cloud.DNSService;
import com.daltetra.fm.cloud.FQDNService;
import com.daltetra.fm.cloud.LoadBalancerUtils;
import com.daltetra.fm.cloud.azure.sdk.AzureResourceManagerWrapper;
import com.daltetra.fm.model.db.AzureLoadbalancerTier;
import com.daltetra.fm.model.db.CertificateMode;
import com.daltetra.fm.model.db.CloudAccount;
import com.daltetra.fm.model.db.LoadBalancerNodeMapping;
import com.daltetra.fm.model.db.LoadBalancerPublicIPMode;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.LogicalLoadBalancer;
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

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class AzureCloudLoadBalancerService implements CloudLoadBalancerServiceInterface {
    /**
     * Prefix that ties a hostname to everything created for it: each gateway backend, listener,
     * routing rule and HTTP setting is named prefix plus hostname, and DNS records carry that name
     * in their Name tag. Lookups match or strip this exact prefix, so changing it would hide
     * existing resources from deleteNodeMapping, isLoadBalancerNodeMappingProvisioned and the DNS
     * reconciliation. Example: hostname "app" becomes "FM-managed.for-hostname.app".
     */
    private static final String LB_RESOURCE_NAME_PREFIX = "FM-managed.for-hostname.";
    /**
     * Selects gateway entries whose name carries the prefix; it is passed to the wrapper's update,
     * backend-update and status-check calls so they can tell these entries apart from any others
     * on the same gateway.
     */
    private static final Predicate<HasName> isManagedPredicate = lbEntity -> lbEntity.name().startsWith(LB_RESOURCE_NAME_PREFIX);
    private static final DKULogger logger = DKULogger.getLogger("dku.fm.cloud.azure.loadbalancer");

    private final AzureClientService clientService;
    private final AzureDNSService azureDNSService;
    private final DatabaseAccessService dbService;
    /**
     * Two tag services are injected. Default-key tags go on the gateway and on the public IP.
     * Sanitized-key tags go on DNS records, and the same service reads the load balancer id back
     * from record metadata, so DNS tags must be written and read through the same service.
     */
    private final TagService defaultKeysTagService;
    private final TagService sanitizedKeysTagService;
    private final FMApp fmApp;
    private final AzureDnsZoneResolverService azureDnsZoneResolverService;
    private final FQDNService<?, ?> fqdnService;

    /**
     * Spring constructor injection; the qualifiers decide which TagService bean fills each of the
     * two tag fields.
     */
    @Autowired
    public AzureCloudLoadBalancerService(AzureClientService clientService,
                                         AzureDNSService azureDNSService,
                                         DatabaseAccessService dbService,
                                         @Qualifier("defaultKeys") TagService defaultKeysTagService,
                                         @Qualifier("sanitizedKeys") TagService sanitizedKeysTagService,
                                         FMApp fmApp,
                                         AzureDnsZoneResolverService azureDnsZoneResolverService,
                                         FQDNService<?, ?> fqdnService) {
        this.clientService = clientService;
        this.azureDNSService = azureDNSService;
        this.dbService = dbService;
        this.defaultKeysTagService = defaultKeysTagService;
        this.sanitizedKeysTagService = sanitizedKeysTagService;
        this.fmApp = fmApp;
        this.azureDnsZoneResolverService = azureDnsZoneResolverService;
        this.fqdnService = fqdnService;
    }

    /**
     * Creates the gateway and DNS records for a logical load balancer inside one read-write
     * transaction, and throws IllegalStateException when the load balancer has no node mappings at
     * all. Progress is split into three steps of weight one: prepare, create the gateway, create
     * DNS. On any failure it removes what was created, detaches and deletes the physical record,
     * commits that cleanup and rethrows the original error.
     */
    @Override
    public void createPhysicalLoadBalancer(String logicalLoadBalancerId,
                                           DKUtils.SmartLogTailBuilder smartLogTail) throws InterruptedException {
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction(true)) {
            LogicalLoadBalancer lb = dbService.getThreadEM().find(LogicalLoadBalancer.class, logicalLoadBalancerId);
            if (lb.getLoadBalancerNodeMapping().size() == 0) {
                throw new IllegalStateException("Load balancer should have at least one node mapping");
            }
            try (FutureProgress.AutocloseableFutureProgressState globalState =  FutureProgress.pushAutoCloseableState("Creating load balancer", 3.0, FutureProgressState.StateUnit.NONE)) {
                PhysicalLoadBalancer physicalLoadBalancer = new PhysicalLoadBalancer();
                // This one id names the gateway resource, the firewall policy removed on deletion,
                // the dynamic public IP ("ip-" plus the id) and the certificate config ("lb-cert-"
                // plus the id), so each of them can be found again from this value alone.
                String physicalLoadBalancerId = "plb-" + SecretKeyGenerator.generate(12);
                physicalLoadBalancer.setId(physicalLoadBalancerId);
                physicalLoadBalancer.setLogicalLoadBalancer(lb);
                VirtualNetwork virtualNetwork = lb.getVirtualNetwork();
                try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement preparingLBStep = FutureProgress.pushAutoCloseableState("Preparing Azure load balancer", 1.0)) {
                    smartLogTail.appendLine("Initializing Azure gateway setup.", logger, Level.INFO);
                    // The gateway's full resource id is computed and stored before the gateway
                    // exists, so the cleanup in the catch block can still delete it by id after a
                    // partial creation. It matches the real resource only because
                    // createApplicationGateway uses the same resource group and the same physical
                    // id as the gateway name.
                    physicalLoadBalancer.setAzureApplicationGatewayId(buildApplicationGatewayResourceId(
                                    AzureUtils.getResourceGroupForCreatedResources(virtualNetwork),
                                    virtualNetwork.getCloudAccountOrVirtualCloudAccount().getAzureSubscription(),
                                    physicalLoadBalancerId
                            )
                    );
                    // The link and the persists come before any cloud call because
                    // deletePhysicalLoadBalancer finds the physical record through
                    // lb.getCurrentPhysicalLoadBalancer(); without the link, the failure cleanup
                    // would return early and remove nothing.
                    lb.setCurrentPhysicalLoadBalancer(physicalLoadBalancer);
                    rwt.getThreadEM().persist(physicalLoadBalancer);
                    rwt.getThreadEM().persist(lb);
                }

                try {
                    AzureResourceManagerWrapper.ApplicationGatewayWrapper applicationGateway;
                    try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement createLBStep = FutureProgress.pushAutoCloseableState("Creating Azure load balancer", 1.0)) {
                        smartLogTail.appendLine("Starting the creation of Azure gateway...", logger, Level.INFO);
                        // The gateway is built from active mappings only, and its ipAddress() is
                        // the value every DNS record below points to.
                        applicationGateway = createApplicationGateway(lb, physicalLoadBalancer);
                        smartLogTail.replaceLastLine("Azure gateway successfully created with ID: '" + applicationGateway.id() + "'", logger, Level.INFO);
                    }
                    try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement dssRecordsStep = FutureProgress.pushAutoCloseableState("Creating DNS records", lb.getLoadBalancerNodeMapping().size(), FutureProgressState.StateUnit.SIZE, 1.0)) {
                        // The zone chosen here is the one that status checks and updates later
                        // treat as desired; a record for the same hostname in another zone of the
                        // network counts as an orphan there.
                        AzureDNSService.ZoneReference dnsZoneReference = LoadBalancerUtils.determineUsedDnsZoneId(lb, azureDnsZoneResolverService);
                        CloudAccount account = lb.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();
                        // There is one A record per distinct hostname, not one per mapping.
                        // Example: the mappings app->vm1, app->vm2 and api->vm3 give two records,
                        // "app" and "api", both holding the gateway address.
                        Map<String, Set<LoadBalancerNodeMapping>> nodeMappingsPerHostName = lb.getLoadBalancerActiveNodeMappingsPerSubdomainOrFQDN();
                        for (String hostname : nodeMappingsPerHostName.keySet()) {
                            try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement dssRecordStep = FutureProgress.pushAutoCloseableState("Creating DNS records", 1.0)) {
                                smartLogTail.appendLine("Setting up DNS record for '" + hostname + "'...", logger, Level.INFO);
                                // buildTags attaches the prefixed hostname as the record name
                                // along with the load balancer's cloud tags.
                                // getDNSRecordNamePerLoadBalancerHostname later matches records by
                                // that name prefix and by the load balancer id read from those
                                // tags, which is how deletion finds them.
                                azureDNSService.addDNSRecord(
                                        account,
                                        dnsZoneReference,
                                        hostname,
                                        applicationGateway.ipAddress(),
                                        buildTags(lb, hostname)
                                );
                                smartLogTail.replaceLastLine("DNS record for '" + hostname + "' has been successfully created", logger, Level.INFO);
                            }
                        }
                    }
                } catch (Throwable e) {
                    // Catching Throwable means InterruptedException and unchecked errors also
                    // trigger cleanup before the same error is rethrown.
                    logger.error("An error occurred during gateway creation: ", e);
                    logger.info("Cleaning up gateway components");
                    smartLogTail.appendLine("Encountered an error during gateway creation, initiating cleanup...");
                    // Cleanup must run before the link is cleared on the next line. DNS records
                    // are found by tag rather than from the loop above, so records created before
                    // the failure are removed as well.
                    deletePhysicalLoadBalancer(lb, rwt, smartLogTail);
                    lb.setCurrentPhysicalLoadBalancer(null);
                    rwt.getThreadEM().persist(lb);
                    rwt.getThreadEM().remove(physicalLoadBalancer);
                    // The cleanup is committed explicitly before the rethrow, because the throw
                    // skips the success-path commit after the try block.
                    rwt.commit();
                    throw e;
                }
            }
            // Reached only when the gateway and all DNS records were created; this commits the new
            // physical record and the link set above.
            rwt.commit();
        }
    }

    /**
     * Removes, in order, the DNS records, the gateway, the firewall policy and the service-created
     * public IP, each as a progress step. It returns true at once when there is no physical
     * record, and true after a full run. Only a ManagementException from the policy deletion is
     * absorbed; any other failure propagates. The caller owns the transaction, and this method
     * only changes fields on the physical record.
     */
    @Override
    public boolean deletePhysicalLoadBalancer(LogicalLoadBalancer lb,
                                              DatabaseAccessService.ReadWriteTransaction rwt,
                                              DKUtils.SmartLogTailBuilder smartLogTail) throws InterruptedException {
        PhysicalLoadBalancer plb = lb.getCurrentPhysicalLoadBalancer();
        CloudAccount cloudAccount = lb.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();
        try (FutureProgress.AutocloseableFutureProgressState globalState = FutureProgress.pushAutoCloseableState("Deleting Azure load balancer", 4.0, FutureProgressState.StateUnit.NONE)) {
            if (plb == null) {
                return true;
            }
            try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement nodeMappingsStep = FutureProgress.pushAutoCloseableState("Deleting node mappings", (long) lb.getLoadBalancerNodeMapping().size(), FutureProgressState.StateUnit.SIZE, 1.0)) {
                // Records are selected by tag across every DNS zone of the network, not from the
                // current mappings, so records for hostnames that are no longer mapped are deleted
                // too.
                for (AzureDNSService.ARecordsWrapper aRecordSet : getDNSRecordNamePerLoadBalancerHostname(lb.getVirtualNetwork(), lb.getId()).values()) {
                    smartLogTail.appendLine("Removing DNS record for '" + aRecordSet.getName() + "'...", logger, Level.INFO);
                    azureDNSService.removeDNSRecord(cloudAccount, aRecordSet.getZoneReference(), aRecordSet.getName());
                    smartLogTail.replaceLastLine("DNS record for '" + aRecordSet.getName() + "' successfully deleted", logger, Level.INFO);
                }
            }

            try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement lbStep = FutureProgress.pushAutoCloseableState("Deleting Azure load balancer", 1.0, FutureProgressState.StateUnit.SIZE, 1.0)) {
                // A null gateway id means no gateway is recorded for deletion; this step then only
                // logs, and the later steps still run.
                if (plb.getAzureApplicationGatewayId() != null) {
                    smartLogTail.appendLine("Initiating deletion of load balancer with ID '" + plb.getAzureApplicationGatewayId() + "'...", logger, Level.INFO);
                    clientService.getAzureClient(cloudAccount)
                            .applicationGateways()
                            .deleteById(plb.getAzureApplicationGatewayId());
                    smartLogTail.replaceLastLine("Load balancer with ID '" + plb.getAzureApplicationGatewayId() + "' has been deleted", logger, Level.INFO);
                    plb.setAzureApplicationGatewayId(null);
                } else {
                    smartLogTail.appendLine("No Azure load balancer found to delete", logger, Level.INFO);
                }
            }

            try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement policyStep = FutureProgress.pushAutoCloseableState("Deleting Azure load balancer", 1.0, FutureProgressState.StateUnit.SIZE, 1.0)) {
                smartLogTail.appendLine("Initiating deletion of Firewall Policy with ID '" + plb.getId() + "'...", logger, Level.INFO);
                // The policy name equals the physical id inside the created-resources group. A
                // ManagementException becomes a warning line and deletion continues, so a policy
                // that cannot be removed does not block the public IP step that follows.
                try {
                    ((NetworkManager) clientService.getAzureClient(cloudAccount)
                            .applicationGateways()
                            .manager())
                            .webApplicationFirewallPolicies()
                            .deleteByResourceGroup(
                                    AzureUtils.getResourceGroupForCreatedResources(lb.getVirtualNetwork()),
                                    plb.getId()
                            );
                    smartLogTail.replaceLastLine("Firewall Policy with ID '" + plb.getId() + "' has been deleted", logger, Level.INFO);
                } catch (ManagementException e) {
                    smartLogTail.replaceLastLine("Fail to delete Firewall Policy with ID '" + plb.getId() + "'. Probably it is being used by " +
                            "other Application Gateways.", logger, Level.WARN);
                }
                plb.setAzureApplicationGatewayId(null);
            }

            try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement externalIPStep = FutureProgress.pushAutoCloseableState("Deleting managed external IP", 1.0, FutureProgressState.StateUnit.SIZE, 1.0)) {
                // Only the id held in getAzureFMManagedExternalIpId is deleted. A static public
                // IP, which getOrCreateIpAddress takes from lb.getAzurePublicIPID() without
                // storing it on the physical record, is not touched here.
                if (plb.getAzureFMManagedExternalIpId() != null) {
                    smartLogTail.appendLine("Removing public IP address with ID '" + plb.getAzureFMManagedExternalIpId() + "'...", logger, Level.INFO);
                    clientService.getAzureClient(cloudAccount)
                            .publicIpAddresses()
                            .deleteById(plb.getAzureFMManagedExternalIpId());
                    smartLogTail.replaceLastLine("Public IP address with ID '" + plb.getAzureFMManagedExternalIpId() + "' successfully deleted", logger, Level.INFO);
                    plb.setAzureExternalIpId(null);
                } else {
                    smartLogTail.appendLine("No managed external IP found to delete", logger, Level.INFO);
                }
            }
        }
        return true;
    }

    /**
     * Reconfigures an existing gateway in place and then reconciles DNS. It requires the gateway
     * to exist in the cloud; otherwise it throws IllegalStateException and asks for provisioning
     * or reprovisioning instead. Work is split into the gateway update step and the DNS step.
     */
    @Override
    public void updatePhysicalLoadBalancer(LogicalLoadBalancer loadBalancer,
                                           DatabaseAccessService.ReadWriteTransaction rwt,
                                           DKUtils.SmartLogTailBuilder smartLogTail,
                                           @NonNull PhysicalLoadBalancer physicalLoadBalancer) throws InterruptedException {
        CloudAccount cloudAccount = loadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();
        AzureResourceManagerWrapper.ApplicationGatewayWrapper applicationGatewayWrapper =
            clientService.getAzureClientWrapper(cloudAccount).getApplicationGateway(physicalLoadBalancer.getAzureApplicationGatewayId());

        if (applicationGatewayWrapper == null) {
            throw new IllegalStateException("Application gateway not provisioned. Please provision or reprovision instead.");
        }
        try (FutureProgress.AutocloseableFutureProgressState global = FutureProgress.pushAutoCloseableState("Updating load balancer", 3.0, FutureProgressState.StateUnit.NONE)) {
            try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement step = FutureProgress.pushAutoCloseableState("Preparing load balancer update", 1.0)) {
                smartLogTail.appendLine("Updating Azure load balancer, this step may take several minutes", logger, Level.INFO);
                AzureResourceManagerWrapper azureClientWrapper = clientService.getAzureClientWrapper(loadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount());
                // The desired configuration comes from the same builder that feeds
                // getPhysicalLoadBalancerStatus, so what is applied here is exactly what the
                // status check compares against.
                ApplicationGatewayUpdateData updateData = buildApplicationGatewayUpdateData(azureClientWrapper, loadBalancer, physicalLoadBalancer);
                azureClientWrapper.updateApplicationGateway(
                        updateData.applicationGatewayId(),
                        updateData.loadBalancerTier(),
                        updateData.resources(),
                        updateData.isManagedPredicate(),
                        updateData.ipAddress(),
                        updateData.areNodesHttps(),
                        updateData.certificateConfiguration()
                );
            }

            // DNS records are pointed at the address read from the gateway that was fetched at the
            // start of this method.
            updateDnsRecords(applicationGatewayWrapper.ipAddress(), loadBalancer, smartLogTail);
        }
    }


    /**
     * Collects the desired gateway configuration: backends from active mappings, the managed-entry
     * predicate, the IP selection, HTTPS to the nodes whenever the network's HTTPS strategy is not
     * NONE, and a certificate config whose key vault secret is set only in AZURE_SECRET_ID mode.
     * It calls getOrCreateIpAddress, which in DYNAMIC_PUBLIC_IP mode creates a public IP resource,
     * so that call happens wherever this builder runs, including the status check.
     */
    private ApplicationGatewayUpdateData buildApplicationGatewayUpdateData(AzureResourceManagerWrapper azureClientWrapper,
                                                                           LogicalLoadBalancer loadBalancer,
                                                                           PhysicalLoadBalancer physicalLoadBalancer) {
        // In AZURE_SECRET_ID mode the secret id must not be null, because Optional.of rejects
        // null; in every other mode no key vault secret is passed.
        Optional<String> keyVaultSecretIdOptional = loadBalancer.getCertificateMode() == CertificateMode.AZURE_SECRET_ID
                ? Optional.of(loadBalancer.getAzureCertificateSecretId())
                : Optional.empty();
        return new ApplicationGatewayUpdateData(
                physicalLoadBalancer.getAzureApplicationGatewayId(),
                loadBalancer.getTier(),
                buildResourceSet(loadBalancer, azureClientWrapper, true),
                isManagedPredicate,
                getOrCreateIpAddress(loadBalancer, physicalLoadBalancer, azureClientWrapper),
                loadBalancer.getVirtualNetwork().getHttpsStrategy() != VirtualNetwork.HTTPSStrategy.NONE,
                new AzureResourceManagerWrapper.CertificateConfiguration(getCertificateConfigId(physicalLoadBalancer.getId()), keyVaultSecretIdOptional)
        );
    }

    /**
     * The single name shared by a hostname's backend, listener, routing rule and HTTP
     * configuration; deleteNodeMapping and isLoadBalancerNodeMappingProvisioned rely on that
     * shared name.
     */
    private static String getResourceIdForHostname(String hostname) {
        return LB_RESOURCE_NAME_PREFIX + hostname;
    }


    /**
     * Returns true only when there is a physical record with a gateway id, the gateway is found in
     * the cloud, and it reports STARTING. Any missing step falls through to false, and so does
     * every other operational state.
     */
    @Override
    public boolean isLoadBalancerProvisioning(LogicalLoadBalancer loadBalancer) {
        return Optional.ofNullable(loadBalancer.getCurrentPhysicalLoadBalancer())
                .map(PhysicalLoadBalancer::getAzureApplicationGatewayId)
                .flatMap(applicationGatewayResourceId ->
                        Optional.ofNullable(
                                clientService.getAzureClientWrapper(
                                        loadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount()
                                ).getApplicationGateway(applicationGatewayResourceId)
                        )
                )
                .map(AzureResourceManagerWrapper.ApplicationGatewayWrapper::operationalState)
                .map(expectedStatus -> ApplicationGatewayOperationalState.STARTING.equals(expectedStatus))
                .orElse(false);
    }

    /**
     * Builds the status report. It starts at PROVISIONED and lets each later check overwrite the
     * status, so the last setStatus wins. Stopped, stopping and starting gateways return early,
     * which skips the network, content, DNS and inactive-mapping checks. Example: a running
     * gateway on the right network with matching content but one hostname missing its DNS record
     * ends as NEED_UPDATING with AZURE_LB_MISSING_DNS_RECORD.
     */
    @Override
    public LoadBalancerPhysicalStatus getPhysicalLoadBalancerStatus(LogicalLoadBalancer loadBalancer) {
        LoadBalancerPhysicalStatus loadBalancerPhysicalStatus = new LoadBalancerPhysicalStatus();
        PhysicalLoadBalancer currentPhysicalLoadBalancer = loadBalancer.getCurrentPhysicalLoadBalancer();
        loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.PROVISIONED);
        // Without a physical record or a gateway id, nothing in the cloud is queried and the else
        // branch reports NOT_PROVISIONED.
        if (currentPhysicalLoadBalancer != null && currentPhysicalLoadBalancer.getAzureApplicationGatewayId() != null) {
            CloudAccount cloudAccount = loadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();
            String applicationGatewayId = currentPhysicalLoadBalancer.getAzureApplicationGatewayId();
            AzureResourceManagerWrapper.ApplicationGatewayWrapper applicationGateway =
                    clientService.getAzureClientWrapper(cloudAccount).getApplicationGateway(applicationGatewayId);

            if (applicationGateway == null) {
                // A stored id whose gateway cannot be found is reported as NOT_PROVISIONED; the
                // inactive-mapping check at the end still runs and can change this to
                // NEED_UPDATING.
                loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAzureCodes.AZURE_LB_NOT_PROVISIONED, "Couldn't find application gateway with id '" + applicationGatewayId + "'");
                loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NOT_PROVISIONED);
            } else {
                loadBalancerPhysicalStatus.loadBalancerLink = getLoadBalancerLink(loadBalancer);
                loadBalancerPhysicalStatus.name = currentPhysicalLoadBalancer.getId();

                ApplicationGatewayOperationalState applicationGatewayOperationalState =
                    applicationGateway.operationalState();
                // A stopped or stopping gateway has to be started again through reprovisioning, so
                // the report is returned immediately with NEED_REPROVISIONING.
                if (ApplicationGatewayOperationalState.STOPPED.equals(applicationGatewayOperationalState) ||
                        ApplicationGatewayOperationalState.STOPPING.equals(applicationGatewayOperationalState)) {
                    loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAzureCodes.AZURE_LB_CLOUD_UNAVAILABLE, "Application gateway '" + applicationGatewayId + "' is stopped.");
                    loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_REPROVISIONING);
                    return loadBalancerPhysicalStatus;
                }

                // A starting gateway is reported as PROVISIONING and returned as is, because its
                // content cannot yet be compared meaningfully.
                if (ApplicationGatewayOperationalState.STARTING.equals(applicationGatewayOperationalState)) {
                    loadBalancerPhysicalStatus.infoMessages.withInfo(LoadBalancerAzureCodes.AZURE_LB_PROVISIONING, "Application gateway '" + applicationGatewayId + "' is starting.");
                    loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.PROVISIONING);
                    return loadBalancerPhysicalStatus;
                }

                if (ApplicationGatewayOperationalState.RUNNING.equals(applicationGatewayOperationalState)) {
                    loadBalancerPhysicalStatus.infoMessages.withInfo(LoadBalancerAzureCodes.AZURE_LB_PROVISIONED, "Application gateway '" + applicationGatewayId + "' is running.");
                    loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.PROVISIONED);
                } else {
                    loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAzureCodes.AZURE_LB_CLOUD_UNAVAILABLE, "Application gateway '" + applicationGatewayId + "' status unknown: '" + applicationGatewayOperationalState + "'");
                    loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NOT_PROVISIONED);
                }

                // check the VN in use, and repro if needed
                if (!Objects.equals(applicationGateway.networkId(), loadBalancer.getVirtualNetwork().getAzureVnId())) {
                    // This overrides the status chosen from the operational state; the content
                    // check below can overwrite it again if it reports an action.
                    loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_REPROVISIONING);
                    loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAzureCodes.AZURE_LB_WRONG_NETWORK,
                            "Load balancer is in virtual network '" + applicationGateway.networkId()
                                    + "' instead of expected virtual network '"
                                    + loadBalancer.getVirtualNetwork().getAzureVnId()
                                    + "'");
                }

                // Examine gateway content (endpoints, frontends, backend pools, ...)
                AzureResourceManagerWrapper azureClientWrapper = clientService.getAzureClientWrapper(cloudAccount);
                // The configuration compared here is identical to what updatePhysicalLoadBalancer
                // would apply, so a clean check means an update would change nothing in this data.
                ApplicationGatewayUpdateData updateData = buildApplicationGatewayUpdateData(azureClientWrapper, loadBalancer, currentPhysicalLoadBalancer);
                AzureResourceManagerWrapper.StatusCheckResult statusCheckResult = azureClientWrapper.generateMessagesForStatusCheck(
                        updateData.applicationGatewayId(),
                        updateData.loadBalancerTier(),
                        updateData.resources(),
                        updateData.isManagedPredicate(),
                        updateData.ipAddress(),
                        updateData.areNodesHttps(),
                        updateData.certificateConfiguration()
                );
                // When the wrapper reports a needed action, that action decides the status through
                // mapFrom and its messages are appended; with no action, the status set above
                // stays.
                if (!statusCheckResult.isNoAction()) {
                    loadBalancerPhysicalStatus.setStatus(mapFrom(statusCheckResult.reconciliationAction()));
                    statusCheckResult.messages().forEach(loadBalancerPhysicalStatus.infoMessages::addMessage);
                }
                // The external IP step only fills in the link fields. The DNS step can lower the
                // status to NEED_UPDATING.
                configureAzureExternalIPLink(loadBalancer, loadBalancerPhysicalStatus);
                getLoadBalancerDNSStatus(loadBalancer, loadBalancerPhysicalStatus, applicationGateway);
            }
        } else {
            // Uses an empty message text; the code itself tells the client that nothing has been
            // provisioned.
            loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAzureCodes.AZURE_LB_NOT_PROVISIONED, "");
            loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NOT_PROVISIONED);
        }

        // Inactive mappings force NEED_UPDATING whatever the earlier checks found. Each is listed
        // as hostname, arrow and instance label, joined by commas, e.g. "app->node1,api->node2".
        List<LoadBalancerNodeMapping> inactiveNodes = loadBalancer.getLoadBalancerNodeMapping().stream()
                .filter(nodeMapping -> nodeMapping.getStatus() == LoadBalancerNodeMapping.Status.INACTIVE)
                .collect(Collectors.toList());
        if (inactiveNodes.size() > 0) {
            loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
            loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAzureCodes.LB_NODES_UPDATED_NODE_MAPPING_NEED_REPROVISIONING,
                    "The following node mappings are inactive but still associated to cloud resources: " + inactiveNodes.stream()
                            .map(n -> n.getSubdomainOrFQDN() + "->" + n.getLogicalInstance().getLabel())
                            .collect(Collectors.joining(",")));
        }

        return loadBalancerPhysicalStatus;
    }

    /**
     * Refreshes only the gateway backends when an instance's physical state changes, so backend
     * private IPs follow the current VMs. It does nothing without a physical record and throws
     * IllegalStateException when the recorded gateway is gone. Unlike create and update, the
     * backend set here includes inactive mappings (activeNodesOnly is false).
     */
    @Override
    public void onInstancePhysicalStateChange(LogicalLoadBalancer currentLoadBalancer, LogicalInstance logicalInstance) {
        if (currentLoadBalancer.getCurrentPhysicalLoadBalancer() == null) {
            return;
        }

        logger.info("Instance '" + logicalInstance.getLabel() + "' physical state has changed, updating LB.");

        String gatewayId = currentLoadBalancer.getCurrentPhysicalLoadBalancer().getAzureApplicationGatewayId();

        CloudAccount cloudAccount = currentLoadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();
        AzureResourceManagerWrapper azureClientWrapper = clientService.getAzureClientWrapper(cloudAccount);
        AzureResourceManagerWrapper.ApplicationGatewayWrapper applicationGatewayWrapper = azureClientWrapper.getApplicationGateway(gatewayId);

        if (applicationGatewayWrapper == null) {
            throw new IllegalStateException("Couldn't find gateway '" + gatewayId + "'");
        }

        // update the backends of all node mappings in a single call
        azureClientWrapper.updateApplicationGatewayBackends(
                gatewayId,
                buildResourceSet(currentLoadBalancer, azureClientWrapper, false),
                isManagedPredicate);
    }

    /**
     * A mapping counts as provisioned when the gateway has a backend named prefix plus its
     * hostname. The check is per hostname, so every mapping that shares a hostname gets the same
     * answer.
     */
    @Override
    @NullMarked
    public boolean isLoadBalancerNodeMappingProvisioned(LogicalLoadBalancer loadBalancer, LoadBalancerNodeMapping nodeMapping) {
        if (loadBalancer.getCurrentPhysicalLoadBalancer() == null) {
            return false;
        }

        return clientService.getAzureClientWrapper(loadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount())
                .getBackends(loadBalancer.getCurrentPhysicalLoadBalancer().getAzureApplicationGatewayId())
                .containsKey(
                        getResourceIdForHostname(nodeMapping.getSubdomainOrFQDN())
                );
    }

    /**
     * Removes a hostname's gateway entries only when the given mapping is the last active one for
     * that hostname; otherwise other mappings still serve the hostname and nothing changes. It
     * returns quietly when there is no physical record or no backend for the hostname. DNS records
     * are not changed here; updateDnsRecords deletes records whose hostname is no longer among the
     * active mappings.
     */
    @Override
    @NullMarked
    public void deleteNodeMapping(LogicalLoadBalancer loadBalancer, LoadBalancerNodeMapping nodeMapping) {
        PhysicalLoadBalancer physicalLoadBalancer = loadBalancer.getCurrentPhysicalLoadBalancer();
        if (physicalLoadBalancer != null) {
            if (!isLoadBalancerNodeMappingProvisioned(loadBalancer, nodeMapping)) {
                return;
            }

            Set<LoadBalancerNodeMapping> nodeMappings = loadBalancer.getLoadBalancerNodeMapping();
            // This counts all mappings, active or not. Example: mappings {m} and deleting m gives
            // an API error; mappings {m, n} let the deletion go ahead.
            if (nodeMappings.contains(nodeMapping) && nodeMappings.size() == 1) {
                throw new APIIllegalArgumentException(
                        PublicAPICodes.ERR_PUBLICAPI_INVALID_STATE,
                        String.format("Load balancer '%s' (%s) would have no more mapped nodes upon deletion of instance '%s' (%s) and at least one is required.\n" +
                                        "You must first delete the load balancer, then proceed with the deletion of this instance\n",
                                loadBalancer.getName(), loadBalancer.getId(), nodeMapping.getLogicalInstance().getLabel(), nodeMapping.getLogicalInstance().getId()));
            }

            // An inactive mapping is absent from the active map, so getOrDefault yields an empty
            // set and no gateway entry is removed for it.
            Set<LoadBalancerNodeMapping> nodeMappingsForHostname = loadBalancer
                    .getLoadBalancerActiveNodeMappingsPerSubdomainOrFQDN()
                    .getOrDefault(nodeMapping.getSubdomainOrFQDN(), new HashSet<>());

            if (nodeMappingsForHostname.contains(nodeMapping) && nodeMappingsForHostname.size() == 1) {

                // This is the last mapping for that hostname, so remove its gateway entries
                ApplicationGateway applicationGateway = clientService.getAzureClient(loadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount())
                        .applicationGateways()
                        .getById(physicalLoadBalancer.getAzureApplicationGatewayId());
                // All four entries share the prefixed hostname as their name and are removed
                // together in one update, sent by apply().
                applicationGateway.update()
                        .withoutBackend(getResourceIdForHostname(nodeMapping.getSubdomainOrFQDN()))
                        .withoutRequestRoutingRule(getResourceIdForHostname(nodeMapping.getSubdomainOrFQDN()))
                        .withoutListener(getResourceIdForHostname(nodeMapping.getSubdomainOrFQDN()))
                        .withoutBackendHttpConfiguration(getResourceIdForHostname(nodeMapping.getSubdomainOrFQDN()))
                        .apply();
            }
        }
    }

    /**
     * Returns an empty string when there is no physical record or the gateway cannot be found.
     * Otherwise it returns a portal URL built from tenant, subscription, resource group and the
     * gateway name as the cloud reports it.
     */
    @Override
    public String getLoadBalancerLink(LogicalLoadBalancer loadBalancer) {
        if (loadBalancer.getCurrentPhysicalLoadBalancer() == null) {
            return ""; // do not return null
        }

        AzureResourceManagerWrapper.ApplicationGatewayWrapper applicationGatewayWrapper = clientService.getAzureClientWrapper(loadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount())
                .getApplicationGateway(loadBalancer.getCurrentPhysicalLoadBalancer().getAzureApplicationGatewayId());
        if (applicationGatewayWrapper == null) {
            return "";
        }
        return "https://app.azure.com/" +
                loadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount().getAzureTenantId() +
                "/subscriptions/" + loadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount().getAzureSubscription() +
                "/resourceGroups/" + AzureUtils.getResourceGroupForCreatedResources(loadBalancer.getVirtualNetwork()) +
                "/providers/Microsoft.Network/applicationGateways/" + applicationGatewayWrapper.name();
    }

    /**
     * Configure the link pathway to the external IP if it exists. Does nothing otherwise.
     * @param loadBalancer         the load balancer currently being handled
     * @param loadBalancerPhysicalStatus the physical status of the load balancer
     */
    private void configureAzureExternalIPLink(LogicalLoadBalancer loadBalancer, LoadBalancerPhysicalStatus loadBalancerPhysicalStatus) {
        PhysicalLoadBalancer currentPhysicalLoadBalancer = loadBalancer.getCurrentPhysicalLoadBalancer();
        // Only dynamic mode has a service-created IP to link. A current physical record is
        // required, which the status caller guarantees. When the id is unset or the IP no longer
        // exists, the link and name stay unset.
        if (loadBalancer.getPublicIpMode() == LoadBalancerPublicIPMode.DYNAMIC_PUBLIC_IP) {
            Optional.ofNullable(currentPhysicalLoadBalancer.getAzureFMManagedExternalIpId())
                    .flatMap(externalIpId -> {
                        CloudAccount cloudAccount = loadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();
                        return Optional.ofNullable(
                                clientService.getAzureClientWrapper(cloudAccount).getPublicIpAddress(externalIpId)
                        );
                    }).ifPresent(externalIp -> {
                        loadBalancerPhysicalStatus.azureExternalIPLink = buildExternalIpLink(
                                loadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount().getAzureTenantId(),
                                loadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount().getAzureSubscription(),
                                AzureUtils.getResourceGroupForCreatedResources(loadBalancer.getVirtualNetwork()),
                                externalIp.name()
                        );
                        loadBalancerPhysicalStatus.azureExternalIPName = externalIp.name();
            });
        }
    }

    /**
     *  Check if the DNS records (primary and/or private) are set up correctly.
     *
     * @param loadBalancer                   the load balancer currently being handled
     * @param loadBalancerPhysicalStatus     the status report to modify
     * @param applicationGatewayWrapper      the current gateway resource in Azure
     */
    private void getLoadBalancerDNSStatus(LogicalLoadBalancer loadBalancer, LoadBalancerPhysicalStatus loadBalancerPhysicalStatus, AzureResourceManagerWrapper.ApplicationGatewayWrapper applicationGatewayWrapper) {
        // Works from active mappings only. It first checks each expected hostname in the zone in
        // use, then flags tagged records that are not expected.
        Map<String, Set<LoadBalancerNodeMapping>> nodeMappingsPerHostName = loadBalancer.getLoadBalancerActiveNodeMappingsPerSubdomainOrFQDN();
        VirtualNetwork virtualNetwork = loadBalancer.getVirtualNetwork();

        // With DNS strategy NONE, no records are expected or checked, so the status is left as it
        // is.
        if (virtualNetwork.getDnsStrategy() != VirtualNetwork.DNSStrategy.NONE) {
            String publicIPAddress = applicationGatewayWrapper.ipAddress();
            AzureDNSService.ZoneReference dnsZoneReference = LoadBalancerUtils.determineUsedDnsZoneId(loadBalancer, azureDnsZoneResolverService);
            // Desired keys use only the zone in use, which is what makes records in the network's
            // other zones show up as orphans below.
            Set<DnsRecordKey> desiredRecords = nodeMappingsPerHostName.keySet().stream()
                    .map(hostname -> new DnsRecordKey(dnsZoneReference, hostname))
                    .collect(Collectors.toSet());
            CloudAccount cloudAccount = virtualNetwork.getCloudAccountOrVirtualCloudAccount();

            for (String  hostname : nodeMappingsPerHostName.keySet()) {
                // A present record whose value differs from the gateway address, or a missing
                // record, lowers the status to NEED_UPDATING; the missing-record message names the
                // zone type in lower case.
                Optional<String> dnsRecord = azureDNSService.getDNSRecord(cloudAccount, dnsZoneReference, hostname, DNSService.RecordType.A);
                if (dnsRecord.isPresent()) {
                    if (!dnsRecord.get().equals(publicIPAddress)) {
                        loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
                        loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAzureCodes.AZURE_LB_WRONG_DNS_RECORD, "DNS record  '" + hostname + "' = '" + dnsRecord.get() + "' not matching Load balancing DNS '" + publicIPAddress + "'.");
                    }
                } else {
                    loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
                    loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAzureCodes.AZURE_LB_MISSING_DNS_RECORD, "DNS record  '" + hostname + "' not found in the " +
                            dnsZoneReference.zoneType().name().toLowerCase()
                            + " DNS zone.");
                }
            }

            // Orphans are records tagged for this load balancer whose zone-and-hostname key is not
            // desired. Example: desired {(public, app)} and found {(public, app), (private, app),
            // (public, old)} give two orphan warnings, for the private "app" record and for "old".
            getDNSRecordNamePerLoadBalancerHostname(virtualNetwork, loadBalancer.getId()).entrySet().stream()
                    .filter(entry -> !desiredRecords.contains(entry.getKey()))
                    .map(Map.Entry::getValue)
                    .forEach(aRecords -> {
                        loadBalancerPhysicalStatus.setStatus(LoadBalancerDTO.PhysicalStatus.NEED_UPDATING);
                        loadBalancerPhysicalStatus.infoMessages.withWarning(LoadBalancerAzureCodes.AZURE_LB_ORPHAN_DNS_RECORD,
                                "DNS record  '" + aRecords.getName() + "' should be removed from the "
                                        + aRecords.getZoneReference().zoneType().name().toLowerCase() + " DNS zone."
                        );
                    });
        }
    }

    /**
     * Pairs a zone with a hostname. Record equality compares both parts, so the same hostname can
     * appear once per zone as a set element or map key.
     */
    private record DnsRecordKey(AzureDNSService.ZoneReference zoneReference, String hostname){}

    /**
     * Lists the record sets in every DNS zone the network resolves to and keeps those whose Name
     * metadata starts with the prefix. It keys them by zone and by the hostname after the prefix,
     * then keeps only records whose tags carry this load balancer's id. Records with no Name,
     * another prefix, or a missing or different id are dropped. Example: Name
     * "FM-managed.for-hostname.app" in zone Z with this id becomes key (Z, "app").
     * Collectors.toMap throws IllegalStateException if two records produce the same key.
     */
    private Map<DnsRecordKey, AzureDNSService.ARecordsWrapper> getDNSRecordNamePerLoadBalancerHostname(VirtualNetwork virtualNetwork, String logicalLoadBalancerId) {
        CloudAccount account = virtualNetwork.getCloudAccountOrVirtualCloudAccount();
        return azureDnsZoneResolverService.getDnsZones(virtualNetwork).asList().stream()
                .flatMap(zoneReference -> azureDNSService.getDNSRecords(account, zoneReference).stream())
                .flatMap(aRecord -> Optional.ofNullable(aRecord.getMetadata().get("Name"))
                        .filter(name -> name.startsWith(LB_RESOURCE_NAME_PREFIX))
                        .map(name -> Map.entry(new DnsRecordKey(aRecord.getZoneReference(), name.substring(LB_RESOURCE_NAME_PREFIX.length())), aRecord))
                        .stream()
                )
                .filter(entry -> logicalLoadBalancerId.equals(
                                sanitizedKeysTagService.getLoadBalancerId(
                                        entry.getValue().getMetadata()
                                )
                                .orElse(null))
                )
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Update the DNS records. Deletes orphan entries, and creates or updates records whose IP differs.
     * @param ipAddress the IP address of the gateway
     * @param loadBalancer the load balancer currently being handled.
     */
    private void updateDnsRecords(String ipAddress, LogicalLoadBalancer loadBalancer, DKUtils.SmartLogTailBuilder smartLogTail) throws InterruptedException {
        // The early return for DNS strategy NONE sits inside the progress block, so the progress
        // state is still closed. Deletions run before creations.
        try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement dnsRecordsStep = FutureProgress.pushAutoCloseableState("Updating DNS records", 2.0, FutureProgressState.StateUnit.SIZE, 1.0)) {
            if (loadBalancer.getVirtualNetwork().getDnsStrategy() == VirtualNetwork.DNSStrategy.NONE ) {
                return;
            }

            Map<DnsRecordKey, AzureDNSService.ARecordsWrapper> dnsRecordNamePerHostname = getDNSRecordNamePerLoadBalancerHostname(loadBalancer.getVirtualNetwork(), loadBalancer.getId());
            Map<String, Set<LoadBalancerNodeMapping>> nodeMappingsPerHostName = loadBalancer.getLoadBalancerActiveNodeMappingsPerSubdomainOrFQDN();
            AzureDNSService.ZoneReference dnsZoneReference = LoadBalancerUtils.determineUsedDnsZoneId(loadBalancer, azureDnsZoneResolverService);
            Set<DnsRecordKey> desiredRecords = nodeMappingsPerHostName.keySet().stream()
                    .map(hostname -> new DnsRecordKey(dnsZoneReference, hostname))
                    .collect(Collectors.toSet());
            // Existing keys minus desired keys. Example: existing {(Z, app), (Z, old)} and desired
            // {(Z, app), (Z, api)} give {(Z, old)}.
            Set<DnsRecordKey> recordsToDelete = dnsRecordNamePerHostname.keySet().stream()
                    .filter(recordKey -> !desiredRecords.contains(recordKey))
                    .collect(Collectors.toSet());

            try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement deleteRecordsStep = FutureProgress.pushAutoCloseableState("Deleting DNS records", recordsToDelete.size(), FutureProgressState.StateUnit.SIZE, 1.0)) {
                CloudAccount account = loadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();
                // The record's own zone and name are used rather than the desired zone, so orphans
                // in other zones are removed from the zone they actually sit in.
                for (DnsRecordKey recordKey : recordsToDelete) {
                    smartLogTail.appendLine("Deleting orphan DNS record '" + recordKey.hostname() + "'", logger, Level.INFO);
                    AzureDNSService.ARecordsWrapper aRecords = dnsRecordNamePerHostname.get(recordKey);
                    azureDNSService.removeDNSRecord(account, aRecords.getZoneReference(), aRecords.getName());
                    FutureProgress.incrementState(1.0);
                }
            }

            Set<String> recordsToCreate = desiredRecords.stream()
                    .filter(recordKey -> !dnsRecordNamePerHostname.containsKey(recordKey)
                            || !dnsRecordNamePerHostname.get(recordKey).getIpV4Addresses().contains(ipAddress)
                    ).map(DnsRecordKey::hostname)
                    .collect(Collectors.toSet());
            try (FutureProgress.AutocloseableFutureProgressStateWithAutoincrement createRecordsStep = FutureProgress.pushAutoCloseableState("Creating DNS records", recordsToCreate.size(), FutureProgressState.StateUnit.SIZE, 1.0)) {
                CloudAccount account = loadBalancer.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();
                for (String hostname : recordsToCreate) {
                    smartLogTail.appendLine("Setting up DNS record for '" + hostname + "' -> '" + ipAddress + "'", logger, Level.INFO);
                    // Uses the same tags as creation, so the rewritten record is still found by
                    // getDNSRecordNamePerLoadBalancerHostname on the next pass.
                    azureDNSService.addDNSRecord(account, dnsZoneReference, hostname, ipAddress, buildTags(loadBalancer, hostname));
                    FutureProgress.incrementState(1.0);
                }
            }
        }
    }

    /**
     * Passes prefix plus hostname as the name together with the sanitized cloud tags. The reading
     * side, getDNSRecordNamePerLoadBalancerHostname, expects that name in the Name metadata and
     * reads the id through the same sanitized-keys service.
     */
    private Map<String, String> buildTags(LogicalLoadBalancer loadBalancer, String hostname) {
        return AzureUtils.getTagsWithName(
                LB_RESOURCE_NAME_PREFIX + hostname, sanitizedKeysTagService.getCloudApplicableTags(loadBalancer)
        );
    }

    /**
     * One certificate config per physical id; create and update use the same value, so an update
     * targets the entry that creation made.
     */
    private String getCertificateConfigId(String physicalLoadBalancerId) {
        return "lb-cert-" + physicalLoadBalancerId;
    }


    /**
     * Example: ("rg1", "sub1", "plb-x") gives
     * "/subscriptions/sub1/resourceGroups/rg1/…/applicationGateways/plb-x". The argument order,
     * group first and subscription second, differs from the order in the path.
     */
    private String buildApplicationGatewayResourceId(String resourceGroupName, String azureSubscriptionId, String physicalLoadBalancerId) {
        return "/subscriptions/" + azureSubscriptionId
                + "/resourceGroups/" + resourceGroupName
                + "/providers/Microsoft.Network/applicationGateways/" + physicalLoadBalancerId;
    }

    /**
     * Same shape as the gateway link built in getLoadBalancerLink, but pointing at the
     * publicIPAddresses resource type.
     */
    private String buildExternalIpLink(String tenantId, String subscriptionId, String resourceGroupName, String externalIpName) {
        return "https://app.azure.com/" + tenantId +
            "/subscriptions/" + subscriptionId +
            "/resourceGroups/" + resourceGroupName +
            "/providers/Microsoft.Network/publicIPAddresses/" + externalIpName;
    }


    /**
     * Gathers what the wrapper needs to create the gateway: named after the physical id, in the
     * created-resources group, on the network's second subnet, tagged with the load balancer's
     * name and default-key tags, with backends from active mappings only.
     */
    private AzureResourceManagerWrapper.ApplicationGatewayWrapper createApplicationGateway(LogicalLoadBalancer lb, PhysicalLoadBalancer plb) {
        VirtualNetwork virtualNetwork = lb.getVirtualNetwork();
        CloudAccount cloudAccount = virtualNetwork.getCloudAccountOrVirtualCloudAccount();
        FMSettings settings = fmApp.getFMSettings();
        // The managed identity comes from the cloud account; when that is null or blank, the
        // global settings value is used instead.
        String managedIdentityId = Optional.ofNullable(cloudAccount.getAzureManagedIdentityId())
                    .filter(StringUtils::isNotBlank)
                    .orElseGet(() -> settings.azureSettings.managedIdentityId);

        AzureResourceManagerWrapper azureClientWrapper = clientService.getAzureClientWrapper(cloudAccount);
        Set<AzureResourceManagerWrapper.Resource> resources = buildResourceSet(lb, azureClientWrapper, true);
        // The key vault secret is included only in AZURE_SECRET_ID mode, matching
        // buildApplicationGatewayUpdateData so that creation and later updates agree.
        Optional<String> keyVaultSecretIdOptional = lb.getCertificateMode() == CertificateMode.AZURE_SECRET_ID
                ? Optional.of(lb.getAzureCertificateSecretId())
                : Optional.empty();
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
                getOrCreateIpAddress(lb, plb, azureClientWrapper),
                virtualNetwork.getHttpsStrategy() != VirtualNetwork.HTTPSStrategy.NONE,
                new AzureResourceManagerWrapper.CertificateConfiguration(getCertificateConfigId(plb.getId()), keyVaultSecretIdOptional)
        );
    }

    /**
     * Chooses the gateway's front-end address from the public IP mode. STATIC_PUBLIC_IP and
     * NO_PUBLIC_IP read an address set on the load balancer, and DYNAMIC_PUBLIC_IP creates a new
     * public IP on each call.
     */
    private AzureResourceManagerWrapper.IpAddress getOrCreateIpAddress(LogicalLoadBalancer lb,
                                                                       PhysicalLoadBalancer plb,
                                                                       AzureResourceManagerWrapper azureClientWrapper) {
        AzureResourceManagerWrapper.IpAddress ipAddressId;
        switch (lb.getPublicIpMode()) {
            case STATIC_PUBLIC_IP:
                logger.info("Public IP address id: " + lb.getAzurePublicIPID());
                // A null or blank static IP id raises IllegalStateException instead of creating a
                // gateway with no front end.
                ipAddressId = Optional.ofNullable(lb.getAzurePublicIPID())
                        .filter(StringUtils::isNotBlank)
                        .map(AzureResourceManagerWrapper.StaticPublicIp::new)
                        .orElseThrow(() -> new IllegalStateException("Public IP Id address not defined"));
                break;

            case NO_PUBLIC_IP:
                logger.info("Private IP address: " + lb.getAzurePrivateIP());
                // Same rule for the private address: null or blank raises IllegalStateException.
                ipAddressId = Optional.ofNullable(lb.getAzurePrivateIP())
                        .filter(StringUtils::isNotBlank)
                        .map(AzureResourceManagerWrapper.StaticPrivateIp::new)
                        .orElseThrow(() -> new IllegalStateException("Private IP address not defined"));
                break;

            case DYNAMIC_PUBLIC_IP:
                logger.info("Creating IP address ");
                // Named "ip-" plus the physical id in the created-resources group. Its id is
                // stored through setAzureExternalIpId and returned wrapped as a StaticPublicIp,
                // since the resource now exists.
                AzureResourceManagerWrapper.PublicIpAddressWrapper publicIPAddress = azureClientWrapper.createPublicIpAddress(
                        "ip-" + plb.getId(),
                        lb.getVirtualNetwork().getAzureRegion(),
                        AzureUtils.getResourceGroupForCreatedResources(lb.getVirtualNetwork()),
                        AzureUtils.getTagsWithName(
                                String.format("Public IP address for %s", lb.getName()), defaultKeysTagService.getCloudApplicableTags(lb)
                        ));
                logger.info("Public IP address id: " + publicIPAddress.id() + " -> " + publicIPAddress.ipAddress());
                plb.setAzureExternalIpId(publicIPAddress.id());
                ipAddressId = new AzureResourceManagerWrapper.StaticPublicIp(publicIPAddress.id());
                break;

            default:
                // Reached only for a public IP mode not listed above.
                throw new IncompatibleClassChangeError();
        }

        return ipAddressId;
    }

    /**
     * Builds one Resource per hostname: the prefixed name, the FQDN, and the private IPs of the
     * VMs behind it. Mappings whose instance has no current physical instance or no VM id are
     * skipped. Example: "app" mapped to two instances, one lacking a physical instance, gives a
     * backend with one IP; a hostname where every instance is skipped still gets a Resource with
     * an empty set.
     */
    private Set<AzureResourceManagerWrapper.Resource> buildResourceSet(LogicalLoadBalancer lb, AzureResourceManagerWrapper azureClientWrapper, boolean activeNodesOnly) {
        return lb.getLoadBalancerNodeMappingsPerHostName(activeNodesOnly).entrySet().stream()
                .map(entry -> new AzureResourceManagerWrapper.Resource(
                        getResourceIdForHostname(entry.getKey()),
                        LoadBalancerUtils.getFQDN(entry.getKey(), lb, fqdnService),
                        entry.getValue().stream()
                            .flatMap(nodeMapping -> Stream.ofNullable(nodeMapping.getLogicalInstance().getCurrentPhysicalInstance()))
                            .flatMap(physicalInstance -> Stream.ofNullable(physicalInstance.getAzureVMInstanceId()))
                            .map(azureClientWrapper::getInstancePrivateIp)
                            .collect(Collectors.toSet())
                ))
                .collect(Collectors.toSet());
    }

    /**
     * Message codes attached to status reports. getCode returns the constant's name, so renaming a
     * constant changes the code clients see; every constant is given IRRELEVANT fixability.
     */
    public enum LoadBalancerAzureCodes implements InfoMessage.MessageCode {

        AZURE_LB_NOT_PROVISIONED("Azure load balancer not provisioned", InfoMessage.FixabilityCategory.IRRELEVANT),
        AZURE_LB_CLOUD_UNAVAILABLE("Azure load balancer exists but is not available in the cloud", InfoMessage.FixabilityCategory.IRRELEVANT),
        AZURE_LB_CLOUD_PARTIALLY_PROVISIONED("Azure load balancer is partially provisioned in the cloud", InfoMessage.FixabilityCategory.IRRELEVANT),
        AZURE_LB_NEEDS_REPROVISIONING("Azure load balancer is out of sync with configuration.", InfoMessage.FixabilityCategory.IRRELEVANT),
        AZURE_LB_PROVISIONING("Azure load balancer is starting", InfoMessage.FixabilityCategory.IRRELEVANT),
        AZURE_LB_MISSING_DNS_RECORD("Azure load balancer is missing DNS records in Azure", InfoMessage.FixabilityCategory.IRRELEVANT),
        AZURE_LB_ORPHAN_DNS_RECORD("Azure load balancer has orphan DNS records in Azure", InfoMessage.FixabilityCategory.IRRELEVANT),
        AZURE_LB_WRONG_DNS_RECORD("Azure load balancer has wrong DNS records in Azure", InfoMessage.FixabilityCategory.IRRELEVANT),
        AZURE_LB_WRONG_NETWORK("Azure load balancer is on the WRONG network", InfoMessage.FixabilityCategory.IRRELEVANT),
        AZURE_LB_ORPHAN_RESOURCES("Azure load balancer has orphan resources", InfoMessage.FixabilityCategory.IRRELEVANT),
        AZURE_LB_VM_LOOKUP_FAILED("Could not retrieve VM or network information", InfoMessage.FixabilityCategory.IRRELEVANT),
        AZURE_LB_PROVISIONED("Azure load balancer started", InfoMessage.FixabilityCategory.IRRELEVANT),
        LB_NODES_UPDATED_NODE_MAPPING_NEED_REPROVISIONING("Load balancer has some rules which needs to be updated.", InfoMessage.FixabilityCategory.IRRELEVANT)
        ;

        private final String title;
        private final InfoMessage.FixabilityCategory fixability;

        LoadBalancerAzureCodes(String title, InfoMessage.FixabilityCategory fixability) {
            this.title = title;
            this.fixability = fixability;
        }

        @Override
        public String getCode() {
            return name();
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
     * The desired gateway configuration, shared by the update and the status check so both wrapper
     * calls get the same arguments in the same order.
     */
    private record ApplicationGatewayUpdateData
        (
                String applicationGatewayId,
                AzureLoadbalancerTier loadBalancerTier,
                Set<AzureResourceManagerWrapper.Resource> resources,
                Predicate<HasName> isManagedPredicate,
                AzureResourceManagerWrapper.IpAddress ipAddress,
                boolean areNodesHttps,
                AzureResourceManagerWrapper.CertificateConfiguration certificateConfiguration
        )
    {}


    /**
     * Maps the wrapper's action to a status: NO_ACTION to PROVISIONED, UPDATE to NEED_UPDATING,
     * REPROVISION to NEED_REPROVISIONING. NO_ACTION is mapped even though the status check only
     * calls this when an action is needed.
     */
    private LoadBalancerDTO.PhysicalStatus mapFrom(AzureResourceManagerWrapper.ReconciliationAction reconciliationAction) {
        final LoadBalancerDTO.PhysicalStatus status;
        switch (reconciliationAction) {
            case NO_ACTION ->
                    status = LoadBalancerDTO.PhysicalStatus.PROVISIONED;
            case UPDATE ->
                    status = LoadBalancerDTO.PhysicalStatus.NEED_UPDATING;
            case REPROVISION ->
                    status = LoadBalancerDTO.PhysicalStatus.NEED_REPROVISIONING;
            default ->
                    throw new IncompatibleClassChangeError();
        }
        return status;
    }
}
