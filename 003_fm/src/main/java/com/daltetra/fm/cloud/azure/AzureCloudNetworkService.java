/*
 * Creates, adopts, inspects and removes Azure virtual networks for the FM server, and records each
 * one as a VirtualNetwork row. Managed creation builds a resource group, a network security group
 * and a VNet with one subnet. Unmanaged creation checks an existing VNet and its subnets and can
 * add rules to the subnet's security group. Both paths then call createPeering or detectPeering,
 * which use the inner Peering helper to link the FM server's VNet (settings.azureSettings.vnetId)
 * with the tenant VNet in both directions and write the peering name and state onto the entity.
 * Deletion removes only peerings marked INTERNAL, and only when at most one tenant network maps to
 * that peering name.
 */
package com.daltetra.fm.cloud.azure;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dss.shadelibazure.com.azure.core.management.Region;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.AzureResourceManager;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.compute.models.VirtualMachine;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.Network;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.NetworkPeering;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.NetworkSecurityGroup;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.NicIpConfiguration;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.SecurityRuleProtocol;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.Subnet;
import com.daltetra.fm.cloud.CloudNetworkServiceInterface;
import com.daltetra.fm.cloud.CloudNetworkServiceUtils;
import com.daltetra.fm.cloud.DNSService;
import com.daltetra.fm.cloud.VirtualNetworkMetadata;
import com.daltetra.fm.model.FMServerCodes;
import com.daltetra.fm.model.db.CloudAccount;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.CloudTagList;
import com.daltetra.fm.model.published.ProtoVirtualNetworkDTO;
import com.daltetra.fm.model.published.VirtualNetworkSettingsDTO;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.accounts.CloudAccountsService;
import com.daltetra.fm.server.core.VirtualNetworksService;
import com.daltetra.fm.server.db.DatabaseAccessService;

import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Azure implementation of the cloud network contract. The injected services below give Azure
 * clients per cloud account, database transactions, account lookup and DNS zone checks.
 */
public class AzureCloudNetworkService implements CloudNetworkServiceInterface {

    @Autowired
    private AzureClientService clientService;
    @Autowired
    private DatabaseAccessService dbService;
    @Autowired
    private CloudAccountsService cloudAccountsService;
    @Autowired
    private AzureDNSService azureDNSService;

    /**
     * Name prefixes for resources made by createManagedVirtualNetwork and by Peering. Each prefix
     * gets a generated suffix, except the peering prefix, which is followed by both network names.
     */
    private static final String resourceGroupPrefix = "dssRG-";
    private static final String subnetPrefix = "dssSubnet-";
    private static final String securityGroupPrefix = "dssSG-";
    private static final String peeringPrefix = "dssPeer-";

    /**
     * One direction of a VNet peering: localNetwork owns the peering resource and remoteNetwork is
     * its target, so a full link needs two instances with the networks swapped. The class is
     * non-static so it can use the outer clientService. The with* setters return this for
     * chaining, and the account and both networks must be set before createIfNotExists, delete or
     * getPeering are called.
     */
    class Peering {
        CloudAccount account;
        /**
         * Optional subscription override; when it is null, getAzureClient uses the account's
         * default client.
         */
        String subscription;
        Network localNetwork;
        Network remoteNetwork;

        public Peering withSubscription(String subscription) {
            this.subscription = subscription;
            return this;
        }

        public Peering withCloudAccount(CloudAccount account) {
            this.account = account;
            return this;
        }

        public Peering withLocalNetwork(Network localNetwork) {
            this.localNetwork = localNetwork;
            return this;
        }

        public Peering withRemoteNetwork(Network remoteNetwork) {
            this.remoteNetwork = remoteNetwork;
            return this;
        }

        /**
         * Depends only on the two network names. For example, local 'fmNet' and remote 'vn-abc'
         * give 'dssPeer-fmNet-to-vn-abc', so no account is needed and the same pair always yields
         * the same name.
         */
        public String getPeeringName() {
            return peeringPrefix + localNetwork.name() + "-to-" + remoteNetwork.name();
        }

        /**
         * Idempotent per remote network. If localNetwork already peers with remoteNetwork, the
         * name of that peering is returned, even if it was created elsewhere under another name.
         * Otherwise a new peering named by getPeeringName is created and that name is returned.
         */
        public String createIfNotExists() throws Exception {
            NetworkPeering existing = getPeering();
            if (existing != null) {
                return existing.name();
            } else {
                String peeringName = getPeeringName();
                // The local network is looked up by id through the client chosen by
                // getAzureClient, so any subscription override applies to the new definition.
                getAzureClient().networks()
                        .getById(localNetwork.id())
                        .peerings()
                        .define(peeringName)
                        .withRemoteNetwork(remoteNetwork)
                        .create();
                return peeringName;
            }
        }

