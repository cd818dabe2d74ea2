/*
 * Wraps an Azure resource manager client to create, inspect and reconcile an Application Gateway
 * that fronts a set of resources. Each resource id is reused as the name of its listener, backend
 * HTTP configuration, backend pool and routing rule. computeActions compares the gateway's current
 * state with the desired resources and certificate settings and produces a list of Action objects.
 * updateApplicationGateway applies those actions to one fluent Update and commits it once, while
 * generateMessagesForStatusCheck turns the same actions into StatusCheckResults, merged so the
 * highest-priority action wins. Stale items are deleted only when the caller's managed predicate
 * accepts them, and new gateways are assembled by AzureGatewayBuilder through a fixed chain of
 * definition stages.
 */
package com.daltetra.fm.cloud.azure.sdk;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.AzureResourceManager;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ApplicationGateway;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ApplicationGatewayBackendAddress;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ApplicationGatewayBackendHttpConfiguration;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ApplicationGatewayFirewallMode;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ApplicationGatewayListener;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ApplicationGatewayOperationalState;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ApplicationGatewayProtocol;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ApplicationGatewaySkuName;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ApplicationGatewaySslCertificate;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ApplicationGatewayTier;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ManagedServiceIdentity;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ManagedServiceIdentityUserAssignedIdentities;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.PublicIPSkuType;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.PublicIpAddress;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.ResourceIdentityType;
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

import javax.annotation.Nullable;

/**
 * Holds only the resource manager client. Every public method looks the gateway or IP up by id on
 * each call, so nothing is cached between calls.
 */
public class AzureResourceManagerWrapper {

    /**
     * name is the SSL certificate name on the gateway. An empty keyVaultSecretId means no
     * certificate is wanted: listeners then use HTTP on port 80, and an existing certificate with
     * this name is unassigned.
     */
    public record CertificateConfiguration(String name, Optional<String> keyVaultSecretId){
    }

    /**
     * id names the listener, backend configuration, backend pool and routing rule for this
     * resource; fqdn becomes the listener hostname; privateIps are the backend pool addresses.
     */
    public record Resource(String id, String fqdn, Set<String> privateIps) {}
    public record PublicIpAddressWrapper(String id, String ipAddress, String name) {}
    /**
     * ipAddress is read from the public IP of the gateway's default public frontend, not from a
     * private address.
     */
    public record ApplicationGatewayWrapper(String id, String name, String ipAddress, ApplicationGatewayOperationalState operationalState,
                                            String networkId) {
    }
    /**
     * Carries no data; getBackends uses it only so that callers can see which backend pool names
     * exist.
     */
    public record BackendWrapper() {};

