/*
 * Creates and registers the Azure networks that instances run in, either built here or supplied by
 * the caller. The managed path first reserves a unique CIDR with an early database row. It then
 * builds a security group in a new resource group and a one-subnet vnet over that CIDR, and peers
 * that vnet both ways with the FM server's own vnet through direct REST calls before completing
 * the row. The unmanaged path checks a caller-supplied vnet, subnet and optional resource group,
 * can add the same rule set to the subnet's existing security group, and stores one row. FM
 * settings supply the region, the FM vnet id and the FM server CIDR shared by both paths.
 */
package com.daltetra.fm.cloud.azure;

import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dss.shadelib.com.google.gson.JsonObject;
import com.daltetra.dss.shadelib.okhttp3.MediaType;
import com.daltetra.dss.shadelib.okhttp3.OkHttpClient;
import com.daltetra.dss.shadelib.okhttp3.Request;
import com.daltetra.dss.shadelib.okhttp3.RequestBody;
import com.daltetra.dss.shadelib.okhttp3.Response;
import com.daltetra.fm.cloud.CloudNetworkServiceInterface;
import com.daltetra.fm.cloud.CloudNetworkServiceUtils;
import com.daltetra.fm.cloud.VirtualNetworkMetadata;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.ProtoVirtualNetworkDTO;
import com.daltetra.fm.model.published.VirtualNetworkSettingsDTO;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.microsoft.azure.CloudException;
import com.microsoft.azure.management.compute.VirtualMachine;
import com.microsoft.azure.management.dns.DnsZone;
import com.microsoft.azure.management.network.Network;
import com.microsoft.azure.management.network.NetworkSecurityGroup;
import com.microsoft.azure.management.network.NicIPConfiguration;
import com.microsoft.azure.management.network.SecurityRuleProtocol;
import com.microsoft.azure.management.network.Subnet;
import com.microsoft.azure.management.resources.fluentcore.arm.Region;

import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class creates a vnet for an instance on Azure.
 * The connectivity-related code is in AzureClientService.
 */
public class AzureCloudNetworkService implements CloudNetworkServiceInterface {
    /**
     * Supplies Azure clients and tokens for a tenant's resources (the DSS side) and, separately,
     * for the FM server's own resources and vnet.
     */
    @Autowired
    private AzureClientService clientService;

    @Autowired
    private DatabaseAccessService dbService;

    /**
     * Name prefixes for created Azure resources; the resource group, subnet and security group
     * names get an 8-character generated suffix, while peering names append the two vnet names.
     */
    private static final String resourceGroupPrefix = "dssRG-";
    private static final String subnetPrefix = "dssSubnet-";
    private static final String securityGroupPrefix = "dssSG-";
    private static final String peeringPrefix = "dssPeer-";


    /** Helper to peer 2 vnets together
     *  Uses the REST API directly so that a token for each side
     *  can be sent, which is needed when the vnets belong to 2 tenants.
     */
    class Peering {
        /**
         * All four fields must be set through the with-methods before create(), since generateBody
         * reads remoteNetwork and create reads localNetwork and both tokens.
         */
        Network localNetwork, remoteNetwork;
        String localToken, remoteToken;

        public Peering withLocalNetwork(Network net) { this.localNetwork = net; return this; }
        public Peering withRemoteNetwork(Network net) { this.remoteNetwork = net; return this; }
        public Peering withLocalToken(String token) { this.localToken = token; return this; }
        public Peering withRemoteToken(String token) { this.remoteToken = token; return this; }