        /**
         * Does nothing when no peering from localNetwork to remoteNetwork exists, so deleting a
         * direction that is already gone is not an error. Otherwise the peering is deleted by its
         * Azure id.
         */
        public void delete() throws Exception {
            NetworkPeering peering = getPeering();
            if (peering == null) {
                return;
            } else {
                getAzureClient()
                        .networks()
                        .getById(localNetwork.id())
                        .peerings()
                        .deleteById(peering.id());
            }
        }

        /**
         * The match is by remote network, not by name; callers treat a null result as no peering.
         */
        private NetworkPeering getPeering() {
            return
                    getAzureClient().networks()
                            .getById(localNetwork.id())
                            .peerings().getByRemoteNetwork(remoteNetwork);
        }

        /**
         * A null subscription selects the account's default client; a set subscription goes
         * through the two-argument overload.
         */
        private AzureResourceManager getAzureClient() {
            if (subscription == null) {
                return clientService.getAzureClient(account);
            } else {
                return clientService.getAzureClient(account, subscription);
            }
        }
    }

    /**
     * Works in three stages: DB row, then Azure resources, then peering. The first transaction
     * commits a bare row with the id and CIDR before any Azure call. The second transaction
     * reloads that row by vnetId, fills it in and commits only after every Azure step succeeds. If
     * an Azure step throws, the committed bare row stays without Azure ids.
     */
    @Override
    public VirtualNetwork createManagedVirtualNetwork(String tenantId, ProtoVirtualNetworkDTO protoVirtualNetworkDTO, DKUtils.SmartLogTailBuilder smartLogTail) throws Exception {
        // Each resource name gets its own suffix from SecretKeyGenerator.
        String rgName = resourceGroupPrefix + SecretKeyGenerator.generate(8);
        String subnetName = subnetPrefix + SecretKeyGenerator.generate(8);
        String securityGroupName = securityGroupPrefix + SecretKeyGenerator.generate(8);
        // vnetId is both the database id and the name of the Azure VNet defined below.
        String vnetId = "vn-" + SecretKeyGenerator.generate(12);
        // The same CIDR becomes the VNet address space and the prefix of its only subnet, so the
        // subnet covers the whole network.
        String cidr = CloudNetworkServiceUtils.findUniqueCIDR(dbService);

        Tenant tenant = dbService.getSingleResult(Tenant.class, "SELECT t FROM tenant t where t.id=?1", tenantId);
        assert tenant != null;

        // With no accountId, the tenant's virtual account is used for the Azure calls, but only an
        // explicit account is stored on the entity.
        CloudAccount cloudAccount;
        if (StringUtils.isNotEmpty(protoVirtualNetworkDTO.accountId)) {
            cloudAccount = cloudAccountsService.getAccountMandatory(tenant, protoVirtualNetworkDTO.accountId);
        } else {
            cloudAccount = tenant.getVirtualCloudAccount(FMApp.getFMSettingsUnsafe());
        }

        // Create VN entity in DB first
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            VirtualNetwork newVN = new VirtualNetwork();
            newVN.setId(vnetId);
            newVN.setManagedCidr(cidr);
            if (StringUtils.isNotEmpty(protoVirtualNetworkDTO.accountId)) {
                newVN.setCloudAccount(cloudAccount);
            }
            newVN.setTenant(tenant);
            // Only the id, CIDR, tenant and the optional explicit account go into this first row;
            // the label, tags and Azure ids are added in the second transaction.
            rwt.getThreadEM().persist(newVN);
            smartLogTail.appendLine("Creating virtual network entity in DB ...", logger, Level.INFO);
            // Committing here stores the row and its CIDR before the slow cloud steps. The log
            // line is replaced only after commit returns.
            rwt.commit();
            smartLogTail.replaceLastLine("Virtual network entity in DB created", logger, Level.INFO);
        }

        // Create actual cloud managed Virtual Network
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            // The row is reloaded by id inside the new transaction so that the changes below
            // belong to it.
            VirtualNetwork newVN = (VirtualNetwork) dbService.getThreadEM().find(VirtualNetwork.class, vnetId);
            newVN.setLabel(protoVirtualNetworkDTO.label);
            newVN.setDescription(protoVirtualNetworkDTO.description);
            // The tags are set before the Azure definitions below, which pass
            // newVN.getCloudApplicableTags(...) to Azure as resource tags.
            newVN.setCloudTags(CloudTagList.toJSON(protoVirtualNetworkDTO.cloudTags));

            FMSettings settings = FMApp.getFMSettingsUnsafe();

            // The security group is defined with withNewResourceGroup, so creating it also creates
            // rgName. The VNet below uses withExistingResourceGroup and therefore has to be
            // created after nsgWithCreate.create().
            NetworkSecurityGroup.DefinitionStages.WithCreate nsgWithCreate =
                    clientService.getAzureClient(cloudAccount).networkSecurityGroups()
                            .define(securityGroupName)
                            .withRegion(Region.fromName(settings.azureSettings.regionId))
                            .withNewResourceGroup(rgName)
                            .withTags(AzureUtils.getTagsWithName(securityGroupName, newVN.getCloudApplicableTags(FMApp.getFMSettingsUnsafe())));

