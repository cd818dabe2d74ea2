/*
 * Reads and changes Azure Application Gateways, public IP addresses and VM network data through
 * one AzureResourceManager, and compares an existing gateway with a desired configuration.
 * computeActions turns the desired resources, tier, frontend IP and certificate into an ordered
 * list of Action objects covering listeners, backend HTTP configurations, routing rules, backend
 * pools, the certificate, the IP and the tier. updateApplicationGateway applies those actions to a
 * single pending ApplicationGateway.Update and sends it once. generateMessagesForStatusCheck folds
 * each action's StatusCheckResult into one verdict of NO_ACTION, UPDATE or REPROVISION. New
 * gateways are instead built in one fluent definition chain by AzureGatewayBuilder, using the same
 * naming scheme the later checks expect.
 */
package com.daltetra.fm.cloud.azure.sdk;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.AzureResourceManager;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.compute.models.VirtualMachine;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.NetworkManager;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ApplicationGateway;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ApplicationGatewayBackend;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ApplicationGatewayBackendAddress;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ApplicationGatewayBackendHttpConfiguration;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ApplicationGatewayListener;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ApplicationGatewayOperationalState;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ApplicationGatewayProtocol;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ApplicationGatewayRequestRoutingRule;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ApplicationGatewaySkuName;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ApplicationGatewaySslCertificate;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ApplicationGatewayTier;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.KnownWebApplicationGatewayManagedRuleSet;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ManagedRuleGroupOverride;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ManagedServiceIdentity;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ManagedServiceIdentityUserAssignedIdentities;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.PublicIPSkuType;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.PublicIpAddress;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ResourceIdentityType;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.WebApplicationFirewallPolicy;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.resources.fluentcore.arm.models.HasName;
import com.daltetra.fm.cloud.azure.AzureCloudLoadBalancerService;
import com.daltetra.fm.model.db.AzureLoadbalancerTier;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

/**
 * Each public method looks gateways, IPs or VMs up by resource id on every call; the only instance
 * state is the resourceManager handed to the constructor.
 */
public class AzureResourceManagerWrapper {
    /**
     * Desired certificate. name is the SSL certificate name on the gateway. A present
     * keyVaultSecretId makes listeners HTTPS on port 443 with that certificate. An empty one makes
     * them HTTP on port 80, and causes an existing certificate of that name to be unassigned.
     */
    public record CertificateConfiguration(
            String name,
            Optional<String> keyVaultSecretId
            ) {}
    /**
     * One routed target. id is used as the name of its listener, backend HTTP configuration,
     * backend pool and routing rule alike, which is how a rule finds its three parts. fqdn becomes
     * the listener hostname, and privateIps become the backend pool addresses.
     */
    public record Resource(String id, String fqdn, Set<String> privateIps) {}

    /**
     * Snapshot built from the SDK object's id(), ipAddress() and name().
     */
    public record PublicIpAddressWrapper(String id, String ipAddress, String name) {}
    /**
     * Snapshot built by buildWrapper; ipAddress holds the public frontend address when isPublic is
     * true and the gateway's private address otherwise.
     */
    public record ApplicationGatewayWrapper(String id, String name, String ipAddress, boolean isPublic,
                                            ApplicationGatewayOperationalState operationalState, String networkId) {}

    /**
     * Carries no data: getBackends uses it only as the map value, so callers learn backend names
     * from the keys.
     */
    public record BackendWrapper() {
    } 

    /**
     * Desired frontend address. It is sealed with no permits clause, so its implementations are
     * limited to the records declared in this compilation unit. isPublic selects public or private
     * listener frontends.
     */
    public sealed interface IpAddress {

        boolean isPublic();
    }

    /**
     * Refers to an existing public IP resource by its id; UpdateIpAddressAction compares it with
     * the gateway's default public frontend, and setupIp attaches it on creation.
     */
    public record StaticPublicIp(String ipId) implements IpAddress {

        @Override
        public boolean isPublic() {
            return true;
        }
    }

    /**
     * A literal private address; UpdateIpAddressAction compares it with the gateway's private IP,
     * and setupIp sets it as the static private frontend address on creation.
     */
    public record StaticPrivateIp(String address) implements IpAddress {

        @Override
        public boolean isPublic() {
            return false;
        }
    }

    /**
     * Outcome of a drift check, ordered by priority so that combining checks keeps the most severe
     * one.
     */
    public enum ReconciliationAction {
        NO_ACTION(0),
        UPDATE(1),
        REPROVISION(2);

        final int priority;
        ReconciliationAction(int priority) {
            this.priority = priority;
        }



        /**
         * Returns the argument with the higher priority; on a tie the second is returned, which is
         * the same constant. For example, UPDATE(1) against REPROVISION(2) gives REPROVISION, and
         * NO_ACTION(0) against UPDATE(1) gives UPDATE.
         */
        static ReconciliationAction returnHighestPriority(
                ReconciliationAction reconciliationAction1,
                ReconciliationAction reconciliationAction2
        ) {
            if(reconciliationAction1.priority > reconciliationAction2.priority) {
                return reconciliationAction1;
            } else {
                return reconciliationAction2;
            }
        }
    }

    /**
     * Result of comparing one part of a gateway with the desired state, pairing the needed action
     * with the warning messages that explain it; separate results are combined with merge.
     */
    public record StatusCheckResult(
            ReconciliationAction reconciliationAction,
            List<InfoMessage> messages
    ) {

        /**
         * Identity element for merge: it adds no messages and its priority 0 never wins, so
         * reducing from it leaves the other results unchanged.
         */
        static StatusCheckResult noAction() { return new StatusCheckResult(ReconciliationAction.NO_ACTION, List.of()); }

        static StatusCheckResult update(InfoMessage message) { return new StatusCheckResult(ReconciliationAction.UPDATE, List.of(message)); }

        /**
         * Derives the action from the list, so checks that collect any number of differences can
         * pass it straight through. An empty list gives NO_ACTION, and a list holding, say, a port
         * and a protocol mismatch gives UPDATE with both messages.
         */
        static StatusCheckResult update(List<InfoMessage> messages) {
            return new StatusCheckResult(
                    messages.isEmpty() ? ReconciliationAction.NO_ACTION : ReconciliationAction.UPDATE,
                    messages
            );
        }
        /**
         * Used where drift cannot be corrected through an Update, such as a tier, IP or
         * certificate-secret mismatch.
         */
        static StatusCheckResult reprovision(InfoMessage message) { return new StatusCheckResult(ReconciliationAction.REPROVISION, List.of(message)); }

        /**
         * True only for NO_ACTION; UpdateListenerAction.apply uses it to skip listeners that
         * already match.
         */
        public boolean isNoAction() {
            return reconciliationAction == ReconciliationAction.NO_ACTION;
        }

        /**
         * Keeps the higher-priority action and concatenates the messages with this result's first,
         * so merge order decides message order. Merging UPDATE [m1] with REPROVISION [m2] gives
         * REPROVISION [m1, m2].
         */
        StatusCheckResult merge(StatusCheckResult another) {
            return new StatusCheckResult(
                    ReconciliationAction.returnHighestPriority(this.reconciliationAction, another.reconciliationAction),
                    Stream.concat(this.messages.stream(), another.messages.stream()).toList()
            );
        }
    }