        /**
         * Builds the peering body {"properties":{...,"remoteVirtualNetwork":{"id":<remote vnet
         * id>}}}, enabling only direct access between the two vnets; forwarded traffic and gateway
         * transit or use are all turned off.
         */
        private String generateBody() {
            JsonObject remoteVirtualNetworkJSON= new JsonObject();
            remoteVirtualNetworkJSON.addProperty("id", remoteNetwork.id());

            JsonObject propertiesJSON= new JsonObject();
            propertiesJSON.addProperty("allowVirtualNetworkAccess", true);
            propertiesJSON.addProperty("allowForwardedTraffic", false);
            propertiesJSON.addProperty("allowGatewayTransit", false);
            propertiesJSON.addProperty("useRemoteGateways", false);
            propertiesJSON.add("remoteVirtualNetwork", remoteVirtualNetworkJSON);

            JsonObject json = new JsonObject();
            json.add("properties", propertiesJSON);

            return json.toString();
        }

        public void create() throws Exception {
            // Example: local vnet fmnet and remote vn-ab12 give dssPeer-fmnet-to-vn-ab12, so the
            // two peerings made for one pair get distinct names because the name carries the
            // direction.
            String peeringName = peeringPrefix + localNetwork.name() + "-to-" + remoteNetwork.name();
            // The local vnet's resource id is a path beginning with /subscriptions/, so appending
            // it to the management host gives the peering resource under that vnet; PUT creates or
            // updates it, the bearer token authorizes on the local side and the auxiliary header
            // carries the remote side's token.
            Request request = new Request.Builder()
                .url(String.format("https://management.azure.com%s/virtualNetworkPeerings/%s?api-version=2018-06-01",
                        localNetwork.id(),
                        peeringName))
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer " + localToken)
                .addHeader("x-ms-authorization-auxiliary", "Bearer " + remoteToken)
                .put(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), generateBody()))
                .build();

            // A new client is built for each call; execute() blocks until the response arrives and
            // throws IOException on a network failure.
            Response response = (new OkHttpClient()).newCall(request).execute();