            // Rules for traffic between the FM server CIDR and the instances use priority 100 in
            // each direction. Azure evaluates lower numbers first, so when traffic matches both,
            // these rules take effect before the priority-101 internet rules added next. For
            // example, with internetAccessMode NO, TCP 443 from fmServerCIDR matches
            // FMtoDSSinstances at 100 before DenyInternetInbound at 101. Modes not listed here add
            // no FM rules.
            switch (protoVirtualNetworkDTO.mode) {
                case FM_MANAGED:
                case EXISTING_MONOTENANT:
                    nsgWithCreate = nsgWithCreate
                            .defineRule("FMtoDSSinstances")
                            .allowInbound()
                            .fromAddress(settings.azureSettings.fmServerCIDR)
                            .fromAnyPort()
                            .toAnyAddress()
                            .toPortRanges("22", "80", "443")
                            .withProtocol(SecurityRuleProtocol.TCP)
                            .withPriority(100)
                            .attach()
                            .defineRule("DSSinstancesToFM")
                            .allowOutbound()
                            .fromAnyAddress()
                            .fromAnyPort()
                            .toAddress(settings.azureSettings.fmServerCIDR)
                            .toAnyPort()
                            .withAnyProtocol()
                            .withPriority(100)
                            .attach();
                    break;
                // In this mode, inbound traffic from the FM server is limited to SSH and is added
                // only when allowIngressSSH is set; the outbound rule to the FM server is defined
                // in every case.
                case EXISTING_MULTITENANT_PUBLIC_IP:
                    if (protoVirtualNetworkDTO.allowIngressSSH) {
                        nsgWithCreate = nsgWithCreate
                                .defineRule("FMtoDSSinstances")
                                .allowInbound()
                                .fromAddress(settings.azureSettings.fmServerCIDR)
                                .fromAnyPort()
                                .toAnyAddress()
                                .toPortRanges("22")
                                .withProtocol(SecurityRuleProtocol.TCP)
                                .withPriority(100)
                                .attach();
                    }
                    nsgWithCreate.defineRule("DSSinstancesToFM")
                            .allowOutbound()
                            .fromAnyAddress()
                            .fromAnyPort()
                            .toAddress(settings.azureSettings.fmServerCIDR)
                            .toAnyPort()
                            .withAnyProtocol()
                            .withPriority(100)
                            .attach();
                    break;
            }
            // The internet rules share priority 101; inbound and outbound are separate directions,
            // so the two rules in each case do not collide. YES opens only TCP 80 and 443 inbound.
            // An internetAccessMode value not listed here adds no internet rule.
            switch (protoVirtualNetworkDTO.internetAccessMode) {
                case NO:
                    nsgWithCreate = nsgWithCreate.defineRule("DenyInternetInbound")
                            .denyInbound()
                            .fromAddress("INTERNET")
                            .fromAnyPort()
                            .toAnyAddress()
                            .toAnyPort()
                            .withAnyProtocol()
                            .withPriority(101)
                            .attach()
                            .defineRule("DenyInternetOutbound")
                            .denyOutbound()
                            .fromAnyAddress()
                            .fromAnyPort()
                            .toAddress("INTERNET")
                            .toAnyPort()
                            .withAnyProtocol()
                            .withPriority(101)
                            .attach();
                    break;
                case EGRESS_ONLY:
                    nsgWithCreate = nsgWithCreate.defineRule("DenyInternetInbound")
                            .denyInbound()
                            .fromAddress("INTERNET")
                            .fromAnyPort()
                            .toAnyAddress()
                            .toAnyPort()
                            .withAnyProtocol()
                            .withPriority(101)
                            .attach()
                            .defineRule("AllowInternetOutbound")
                            .allowOutbound()
                            .fromAnyAddress()
                            .fromAnyPort()
                            .toAddress("INTERNET")
                            .toAnyPort()
                            .withAnyProtocol()
                            .withPriority(101)
                            .attach();
                    break;
                case YES:
                    nsgWithCreate = nsgWithCreate.defineRule("AllowInternetInbound")
                            .allowInbound()
                            .fromAddress("INTERNET")
                            .fromAnyPort()
                            .toAnyAddress()
                            .toPortRanges("80", "443")
                            .withProtocol(SecurityRuleProtocol.TCP)
                            .withPriority(101)
                            .attach()
                            .defineRule("AllowInternetOutbound")
                            .allowOutbound()
                            .fromAnyAddress()
                            .fromAnyPort()
                            .toAddress("INTERNET")
                            .toAnyPort()
                            .withAnyProtocol()
                            .withPriority(101)
                            .attach();
                    break;
            }
            // Creating the group runs inside its own progress state, and progress is set to 1 once
            // that state closes. The VNet and peering steps follow the same pattern, up to 3.
            NetworkSecurityGroup networkSecurityGroup;
            try (FutureProgress.AutocloseableFutureProgressState securityGroupStep = FutureProgress.pushAutoCloseableState("Creating network security group")) {
                networkSecurityGroup = nsgWithCreate.create();
            }
            FutureProgress.updateState(1.0);