    /**
     * The priority values order the actions as NO_ACTION < UPDATE < REPROVISION, and merging
     * status results keeps the larger one.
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
         * Returns the argument with the strictly larger priority; on a tie the second argument is
         * returned, which is the same constant anyway.
         */
        static ReconciliationAction returnHighestPriority(ReconciliationAction reconciliationAction1, ReconciliationAction reconciliationAction2) {
            if(reconciliationAction1.priority > reconciliationAction2.priority) {
                return reconciliationAction1;
            }
            return reconciliationAction2;
        }
    }
    /**
     * Pairs the strongest action needed with the warning messages that justify it. Results from
     * several actions are folded together with merge.
     */
    public record StatusCheckResult(ReconciliationAction reconciliationAction, List<InfoMessage> messages) {
        static StatusCheckResult noAction() {
            return new StatusCheckResult(ReconciliationAction.NO_ACTION, List.of());
        }
        static StatusCheckResult update(InfoMessage message) {
            return new StatusCheckResult(ReconciliationAction.UPDATE, List.of(message));
        }
        /**
         * An empty message list collapses to NO_ACTION, so an update check that finds no
         * discrepancy contributes nothing. For example, a listener whose port, protocol,
         * certificate and hostname all match yields NO_ACTION with no messages.
         */
        static StatusCheckResult update(List<InfoMessage> messages) {
            return new StatusCheckResult(messages.isEmpty() ? ReconciliationAction.NO_ACTION: ReconciliationAction.UPDATE, messages);
        }
        static StatusCheckResult reprovision(InfoMessage message) {
            return new StatusCheckResult(ReconciliationAction.REPROVISION, List.of(message));
        }

        public boolean isNoAction() {
            return reconciliationAction == ReconciliationAction.NO_ACTION;
        }

        /**
         * Keeps this result's messages first, then the other's. For example, UPDATE with two
         * messages merged with REPROVISION with one message gives REPROVISION with all three
         * messages.
         */
        StatusCheckResult merge(StatusCheckResult another) {
            return new StatusCheckResult(
                    ReconciliationAction.returnHighestPriority(this.reconciliationAction, another.reconciliationAction),
                    Stream.concat(this.messages.stream(), another.messages.stream()).toList());
        }
    }

    /**
     * Used by AzureGatewayBuilder to log each rule, listener and backend configuration as it is
     * defined.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.fm.cloud.azure.loadbalancer");

    private final AzureResourceManager resourceManager;

    public AzureResourceManagerWrapper(AzureResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /**
     * Follows the VM to its primary network interface and then to that interface's primary IP
     * configuration, and returns only that private address.
     */
    public String getInstancePrivateIp(String instanceId) {
            return resourceManager.virtualMachines().getById(instanceId).getPrimaryNetworkInterface().primaryIPConfiguration().privateIpAddress();
    }

    /**
     * The keys are the gateway's backend pool names; the values are empty wrappers. The source is
     * a map, so its keys are unique and toMap cannot hit a duplicate.
     */
    public Map<String, BackendWrapper> getBackends(String applicationGatewayId) {
        var applicationGateway = resourceManager.applicationGateways().getById(applicationGatewayId);
        return applicationGateway.backends().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, it -> new BackendWrapper()));
    }

    /**
     * Computes the actions from the gateway as fetched here, applies them all to a single Update,
     * then commits. Actions that need reprovisioning throw IllegalStateException from apply, so in
     * that case update.apply() is never reached and nothing is committed.
     */
    public void updateApplicationGateway(String applicationGatewayId, Set<Resource> resources,
                                         Predicate<HasName> isManagedPredicate,
                                         String publicIpId, boolean areNodesHttps,
                                         CertificateConfiguration certificateConfiguration) {
        var applicationGateway = resourceManager.applicationGateways().getById(applicationGatewayId);

        var update = applicationGateway.update();

        var actions = computeActions(
                applicationGateway, resources, isManagedPredicate, publicIpId,
                areNodesHttps, certificateConfiguration);

        // Actions run in the order computeActions lists them, so the public IP and certificate
        // checks run before any listener, configuration, rule or pool change.
        actions.forEach(it -> it.apply(update));

        // Committed unconditionally, because the action list always holds at least the public IP
        // check.
        update.apply();
    }

    /**
     * Reconciles only the backend pools against the given resources, leaving listeners,
     * configurations, rules, certificates and the public IP as they are.
     */
    public void updateApplicationGatewayBackends(String applicationGatewayId, Set<Resource> resources,
                                                 Predicate<HasName> isManagedPredicate) {
        var applicationGateway = resourceManager.applicationGateways().getById(applicationGatewayId);

        var update = applicationGateway.update();

        var resourcesId = resources.stream().map(Resource::id).collect(Collectors.toSet());
        // Find backends to create, update or delete
        var actionList = computeBackendActions(applicationGateway, resources, isManagedPredicate, resourcesId).toList();

        // Each resource yields one action and each stale managed pool yields another, so the
        // commit is skipped only when resources is empty and no managed pool is stale.
        if (!actionList.isEmpty()) {
            actionList.forEach(it -> it.apply(update));
            update.apply();
        }
    }

    /**
     * Runs the same comparison as updateApplicationGateway but never starts an update. Folding
     * starts from noAction, so a gateway that matches in every respect reports NO_ACTION with no
     * messages.
     */
    public StatusCheckResult generateMessagesForStatusCheck(String applicationGatewayId, Set<Resource> resources,
                                                            Predicate<HasName> isManagedPredicate,
                                                            String publicIpId, boolean areNodesHttps,
                                                            CertificateConfiguration certificateConfiguration) {
        var applicationGateway = resourceManager.applicationGateways().getById(applicationGatewayId);
        var actions = computeActions(applicationGateway, resources, isManagedPredicate, publicIpId, areNodesHttps, certificateConfiguration);
        return actions.stream().map(Action::buildStatusCheckResult).reduce(StatusCheckResult.noAction(), StatusCheckResult::merge);
    }

    /**
     * Builds the complete reconciliation plan. Items present on the gateway but absent from
     * resources are deleted when managed, and every resource gets a create-or-update action for
     * its listener, backend configuration and pool. Rules are only created.
     */
    private List<Action> computeActions(ApplicationGateway applicationGateway, Set<Resource> resources,
                                        Predicate<HasName> isManagedPredicate, String publicIpId,
                                        boolean areNodesHttps, CertificateConfiguration certificateConfiguration) {
        var resourcesId = resources.stream().map(Resource::id).collect(Collectors.toSet());

        // Looks up any existing certificate under the configured name; an unknown name gives an
        // empty Optional.
        var oldManagedCertificate = Optional.ofNullable(applicationGateway.sslCertificates().get(certificateConfiguration.name));

        // Picks one of four cases. With a secret id and an existing certificate, it compares the
        // secret ids and requires reprovisioning if they differ. With a secret id and no
        // certificate, it assigns one. Without a secret id but with an existing certificate, it
        // unassigns that certificate. Without either, it does nothing.
        Stream<Action> certificateActions = certificateConfiguration.keyVaultSecretId
                .map(keyVaultSecretId -> oldManagedCertificate
                        .map(certificate -> Stream.<Action>of(new UpdateCertificateAction(certificate, certificateConfiguration.name, keyVaultSecretId)))
                        .orElseGet(() -> Stream.of(new AssignCertificateAction(certificateConfiguration.name, keyVaultSecretId))))
                .orElse(oldManagedCertificate.isPresent() ? Stream.of(new UnassignCertificateAction(certificateConfiguration.name)) : Stream.empty());

        // Find listeners to delete
        var oldListeners = applicationGateway.listeners();
        // A listener is stale when its name matches no resource id; unmanaged stale listeners are
        // kept.
        var deleteListenerActions = oldListeners.entrySet().stream()
                .filter(it -> !resourcesId.contains(it.getKey()) && isManagedPredicate.test(it.getValue()))
                .map(it -> new DeleteListenerAction(it.getKey()));

        // Find listeners to create or update
        var sslCertificateName = certificateConfiguration.keyVaultSecretId.isPresent() ? Optional.of(certificateConfiguration.name) : Optional.<String>empty();

        // Listeners get the configured certificate name only when a secret id is present,
        // otherwise none, which decides between HTTPS on 443 and HTTP on 80. An existing listener
        // with the resource id is checked field by field; a missing one is defined from scratch.
        var updateListeners = resources.stream().map(it -> {
            var resourceId = it.id;
            var oldListener = Optional.ofNullable(oldListeners.get(resourceId));
            return oldListener
                    .map(o -> (Action)new UpdateListenerAction(o, it, sslCertificateName))
                    .orElseGet(() -> new CreateListenerAction(it, sslCertificateName));
        });

        // Find backend configurations to delete
        var oldBackendConfigurations = applicationGateway.backendHttpConfigurations();
        // Stale backend HTTP configurations are found the same way as stale listeners: the name
        // matches no resource id and the predicate accepts the item.
        var deleteBackendConfigurationActions = oldBackendConfigurations.entrySet().stream()
                .filter(it -> !resourcesId.contains(it.getKey()) && isManagedPredicate.test(it.getValue()))
                .map(it -> new DeleteBackendConfigAction(it.getKey()));

        // Find backend configurations to create or update
        var createOrUpdateBackendConfiguration = resources.stream().map(it -> {
            // The existing configuration is looked up by the resource id, which doubles as the
            // configuration name.
            var resourceId = it.id;
            var oldConf = Optional.ofNullable(oldBackendConfigurations.get(resourceId));
            return oldConf
                    .map(o -> (Action)new UpdateBackendConfigAction(o, it, areNodesHttps))
                    .orElseGet(() -> new CreateBackendConfigAction(it, areNodesHttps));
        });

        // Find rules to delete
        var oldRules = applicationGateway.requestRoutingRules();
        // Stale routing rules use the same test: the name matches no resource id and the predicate
        // accepts the rule.
        var deleteRuleActions = oldRules.entrySet().stream()
                .filter(it -> !resourcesId.contains(it.getKey()) && isManagedPredicate.test(it.getValue()))
                .map(it -> new DeleteRuleAction(it.getKey()));

        // Find rules to create
        var createRuleAction = resources.stream().filter(it -> {
            // Only resources without a rule of the same name get a new rule. An existing rule is
            // left as it is, with no check of what it links to.
            var resourceId = it.id;
            return !oldRules.containsKey(resourceId);
        }).map(CreateRuleAction::new);

        // The streams are lazy and are consumed once by toList here. The public IP check is placed
        // first, then certificate actions, then listeners, configurations, rules and finally
        // backend pools.
        return Stream.of(
                Stream.of(new UpdatePublicIpAction(applicationGateway, publicIpId)),
                certificateActions,
                deleteListenerActions,
                updateListeners,
                deleteBackendConfigurationActions,
                createOrUpdateBackendConfiguration,
                deleteRuleActions,
                createRuleAction,
                computeBackendActions(applicationGateway, resources, isManagedPredicate, resourcesId)
        ).flatMap(Function.identity()).toList();
    }

    /**
     * Shared by both update paths, so backend pool reconciliation behaves the same whether the
     * whole gateway or only its pools is updated.
     */
    private static Stream<Action> computeBackendActions(ApplicationGateway applicationGateway, Set<Resource> resources, Predicate<HasName> isManagedPredicate, Set<String> resourcesId) {
        // Find backends to delete
        var oldBackends = applicationGateway.backends();
        // A pool is deleted only when no resource has its name and the managed predicate accepts
        // it.
        var deleteBackendActions = oldBackends.entrySet().stream().filter(it -> !resourcesId.contains(it.getKey()) && isManagedPredicate.test(it.getValue())).map(it -> new DeleteBackendAction(it.getKey()));

        // Find backends to create or update
        var updateBackendAction = resources.stream().map(it -> {
            // Every resource yields an action: an update that diffs addresses when a pool with its
            // id exists, otherwise a create.
            var resourceId = it.id;
            var oldBackend = Optional.ofNullable(oldBackends.get(resourceId));
            return oldBackend.map(o -> {
                // The current addresses are gathered into a set, so repeated addresses collapse
                // before the diff in UpdateBackendAction.
                var oldIps = o.addresses().stream().map(ApplicationGatewayBackendAddress::ipAddress).collect(Collectors.toSet());
                return (Action) new UpdateBackendAction(it, oldIps);
            }).orElseGet(() -> new CreateBackendAction(it));
        });

        // Deletions come before creates and updates in the returned stream.
        return Stream.of(deleteBackendActions, updateBackendAction).flatMap(Function.identity());
    }

    /**
     * Defines a static, Standard SKU public IP, using id as the resource name, in the given region
     * and existing resource group; create() performs the call and waits for the result.
     */
    public PublicIpAddressWrapper createPublicIpAddress(String id, String region, String resourceGroup, Map<String, String> tags) {
        PublicIpAddress ip = resourceManager.publicIpAddresses().define(id)
                .withRegion(region)
                .withExistingResourceGroup(resourceGroup)
                .withSku(PublicIPSkuType.STANDARD)
                .withStaticIP()
                .withTags(tags)
                .create();

        // Wraps the created IP's resource id, assigned address and name.
        return new PublicIpAddressWrapper(ip.id(), ip.ipAddress(), ip.name());

    }

    /**
     * Fetches the public IP by its resource id and copies the same three values as
     * createPublicIpAddress.
     */
    public PublicIpAddressWrapper getPublicIpAddress(String id) {
        PublicIpAddress publicIpAddress = resourceManager.publicIpAddresses().getById(id);
        return new PublicIpAddressWrapper(publicIpAddress.id(), publicIpAddress.ipAddress(), publicIpAddress.name());
    }

    /**
     * Returns null when the lookup yields no gateway, through buildWrapper's null check.
     */
    @Nullable
    public ApplicationGatewayWrapper getApplicationGateway(String applicationGatewayId) {
        var applicationGateway = resourceManager.applicationGateways().getById(applicationGatewayId);
        return buildWrapper(applicationGateway);
    }

    /**
     * Delegates all definition work to AzureGatewayBuilder using this wrapper's resource manager,
     * then wraps the created gateway.
     */
    public ApplicationGatewayWrapper createApplicationGateway(String id, String region, String resourceGroup, String virtualNetworkId,
                                                              String subnetName, String managedIdentityId, Map<String, String> tags,
                                                              AzureLoadbalancerTier loadBalancerTier, Set<Resource> resources,
                                                              String publicIpId, boolean areNodeHttps,
                                                              CertificateConfiguration certificateConfiguration) {
        var applicationGateway = new AzureGatewayBuilder(id, region, resourceGroup, virtualNetworkId,
                subnetName, managedIdentityId, tags, loadBalancerTier, resources, publicIpId, areNodeHttps, certificateConfiguration).build(this.resourceManager);
        return buildWrapper(applicationGateway);
    }

    /**
     * Null in gives null out. Otherwise it reads the address of the default public frontend's IP,
     * so the gateway needs such a frontend.
     */
    @Nullable
    private ApplicationGatewayWrapper buildWrapper(ApplicationGateway applicationGateway) {
        if(applicationGateway==null) {
            return null;
        } else {
            return new ApplicationGatewayWrapper(applicationGateway.id(), applicationGateway.name(),
                    applicationGateway.defaultPublicFrontend().getPublicIpAddress().ipAddress(),
                    applicationGateway.operationalState(), applicationGateway.networkId());
        }
    }

    /**
     * Each action can either change a pending Update or describe, as a StatusCheckResult, what it
     * would change. buildMessage always produces a WARNING with the partially-provisioned code,
     * and its text comes from String.format.
     */
    private interface Action {
        void apply(ApplicationGateway.Update update);
        StatusCheckResult buildStatusCheckResult();
        default InfoMessage buildMessage(String message, Object... args) {
            return new InfoMessage(InfoMessage.Severity.WARNING,
                    AzureCloudLoadBalancerService.LoadBalancerAzureCodes.AZURE_LB_CLOUD_PARTIALLY_PROVISIONED,
                    String.format(message, args));
        }
    }

    /**
     * Public IP mismatches cannot be fixed by an update, so this action never touches the Update.
     * It only ever reports NO_ACTION or REPROVISION.
     */
    private record UpdatePublicIpAction(ApplicationGateway applicationGateway, String publicIpId) implements Action {

        @Override
        public void apply(ApplicationGateway.Update update) {
            // Any message means the IP differs; throwing here aborts updateApplicationGateway
            // before commit, with the message details as the exception text.
            this.buildStatusCheckResult()
                    .messages.stream().findAny().ifPresent(it -> {throw new IllegalStateException(it.details);});
        }

        @Override
        public StatusCheckResult buildStatusCheckResult() {
            var currentPublicIpId = applicationGateway.defaultPublicFrontend().publicIpAddressId();
            // String.equals returns false for a null current id, so a frontend without a public IP
            // id also requires reprovisioning.
            if(!publicIpId.equals(currentPublicIpId)) {
                return StatusCheckResult.reprovision(
                        buildMessage("This can only be fixed via reprovisioning, not via update: Application Gateway has Public IP ID %s instead of %s.",
                        currentPublicIpId, publicIpId)
                );
            } else {
                return StatusCheckResult.noAction();
            }
        }
    };

    /**
     * Defines a new SSL certificate on the Update that references the Key Vault secret; the status
     * check always reports UPDATE because the certificate is known to be missing.
     */
    private record AssignCertificateAction(String certificateName, String keyVaultSecretId) implements Action {
        @Override
        public void apply(ApplicationGateway.Update update) {
            update.defineSslCertificate(certificateName)
                    .withKeyVaultSecretId(keyVaultSecretId).attach();
        }

        @Override
        public StatusCheckResult buildStatusCheckResult() {
            return StatusCheckResult.update(buildMessage("Certificate %s is not assigned.", certificateName));
        }
    }

    /**
     * Changes nothing on the Update. It only checks that the existing certificate still points at
     * the configured secret.
     */
    private record UpdateCertificateAction(ApplicationGatewaySslCertificate applicationGatewaySslCertificate, String certificateName, String keyVaultSecretId) implements Action {
        @Override
        public void apply(ApplicationGateway.Update update) {
            // A message exists only on a secret id mismatch, so apply either does nothing or
            // throws before any commit.
            this.buildStatusCheckResult()
                    .messages.stream().findAny().ifPresent(it -> {throw new IllegalStateException(it.details);});
        }

        @Override
        public StatusCheckResult buildStatusCheckResult() {
            if(!applicationGatewaySslCertificate.keyVaultSecretId().equals(keyVaultSecretId)) {
                return StatusCheckResult.reprovision(
                        buildMessage("This can only be fixed via reprovisioning, not via update: certificate %s is not associate with secret id %s.",
                        certificateName, keyVaultSecretId)
                );
            } else {
                return StatusCheckResult.noAction();
            }
        }
    }

    /**
     * Chosen only when no secret id is configured but a certificate of that name exists on the
     * gateway.
     */
    private record UnassignCertificateAction(String certificateName) implements Action {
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
     * With a certificate name, it defines an HTTPS listener on port 443 using that certificate;
     * without one, an HTTP listener on port 80. Either way the listener hostname is the resource's
     * fqdn.
     */
    private record CreateListenerAction(Resource resource, Optional<String> sslCertificateName) implements Action {
        @Override
        public void apply(ApplicationGateway.Update update) {
            var listenerId = resource.id;
            sslCertificateName.ifPresentOrElse(
                    certificateName -> update.defineListener(listenerId)
                            .withPublicFrontend().withFrontendPort(443)
                            .withHttps().withSslCertificate(certificateName)
                            .withHostname(resource.fqdn)
                            .attach(),
                    () -> update.defineListener(listenerId)
                            .withPublicFrontend().withFrontendPort(80)
                            .withHttp().withHostname(resource.fqdn).attach()
            );
        }

        @Override
        public StatusCheckResult buildStatusCheckResult() {
            return StatusCheckResult.update(buildMessage("Listener %s is not defined.", resource.id));
        }
    }

    /**
     * Compares an existing listener with the expected port, protocol, certificate and hostname,
     * and rewrites all four settings together when any one differs.
     */
    private record UpdateListenerAction(ApplicationGatewayListener listener, Resource resource, Optional<String> sslCertificateName) implements Action {
        @Override
        public void apply(ApplicationGateway.Update update) {
            var statusCheckResult = buildStatusCheckResult();
            // A listener that already matches is not touched, so the Update carries no change for
            // it.
            if(statusCheckResult.isNoAction()) {
                return;
            }
            var listenerId = resource.id;
            var listenerUpdate = update.updateListener(listenerId);
            sslCertificateName.ifPresentOrElse(
                            certificateName -> listenerUpdate.withPublicFrontend().withFrontendPort(443)
                                    .withHttps().withSslCertificate(certificateName)
                                    .withHostname(resource.fqdn),
                            () -> listenerUpdate.withPublicFrontend().withFrontendPort(80)
                                    .withHttp().withHostname(resource.fqdn)
            );
        }

        @Override
        public StatusCheckResult buildStatusCheckResult() {
            var listenerId = resource.id;
            // The certificate name decides both port and protocol: a name present means 443 and
            // HTTPS, none means 80 and HTTP.
            var expectedPort = sslCertificateName.isEmpty() ? 80 : 443;
            // A listener without a certificate maps to an empty Optional, which equals the empty
            // expected name in the HTTP case.
            var currentCertificate = Optional.ofNullable(listener.sslCertificate()).map(HasName::name);
            var expectedHostname = resource.fqdn;
            var expectedProtocol = sslCertificateName.isEmpty() ? ApplicationGatewayProtocol.HTTP : ApplicationGatewayProtocol.HTTPS;
            // One message per differing field. For example, expecting certificate "c" while the
            // listener is HTTP on 80 with no certificate gives three messages (port 80 instead of
            // 443, protocol, certificate None instead of c), plus a fourth if the hostname also
            // differs.
            var messages = Stream.of(
                            expectedPort == listener.frontendPortNumber() ? Stream.<InfoMessage>empty() :
                                    Stream.of(buildMessage("Listener %s has port %s instead of %s.", listenerId, listener.frontendPortNumber(), expectedPort)),
                            expectedProtocol == listener.protocol() ? Stream.<InfoMessage>empty() :
                                    Stream.of(buildMessage("Listener %s has protocol %s instead of %s.", listenerId, listener.protocol(), expectedProtocol)),
                            sslCertificateName.equals(currentCertificate) ? Stream.<InfoMessage>empty() :
                                    Stream.of(buildMessage("Listener %s has certificate %s instead of %s.", listenerId, currentCertificate.orElse("None"), sslCertificateName.orElse("None"))),
                            expectedHostname.equals(listener.hostname()) ? Stream.<InfoMessage>empty() :
                                    Stream.of(buildMessage("Listener %s has hostname %s instead of %s.", listenerId, listener.hostname(), expectedHostname))
                    ).flatMap(Function.identity()).toList();
            return StatusCheckResult.update(messages);
        }
    }

    /**
     * Removes a listener chosen as stale and managed by computeActions; the status check always
     * reports UPDATE.
     */
    private record DeleteListenerAction(String listenerId) implements Action {
        @Override
        public void apply(ApplicationGateway.Update update) {
            update.withoutListener(listenerId);
        }

        @Override
        public StatusCheckResult buildStatusCheckResult() {
            return StatusCheckResult.update(buildMessage("Listener %s should be removed.", listenerId));
        }
    }

    /**
     * Defines the backend HTTP configuration with cookie-based affinity, on port 443 with HTTPS
     * when the nodes use HTTPS, otherwise on port 80 without an explicit protocol call.
     */
    private record CreateBackendConfigAction(Resource resource, boolean areNodeHttps) implements Action {
        @Override
        public void apply(ApplicationGateway.Update update) {
            var backendConfigId = resource.id;
            if(areNodeHttps) {
                update.defineBackendHttpConfiguration(backendConfigId).withPort(443)
                        .withCookieBasedAffinity().withHttps().attach();
            } else {
                update.defineBackendHttpConfiguration(backendConfigId)
                        .withPort(80).withCookieBasedAffinity().attach();
            }
        }

        @Override
        public StatusCheckResult buildStatusCheckResult() {
            return StatusCheckResult.update(buildMessage("Backend configuration %s is not defined.", resource.id));
        }
    }

    /**
     * Checks only port and protocol of an existing backend configuration against the node scheme;
     * other settings such as affinity are not compared, though apply sets affinity again.
     */
    private record UpdateBackendConfigAction(ApplicationGatewayBackendHttpConfiguration backendHttpConfiguration, Resource resource, boolean areNodesHttps) implements Action {
        @Override
        public void apply(ApplicationGateway.Update update) {
            var statusCheckResult = buildStatusCheckResult();
            // Equivalent to an isNoAction check, since update(List) maps an empty message list to
            // NO_ACTION.
            if(statusCheckResult.messages.stream().findAny().isEmpty()) {
                return;
            }
            var backendConfigId = resource.id;
            // Both branches set port, affinity and protocol together, so a mismatch in either
            // field rewrites all three.
            if(areNodesHttps) {
                update.updateBackendHttpConfiguration(backendConfigId).withPort(443)
                        .withCookieBasedAffinity().withHttps();
            } else {
                update.updateBackendHttpConfiguration(backendConfigId)
                        .withPort(80).withCookieBasedAffinity().withHttp();
            }
        }

        @Override
        public StatusCheckResult buildStatusCheckResult() {
            var backendConfigId = resource.id;
            // Example: with HTTPS nodes and a configuration on port 80 over HTTP, both the port
            // and the protocol messages are produced.
            var expectedPort = areNodesHttps ? 443 : 80;
            var expectedProtocol = areNodesHttps ? ApplicationGatewayProtocol.HTTPS : ApplicationGatewayProtocol.HTTP;

            var messages = Stream.of(
                    expectedPort == backendHttpConfiguration.port() ? Stream.<InfoMessage>empty() :
                            Stream.of(buildMessage("Backend Configuration %s has port %s instead of %s.", backendConfigId, backendHttpConfiguration.port(), expectedPort)),
                    expectedProtocol == backendHttpConfiguration.protocol() ? Stream.<InfoMessage>empty() :
                            Stream.of(buildMessage("Backend Configuration %s has protocol %s instead of %s.", backendConfigId, backendHttpConfiguration.protocol(), expectedProtocol))
            ).flatMap(Function.identity()).toList();
            return StatusCheckResult.update(messages);
        }
    }

    /**
     * Removes a stale managed backend HTTP configuration; the status check always reports UPDATE.
     */
    private record DeleteBackendConfigAction(String backendConfigurationId) implements Action {
        @Override
        public void apply(ApplicationGateway.Update update) {
            update.withoutBackendHttpConfiguration(backendConfigurationId);
        }

        @Override
        public StatusCheckResult buildStatusCheckResult() {
            return StatusCheckResult.update(buildMessage("Backend Configuration %s should be deleted.", backendConfigurationId));
        }
    }

    /**
     * Uses the resource id for the rule and for each item it links: listener, backend
     * configuration and backend pool.
     */
    private record CreateRuleAction(Resource resource) implements Action {
        @Override
        public void apply(ApplicationGateway.Update update) {
            var ruleId = resource.id;
            var listenerId = resource.id;
            var backendConfigurationId = resource.id;
            var backendId = resource.id;
            update.defineRequestRoutingRule(ruleId)
                    // Link the requested domain, the listener, the backend configuration and the backend.
                    // This means that when a request is received on the listener $listenerId, which configuration applies ($backendConfigurationId)
                    // and which backend ($backendId) should this request be routed to
                    .fromListener(listenerId).toBackendHttpConfiguration(backendConfigurationId)
                    .toBackend(backendId).attach();
        }

        @Override
        public StatusCheckResult buildStatusCheckResult() {
            return StatusCheckResult.update(buildMessage("Routing Rule %s is not defined.", resource.id));
        }
    }

    /**
     * Removes a stale managed routing rule; the status check always reports UPDATE.
     */
    private record DeleteRuleAction(String ruleId) implements Action {
        @Override
        public void apply(ApplicationGateway.Update update) {
            update.withoutRequestRoutingRule(ruleId);
        }

        @Override
        public StatusCheckResult buildStatusCheckResult() {
            return StatusCheckResult.update(buildMessage("Routing Rule %s should be deleted", ruleId));
        }
    }

    /**
     * Defines a new pool named after the resource and adds each of its private IPs. An empty IP
     * set still defines the pool, with no addresses.
     */
    private record CreateBackendAction(Resource resource) implements Action {
        @Override
        public void apply(ApplicationGateway.Update update) {
            var backendId = resource.id;
            var defineBackendStage = update.defineBackend(backendId);
            resource.privateIps.forEach(defineBackendStage::withIPAddress);
            defineBackendStage.attach();
        }

        @Override
        public StatusCheckResult buildStatusCheckResult() {
            return StatusCheckResult.update(buildMessage("Backend Pool %s is not defined.", resource.id));
        }
    }

    /**
     * currentIps is the pool's address set captured when the plan was computed; apply and the
     * status check both diff it against the resource's private IPs.
     */
    private record UpdateBackendAction(Resource resource, Set<String> currentIps) implements Action {
        @Override
        public void apply(ApplicationGateway.Update update) {
            var backendId = resource.id;
            // The pool update is opened even when the two sets are equal, in which case no address
            // call follows.
            var updateBackendStages = update.updateBackend(backendId);

            var desiredIps = resource.privateIps;
            currentIps.stream().filter(it -> !desiredIps.contains(it)).forEach(updateBackendStages::withoutIPAddress);
            desiredIps.stream().filter(it -> !currentIps.contains(it)).forEach(updateBackendStages::withIPAddress);
        }

        @Override
        public StatusCheckResult buildStatusCheckResult() {
            var backendId = resource.id;
            var desiredIps = resource.privateIps;
            // Builds one message per address to remove and one per address to add; equal sets give
            // an empty list and therefore NO_ACTION.
            var messages = Stream.of(
                    currentIps.stream().filter(it -> !desiredIps.contains(it))
                            .map(ip -> buildMessage("IP %s in Backend Pool %s should be removed.", ip, backendId)),
                    desiredIps.stream().filter(it -> !currentIps.contains(it))
                            .map(ip -> buildMessage("IP %s should be added to Backend Pool %s.", ip, backendId))
            ).flatMap(Function.identity()).toList();
            return StatusCheckResult.update(messages);
        }
    }

    /**
     * Removes a stale managed backend pool; the status check always reports UPDATE.
     */
    private record DeleteBackendAction(String backendId) implements Action {
        @Override
        public void apply(ApplicationGateway.Update update) {
            update.withoutBackend(backendId);
        }

        @Override
        public StatusCheckResult buildStatusCheckResult() {
            return StatusCheckResult.update(buildMessage("Backend Pool %s should be deleted.", backendId));
        }
    }

    /**
     * Holds every creation parameter in final fields so that each stage method can read them.
     * build is the only entry point and walks the fluent definition stages once.
     */
    private static class AzureGatewayBuilder {
        private final String id;
        private final String region;
        private final String resourceGroup;
        private final String virtualNetworkId;
        private final String subnetName;
        private final String managedIdentityId;
        private final Map<String, String> tags;
        private final AzureLoadbalancerTier loadBalancerTier;
        private final Set<Resource> resources;
        private final String publicIpId;
        private final boolean areNodeHttps;
        private final CertificateConfiguration certificateConfiguration;

        public AzureGatewayBuilder(String id,
                                   String region,
                                   String resourceGroup,
                                   String virtualNetworkId,
                                   String subnetName,
                                   String managedIdentityId,
                                   Map<String, String> tags,
                                   AzureLoadbalancerTier loadBalancerTier,
                                   Set<Resource> resources,
                                   String publicIpId,
                                   boolean areNodeHttps,
                                   CertificateConfiguration certificateConfiguration) {
            this.id = id;
            this.region = region;
            this.resourceGroup = resourceGroup;
            this.virtualNetworkId = virtualNetworkId;
            this.subnetName = subnetName;
            this.managedIdentityId = managedIdentityId;
            this.tags = tags;
            this.loadBalancerTier = loadBalancerTier;
            this.resources = resources;
            this.publicIpId = publicIpId;
            this.areNodeHttps = areNodeHttps;
            this.certificateConfiguration = certificateConfiguration;
        }

        /**
         * Returns its argument unchanged. It gives a method reference a concrete Function type so
         * that andThen can be chained on it.
         */
        private static <T, R> Function<T, R> chain(Function<T, R> first) {
            return first;
        }

        /**
         * The order follows the definition stage types: each step takes the stage returned by the
         * previous one, ending with createGateway, which sends the request.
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
            return azureResourceManager.applicationGateways().define(id)
                    .withRegion(region)
                    .withExistingResourceGroup(resourceGroup);
        }

        /**
         * The first rule is defined from the initial stage and later ones from the stage returned
         * by the previous attach. Each rule links the listener, backend configuration and pool
         * that share the resource id.
         */
        private ApplicationGateway.DefinitionStages.WithRequestRoutingRuleOrCreate setupRules(ApplicationGateway.DefinitionStages.WithRequestRoutingRule withRequestRoutingRule) {
            ApplicationGateway.DefinitionStages.WithRequestRoutingRuleOrCreate attach = null;
            for (Resource resource : resources) {
                var ruleId = resource.id;
                logger.info("Creating rule '" + ruleId + "'");
                attach = (attach == null ? withRequestRoutingRule.defineRequestRoutingRule(ruleId) : attach.defineRequestRoutingRule(ruleId))
                        // Link the requested domain, the listener
                        // This means that when a request is received on the listener $listenerId, which configuration applies ($backendConfigurationId)
                        // and which backend ($backendId) should this request be routed to
                        .fromListener(resource.id)
                        // the backend configuration defines the port used by the backend targets
                        .toBackendHttpConfiguration(resource.id)
                        .toBackend(resource.id).attach();
            }
            return attach;
        }

        /**
         * Uses the same first-from-initial-stage pattern as setupRules. The listener is HTTP on
         * port 80 when no secret id is configured, otherwise HTTPS on 443 with the certificate
         * that setupCertificate defines later in the chain.
         */
        private ApplicationGateway.DefinitionStages.WithCreate setupListeners(ApplicationGateway.DefinitionStages.WithRequestRoutingRuleOrCreate withRequestRoutingRuleOrCreate) {
            logger.info("Defines listeners");
            ApplicationGateway.DefinitionStages.WithCreate attach = null;
            for (Resource resource : resources) {
                // Create a listener for the requested domain
                var listenerId = resource.id;
                logger.info("Creating listener '" + listenerId + "'");
                var domain = resource.fqdn;

                if(certificateConfiguration.keyVaultSecretId.isEmpty()) {
                    attach = (attach == null ? withRequestRoutingRuleOrCreate.defineListener(listenerId) : attach.defineListener(listenerId))
                            .withPublicFrontend().withFrontendPort(80)
                            .withHttp().withHostname(domain).attach();
                } else {
                    attach = (attach == null ? withRequestRoutingRuleOrCreate.defineListener(listenerId) : attach.defineListener(listenerId))
                            .withPublicFrontend().withFrontendPort(443)
                            .withHttps().withSslCertificate(certificateConfiguration.name)
                            .withHostname(domain).attach();
                }

            }
            return attach;
        }

        /**
         * For each resource, defines one backend HTTP configuration, then calls defineBackend with
         * the resource id once per private IP, each call attaching one address under that pool
         * name. A resource with no private IPs gets no backend definition here.
         */
        private ApplicationGateway.DefinitionStages.WithCreate setupBackends(ApplicationGateway.DefinitionStages.WithCreate withCreate) {
            logger.info("Defines backend");
            // Setup the backend configuration
            for (Resource resource : resources) {
                var backendConfId = resource.id;
                logger.info("Creating backend config '" + backendConfId + "'");

                if (areNodeHttps) {
                    // Ports have to match those running on the backend targets
                    withCreate = withCreate.defineBackendHttpConfiguration(backendConfId).withPort(443)
                            .withHttps().withCookieBasedAffinity().attach();
                } else {
                    // The configuration defines the port used by the backend targets
                    withCreate = withCreate.defineBackendHttpConfiguration(backendConfId)
                            .withPort(80).withCookieBasedAffinity().attach();
                }
                // Finally define the backend gathering all VM ips
                for (var privateIp : resource.privateIps) {
                    withCreate = withCreate.defineBackend(resource.id).withIPAddress(privateIp).attach();
                }
            }
            return withCreate;
        }

        /**
         * Adds the Key Vault backed certificate only when a secret id is configured; otherwise the
         * stage passes through unchanged.
         */
        private ApplicationGateway.DefinitionStages.WithCreate setupCertificate(ApplicationGateway.DefinitionStages.WithCreate withCreate) {
            return certificateConfiguration.keyVaultSecretId
                    .map(it -> withCreate.defineSslCertificate(certificateConfiguration.name)
                            .withKeyVaultSecretId(it).attach())
                    .orElse(withCreate);
        }

        /**
         * Attaches an existing public IP by resource id instead of creating a new one.
         */
        private ApplicationGateway.DefinitionStages.WithCreate setupIp(ApplicationGateway.DefinitionStages.WithCreate withCreate) {
            // Setup the public ip
            return withCreate.withExistingPublicIpAddress(publicIpId);
        }

        /**
         * Attaches a user-assigned identity built from managedIdentityId. The WAF_V2 tier enables
         * the web application firewall in prevention mode, and every other tier value falls back
         * to Standard_V2.
         */
        private ApplicationGateway createGateway(ApplicationGateway.DefinitionStages.WithCreate withCreate) {
            // Eventually setup the application gateway
            var identity = new ManagedServiceIdentity()
                    .withType(ResourceIdentityType.USER_ASSIGNED)
                    .withUserAssignedIdentities(Map.of(managedIdentityId, new ManagedServiceIdentityUserAssignedIdentities()));
            logger.info("Creating gateway of tier '" + loadBalancerTier + "'");
            switch (loadBalancerTier) {
                case WAF_V2: withCreate = withCreate.withTier(ApplicationGatewayTier.WAF_V2)
                        .withSize(ApplicationGatewaySkuName.WAF_V2).withWebApplicationFirewall(true, ApplicationGatewayFirewallMode.PREVENTION);
                    break;
                default: withCreate = withCreate.withTier(ApplicationGatewayTier.STANDARD_V2)
                        .withSize(ApplicationGatewaySkuName.STANDARD_V2);
                    break;
            }
            // Always one instance; the tags and the existing subnet are set last, and create()
            // then performs the call.
            return withCreate.withInstanceCount(1).withIdentity(identity).withTags(tags)
                    .withExistingSubnet(virtualNetworkId, subnetName).create();
        }
    }
}