            // Any non-2xx status becomes a generic Exception with code and reason phrase, which
            // ends createManagedVirtualNetwork before its final database commit.
            if (!response.isSuccessful()) {
                throw new Exception("Peering " + peeringName + " failed with code " + response.code() + " and message " + response.message());
            }
        }
    }

    /**
     * The log tail builder is not used; the call goes straight to the two-argument overload, and
     * the unmanaged override below does the same.
     */
    @Override
    public VirtualNetwork createManagedVirtualNetwork(String tenantId, ProtoVirtualNetworkDTO protoVirtualNetworkDTO, DKUtils.SmartLogTailBuilder smartLogTail) throws Exception {
        return createManagedVirtualNetwork(tenantId, protoVirtualNetworkDTO);
    }

    @Override
    public VirtualNetwork createUnmanagedVirtualNetwork(String tenantId, ProtoVirtualNetworkDTO input, DKUtils.SmartLogTailBuilder smartLogTail) {
        return createUnmanagedVirtualNetwork(tenantId, input);
    }

    /**
     * The peerings this service creates are not recorded on the network (no peering id, no INTERNAL
     * state), so there is nothing recorded to remove and nothing is deleted in Azure.
     */
    @Override
    public InfoMessage.InfoMessages deleteVirtualNetwork(VirtualNetwork vn, boolean deletePeering) {
        return new InfoMessage.InfoMessages();
    }

    /**
     * Peering is needed for any network except the FM server's own vnet, found by comparing the
     * stored Azure vnet id with the configured one; tenantId plays no part.
     */
    @Override
    public boolean needsPeering(String tenantId, VirtualNetwork vn) {
        FMSettings settings = FMApp.getFMSettingsUnsafe();
        String fmVnet = settings.azureSettings.vnetId;
        return !vn.getAzureVnId().equals(fmVnet);
    }

    @Override
    public Optional<String> getPeeringId(String tenantId, VirtualNetwork vn) {
        // A null or empty stored peering connection id gives Optional.empty().
        return StringUtils.isEmpty(vn.getAzurePeeringConnectionId()) ? Optional.empty() : Optional.of(vn.getAzurePeeringConnectionId());
    }

    public VirtualNetwork createManagedVirtualNetwork(String tenantId, ProtoVirtualNetworkDTO protoVirtualNetworkDTO) throws Exception {
        String rgName = resourceGroupPrefix + SecretKeyGenerator.generate(8);
        String subnetName = subnetPrefix + SecretKeyGenerator.generate(8);
        String securityGroupName = securityGroupPrefix + SecretKeyGenerator.generate(8);
        // vnetId is both the database id and the Azure vnet name: vn- followed by 12 generated
        // characters.
        String vnetId = "vn-" + SecretKeyGenerator.generate(12);

        // Create vnet in DB as soon as possible (before creating Azure vnet) to avoid collisions with other CIDRs
        String cidr = CloudNetworkServiceUtils.findUniqueCIDR(dbService);
        // The assert checks only when JVM assertions are enabled; otherwise a missing tenant goes
        // on as null.
        final Tenant tenant = dbService.getSingleResult(Tenant.class, "SELECT t FROM tenant t where t.id=?1", tenantId);
        assert tenant != null;

        // This transaction commits a row holding only id, CIDR and tenant, so the range counts as
        // taken at once; if any later step throws, that row stays as committed here, because the
        // second transaction never reaches its commit.
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            VirtualNetwork newVN = new VirtualNetwork();
            newVN.setId(vnetId);
            newVN.setManagedCidr(cidr);
            newVN.setTenant(tenant);
            rwt.getThreadEM().persist(newVN);
            rwt.commit();
        }

        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            // The row is reloaded inside the new transaction; label and description set here, like
            // the Azure fields below, are saved only by the commit at the end, after every Azure
            // step returned.
            VirtualNetwork newVN = dbService.getThreadEM().find(VirtualNetwork.class, vnetId);
            newVN.setLabel(protoVirtualNetworkDTO.label);
            newVN.setDescription(protoVirtualNetworkDTO.description);

            // Order matters below: creating the security group also creates resource group rgName,
            // which the vnet definition then needs to exist; the vnet's only subnet spans the
            // whole CIDR and carries this security group.
            FMSettings settings = FMApp.getFMSettingsUnsafe();

            // Create security group. RG will be automatically created
            NetworkSecurityGroup.DefinitionStages.WithCreate nsgWithCreate =
                clientService.getDSSNetworkSecurityGroupsClient(tenant)
                        .define(securityGroupName)
                        .withRegion(Region.fromName(settings.azureSettings.regionId))
                        .withNewResourceGroup(rgName);

            // Ingress rules
            switch (protoVirtualNetworkDTO.mode) {
                // EXISTING_MULTITENANT_PUBLIC_IP opens only TCP 22 (SSH) from the FM server CIDR,
                // and only when allowIngressSSH is set; EXISTING_MONOTENANT falls through to
                // FM_MANAGED, and both always open 22, 80 and 443. A mode not listed adds no
                // ingress rule.
                case EXISTING_MULTITENANT_PUBLIC_IP:
                    if (protoVirtualNetworkDTO.allowIngressSSH) {
                        nsgWithCreate = nsgWithCreate
                                .defineRule("FMtoDSSinstances")
                                    .allowInbound()
                                    .fromAddress(settings.azureSettings.fmServerCIDR).fromAnyPort()
                                    .toAnyAddress()
                        .toPortRanges("22")
                                    .withProtocol(SecurityRuleProtocol.TCP)
                                    .withPriority(100)
                                .attach();
                    }
                    break;

                case EXISTING_MONOTENANT:
                case FM_MANAGED:
                    nsgWithCreate = nsgWithCreate
                            .defineRule("FMtoDSSinstances")
                            .allowInbound()
                            .fromAddress(settings.azureSettings.fmServerCIDR).fromAnyPort()
                            .toAnyAddress()
                .toPortRanges("22", "80", "443")
                            .withProtocol(SecurityRuleProtocol.TCP)
                            .withPriority(100)
                            .attach()
                    ;
                    break;
            }

            // Egress rules
            switch (protoVirtualNetworkDTO.mode) {
                // All three listed modes get the same outbound rule to the FM server CIDR on any
                // port and protocol; a mode not listed gets none.
                case EXISTING_MULTITENANT_PUBLIC_IP:
                case EXISTING_MONOTENANT:
                case FM_MANAGED:
                    nsgWithCreate = nsgWithCreate
                            .defineRule("DSSinstancesToFM")
                                .allowOutbound()
                                .fromAnyAddress().fromAnyPort()
                                .toAddress(settings.azureSettings.fmServerCIDR).toAnyPort()
                                .withAnyProtocol()
                                .withPriority(100)
                            .attach()
                    ;
            }

            // Handle egress internet
            switch (protoVirtualNetworkDTO.internetAccessMode) {
                // Azure evaluates lower priority numbers first, so the FM server rules at 100 are
                // matched before these internet rules at 101; inbound and outbound rules may share
                // a priority because they apply to different directions.
                case NO:
                    nsgWithCreate = nsgWithCreate
                            .defineRule("DenyInternetInbound")
                                .denyInbound()
                                .fromAddress("INTERNET").fromAnyPort()
                                .toAnyAddress().toAnyPort()
                                .withAnyProtocol()
                                .withPriority(101)
                            .attach()
                            .defineRule("DenyInternetOutbound")
                                .denyOutbound()
                                .fromAnyAddress().fromAnyPort()
                                .toAddress("INTERNET").toAnyPort()
                                .withAnyProtocol()
                                .withPriority(101)
                            .attach()
                    ;
                    break;

                // Inbound traffic from Azure's INTERNET service tag is denied, while outbound
                // traffic to it is allowed on any port and protocol.
                case EGRESS_ONLY:
                    nsgWithCreate = nsgWithCreate
                            .defineRule("DenyInternetInbound")
                                .denyInbound()
                                .fromAddress("INTERNET").fromAnyPort()
                                .toAnyAddress().toAnyPort()
                                .withAnyProtocol()
                                .withPriority(101)
                            .attach()
                            .defineRule("AllowInternetOutbound")
                                .allowOutbound()
                                .fromAnyAddress().fromAnyPort()
                                .toAddress("INTERNET").toAnyPort()
                                .withAnyProtocol()
                                .withPriority(101)
                            .attach()
                    ;
                    break;

                // Inbound from the internet is allowed only for TCP 80 and 443, outbound is open;
                // an internetAccessMode not listed adds no internet rules at all.
                case YES:
                    nsgWithCreate = nsgWithCreate
                            .defineRule("AllowInternetInbound")
                                .allowInbound()
                                .fromAddress("INTERNET").fromAnyPort()
                                .toAnyAddress()
                                .toPortRanges("80", "443")
                                .withProtocol(SecurityRuleProtocol.TCP)
                                .withPriority(101)
                            .attach()
                            .defineRule("AllowInternetOutbound")
                                .allowOutbound()
                                .fromAnyAddress().fromAnyPort()
                                .toAddress("INTERNET").toAnyPort()
                                .withAnyProtocol()
                                .withPriority(101)
                            .attach()
                    ;
                    break;
            }

            // Create security group
            NetworkSecurityGroup networkSecurityGroup = nsgWithCreate.create();

            // Create dss-vnet
            Network dss_vnet = clientService.getDSSNetworksClient(tenant)
                    .define(vnetId)
                    .withRegion(Region.fromName(settings.azureSettings.regionId))
                    .withExistingResourceGroup(rgName)
                    .withAddressSpace(cidr)
                    .defineSubnet(subnetName)
                        .withAddressPrefix(cidr)
                        .withExistingNetworkSecurityGroup(networkSecurityGroup)
                    .attach()
                    .create()
            ;

            // Retrieve fm-vnet
            Network fm_vnet = clientService.getFMNetworksClient().getById(settings.azureSettings.vnetId);

            // Peer vnet to fm-vnet
            //
            // Note:
            // Azure does not allow arbitrary network topology, only directly peered (not transitive) vnets can talk to each other.
            // This means that if we want every dss-instances to be able to reach the fm-instance and every dss-instance
            // we need to have a vnet per tenant + direct peering of each vnet with the fm-vnet.

            // Generate tokens for both tenants
            String fmToken = clientService.generateFMToken();
            // Both tokens are fetched before either peering; each peering sends its local side's
            // token as bearer and the other as auxiliary, so the two calls swap roles.
            String dssToken = clientService.generateDSSToken(tenant);


            // Peer fm && dss vnets
            new Peering()
                    .withLocalNetwork(fm_vnet).withLocalToken(fmToken)
                    .withRemoteNetwork(dss_vnet).withRemoteToken(dssToken)
                    .create();

            // Azure peerings are per-vnet resources and traffic flows only once both directions
            // exist, so the reverse peering from the instance vnet is also created; if this call
            // fails, the first peering stays in Azure.
            new Peering()
                    .withLocalNetwork(dss_vnet).withLocalToken(dssToken)
                    .withRemoteNetwork(fm_vnet).withRemoteToken(fmToken)
                    .create();

            // Finish db tx
            newVN.setMode(VirtualNetwork.VirtualNetworkMode.FM_MANAGED);
            // The stored Azure vnet id is the full resource id returned by Azure, while the subnet
            // is recorded by name.
            newVN.setAzureRgName(rgName);
            newVN.setAzureVnId(dss_vnet.id());
            newVN.setAzureSubnet(subnetName);

            rwt.getThreadEM().persist(newVN);
            rwt.commit();

            return newVN;
        }
    }

    /**
     * This function could arguably be moved to AzureClientService.
     */
    public VirtualNetwork createUnmanagedVirtualNetwork(String tenantId, ProtoVirtualNetworkDTO input)  {
        Tenant tenant = dbService.getSingleResult(Tenant.class, "SELECT t FROM tenant t where t.id=?1", tenantId);
        assert tenant != null;

        // A caller-supplied forcedID is used unchanged as the database id; otherwise vn- plus 12
        // generated characters is used, and in this path the id names no Azure resource.
        String id = input.forcedID != null ? input.forcedID : "vn-" + SecretKeyGenerator.generate(12);

        // Fetch vnet
        Network network = clientService.getDSSNetworksClient(tenant).getById(input.azureVnId);
        // A null result stops creation with IllegalArgumentException before anything in Azure or
        // the database is changed.
        if (network == null) {
            throw new IllegalArgumentException("VNet not found: " + input.azureVnId);
        }

        // Fetch subnet
        Subnet subnet = network.subnets().get(input.azureSubnetId);
        // The subnet is looked up by the given key in the network's subnet map; a missing entry
        // also stops creation here.
        if (subnet == null) {
            throw new IllegalArgumentException("Subnet not found: " + input.azureSubnetId);
        }

        // If RG is not empty: check if it exists
        if (StringUtils.isNotBlank(input.azureRgNameForCreatedResources)) {
            // The check uses the FM server's own Azure client, not the tenant's; a blank value
            // skips it yet is still stored, and a CloudException during the check is rethrown as
            // IllegalArgumentException with the cause kept.
            try {
                if (!clientService.getFMHostingAzure().resourceGroups().contain(input.azureRgNameForCreatedResources)) {
                    throw new IllegalArgumentException("Resource group not found: " + input.azureRgNameForCreatedResources);
                }
            } catch (CloudException e) {
                throw new IllegalArgumentException("Failed to check existence of resource group " + input.azureRgNameForCreatedResources, e);
            }
        }

        // Update security groups
        if (input.azureAutoUpdateSecurityGroups) {
            // Rules go onto the security group already bound to the subnet and no group is
            // created, so a subnet without one fails here when auto-update is requested.
            NetworkSecurityGroup nsg = subnet.getNetworkSecurityGroup();

            if (nsg == null) {
                throw new IllegalArgumentException("Subnet " + input.azureSubnetId + " has no security group, can't update security group settings");
            }

            // Every rule defined below accumulates on this update object and nothing reaches Azure
            // until apply().
            NetworkSecurityGroup.Update nsgUpdate = nsg.update();

            FMSettings settings = FMApp.getFMSettingsUnsafe();
            // Same rule set and priorities as the managed path, so both kinds of network end up
            // with the same FM server and internet rules for a given mode.
            switch (input.mode) {
                case EXISTING_MULTITENANT_PUBLIC_IP:
                    if (input.allowIngressSSH) {
                        nsgUpdate.defineRule("FMtoDSSinstances")
                                .allowInbound()
                                .fromAddress(settings.azureSettings.fmServerCIDR).fromAnyPort()
                                .toAnyAddress()
                                .toPortRanges("22")
                                .withProtocol(SecurityRuleProtocol.TCP)
                                .withPriority(100)
                                .attach();
                    }
                    break;
                case EXISTING_MONOTENANT:
                case FM_MANAGED:
                    nsgUpdate
                            .defineRule("FMtoDSSinstances")
                            .allowInbound()
                            .fromAddress(settings.azureSettings.fmServerCIDR).fromAnyPort()
                            .toAnyAddress()
                            .toPortRanges("22", "80", "443")
                            .withProtocol(SecurityRuleProtocol.TCP)
                            .withPriority(100)
                            .attach();
            }

            switch (input.mode) {
                case EXISTING_MULTITENANT_PUBLIC_IP:
                case EXISTING_MONOTENANT:
                case FM_MANAGED:
                    nsgUpdate
                            .defineRule("DSSinstancesToFM")
                            .allowOutbound()
                            .fromAnyAddress().fromAnyPort()
                            .toAddress(settings.azureSettings.fmServerCIDR).toAnyPort()
                            .withAnyProtocol()
                            .withPriority(100)
                            .attach();
            }

            // Handle egress internet
            switch (input.internetAccessMode) {
                case NO:
                    nsgUpdate
                            .defineRule("DenyInternetInbound")
                            .denyInbound()
                            .fromAddress("INTERNET").fromAnyPort()
                            .toAnyAddress().toAnyPort()
                            .withAnyProtocol()
                            .withPriority(101)
                            .attach()
                            .defineRule("DenyInternetOutbound")
                            .denyOutbound()
                            .fromAnyAddress().fromAnyPort()
                            .toAddress("INTERNET").toAnyPort()
                            .withAnyProtocol()
                            .withPriority(101)
                            .attach();
                    break;

                case EGRESS_ONLY:
                    nsgUpdate
                            .defineRule("DenyInternetInbound")
                            .denyInbound()
                            .fromAddress("INTERNET").fromAnyPort()
                            .toAnyAddress().toAnyPort()
                            .withAnyProtocol()
                            .withPriority(101)
                            .attach()
                            .defineRule("AllowInternetOutbound")
                            .allowOutbound()
                            .fromAnyAddress().fromAnyPort()
                            .toAddress("INTERNET").toAnyPort()
                            .withAnyProtocol()
                            .withPriority(101)
                            .attach();
                    break;

                case YES:
                    nsgUpdate
                            .defineRule("AllowInternetInbound")
                            .allowInbound()
                            .fromAddress("INTERNET").fromAnyPort()
                            .toAnyAddress()
                            .toPortRanges("80", "443")
                            .withProtocol(SecurityRuleProtocol.TCP)
                            .withPriority(101)
                            .attach()
                            .defineRule("AllowInternetOutbound")
                            .allowOutbound()
                            .fromAnyAddress().fromAnyPort()
                            .toAddress("INTERNET").toAnyPort()
                            .withAnyProtocol()
                            .withPriority(101)
                            .attach();
                    break;
            }

            // Sends all accumulated rules in one update; it runs before the database write, so a
            // failed update leaves no row behind.
            nsgUpdate.apply();
        }

        // Unlike the managed path, no managed CIDR is set and the row is written in a single
        // transaction, only after all Azure checks and updates succeeded.
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            VirtualNetwork newVN = new VirtualNetwork();

            newVN.setId(id);
            newVN.setMode(input.mode);
            newVN.setLabel(input.label);
            newVN.setDescription(input.description);
            newVN.setTenant(tenant);
            newVN.setAzureVnId(input.azureVnId);
            newVN.setAzureSubnet(input.azureSubnetId);
            // azureRgName records the vnet's own resource group, while the input group, possibly
            // blank, is kept separately as the group for created resources.
            newVN.setAzureRgName(network.resourceGroupName());
            newVN.setAzureRgNameForCreatedResources(input.azureRgNameForCreatedResources);

            rwt.getThreadEM().persist(newVN);
            rwt.commit();

            return newVN;
        }
    }

    /**
     * Returns no messages and removes nothing; rules added by createUnmanagedVirtualNetwork stay
     * on the subnet's security group.
     */
    @Override
    public InfoMessage.InfoMessages deleteVirtualNetworkSecurityGroups(VirtualNetwork vn) {
        return new InfoMessage.InfoMessages();
    }

    /**
     * Note that this function does not guarantee that the vnet is "unmanaged":
     * it only returns the vnet and subnet of the VM this code runs on.
     */
    @Override
    public VirtualNetworkMetadata getDefaultCreationValues(String tenantId) {
        // Reads this machine's Azure instance metadata and takes compute.resourceId from it;
        // org.json throws JSONException if either key is missing.
        VirtualNetworkMetadata virtualNetworkMetadata = new VirtualNetworkMetadata();

        // Get current VM metadata
        JSONObject instanceMetadata = AzureInstanceMetadataReader.getInstanceMetadata();

        // Get current VM representation
        String resourceId = instanceMetadata.getJSONObject("compute").getString("resourceId");
        final Tenant tenant = dbService.getSingleResult(Tenant.class, "SELECT t FROM tenant t where t.id=?1", tenantId);
        assert tenant != null;

        // The VM is loaded through the tenant's client, not the FM client, so its id must be
        // reachable with that tenant's credentials.
        VirtualMachine virtualMachine = clientService.getDSSVirtualMachinesClient(tenant).getById(resourceId);

        NicIPConfiguration primaryIPConfiguration = virtualMachine
                .getPrimaryNetworkInterface()
                .primaryIPConfiguration();

        // The reported vnet is a full resource id while the subnet is reported by name, matching
        // how createUnmanagedVirtualNetwork stores its input.
        virtualNetworkMetadata.azureVNId = primaryIPConfiguration.networkId();
        virtualNetworkMetadata.azureSubnetName = primaryIPConfiguration.subnetName();

        return virtualNetworkMetadata;
    }

    @Override
    public void validateSettings(VirtualNetwork vn, VirtualNetworkSettingsDTO dto) {
        // Only the VN-specific DNS strategy is checked, and the zone id must resolve through the
        // tenant's client; other strategies pass without any Azure call.
        if (dto.dnsStrategy == VirtualNetwork.DNSStrategy.VN_SPECIFIC_CLOUD_DNS_SERVICE) {
            DnsZone dnsZone = clientService.getDSSDnsZonesClient(vn.getTenant()).getById(dto.azureDnsZoneId);
            if (dnsZone == null) {
                throw new ApplicativeException("Invalid DNS Zone Identifier", "The DNS zone '" + dto.azureDnsZoneId + "' cannot be retrieved.");
            }
        }
    }

}