            Network dss_vnet;

            try (FutureProgress.AutocloseableFutureProgressState virtualNetworkStep = FutureProgress.pushAutoCloseableState("Creating virtual network")) {
                smartLogTail.appendLine("Creating virtual network '" + vnetId + "' with subnet '" + subnetName + "' ...", logger, Level.INFO);
                // The VNet is placed in the region from settings and gets a single subnet that is
                // attached to the security group just created.
                dss_vnet =
                        clientService.getAzureClient(cloudAccount).networks()
                                .define(vnetId)
                                .withRegion(Region.fromName(settings.azureSettings.regionId))
                                .withExistingResourceGroup(rgName)
                                .withAddressSpace(cidr)
                                .defineSubnet(subnetName)
                                .withAddressPrefix(cidr)
                                .withExistingNetworkSecurityGroup(networkSecurityGroup)
                                .attach()
                                .withTags(AzureUtils.getTagsWithName(vnetId, newVN.getCloudApplicableTags(FMApp.getFMSettingsUnsafe())))
                                .create();
                smartLogTail.replaceLastLine("Virtual network '" + vnetId + "' created.", logger, Level.INFO);
            }
            FutureProgress.updateState(2.0);

            try (FutureProgress.AutocloseableFutureProgressState peeringStep = FutureProgress.pushAutoCloseableState("Creating peering")) {
                // Links the new VNet with the FM VNet in both directions and writes the peering
                // name and state onto newVN. An exception here stops the method before the commit.
                createPeering(tenant, cloudAccount, dss_vnet, newVN);
            }
            FutureProgress.updateState(3.0);

            // The stored mode is always FM_MANAGED, whatever protoVirtualNetworkDTO.mode chose for
            // the security rules above.
            newVN.setMode(VirtualNetwork.VirtualNetworkMode.FM_MANAGED);
            newVN.setAzureRgName(rgName);
            // The Azure resource id of the VNet is stored; needsPeering later compares it with
            // settings.azureSettings.vnetId.
            newVN.setAzureVnId(dss_vnet.id());
            newVN.setAzureSubnet(subnetName);