    /**
     * Shared by all instances; AzureGatewayBuilder uses it to log each rule, listener and backend
     * configuration it defines.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.fm.cloud.azure.loadbalancer");

    /**
     * Entry point for every lookup, definition and update. AzureGatewayBuilder also reads it
     * through the outer instance to reach the network manager.
     */
    private final AzureResourceManager resourceManager;

    public AzureResourceManagerWrapper(AzureResourceManager azureResourceManager) {
        this.resourceManager = azureResourceManager;
    }

    /**
     * Follows the VM's primary network interface to its primary IP configuration and returns that
     * private address; applicationId is used as a virtual machine resource id.
     */
    public String getInstancePrivateIp(String applicationId) {
        VirtualMachine applicationVM = resourceManager.virtualMachines()
                .getById(applicationId);
        return applicationVM
                .getPrimaryNetworkInterface()
                .primaryIPConfiguration()
                .privateIpAddress();
    }

    /**
     * Reads the gateway's backends map and keeps only its keys, each mapped to an empty
     * BackendWrapper. Because the source is already a map, toMap never meets a duplicate key.
     */
    public Map<String,BackendWrapper> getBackends(String applicationGatewayId) {
        return resourceManager
                .applicationGateways()
                .getById(applicationGatewayId)
                .backends()
                .entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> new BackendWrapper()));
    }



    /**
     * Reconciles an existing gateway in one round trip: the actions from computeActions are
     * applied in list order to one Update, then update.apply() sends it. The IP action comes first
     * and throws IllegalStateException on a mismatch, and a certificate with a differing secret
     * throws as well, so in those cases nothing is sent. A tier mismatch is not acted on here,
     * because UpdateTier.apply adds nothing. update.apply() is called even when no action changed
     * the pending update.
     */
    public void updateApplicationGateway(
            String applicationGatewayId,
            AzureLoadbalancerTier loadBalancerTier,
            Set<Resource> resources,
            Predicate<HasName> isManagedPredicate,
            IpAddress ipAddress,
            boolean areNodesHttps,
            CertificateConfiguration certificateConfiguration
    ) {
        ApplicationGateway applicationGateway = resourceManager
                .applicationGateways()
                .getById(applicationGatewayId);

        // All actions write into this single pending update, so listeners, configurations, rules
        // and pools that refer to each other by name are submitted together.
        ApplicationGateway.Update update = applicationGateway.update();

        computeActions(
                applicationGateway,
                loadBalancerTier,
                resources,
                isManagedPredicate,
                ipAddress,
                areNodesHttps,
                certificateConfiguration
        )
                .forEach(action -> action.apply(update));

        update.apply();
    }

    /**
     * Narrower reconciliation that touches only backend pools. Managed pools whose names are not
     * resource ids are removed, and pools for the resources are created or have their addresses
     * adjusted. Listeners, rules, certificates, IP and tier are left alone.
     */
    public void updateApplicationGatewayBackends(
            String applicationGatewayId,
            Set<Resource> resources,
            Predicate<HasName> isManagedPredicate
    ) {
        ApplicationGateway applicationGateway = resourceManager
                .applicationGateways()
                .getById(applicationGatewayId);

        ApplicationGateway.Update update = applicationGateway.update();

        // These ids decide which existing pools are kept; a pool whose name matches no id is
        // deleted only if isManagedPredicate accepts it.
        Set<String> desiredResourceIds = resources.stream().map(Resource::id).collect(Collectors.toSet());

        List<Action> actionList = AzureResourceManagerWrapper.computeBackendActions(
                applicationGateway,
                resources,
                isManagedPredicate,
                desiredResourceIds
        ).toList();

        // computeBackendActions yields one create or update action per resource, even when a
        // pool's addresses already match. The update is therefore skipped only when resources is
        // empty and no managed pool needs deleting.
        if(!actionList.isEmpty()) {
            actionList.forEach(action -> action.apply(update));
            update.apply();
        }
    }

    /**
     * Runs the same comparison as updateApplicationGateway without changing anything: each action
     * reports its StatusCheckResult, and these are reduced with merge starting from noAction().
     * The result carries the highest-priority action seen and every message in action order; for
     * example, only a tier difference gives REPROVISION with one message.
     */
    public StatusCheckResult generateMessagesForStatusCheck(
            String applicationGatewayId,
            AzureLoadbalancerTier loadBalancerTier,
            Set<Resource> resources,
            Predicate<HasName> isManagedPredicate,
            IpAddress ipAddress,
            boolean areNodesHttps,
            CertificateConfiguration certificateConfiguration
    ) {
        ApplicationGateway applicationGateway = resourceManager
                .applicationGateways()
                .getById(applicationGatewayId);

        return computeActions(
                applicationGateway,
                loadBalancerTier,
                resources,
                isManagedPredicate,
                ipAddress,
                areNodesHttps,
                certificateConfiguration
        )
                .stream()
                .map(Action::buildStatusCheckResult)
                .reduce(StatusCheckResult.noAction(), StatusCheckResult::merge);
    }

    /**
     * Builds the ordered action list used for both updating and checking. Each existing listener,
     * backend HTTP configuration, rule and pool is matched by name to a resource id. A missing
     * entry yields a create action, and a present one an update action, except for rules. A
     * managed entry with no matching id yields a delete action. The streams are only concatenated,
     * and their lambdas run when the final toList materialises them.
     */
    private List<Action> computeActions(
            ApplicationGateway applicationGateway,
            AzureLoadbalancerTier loadBalancerTier,
            Set<Resource> resources,
            Predicate<HasName> isManagedPredicate,
            IpAddress ipAddress,
            boolean areNodesHttps,
            CertificateConfiguration certificateConfiguration
    ) {

        // Name set used by every delete filter below.
        Set<String> desiredResourceIds = resources.stream().map(Resource::id).collect(Collectors.toSet());

        // required certificate
        Optional<ApplicationGatewaySslCertificate> applicationGatewaySslCertificateOptional =
                Optional.ofNullable(applicationGateway.sslCertificates().get(certificateConfiguration.name));
        // Chooses at most one certificate action from two facts: whether a secret id is wanted and
        // whether a certificate named certificateConfiguration.name exists. Wanted and present
        // gives UpdateCertificateAction, which only checks the secret. Wanted and absent gives
        // AssignCertificateAction. Not wanted and present gives UnassignCertificateAction. Not
        // wanted and absent gives no action.
        Stream<Action> certificateActions =
                certificateConfiguration.keyVaultSecretId.map(
                                keyVaultSecretId ->
                                        applicationGatewaySslCertificateOptional.map(
                                                applicationGatewaySslCertificate ->
                                                        Stream.<Action>of(new UpdateCertificateAction(
                                                                applicationGatewaySslCertificate,
                                                                certificateConfiguration.name,
                                                                keyVaultSecretId
                                                        ))
                                        )
                                                .orElseGet(
                                                        () -> Stream.<Action>of(new AssignCertificateAction(
                                                                certificateConfiguration.name,
                                                                keyVaultSecretId
                                                        ))
                                                )

                        )
                        .orElse(
                                applicationGatewaySslCertificateOptional.isPresent()
                                ? Stream.of(new UnassignCertificateAction(certificateConfiguration.name))
                                : Stream.empty()
                        );


        // Listeners are keyed by name, and those names are compared with resource ids in both the
        // delete filter and the create-or-update lookup.
        Map<String,ApplicationGatewayListener> existingListenersMap = applicationGateway.listeners();
        // remove managed listeners that are no longer desired
        Stream<Action> deleteListenerActions = existingListenersMap.entrySet()
                .stream()
                .filter(e -> !desiredResourceIds.contains(e.getKey()) && isManagedPredicate.test(e.getValue()))
                .map(e -> new DeleteListenerAction(e.getKey()));

        // The certificate name reaches the listeners only when a secret id is configured. An empty
        // keyVaultSecretId therefore yields HTTP listeners on port 80, even if a certificate of
        // that name still exists on the gateway.
        Optional<String> certificateNameOptional = certificateConfiguration.keyVaultSecretId.isPresent() ?
                Optional.of(certificateConfiguration.name)
                : Optional.empty();

        // One action per resource: an existing listener with the same name gets an
        // UpdateListenerAction, which compares frontend, port, protocol, certificate and hostname,
        // and a missing one gets a CreateListenerAction. Every listener uses the frontend type
        // chosen by ipAddress.
        Stream<Action> createAndUpdateListenerActions = resources.stream()
                .map(resource -> {
                    String listenerId = resource.id;
                    return Optional.ofNullable(existingListenersMap.get(listenerId))
                            .<Action>map(listener -> new UpdateListenerAction(
                                    listener,
                                    resource,
                                    certificateNameOptional,
                                    ipAddress.isPublic()
                            ))
                            .orElseGet(() -> new CreateListenerAction(
                                            resource,
                                            certificateNameOptional,
                                            ipAddress.isPublic()
                                    )
                            );
                });



        Map<String,ApplicationGatewayBackendHttpConfiguration> existingBackendConfigs =
                applicationGateway.backendHttpConfigurations();
        // Same delete rule as for listeners: an existing configuration is removed only if its name
        // is not a resource id and isManagedPredicate accepts it, so configurations the predicate
        // rejects get no delete action.
        Stream<Action> deleteBackendConfigActions = existingBackendConfigs
                .entrySet()
                .stream()
                .filter(e -> !desiredResourceIds.contains(e.getKey()) && isManagedPredicate.test(e.getValue()))
                .map(e -> new DeleteBackendConfigAction(e.getKey()));

        // areNodesHttps sets the backend-side port and protocol for every configuration alike: 443
        // and HTTPS when true, 80 otherwise.
        Stream<Action> createAndUpdateBackendConfigActions = resources
                .stream()
                .map(resource -> {
                    String backendConfigId = resource.id;
                    return Optional.ofNullable(existingBackendConfigs.get(backendConfigId))
                            .<Action>map(backendConfig -> new UpdateBackendConfigAction(
                                    backendConfig,
                                    resource,
                                    areNodesHttps
                            ))
                            .orElseGet(() -> new CreateBackendConfigAction(
                                            resource,
                                            areNodesHttps
                                    )
                            );
                });


        Map<String,ApplicationGatewayRequestRoutingRule> existingRulesMap = applicationGateway.requestRoutingRules();

        // Managed rules without a matching resource id are deleted; the predicate is applied to
        // the rule object itself.
        Stream<Action> deleteRulesActions = existingRulesMap
                .entrySet()
                .stream()
                .filter(e -> !desiredResourceIds.contains(e.getKey()) && isManagedPredicate.test(e.getValue()))
                .map(e -> new DeleteRuleAction(e.getKey()));

        // Rules are only created, never compared: a rule already named after a resource id gets no
        // action and is not inspected.
        Stream<Action> createRuleActions = resources.stream()
                .filter(resource -> !existingRulesMap.containsKey(resource.id))
                .map(CreateRuleAction::new);


        // Order matters for updateApplicationGateway. The IP check runs first, so its exception
        // fires before any other change is written into the update. The certificate is defined
        // before the listeners that name it. Within each kind, deletions come before creations and
        // updates. generateMessagesForStatusCheck reports its messages in this same order.
        return Stream.of(
                Stream.of(new UpdateIpAddressAction(applicationGateway, ipAddress)),
                Stream.of(new UpdateTier(resourceManager, applicationGateway, loadBalancerTier)),
                certificateActions,
                deleteListenerActions,
                createAndUpdateListenerActions,
                deleteBackendConfigActions,
                createAndUpdateBackendConfigActions,
                deleteRulesActions,
                createRuleActions,
                computeBackendActions(applicationGateway, resources, isManagedPredicate, desiredResourceIds)
        )
                .<Action>flatMap(Function.identity())
                .toList();
    }

    /**
     * Shared by computeActions and updateApplicationGatewayBackends and uses no instance state.
     * Managed pools whose names are not in desiredResourceIds get a DeleteBackendAction. Each
     * resource gets an UpdateBackendAction if a pool with its id exists, otherwise a
     * CreateBackendAction.
     */
    private static Stream<Action> computeBackendActions(
            ApplicationGateway applicationGateway,
            Set<Resource> resources,
            Predicate<HasName> isManagedPredicate,
            Set<String> desiredResourceIds
    ) {
        Map<String,ApplicationGatewayBackend> existingBackendsMap = applicationGateway.backends();

        return Stream.of(
                existingBackendsMap
                        .entrySet()
                        .stream()
                        .filter(e -> !desiredResourceIds.contains(e.getKey()) && isManagedPredicate.test(e.getValue()))
                        .map(e -> new DeleteBackendAction(e.getKey())),
                resources
                        .stream()
                        .map((resource) -> {
                            String backendId = resource.id;
                            return Optional.ofNullable(existingBackendsMap.get(backendId))
                                    .<Action>map((backend) -> {
                                        // The pool's current addresses are read while the action
                                        // list is built, so UpdateBackendAction compares against
                                        // that snapshot rather than against the state at apply
                                        // time.
                                        Set<String> currentIps = backend.addresses()
                                                .stream()
                                                .map(ApplicationGatewayBackendAddress::ipAddress)
                                                .collect(Collectors.toSet());

                                        return new UpdateBackendAction(resource, currentIps);
                                    })
                                    .orElseGet(() -> new CreateBackendAction(resource));
                        })
        ).flatMap(Function.identity());
    }

    /**
     * Defines a Standard-SKU static public IP named staticIpId in an existing resource group with
     * the given tags, creates it, and returns its id, assigned address and name.
     */
    public PublicIpAddressWrapper createPublicIpAddress(
            String staticIpId,
            String region,
            String resourceGroup,
            Map<String, String> tags
    ) {
        PublicIpAddress publicIpAddress = resourceManager.publicIpAddresses()
                .define(staticIpId)
                .withRegion(region)
                .withExistingResourceGroup(resourceGroup)
                .withSku(PublicIPSkuType.STANDARD)
                .withStaticIP()
                .withTags(tags)
                .create();
        return new PublicIpAddressWrapper(
                publicIpAddress.id(),
                publicIpAddress.ipAddress(),
                publicIpAddress.name()
        );
    }

    /**
     * Looks the public IP up by resource id and copies its id, address and name into a wrapper.
     */
    public PublicIpAddressWrapper getPublicIpAddress(String id) {
        PublicIpAddress publicIpAddress = resourceManager.publicIpAddresses().getById(
                id
        );
        return new PublicIpAddressWrapper(
                publicIpAddress.id(),
                publicIpAddress.ipAddress(),
                publicIpAddress.name()
        );
    }

    /**
     * Returns null when the lookup hands buildWrapper a null gateway.
     */
    public @Nullable ApplicationGatewayWrapper getApplicationGateway(String applicationGatewayId) {
        return buildWrapper(
                resourceManager.applicationGateways().getById(applicationGatewayId)
        );
    }


    /**
     * Creates a new gateway through AzureGatewayBuilder using the naming scheme that
     * computeActions expects later. Every listener, backend HTTP configuration, pool and rule is
     * named after its resource id, so a later update or check finds them as existing entries.
     */
    public ApplicationGatewayWrapper createApplicationGateway(
            String physicalLoadBalancerId,
            String region,
            String resourceGroup,
            String virtualNetworkId,
            String subnetName,
            String  managedIdentityId,
            Map<String, String> tags,
            AzureLoadbalancerTier loadBalancerTier,
            Set<Resource> resources,
            IpAddress ipAddress,
            boolean areNodeHttps,
            CertificateConfiguration certificateConfiguration
    ) {
        return buildWrapper(new AzureGatewayBuilder(
                        physicalLoadBalancerId,
                        region,
                        resourceGroup,
                        virtualNetworkId,
                        subnetName,
                        managedIdentityId,
                        tags,
                        loadBalancerTier,
                        resources,
                        ipAddress,
                        areNodeHttps,
                        certificateConfiguration
                ).build(resourceManager)
        );
    }

    /**
     * Reads the address from the default public frontend's public IP when the gateway is public,
     * and from privateIpAddress() otherwise; null input gives null.
     */
    private @Nullable ApplicationGatewayWrapper buildWrapper(ApplicationGateway applicationGateway) {
        if (applicationGateway == null) {
            return null;
        }
        String ipAddress = applicationGateway.isPublic() ?
                applicationGateway.defaultPublicFrontend().getPublicIpAddress().ipAddress()
                : applicationGateway.privateIpAddress();


        return new ApplicationGatewayWrapper(
                applicationGateway.id(),
                applicationGateway.name(),
                ipAddress,
                applicationGateway.isPublic(),
                applicationGateway.operationalState(),
                applicationGateway.networkId()
        );
    }

    /**
     * One reconciliation step for a single part of a gateway. apply adds its change to the shared
     * pending Update without sending it. buildStatusCheckResult reports the same difference as
     * messages without changing anything. The update actions call their own check to decide
     * whether apply has work.
     */
    private interface Action {
        void apply(ApplicationGateway.Update update);

        StatusCheckResult buildStatusCheckResult();

        /**
         * Form used for drift that an update can correct: it always tags a WARNING message with
         * the partially-provisioned code. The text goes through String.format, so a literal
         * percent sign in message must be written as %%.
         */
        default InfoMessage buildMessage(String message, Object ... args) {
            return new InfoMessage(
                    InfoMessage.Severity.WARNING,
                    AzureCloudLoadBalancerService.LoadBalancerAzureCodes.AZURE_LB_CLOUD_PARTIALLY_PROVISIONED,
                    String.format(message, args)
            );
        }

        /**
         * Same as above but with an explicit code, used for mismatches that need reprovisioning.
         */
        default InfoMessage buildMessage(InfoMessage.MessageCode messageCode, String message, Object ... args) {
            return new InfoMessage(
                    InfoMessage.Severity.WARNING,
                    messageCode,
                    String.format(message, args)
            );
        }
    }

    /**
     * The tier cannot be changed here: apply adds nothing to the update, so a wrong tier surfaces
     * only through buildStatusCheckResult, as REPROVISION.
     */
    private record UpdateTier(
            AzureResourceManager resourceManager,
            ApplicationGateway applicationGateway,
            AzureLoadbalancerTier loadBalancerTier
    ) implements Action {

        @Override
        public void apply(ApplicationGateway.Update update) {
            // No update actions
        }

        @Override
        public StatusCheckResult buildStatusCheckResult() {
            // Example: a WAF_V2 setting on a gateway whose tier() is STANDARD_V2 yields
            // REPROVISION with WAF_V2 in the message; matching tiers yield NO_ACTION.
            ApplicationGatewayTier desiredTier = computeDesiredTier();

            return
                    applicationGateway.tier() != desiredTier
                            ? StatusCheckResult.reprovision(
                            buildMessage(
                                    AzureCloudLoadBalancerService.LoadBalancerAzureCodes.AZURE_LB_NEEDS_REPROVISIONING,
                                    "Current load balancer tier is not %s. Update is not possible. This can only be fixed by reprovisioning the load balancer.",
                                    desiredTier
                            )
                    )
                            : StatusCheckResult.noAction();
        }

        /**
         * A switch expression without default must cover every enum constant, so adding a value to
         * AzureLoadbalancerTier stops compilation here until that value is mapped.
         */
        private ApplicationGatewayTier computeDesiredTier() {
            return switch (loadBalancerTier) {
                case STANDARD_V2 -> ApplicationGatewayTier.STANDARD_V2;
                case WAF_V2 -> ApplicationGatewayTier.WAF_V2;
            };
        }
    }

    /**
     * The frontend IP's kind and value are not changed by any update: every difference is
     * REPROVISION, and apply turns the message into an IllegalStateException.
     */
    private record UpdateIpAddressAction(ApplicationGateway applicationGateway, IpAddress ipAddress) implements Action {
        @Override
        public void apply(ApplicationGateway.Update update) {
            // The check returns at most one message, which findAny picks. Throwing here keeps
            // updateApplicationGateway from reaching update.apply().
            buildStatusCheckResult().messages.stream().findAny().ifPresent(infoMessage -> {
                throw new IllegalStateException(infoMessage.details);
            });

        }

        @Override
        public StatusCheckResult buildStatusCheckResult() {
            // For a public target, a private gateway is reported before the frontend is read, so
            // defaultPublicFrontend() is consulted only on a gateway that is not private.
            if(ipAddress instanceof StaticPublicIp staticPublicIp) {
                if (applicationGateway.isPrivate()) {
                    return StatusCheckResult.reprovision(buildMessage(
                            AzureCloudLoadBalancerService.LoadBalancerAzureCodes.AZURE_LB_NEEDS_REPROVISIONING,
                            "This can only be fixed via reprovisioning, not via update: Application Gateway has private IP instead of a public IP."
                    ));
                }
                String currentPublicIpId = applicationGateway.defaultPublicFrontend().publicIpAddressId();
                // Compared as full resource id strings with equals; any textual difference is
                // REPROVISION.
                if (currentPublicIpId.equals(staticPublicIp.ipId)) {
                    return StatusCheckResult.noAction();
                } else {
                    return StatusCheckResult.reprovision(buildMessage(
                                    AzureCloudLoadBalancerService.LoadBalancerAzureCodes.AZURE_LB_NEEDS_REPROVISIONING,
                                    "This can only be fixed via reprovisioning, not via update: Application Gateway has Public IP ID %s instead of %s.",
                                    currentPublicIpId, staticPublicIp.ipId
                            )
                    );
                }
            } else if(ipAddress instanceof StaticPrivateIp staticPrivateIp) {
                // Mirror of the public case: a public gateway is reported first, then the current
                // private address must equal the desired literal address exactly.
                if (applicationGateway.isPublic()) {
                    return StatusCheckResult.reprovision(buildMessage(
                            AzureCloudLoadBalancerService.LoadBalancerAzureCodes.AZURE_LB_NEEDS_REPROVISIONING,
                            "This can only be fixed via reprovisioning, not via update: Application Gateway has public IP instead of a private IP."
                    ));
                }
                String currentPrivateIp = applicationGateway.privateIpAddress();
                if (currentPrivateIp.equals(staticPrivateIp.address)) {
                    return StatusCheckResult.noAction();
                } else {
                    return StatusCheckResult.reprovision(buildMessage(
                            AzureCloudLoadBalancerService.LoadBalancerAzureCodes.AZURE_LB_NEEDS_REPROVISIONING,
                            "This can only be fixed via reprovisioning, not via update: Application Gateway has private IP %s instead of %s.",
                            currentPrivateIp, staticPrivateIp.address
                            )
                    );
                }
            } else {
                // Any other IpAddress leaves the frontend IP unchecked.
                return StatusCheckResult.noAction();
            }
        }
    }

    /**
     * Assigns the certificate
     */
    private record AssignCertificateAction(
            String certificateName,
            String keyVaultSecretId
    ) implements Action {
        /**
         * Defines the named certificate on the pending update with only a Key Vault secret id, so
         * no certificate data passes through this code.
         */
        @Override
        public void apply(ApplicationGateway.Update update) {
            update
                    .defineSslCertificate(certificateName)
                    .withKeyVaultSecretId(keyVaultSecretId)
                    .attach();
        }

        @Override
        public StatusCheckResult buildStatusCheckResult() {
            // Always UPDATE, since this action is built only when no certificate of that name
            // exists.
            return StatusCheckResult.update(buildMessage("Certificate %s is not assigned.", certificateName));
        }
    }

    /**
     * Checks that the existing certificate references the expected key vault secret.
     * A mismatch is not fixed by an update: it requires reprovisioning.
     */
    private record UpdateCertificateAction(
            ApplicationGatewaySslCertificate applicationGatewaySslCertificate,
            String certificateName,
            String keyVaultSecretId
    ) implements Action {
        /**
         * A differing secret id is not corrected here: apply throws with the reprovision message,
         * and updateApplicationGateway stops before sending. A matching secret gives no message,
         * so nothing is added.
         */
        @Override
        public void apply(ApplicationGateway.Update update) {
            buildStatusCheckResult().messages.stream().findAny().ifPresent(infoMessage -> {
                throw new IllegalStateException(infoMessage.details);
            });
        }

        @Override
        public StatusCheckResult buildStatusCheckResult() {
            return
                applicationGatewaySslCertificate.keyVaultSecretId().equals(keyVaultSecretId)
                        ? StatusCheckResult.noAction()
                        : StatusCheckResult.reprovision(buildMessage(
                                AzureCloudLoadBalancerService.LoadBalancerAzureCodes.AZURE_LB_NEEDS_REPROVISIONING,
                                "This can only be fixed via reprovisioning, not via update: certificate %s is not associate with secret id %s."
                                        , certificateName
                                        , keyVaultSecretId
                        ));
        }
    }

    /**
     * Built only when no secret id is configured but a certificate of the configured name exists;
     * apply removes it by name. In the same update, the listener actions move to HTTP without a
     * certificate, since certificateNameOptional is then empty.
     */
    private record UnassignCertificateAction(
            String certificateName
    ) implements Action {
        @Override
        public void apply(ApplicationGateway.Update update) {
            update.withoutSslCertificate(certificateName);
        }

        @Override
        public StatusCheckResult buildStatusCheckResult() {
            return StatusCheckResult.update(buildMessage("Certificate %s should be unassigned.", certificateName));
        }
    }

    /**
     * Defines a new listener on the public or private frontend. With a certificate name it listens
     * on 443 over HTTPS using that certificate, otherwise on 80 over HTTP; in both cases the
     * hostname is the resource fqdn.
     */
    private record CreateListenerAction(
            Resource resource,
            Optional<String> certificateNameOptional,
            boolean usePublicFrontend
    ) implements Action {
        @Override
        public void apply(ApplicationGateway.Update update) {
            String listenerId = resource.id;

            // The staged builder types fix the call order: frontend first, then port, protocol,
            // certificate and hostname, then attach.
            ApplicationGatewayListener.UpdateDefinitionStages.Blank<ApplicationGateway.Update> blank =
                    update.defineListener(
                    listenerId
            );
            ApplicationGatewayListener.UpdateDefinitionStages.WithFrontendPort<ApplicationGateway.Update> withFrontendPort =
                    usePublicFrontend ? blank.withPublicFrontend() : blank.withPrivateFrontend();
            certificateNameOptional.ifPresentOrElse(
                    certificateName -> withFrontendPort
                            .withFrontendPort(443)
                            .withHttps()
                            .withSslCertificate(certificateName)
                            .withHostname(resource.fqdn)
                            .attach(),
                    () -> withFrontendPort
                            .withFrontendPort(80)
                            .withHttp()
                            .withHostname(resource.fqdn)
                            .attach()
            );
        }

        @Override
        public StatusCheckResult buildStatusCheckResult() {
            // Always UPDATE, because this action is built only when no listener is named after the
            // resource id.
            return StatusCheckResult.update(
                    buildMessage("Listener %s is not defined.",
                            resource.id
                            )
            );
        }

    }


    /**
     * Compares an existing listener with the desired one and then corrects it. The check lists
     * each of five differences as a separate message. When at least one differs, apply rewrites
     * frontend, port, protocol, certificate and hostname together.
     */
    private record UpdateListenerAction(
            ApplicationGatewayListener listener,
            Resource resource,
            Optional<String> certificateNameOptional,
            boolean usePublicFrontend
    ) implements Action{
        @Override
        public void apply(ApplicationGateway.Update update) {
            // Listeners that already match add no change to the pending update.
            if(buildStatusCheckResult().isNoAction()) {
                return; // No action to do for the moment
            }
            String listenerId = resource.id;
            ApplicationGatewayListener.Update updateListener = usePublicFrontend ?
                    update.updateListener(listenerId).withPublicFrontend()
                    : update.updateListener(listenerId).withPrivateFrontend();

            certificateNameOptional.ifPresentOrElse(
                    certificateName -> updateListener
                            .withFrontendPort(443)
                            .withHttps()
                            .withSslCertificate(certificateName)
                            .withHostname(resource.fqdn),
                    () -> updateListener
                            .withFrontendPort(80)
                            .withHttp()
                            .withHostname(resource.fqdn)

            );
        }

        @Override
        public StatusCheckResult buildStatusCheckResult() {
            String listenerId = resource.id;
            // The desired port and protocol follow the certificate: with a name, 443 and HTTPS;
            // without, 80 and HTTP.
            int desiredPort =  certificateNameOptional.isEmpty() ? 80 : 443;
            // An HTTP listener may have no certificate. Mapping a possible null to an Optional of
            // its name lets Optional.equals compare "no certificate" with an empty desired name.
            Optional<String> currentCertificateNameOptional =
                    Optional.ofNullable(listener.sslCertificate()).map(HasName::name);
            String desiredHostname = resource.fqdn;

            ApplicationGatewayProtocol desiredProtocol =
                    certificateNameOptional.isEmpty() ? ApplicationGatewayProtocol.HTTP : ApplicationGatewayProtocol.HTTPS;

            String desiredFrontendType = usePublicFrontend ? "public" : "private";
            String currentFrontendType = listener.frontend().isPublic() ? "public" : "private";

            // Each of the five checks contributes zero or one message. Example: desired
            // certificate c against a listener on port 80, over HTTP, with no certificate but the
            // right frontend and hostname, gives three messages. They are port 80 instead of 443,
            // protocol HTTP instead of HTTPS and certificate None instead of c, hence UPDATE.
            List<InfoMessage> infoMessageList = Stream.<Stream<InfoMessage>>of(
                            usePublicFrontend == listener.frontend().isPublic() ? Stream.empty() :
                                    Stream.of(
                                            buildMessage(
                                                    "Listener %s has %s frontend instead of %s frontend.",
                                                    listenerId,
                                                    currentFrontendType,
                                                    desiredFrontendType
                                                    )
                                    ),
                            desiredPort == listener.frontendPortNumber() ? Stream.empty() :
                                    Stream.of(
                                            buildMessage(
                                            "Listener %s has port %s instead of %s.",
                                            listenerId,
                                                    listener.frontendPortNumber(),
                                                    desiredPort
                                    )),
                            desiredProtocol == listener.protocol() ? Stream.empty() :
                                    Stream.of(buildMessage(
                                            "Listener %s has protocol %s instead of %s.",
                                            listenerId,
                                            listener.protocol(),
                                            desiredProtocol

                                    )),
                            certificateNameOptional.equals(currentCertificateNameOptional) ?
                                    Stream.empty()
                                    : Stream.of(
                                            buildMessage(
                                                    "Listener %s has certificate %s instead of %s.",
                                                    listenerId,
                                                    currentCertificateNameOptional.orElse("None"),
                                                    certificateNameOptional.orElse("None")
                                    )),
                            desiredHostname.equals(listener.hostname()) ?
                                    Stream.empty()
                                    : Stream.of(buildMessage(
                                    "Listener %s has hostname %s instead of %s.",
                                    listenerId,
                                    listener.hostname(),
                                    desiredHostname

                            ))
                    )
                    .flatMap(Function.identity())
                    .toList();

            return StatusCheckResult.update(infoMessageList);
        }
    }



    /**
     * Removes a managed listener whose name no longer matches a resource id.
     */
    private record DeleteListenerAction(
            String listenerId
    ) implements Action {
        @Override
        public void apply(ApplicationGateway.Update update) {
            update.withoutListener(listenerId);
        }

        @Override
        public StatusCheckResult buildStatusCheckResult() {
            return StatusCheckResult.update(buildMessage(
                    "Listener %s should be removed.",
                    listenerId
            ));
        }
    }


    /**
     * Defines a new backend HTTP configuration with cookie-based affinity: port 443 with HTTPS
     * when the nodes use HTTPS, otherwise port 80 with no explicit protocol call.
     */
    private record CreateBackendConfigAction(
            Resource resource,
            boolean areNodeHttps
    ) implements Action {
        @Override
        public void apply(ApplicationGateway.Update update) {
            String backendConfigId = resource.id;
            if(areNodeHttps) {
                update.defineBackendHttpConfiguration(backendConfigId)
                        .withPort(443)
                        .withHttps()
                        .withCookieBasedAffinity()
                        .attach();
            } else {
                update.defineBackendHttpConfiguration(backendConfigId)
                        .withPort(80)
                        .withCookieBasedAffinity()
                        .attach();
            }
        }

        @Override
        public StatusCheckResult buildStatusCheckResult() {
            return StatusCheckResult.update(
                    buildMessage(
                            "Backend configuration %s is not defined.",
                            resource.id
                    )
            );
        }

    }

    /**
     * Only port and protocol are compared. Once either differs, apply rewrites port, protocol and
     * cookie-based affinity together, so an affinity difference alone is neither reported nor
     * applied.
     */
    private record UpdateBackendConfigAction(
            ApplicationGatewayBackendHttpConfiguration backendHttpConfiguration,
            Resource resource,
            boolean areNodesHttps
            ) implements Action {
        @Override
        public void apply(ApplicationGateway.Update update) {
            // Equivalent to isNoAction(): an empty message list means both port and protocol
            // already match.
            if(buildStatusCheckResult().messages.stream().findAny().isEmpty()) {
                return; // No action to take
            }
            String backendConfigId = resource.id;

            ApplicationGatewayBackendHttpConfiguration.Update updateBackendConfig =
                    update.updateBackendHttpConfiguration(backendConfigId);


            if (areNodesHttps) {
                updateBackendConfig.withPort(443)
                        .withCookieBasedAffinity()
                        .withHttps()
                ;
            } else {
                updateBackendConfig.withPort(80)
                        .withCookieBasedAffinity()
                        .withHttp()
                ;
            }
        }

        @Override
        public StatusCheckResult buildStatusCheckResult() {
            String backendConfigId = resource.id;

            // Example: with areNodesHttps true and a configuration on port 80 over HTTP, both
            // checks report, giving UPDATE with two messages. With areNodesHttps false and the
            // same configuration, neither reports.
            int desiredPort = areNodesHttps ? 443 : 80;

            ApplicationGatewayProtocol desiredProtocol =
                    areNodesHttps ? ApplicationGatewayProtocol.HTTPS : ApplicationGatewayProtocol.HTTP;


            List<InfoMessage> infoMessageList = Stream.<Stream<InfoMessage>>of(
                    desiredPort == backendHttpConfiguration.port() ? Stream.empty() :
                            Stream.of(buildMessage(
                                    "Backend Configuration %s has port %s instead of %s.",
                                    backendConfigId,
                                    backendHttpConfiguration.port(),
                                    desiredPort
                            )),
                    desiredProtocol == backendHttpConfiguration.protocol() ? Stream.empty() :
                            Stream.of(buildMessage(
                                    "Backend Configuration %s has protocol %s instead of %s.",
                                    backendConfigId,
                                    backendHttpConfiguration.protocol(),
                                    desiredProtocol
                            ))
            )
                    .flatMap(Function.identity())
                    .toList();

            return StatusCheckResult.update(infoMessageList);
        }
    }

    /**
     * Removes a managed configuration whose name is not a resource id.
     */
    private record DeleteBackendConfigAction(
            String backendConfigId
    ) implements Action {
        @Override
        public void apply(ApplicationGateway.Update update) {
            update.withoutBackendHttpConfiguration(backendConfigId);
        }

        @Override
        public StatusCheckResult buildStatusCheckResult() {
            return StatusCheckResult.update(
                    buildMessage("Backend Configuration %s should be deleted.", backendConfigId));
        }
    }

    /**
     * Joins the listener, backend HTTP configuration and pool that share the resource id into one
     * rule. Other actions in the same update create those parts when they are missing.
     */
    private record CreateRuleAction(
            Resource resource
    ) implements Action {
        @Override
        public void apply(ApplicationGateway.Update update) {
            String ruleId = resource.id;
            update
                    .defineRequestRoutingRule(ruleId)
                    .fromListener(resource.id)
                    .toBackendHttpConfiguration(resource.id)
                    .toBackend(resource.id)
                    .attach();
        }

        @Override
        public StatusCheckResult buildStatusCheckResult() {
            // Always UPDATE, since computeActions builds this only when no rule has that name.
            return StatusCheckResult.update(
                    buildMessage(
                            "Routing Rule %s is not defined.",
                            resource.id
                    )
            );
        }
    }

    /**
     * Removes a managed rule whose name no longer matches any resource id.
     */
    private record DeleteRuleAction(
            String ruleId
    ) implements Action {
        @Override
        public void apply(ApplicationGateway.Update update) {
            update.withoutRequestRoutingRule(ruleId);
        }

        @Override
        public StatusCheckResult buildStatusCheckResult() {
            return StatusCheckResult.update(
                    buildMessage("Routing Rule %s should be deleted", ruleId)
            );
        }
    }

    /**
     * Defines a pool named after the resource id with one address per private IP; an empty
     * privateIps set yields a pool with no addresses.
     */
    private record CreateBackendAction(
            Resource resource
    ) implements Action {
        @Override
        public void apply(ApplicationGateway.Update update) {
            String backendId = resource.id;
            ApplicationGatewayBackend.UpdateDefinitionStages.WithAttach<?> withAttach = update
                    .defineBackend(backendId);
            resource.privateIps.forEach(withAttach::withIPAddress);
            withAttach
                    .attach();
        }

        @Override
        public StatusCheckResult buildStatusCheckResult() {
            return StatusCheckResult.update(
                    buildMessage("Backend Pool %s is not defined.", resource.id)
            );
        }
    }

    /**
     * currentIps is the address set read when the action list was built; apply and the check both
     * compare it with resource.privateIps by exact string equality.
     */
    private record UpdateBackendAction(
            Resource resource,
            Set<String> currentIps
    ) implements Action {
        @Override
        public void apply(ApplicationGateway.Update update) {
            String backendId = resource.id;
            ApplicationGatewayBackend.Update updateBackend =
                    update.updateBackend(backendId);
            Set<String> desiredIps = resource.privateIps;

            // Removals come first, then additions. Example: current {a, b} and desired {b, c}
            // removes a and adds c, leaving b untouched. When the sets are equal neither stream
            // emits anything, and the pool update carries no address change.
            currentIps.stream()
                    .filter(currentIp -> !desiredIps.contains(currentIp))
                    .forEach(updateBackend::withoutIPAddress);

            desiredIps.stream()
                    .filter(desiredIp -> !currentIps.contains(desiredIp))
                    .forEach(updateBackend::withIPAddress);
        }

        @Override
        public StatusCheckResult buildStatusCheckResult() {
            String backendId = resource.id;
            Set<String> desiredIps = resource.privateIps;

            // One message per address to remove and one per address to add, so the example above
            // gives two messages and UPDATE; equal sets give NO_ACTION.
            List<InfoMessage> infoMessageList = Stream.of(
                    currentIps.stream()
                            .filter(currentIp -> !desiredIps.contains(currentIp))
                            .map(ipToDeleted ->
                                    buildMessage("IP %s in Backend Pool %s should be removed.", ipToDeleted, backendId)
                            ),
                    desiredIps.stream()
                            .filter(desiredIp -> !currentIps.contains(desiredIp))
                            .map(ipToBeAdded ->
                                    buildMessage("IP %s should be added to Backend Pool %s.", ipToBeAdded, backendId)
                            )
            )
            .flatMap(Function.identity())
                    .toList();
            return StatusCheckResult.update(infoMessageList);
        }
    }

    /**
     * Removes a managed pool whose name is not among the desired ids.
     */
    private record DeleteBackendAction(
            String backendId
    ) implements Action {
        @Override
        public void apply(ApplicationGateway.Update update) {
            update.withoutBackend(backendId);
        }

        @Override
        public StatusCheckResult buildStatusCheckResult() {
            return StatusCheckResult.update(
                    buildMessage("Backend Pool %s should be deleted.", backendId)
            );
        }
    }

    /**
     * An inner class rather than a static nested one, because createGateway reaches the outer
     * resourceManager. It holds every creation input in final fields and turns them into one
     * fluent gateway definition, whose stage types force the order of the build steps.
     */
    private class AzureGatewayBuilder {
        private final String physicalLoadBalancerId;
        private final String region;
        private final String resourceGroup;
        private final String virtualNetworkId;
        private final String subnetName;
        private final String managedIdentityId;
        private final Map<String, String> tags;
        private final AzureLoadbalancerTier loadBalancerTier;
        private final Set<Resource> resources;
        private final IpAddress ipAddress;
        private final boolean areNodeHttps;
        private final CertificateConfiguration certificateConfiguration;

        public AzureGatewayBuilder(
                String physicalLoadBalancerId,
                String region,
                String resourceGroup,
                String virtualNetworkId,
                String subnetName,
                String managedIdentityId,
                Map<String, String> tags,
                AzureLoadbalancerTier loadBalancerTier,
                Set<Resource> resources,
                IpAddress ipAddress,
                boolean areNodeHttps,
                CertificateConfiguration certificateConfiguration
        ) {
            this.physicalLoadBalancerId = physicalLoadBalancerId;
            this.region = region;
            this.resourceGroup = resourceGroup;
            this.virtualNetworkId = virtualNetworkId;
            this.subnetName = subnetName;
            this.managedIdentityId = managedIdentityId;
            this.tags = tags;
            this.loadBalancerTier = loadBalancerTier;
            this.resources = resources;
            this.ipAddress = ipAddress;
            this.areNodeHttps = areNodeHttps;
            this.certificateConfiguration = certificateConfiguration;
        }


        /**
         * Identity helper that gives a method reference a Function target type, so andThen can be
         * chained on it; a bare this::setupGateway has no type on which to call andThen.
         */
        private static <T,R> Function<T, R> chain(Function<T, R> first) {
            return first;
        }

        /**
         * Each step takes the stage returned by the previous one. Rules come first, then
         * listeners, backend configurations and pools, the certificate and the frontend IP.
         * createGateway last adds tier, identity, subnet and sends it. Rules name listeners,
         * configurations and pools that only later steps define.
         */
        public ApplicationGateway build(AzureResourceManager azureResourceManager) {
            return chain(this::setupGateway)
                    .andThen(this::setupRules)
                    .andThen(this::setupListeners)
                    .andThen(this::setupBackends)
                    .andThen(this::setupCertificate)
                    .andThen(this::setupIp)
                    .andThen(this::createGateway)
                    .apply(azureResourceManager);
        }

        private ApplicationGateway.DefinitionStages.WithRequestRoutingRule setupGateway(AzureResourceManager azureResourceManager) {
            return azureResourceManager
                    .applicationGateways()
                    .define(physicalLoadBalancerId)
                    .withRegion(region)
                    .withExistingResourceGroup(resourceGroup);
        }

        /**
         * The first rule is defined from the initial stage and each later one from the stage the
         * previous attach returned. With an empty resources set the loop never runs and null is
         * returned, so creation relies on at least one resource. Each rule ties together the
         * listener, configuration and pool that share its resource id.
         */
        private ApplicationGateway.DefinitionStages.WithRequestRoutingRuleOrCreate
        setupRules(ApplicationGateway.DefinitionStages.WithRequestRoutingRule withRequestRoutingRule) {
            ApplicationGateway.DefinitionStages.WithRequestRoutingRuleOrCreate attach = null;
            for (Resource resource : resources) {
                String ruleId = resource.id;
                logger.info("Creating rule '" + ruleId + "'");
                attach = (attach == null ?
                        withRequestRoutingRule
                                .defineRequestRoutingRule(ruleId) :
                        attach
                                .defineRequestRoutingRule(ruleId)
                )
                        .fromListener(resource.id)
                        .toBackendHttpConfiguration(resource.id)
                        .toBackend(resource.id)
                        .attach();
            }
            return attach;
        }

        private ApplicationGateway.DefinitionStages.WithCreate setupListeners(
                ApplicationGateway.DefinitionStages.WithRequestRoutingRuleOrCreate withRequestRoutingRuleOrCreate
        ) {
            logger.info("Defines listeners");
            // Follows the same null-seeded pattern as setupRules: the first listener comes from
            // the incoming stage and later ones from withCreate, and with no resources null is
            // returned.
            ApplicationGateway.DefinitionStages.WithCreate withCreate = null;
            for (Resource resource : resources) {
                String listenerId = resource.id;
                logger.info("Creating listener '" + listenerId + "'");
                String hostname = resource.fqdn;
                ApplicationGatewayListener.DefinitionStages.Blank<ApplicationGateway.DefinitionStages.WithCreate > blank =
                        withCreate == null ?
                                withRequestRoutingRuleOrCreate.defineListener(listenerId) :
                                withCreate.defineListener(listenerId);
                ApplicationGatewayListener.DefinitionStages.WithFrontendPort<ApplicationGateway.DefinitionStages.WithCreate> withFrontendPort =
                        ipAddress.isPublic() ? blank.withPublicFrontend() : blank.withPrivateFrontend()
                        ;

                // Mirrors CreateListenerAction: no secret id gives HTTP on port 80, otherwise
                // HTTPS on 443 with the certificate name, which setupCertificate defines later in
                // the chain.
                if(certificateConfiguration.keyVaultSecretId.isEmpty()) {
                    withCreate = withFrontendPort
                            .withFrontendPort(80)
                            .withHttp()
                            .withHostname(hostname)
                            .attach();
                } else {
                    withCreate = withFrontendPort
                            .withFrontendPort(443)
                            .withHttps()
                            .withSslCertificate(certificateConfiguration.name)
                            .withHostname(hostname)
                            .attach();
                }
            }
            return withCreate;
        }

        private ApplicationGateway.DefinitionStages.WithCreate setupBackends(
                ApplicationGateway.DefinitionStages.WithCreate withCreate
        ) {
            logger.info("Defines backend");
            for (Resource resource :
                    resources) {
                String backendConfigId = resource.id;
                logger.info("Creating backend config '" + backendConfigId + "'");
                // Uses the same port and protocol calls as CreateBackendConfigAction.
                if(areNodeHttps) {
                    withCreate = withCreate
                            .defineBackendHttpConfiguration(backendConfigId)
                            .withPort(443)
                            .withHttps()
                            .withCookieBasedAffinity()
                            .attach();
                } else {
                    withCreate = withCreate
                            .defineBackendHttpConfiguration(backendConfigId)
                            .withPort(80)
                            .withCookieBasedAffinity()
                            .attach();
                }
                // defineBackend is called once per private IP, each time with the resource id as
                // name and a single address; a resource with no private IPs gets no pool
                // definition in this loop.
                for (String privateIp : resource.privateIps) {
                    withCreate = withCreate
                            .defineBackend(resource.id)
                            .withIPAddress(privateIp)
                            .attach();
                }
            }
            return withCreate;
        }

        private ApplicationGateway.DefinitionStages.WithCreate setupCertificate(
                ApplicationGateway.DefinitionStages.WithCreate withCreate
        ) {
            // Adds the certificate only when a secret id is present; otherwise the stage passes
            // through unchanged, matching the HTTP listeners chosen in setupListeners.
            return certificateConfiguration.keyVaultSecretId.map(
                    keyVaultSecretId -> withCreate.defineSslCertificate(certificateConfiguration.name)
                            .withKeyVaultSecretId(keyVaultSecretId)
                            .attach()
            )
                    .orElse(withCreate);
        }

        private ApplicationGateway.DefinitionStages.WithCreate setupIp(
                ApplicationGateway.DefinitionStages.WithCreate withCreate
        ) {
            // A public target attaches the existing public IP by id, and a private target sets a
            // static private frontend address; any other IpAddress adds neither.
            if(ipAddress instanceof StaticPublicIp staticPublicIp) {
                return withCreate.withExistingPublicIpAddress(staticPublicIp.ipId);
            } else if(ipAddress instanceof StaticPrivateIp staticPrivateIp) {
                return withCreate.withPrivateIpAddressStatic(staticPrivateIp.address);
            } else {
                return withCreate;
            }
        }

        private ApplicationGateway createGateway(ApplicationGateway.DefinitionStages.WithCreate withCreate) {
            // User-assigned identity keyed by managedIdentityId, attached to the gateway by
            // withIdentity below.
            ManagedServiceIdentity managedServiceIdentity = new ManagedServiceIdentity()
                    .withType(ResourceIdentityType.USER_ASSIGNED)
                    .withUserAssignedIdentities(Map.of(managedIdentityId, new ManagedServiceIdentityUserAssignedIdentities()));

            logger.info("Creating gateway of tier '" + loadBalancerTier + "'");
            // Only WAF_V2 gets a firewall policy; every other tier falls to default and becomes
            // STANDARD_V2.
            switch (loadBalancerTier) {
                case WAF_V2 -> {
                    // The policy is created at once by its own create(), before the gateway
                    // definition is sent. It is named like the gateway and placed in the same
                    // region and resource group, with a managed rule set, in prevention mode and
                    // enabled. The manager is cast to NetworkManager to reach the policy
                    // collection.
                    WebApplicationFirewallPolicy webApplicationFirewallPolicy =((NetworkManager) resourceManager.applicationGateways()
                            .manager()).webApplicationFirewallPolicies()
                            .define(physicalLoadBalancerId)
                            .withRegion(region)
                            .withExistingResourceGroup(resourceGroup)
                            .withManagedRuleSet(
                                    KnownWebApplicationGatewayManagedRuleSet.MICROSOFT_DEFAULT_RULESET_2_1,
                                    new ManagedRuleGroupOverride[0]
                            )
                            .withPreventionMode()
                            .enablePolicy()
                            .create();
                    withCreate = withCreate.withTier(ApplicationGatewayTier.WAF_V2)
                            .withSize(ApplicationGatewaySkuName.WAF_V2)
                            .withExistingWebApplicationFirewallPolicy(webApplicationFirewallPolicy);
                }
                default -> withCreate = withCreate.withTier(ApplicationGatewayTier.STANDARD_V2)
                        .withSize(ApplicationGatewaySkuName.STANDARD_V2);
            }

            // A single instance is requested, and the subnet is given by virtual network id and
            // subnet name. create() sends the whole definition, including rules, listeners, pools,
            // certificate and frontend.
            return withCreate
                    .withInstanceCount(1)
                    .withIdentity(managedServiceIdentity)
                    .withTags(tags)
                    .withExistingSubnet(virtualNetworkId, subnetName)
                    .create();
        }
    }


}