            rwt.getThreadEM().persist(newVN);
            rwt.commit();
            return newVN;
        }
    }

    /**
     * Adopts an existing Azure VNet. It checks the VNet, may add rules to its subnet's security
     * group, and sets up or detects peering. Only then is the row persisted, in a single
     * transaction, so any failure before the end leaves nothing in the database.
     */
    @Override
    public VirtualNetwork createUnmanagedVirtualNetwork(String tenantId, ProtoVirtualNetworkDTO input, DKUtils.SmartLogTailBuilder smartLogTail) throws Exception {
        // A caller-supplied forcedID replaces the generated id.
        String id = (input.forcedID != null) ? input.forcedID : "vn-" + SecretKeyGenerator.generate(12);

        String accountId = (input.accountId != null) ? input.accountId : tenantId;
        Tenant tenant = dbService.getSingleResult(Tenant.class, "SELECT t FROM tenant t where t.id=?1", tenantId);

        CloudAccount cloudAccount = (input.accountId != null) ? cloudAccountsService.getAccountMandatory(tenant, input.accountId)
                : tenant.getVirtualCloudAccount(FMApp.getFMSettingsUnsafe());

        assert tenant != null;
        // The VNet is looked up by id with the chosen account, and a null result is reported as
        // not found. The same network object is used for the subnet checks, region, resource group
        // and peering below.
        Network network = clientService.getAzureClient(cloudAccount).networks().getById(input.azureVnId);
        if (network == null) {
            throw new IllegalArgumentException("VNet not found: " + input.azureVnId);
        }

        // Check subnet
        Subnet subnet = network.subnets().get(input.azureSubnetId);
        // Subnets are looked up in the network's subnet map by the given azureSubnetId.
        if (subnet == null) {
            throw new IllegalArgumentException("Subnet not found: " + input.azureSubnetId);
        }
        // The second subnet is optional; when it is given, it is only checked for existence here
        // and stored as given.
        if (StringUtils.isNotEmpty(input.azureSecondSubnetId)) {
            Subnet secondSubnet = network.subnets().get(input.azureSecondSubnetId);
            if (secondSubnet == null) {
                throw new IllegalArgumentException("Second subnet not found: " + input.azureSecondSubnetId);
            }
        }

        // The resource group check uses the tenant's virtual account, not the network's account.
        // Because the catch takes any Throwable, the not-found exception thrown inside it is also
        // wrapped, so the caller sees 'Failed to check existence of resource group' with the
        // not-found error as its cause.
        if (StringUtils.isNotBlank(input.azureRgNameForCreatedResources)) {
            try {
                if (!clientService.getAzureClient(tenant.getVirtualCloudAccount(FMApp.getFMSettingsUnsafe())).resourceGroups().contain(input.azureRgNameForCreatedResources)) {
                    throw new IllegalArgumentException("Resource group not found: " + input.azureRgNameForCreatedResources);
                }
            } catch (Throwable e) {
                throw new IllegalArgumentException("Failed to check existence of resource group " + input.azureRgNameForCreatedResources, e);
            }
        }

        // Auto update adds the same rule sets as managed creation to the subnet's existing
        // security group. A subnet without a security group fails the call before anything is
        // stored.
        if (input.azureAutoUpdateSecurityGroups) {
            try (FutureProgress.AutocloseableFutureProgressState securityGroupStep = FutureProgress.pushAutoCloseableState("Update security groups")) {
                NetworkSecurityGroup nsg = subnet.getNetworkSecurityGroup();
                if (nsg == null) {
                    throw new IllegalArgumentException("Subnet " + input.azureSubnetId + " has no security group, can't update security group settings");
                }
                NetworkSecurityGroup.Update nsgUpdate = nsg.update();

                FMSettings settings = FMApp.getFMSettingsUnsafe();
                switch (input.mode) {
                    case FM_MANAGED:
                    case EXISTING_MONOTENANT:
                        nsgUpdate = nsgUpdate
                                .defineRule("FMtoDSSinstances")
                                .allowInbound()
                                .fromAddress(settings.azureSettings.fmServerCIDR)
                                .fromAnyPort()
                                .toAnyAddress()
                                .toPortRanges("22", "80", "443")
                                .withProtocol(SecurityRuleProtocol.TCP)
                                .withPriority(100)
                                .attach()
                                .defineRule("DSSinstancesToFM")
                                .allowOutbound()
                                .fromAnyAddress()
                                .fromAnyPort()
                                .toAddress(settings.azureSettings.fmServerCIDR)
                                .toAnyPort()
                                .withAnyProtocol()
                                .withPriority(100)
                                .attach();
                        break;
                    case EXISTING_MULTITENANT_PUBLIC_IP:
                        if (input.allowIngressSSH) {
                            nsgUpdate = nsgUpdate
                                    .defineRule("FMtoDSSinstances")
                                    .allowInbound()
                                    .fromAddress(settings.azureSettings.fmServerCIDR)
                                    .fromAnyPort()
                                    .toAnyAddress()
                                    .toPortRanges("22")
                                    .withProtocol(SecurityRuleProtocol.TCP)
                                    .withPriority(100)
                                    .attach();
                        }
                        nsgUpdate = nsgUpdate
                                .defineRule("DSSinstancesToFM")
                                .allowOutbound()
                                .fromAnyAddress()
                                .fromAnyPort()
                                .toAddress(settings.azureSettings.fmServerCIDR)
                                .toAnyPort()
                                .withAnyProtocol()
                                .withPriority(100)
                                .attach();
                        break;
                }

                switch (input.internetAccessMode) {
                    case NO:
                        nsgUpdate = nsgUpdate
                                .defineRule("DenyInternetInbound")
                                .denyInbound()
                                .fromAddress("INTERNET")
                                .fromAnyPort()
                                .toAnyAddress()
                                .toAnyPort()
                                .withAnyProtocol()
                                .withPriority(101)
                                .attach()
                                .defineRule("DenyInternetOutbound")
                                .denyOutbound()
                                .fromAnyAddress()
                                .fromAnyPort()
                                .toAddress("INTERNET")
                                .toAnyPort()
                                .withAnyProtocol()
                                .withPriority(101)
                                .attach();
                        break;
                    case EGRESS_ONLY:
                        nsgUpdate = nsgUpdate
                                .defineRule("DenyInternetInbound")
                                .denyInbound()
                                .fromAddress("INTERNET")
                                .fromAnyPort()
                                .toAnyAddress()
                                .toAnyPort()
                                .withAnyProtocol()
                                .withPriority(101)
                                .attach()
                                .defineRule("AllowInternetOutbound")
                                .allowOutbound()
                                .fromAnyAddress()
                                .fromAnyPort()
                                .toAddress("INTERNET")
                                .toAnyPort()
                                .withAnyProtocol()
                                .withPriority(101)
                                .attach();
                        break;
                    case YES:
                        nsgUpdate = nsgUpdate
                                .defineRule("AllowInternetInbound")
                                .allowInbound()
                                .fromAddress("INTERNET")
                                .fromAnyPort()
                                .toAnyAddress()
                                .toPortRanges("80", "443")
                                .withProtocol(SecurityRuleProtocol.TCP)
                                .withPriority(101)
                                .attach()
                                .defineRule("AllowInternetOutbound")
                                .allowOutbound()
                                .fromAnyAddress()
                                .fromAnyPort()
                                .toAddress("INTERNET")
                                .toAnyPort()
                                .withAnyProtocol()
                                .withPriority(101)
                                .attach();
                        break;
                }
                // The rules defined above only accumulate on the update object; apply() sends them
                // to Azure in one update.
                nsgUpdate.apply();
            }
        }
        // Progress reaches 1 even when auto update is off and the block above is skipped.
        FutureProgress.updateState(1.0);

        VirtualNetwork newVN = new VirtualNetwork();
        newVN.setId(id);
        newVN.setMode(input.mode);
        newVN.setLabel(input.label);
        newVN.setDescription(input.description);
        if (StringUtils.isNotEmpty(input.accountId)) {
            newVN.setCloudAccount(cloudAccount);
        }
        newVN.setTenant(tenant);
        // The region and resource group come from the Azure network itself, not from settings as
        // in managed creation.
        newVN.setAzureRegion(network.region().name());
        // Public IP assignment is always enabled for adopted networks.
        newVN.setAzureAssignPublicIP(true);
        newVN.setAzureVnId(input.azureVnId);
        newVN.setAzureSubnet(input.azureSubnetId);
        newVN.setAzureSecondSubnet(input.azureSecondSubnetId);
        newVN.setAzureRgName(network.resourceGroupName());
        newVN.setAzureRgNameForCreatedResources(input.azureRgNameForCreatedResources);

        newVN.setCloudTags(CloudTagList.toJSON(input.cloudTags));

        FMSettings settings = FMApp.getFMSettingsUnsafe();

        // Peering
        String fmVNET = settings.azureSettings.vnetId;
        // NONE remains when the VNet is the FM server's own VNet, because no peering is needed.
        // needsPeering uses the same exact id comparison.
        newVN.setPeeringState(VirtualNetwork.PeeringState.NONE);
        if (!input.azureVnId.equals(fmVNET)) {
            // With autoCreatePeerings, a missing peering is created. Otherwise an existing peering
            // is only detected and recorded, and its absence is logged, not treated as an error.
            if (input.autoCreatePeerings) {
                try (FutureProgress.AutocloseableFutureProgressState createPeeringStep = FutureProgress.pushAutoCloseableState("Creating peering")) {
                    smartLogTail.appendLine("Creating peering ...", logger, Level.INFO);
                    createPeering(tenant, cloudAccount, network, newVN);
                    smartLogTail.replaceLastLine("Peering created", logger, Level.INFO);
                }
            } else {
                smartLogTail.appendLine("No peering auto creation, peering should be defined externally.");
                // detectPeering writes the name of a found peering and an EXTERNAL or INTERNAL
                // state onto newVN.
                if (detectPeering(tenant, cloudAccount, network, newVN)) {
                    smartLogTail.appendLine("Existing peering detected");
                } else {
                    smartLogTail.appendLine("No existing peering detected");
                }
            }
        }
        FutureProgress.updateState(2.0);

        // Done
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            rwt.getThreadEM().persist(newVN);
            rwt.commit();
            return newVN;
        }
    }

    /**
     * Handles peering only; the Azure VNet itself is not deleted here. The peering is removed only
     * when a peering name is recorded, the caller asks for it and the state is INTERNAL, so
     * EXTERNAL peerings are kept. A missing network or a failed deletion results in a log entry or
     * a warning, not an exception.
     */
    @Override
    public InfoMessage.InfoMessages deleteVirtualNetwork(VirtualNetwork vn, boolean deletePeering) {
        Tenant tenant = dbService.getSingleResult(Tenant.class, "SELECT t FROM tenant t where t.id=?1", vn.getTenant().getId());
        InfoMessage.InfoMessages result = new InfoMessage.InfoMessages();
        if (vn.getAzurePeeringConnectionId() != null && deletePeering && vn.getPeeringState() == VirtualNetwork.PeeringState.INTERNAL) {
            CloudAccount cloudAccount = vn.getCloudAccountOrVirtualCloudAccount();
            Network network = clientService.getAzureClient(cloudAccount).networks().getById(vn.getAzureVnId());
            if (network == null) {
                logger.warn("Error during vn deletion, network not found " + vn.getAzureVnId());
                return result;
            }
            try {
                deletePeering(tenant, vn.getCloudAccountOrVirtualCloudAccount(), network);
            } catch (Exception e) {
                logger.warn("Error during peering deletion", e);
                // The warning carries the exception message, so the caller can see why the peering
                // was kept.
                result.withWarning(FMServerCodes.WARN_PEERING_NOT_DELETED, e.getMessage());
            }
        }
        return result;
    }

    /**
     * Looks for a peering owned by the FM VNet that targets dssVnet, using the network's account
     * with the tenant's subscription. If one is found, its name is recorded with state EXTERNAL.
     * The state is raised to INTERNAL when any tenant network returned by getNetworks already
     * holds that name as INTERNAL, so deleteVirtualNetwork treats it as created here. Returns
     * whether a peering was found.
     */
    private boolean detectPeering(Tenant tenant, CloudAccount networkCloudAccount, Network dssVnet, VirtualNetwork newVN) {
        FMSettings settings = FMApp.getFMSettingsUnsafe();
        Network fmVnet = clientService.getAzureClient(tenant.getVirtualCloudAccount(settings))
                .networks()
                .getById(settings.azureSettings.vnetId);

        Peering peer =
                new Peering()
                        .withCloudAccount(networkCloudAccount)
                        .withSubscription(tenant.getAzureSubscription())
                        .withLocalNetwork(fmVnet)
                        .withRemoteNetwork(dssVnet);
        NetworkPeering peering = peer.getPeering();
        if (peering != null) {
            newVN.setAzurePeeringConnectionId(peering.name());
            newVN.setPeeringState(VirtualNetwork.PeeringState.EXTERNAL);

            for (VirtualNetwork vn : VirtualNetworksService.getNetworks(tenant, dbService)) {
                if (vn.getPeeringState() == VirtualNetwork.PeeringState.INTERNAL && peering.name().equals(vn.getAzurePeeringConnectionId())) {
                    newVN.setPeeringState(VirtualNetwork.PeeringState.INTERNAL);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Creates both directions, FM side first. If detectPeering finds the FM-side direction, the
     * method returns without creating the VNet-side direction. The FM side uses the network's
     * account with the tenant's subscription; the VNet side uses the network's account alone. The
     * recorded name is the one returned for the VNet side, for example 'dssPeer-vn-abc-to-fmNet'
     * when it is newly created.
     */
    private void createPeering(Tenant tenant, CloudAccount networkCloudAccount, Network dssVnet, VirtualNetwork newVN) throws Exception {
        if (detectPeering(tenant, networkCloudAccount, dssVnet, newVN)) {
            return;
        }

        FMSettings settings = FMApp.getFMSettingsUnsafe();
        Network fmVnet = clientService.getAzureClient(tenant.getVirtualCloudAccount(settings))
                .networks()
                .getById(settings.azureSettings.vnetId);
        Peering peeringFromFM =
                new Peering()
                        .withCloudAccount(networkCloudAccount)
                        .withSubscription(tenant.getAzureSubscription())
                        .withLocalNetwork(fmVnet)
                        .withRemoteNetwork(dssVnet);
        // Its returned name is not kept; only the VNet-side name is stored on newVN.
        peeringFromFM.createIfNotExists();

        // If the VNet-side peering fails, the FM side is removed and the exception is
        // rethrown. The VN then keeps the peering fields it had before the call. A failure of that
        // delete does propagate.
        try {
            Peering peeringToFM =
                    new Peering()
                            .withCloudAccount(networkCloudAccount)
                            .withLocalNetwork(dssVnet)
                            .withRemoteNetwork(fmVnet);
            String peering = peeringToFM.createIfNotExists();
            newVN.setAzurePeeringConnectionId(peering);
            newVN.setPeeringState(VirtualNetwork.PeeringState.INTERNAL);
        } catch (Exception exc) {
            peeringFromFM.delete();
            throw exc;
        }
    }

    /**
     * Removes both directions unless the FM-side name is shared. The name depends only on network
     * names, so two tenant networks that point at the same Azure VNet 'vn-abc' both map to
     * 'dssPeer-fmNet-to-vn-abc'. A count of 2 keeps the peering; a count of 0 or 1 lets deletion
     * go ahead.
     */
    private void deletePeering(Tenant tenant, CloudAccount networkCloudAccount, Network dssVnet) throws Exception {
        String name = getPeeringName(tenant, dssVnet);
        if (countPeerings(tenant, name) > 1) {
            logger.info("Peering is not deleted, as it's still in use.");
            return;
        }
        logger.info("Deleting peering for " + dssVnet.name());

        FMSettings settings = FMApp.getFMSettingsUnsafe();
        Network fmVnet = clientService.getAzureClient(tenant.getVirtualCloudAccount(settings))
                .networks()
                .getById(settings.azureSettings.vnetId);

        // The FM-side direction is deleted with the tenant's virtual account and no subscription
        // override, and the VNet side with the network's account. Each delete is skipped when its
        // direction is already gone.
        new Peering()
                .withCloudAccount(tenant.getVirtualCloudAccount(settings))
                .withLocalNetwork(fmVnet)
                .withRemoteNetwork(dssVnet)
                .delete();

        new Peering()
                .withCloudAccount(networkCloudAccount)
                .withLocalNetwork(dssVnet)
                .withRemoteNetwork(fmVnet)
                .delete();
    }

    /**
     * Builds the FM-side name and fetches the FM VNet on every call. No account is set on the
     * Peering because getPeeringName makes no Azure call.
     */
    private String getPeeringName(Tenant tenant, Network dssVnet) {
        FMSettings settings = FMApp.getFMSettingsUnsafe();
        Network fmVnet = clientService.getAzureClient(tenant.getVirtualCloudAccount(settings))
                .networks()
                .getById(settings.azureSettings.vnetId);
        return new Peering()
                .withLocalNetwork(fmVnet)
                .withRemoteNetwork(dssVnet)
                .getPeeringName();

    }

    /**
     * Counts the tenant networks whose Azure VNet gives the same FM-side peering name. For each
     * entry it fetches that network and the FM VNet from Azure, so the cost grows with the number
     * of tenant networks.
     */
    private int countPeerings(Tenant tenant, String peeringName) {
        int count = 0;
        for (VirtualNetwork vn : VirtualNetworksService.getNetworks(tenant, dbService)) {
            CloudAccount cloudAccount = vn.getCloudAccountOrVirtualCloudAccount();
            Network network = clientService.getAzureClient(cloudAccount).networks().getById(vn.getAzureVnId());
            if (getPeeringName(tenant, network).equals(peeringName)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Azure security groups are left in place; the result is always an empty message list.
     */
    @Override
    public InfoMessage.InfoMessages deleteVirtualNetworkSecurityGroups(VirtualNetwork vn) {
        return new InfoMessage.InfoMessages();
    }

    /**
     * False only when the VN's Azure id string equals the FM VNet id from settings.
     */
    @Override
    public boolean needsPeering(String tenantId, VirtualNetwork vn) {
        FMSettings settings = FMApp.getFMSettingsUnsafe();
        String fmVnet = settings.azureSettings.vnetId;
        return !vn.getAzureVnId().equals(fmVnet);
    }

    /**
     * A null or an empty peering name both give Optional.empty.
     */
    @Override
    public Optional<String> getPeeringId(String tenantId, VirtualNetwork vn) {
        return StringUtils.isEmpty(vn.getAzurePeeringConnectionId()) ? Optional.empty() : Optional.of(vn.getAzurePeeringConnectionId());
    }

    /**
     * Suggests the VNet and subnet of the machine described by AzureInstanceMetadataReader. It
     * takes compute.resourceId, loads that virtual machine with the tenant's virtual account and
     * reads the primary IP configuration of its primary network interface. Only azureVNId and
     * azureSubnetName are filled in.
     */
    @Override
    public VirtualNetworkMetadata getDefaultCreationValues(String tenantId) {
        VirtualNetworkMetadata virtualNetworkMetadata = new VirtualNetworkMetadata();

        JSONObject instanceMetadata = AzureInstanceMetadataReader.getInstanceMetadata();
        String resourceId = instanceMetadata.getJSONObject("compute").getString("resourceId");

        Tenant tenant = dbService.getSingleResult(Tenant.class, "SELECT t FROM tenant t where t.id=?1", tenantId);
        assert tenant != null;
        CloudAccount cloudAccount = tenant.getVirtualCloudAccount(FMApp.getFMSettingsUnsafe());

        VirtualMachine virtualMachine = clientService.getAzureClient(cloudAccount).virtualMachines().getById(resourceId);
        NicIpConfiguration primaryIPConfiguration = virtualMachine.getPrimaryNetworkInterface().primaryIPConfiguration();

        virtualNetworkMetadata.azureVNId = primaryIPConfiguration.networkId();

        virtualNetworkMetadata.azureSubnetName = primaryIPConfiguration.subnetName();

        return virtualNetworkMetadata;
    }

    /**
     * Checks only settings that touch Azure: DNS zones when the strategy is
     * VN_SPECIFIC_CLOUD_DNS_SERVICE, and the second subnet when one is given. Blank zone ids are
     * skipped. Lookups use the account from getCloudAccountOrVirtualCloudAccount.
     */
    @Override
    public void validateSettings(VirtualNetwork vn, VirtualNetworkSettingsDTO dto) {
        CloudAccount account = vn.getCloudAccountOrVirtualCloudAccount();

        if (dto.dnsStrategy == VirtualNetwork.DNSStrategy.VN_SPECIFIC_CLOUD_DNS_SERVICE) {
            if (StringUtils.isNotBlank(dto.azureDnsZoneId)) {
                azureDNSService.checkIfZoneExist(account, dto.azureDnsZoneId, DNSService.ZoneType.PUBLIC);
            }
            if (StringUtils.isNotBlank(dto.azurePrivateDnsZoneId)) {
                azureDNSService.checkIfZoneExist(account, dto.azurePrivateDnsZoneId, DNSService.ZoneType.PRIVATE);
            }
        }

        // The second subnet is looked up in the subnet map of the VN's stored Azure network, as in
        // createUnmanagedVirtualNetwork.
        if (StringUtils.isNotEmpty(dto.azureSecondSubnet)) {
            Network network = clientService.getAzureClient(account).networks().getById(vn.getAzureVnId());
            Subnet secondSubnet = network.subnets().get(dto.azureSecondSubnet);
            if (secondSubnet == null) {
                throw new IllegalArgumentException("Second subnet not found: " + dto.azureSecondSubnet);
            }
        }

    }

    /**
     * Static logger used by the creation, deletion and peering methods; as a static field it is
     * set when the class loads, before any instance method runs.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.fm.cloud.azure.network");
}
