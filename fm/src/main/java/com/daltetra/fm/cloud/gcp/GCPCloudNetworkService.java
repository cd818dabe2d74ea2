/*
 * Implements the Google Cloud side of the virtual-network interface: it creates managed networks
 * or registers existing ones, keeps their peering with the FM's own network, deletes that peering
 * and checks DNS settings. Both create methods resolve a tenant, a network project and a Compute
 * client, then store a VirtualNetwork row holding the project, network, subnetwork and region. A
 * peering has two halves, one declared on each network. createPeering and deletePeering handle
 * both halves, and detectPeering recognises a peering that already exists. getFMNetwork, which
 * reads settings and falls back to instance metadata, supplies the FM end for every peering call.
 */
package com.daltetra.fm.cloud.gcp;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dss.shadelib.com.google.common.base.Joiner;
import com.daltetra.fm.cloud.CloudNetworkServiceInterface;
import com.daltetra.fm.cloud.CloudNetworkServiceUtils;
import com.daltetra.fm.cloud.VirtualNetworkMetadata;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.compute.Compute;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.compute.ComputeRequest;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.compute.model.Firewall;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.compute.model.Network;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.compute.model.NetworkPeering;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.compute.model.NetworkRoutingConfig;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.compute.model.NetworksAddPeeringRequest;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.compute.model.NetworksRemovePeeringRequest;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.compute.model.Subnetwork;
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
import com.google.common.collect.Lists;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.springframework.beans.factory.annotation.Autowired;

public class GCPCloudNetworkService implements CloudNetworkServiceInterface {

    /**
     * Used for tenant lookups, the read-write transactions that store VirtualNetwork rows, and the
     * tenant network lists scanned for peerings.
     */
    @Autowired
    private DatabaseAccessService dbService;

    /**
     * Builds the Compute client for a given cloud account. Each method asks for a fresh one rather
     * than keeping one in a field.
     */
    @Autowired
    private GCPClientService clientService;

    /**
     * Resolves an explicit account id to a CloudAccount for the tenant when the input names one.
     */
    @Autowired
    private CloudAccountsService cloudAccountsService;
    
    /**
     * Used only by validateSettings to check that the given Cloud DNS zones exist.
     */
    @Autowired
    private GCPDNSService gcpdnsService;

    /**
     * Runs in order: store a row, create the network, create the subnet, save the row, peer with
     * the FM network, save again, then optionally add an SSH firewall rule. Only the network and
     * subnet steps have cleanup on failure.
     */
    @Override
    public VirtualNetwork createManagedVirtualNetwork(String tenantId, ProtoVirtualNetworkDTO input, DKUtils.SmartLogTailBuilder smartLogTail) throws Exception {
        // The assert only fires when assertions are enabled. Otherwise a missing tenant fails at
        // the first use of tenant below.
        Tenant tenant = dbService.getSingleResult(Tenant.class, "SELECT t FROM tenant t where t.id=?1", tenantId);
        assert tenant != null;
        final FMSettings settings = FMApp.getFMSettingsUnsafe();
        String networkProjectId = GCPUtils.getNetworkProjectId(input.gcpProjectId, tenant, settings);
        String zone = settings.gcpSettings.zone;
        Compute apiClient = clientService.getAPIClient(tenant.getVirtualCloudAccount(settings));
        // The region is looked up from the configured FM zone, so the new subnet is created in the
        // FM's region.
        String region = GCPUtils.getRegionOfZone(networkProjectId, zone, apiClient);

        // Create managed VN, with a new unused CIDR
        String cidr = CloudNetworkServiceUtils.findUniqueCIDR(dbService);
        // An explicit account id is looked up through the accounts service; without one, the
        // tenant's virtual cloud account is used.
        CloudAccount cloudAccount = input.accountId != null ? cloudAccountsService.getAccountMandatory(tenant, input.accountId) : tenant.getVirtualCloudAccount(settings);
        // The id also serves as the GCP network name, for example "vn-" followed by twelve
        // lowercased generated characters.
        String id = "vn-" + SecretKeyGenerator.generate(12).toLowerCase();
        // The row is committed before any cloud call; if creating the network or subnet throws
        // later, it is removed again.
        try(DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            VirtualNetwork newVN = new VirtualNetwork();
            newVN.setId(id);
            newVN.setManagedCidr(cidr);
            // The account is stored on the row only for a non-empty id. The virtual account from
            // the fallback is used for calls but is not recorded.
            if (StringUtils.isNotEmpty(input.accountId)) {
                newVN.setCloudAccount(cloudAccount);
            }
            newVN.setTenant(tenant);
            // This first commit writes the chosen CIDR to the database before any cloud resource
            // exists.
            rwt.getThreadEM().persist(newVN);
            rwt.commit();
        }

        String networkUrl = String.format("projects/%s/global/networks/%s", networkProjectId, id);
        VirtualNetwork newVN;
        try(DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            // The row is reloaded inside the new transaction, so the changes below apply to a
            // managed entity.
            newVN = dbService.getThreadEM().find(VirtualNetwork.class, id);
            newVN.setLabel(input.label);
            newVN.setDescription(input.description);
            newVN.setMode(VirtualNetwork.VirtualNetworkMode.FM_MANAGED);
            String networkId = id;
            // Subnet names add the region to the network name, for example network "vn-abc" in
            // region "europe-west1" gives subnet "vn-abc-europe-west1".
            String subnetworkId = id + "-" + region;
            newVN.setGcpProjectId(networkProjectId);
            newVN.setGcpNetwork(networkId);
            newVN.setGcpSubnetwork(subnetworkId);
            newVN.setGcpRegion(region);

            // Prepare network object
            Network network = new Network()
                    .setName(networkId)
                    .setAutoCreateSubnetworks(false)
                    .setRoutingConfig(new NetworkRoutingConfig().setRoutingMode("REGIONAL"));

            // First step of job is launched, network creation
            Compute.Networks.Insert insertNetwork;
            // The progress state covers only building the request; the wait for the operation
            // happens after the state is closed.
            try(FutureProgress.AutocloseableFutureProgressState networkStep = FutureProgress.pushAutoCloseableState("Creating network")) {
                insertNetwork = apiClient.networks().insert(networkProjectId, network);
            }
            // The subnet insert below refers to the network by URL, so it has to wait until this
            // operation has finished.
            GCPUtils.waitForOperationOrThrow(insertNetwork, networkProjectId, apiClient);

            // Prepare subnetwork object
            Subnetwork subnetwork = new Subnetwork()
                    .setName(subnetworkId)
                    .setRegion(region)
                    .setNetwork(networkUrl)
                    .setIpCidrRange(cidr);

            // Second step of job is launched, subnetwork creation
            Compute.Subnetworks.Insert insertSubnetwork;
            try(FutureProgress.AutocloseableFutureProgressState networkStep = FutureProgress.pushAutoCloseableState("Creating subnet")) {
                insertSubnetwork = apiClient.subnetworks().insert(networkProjectId, region, subnetwork);
            }
            FutureProgress.updateState(1);
            GCPUtils.waitForOperationOrThrow(insertSubnetwork, networkProjectId, apiClient);
            rwt.getThreadEM().persist(newVN);
            rwt.commit();
        } catch (Exception e) {
            try (DatabaseAccessService.ReadWriteTransaction cleanup = dbService.rwTransaction()) {
                VirtualNetwork orphan = cleanup.getThreadEM().find(VirtualNetwork.class, id);
                if (orphan != null) {
                    cleanup.getThreadEM().remove(orphan);
                }
                cleanup.commit();
            }
            throw e;
        }
        // Third step of job is launched, peering
        try(FutureProgress.AutocloseableFutureProgressState peeringStep = FutureProgress.pushAutoCloseableState("Creating peering")) {
            // Runs after the commit above; the peering id and state it sets on newVN are saved
            // in the transaction below.
            createPeering(apiClient, networkProjectId, id, newVN);
        }
        // After the earlier commit newVN is detached, so merge returns a managed copy; reassigning
        // it means the caller receives that copy.
        try(DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            newVN = rwt.getThreadEM().merge(newVN);
            rwt.commit();
        }

        // Fourth step of job is launched, firewall rules
        FutureProgress.updateState(2);
        // The rule admits TCP port 22 from every IPv4 address, at priority 1000, under the name
        // "allow-ssh-" plus the VN id.
        if (input.allowIngressSSH) {
            Firewall rule = new Firewall()
                    .setName("allow-ssh-" + id)
                    .setNetwork(networkUrl)
                    .setDirection("INGRESS")
                    .setPriority(1000)
                    .setAllowed(Lists.newArrayList(new Firewall.Allowed().setIPProtocol("tcp").setPorts(Lists.newArrayList("22"))))
                    .setSourceRanges(Lists.newArrayList("0.0.0.0/0"));
            Compute.Firewalls.Insert insertRule = apiClient.firewalls().insert(networkProjectId, rule);
            // Unlike the network and subnet steps, this wait uses GCPUtils.waitForOperation rather
            // than its OrThrow variant.
            GCPUtils.waitForOperation(insertRule, networkProjectId, apiClient);
        }

        return newVN;
    }

    /**
     * Registers a network and subnetwork that already exist. No row is written until every cloud
     * check and peering step has succeeded.
     */
    @Override
    public VirtualNetwork createUnmanagedVirtualNetwork(String tenantId, ProtoVirtualNetworkDTO input, DKUtils.SmartLogTailBuilder smartLogTail) throws Exception {
        // A forced id from the input takes precedence over a generated "vn-" id.
        String id = input.forcedID != null ? input.forcedID : "vn-" + SecretKeyGenerator.generate(12).toLowerCase();
        Tenant tenant = dbService.getSingleResult(Tenant.class, "SELECT t FROM tenant t where t.id=?1", tenantId);
        CloudAccount cloudAccount = input.accountId != null ? cloudAccountsService.getAccountMandatory(tenant, input.accountId) : tenant.getVirtualCloudAccount(FMApp.getFMSettingsUnsafe());

        final FMSettings settings = FMApp.getFMSettingsUnsafe();
        String networkProjectId = GCPUtils.getNetworkProjectId(input.gcpProjectId, tenant, settings);
        String gcpRegion = null;
        try {
            // The subnet's region is not supplied by the caller. Instead, each subnetwork self
            // link of the named network is matched, and the region comes from the link whose name
            // equals the requested subnet. Without a break, the last match wins.
            final Network network = clientService.getAPIClient(cloudAccount).networks().get(networkProjectId, input.gcpNetwork).execute();
            for (String selfLink : network.getSubnetworks()) {
                final Matcher selfLinkMatcher = SUBNETWORK_SELFLINK_PATTERN.matcher(selfLink);
                if (selfLinkMatcher.matches() && input.gcpSubnetwork.equals(selfLinkMatcher.group(3))) {
                    gcpRegion = selfLinkMatcher.group(2);
                }
            }
            if (gcpRegion == null) {
                throw new IllegalArgumentException("Subnetwork " + input.gcpSubnetwork + " is not a subnet of " + input.gcpNetwork);
            }
        } catch (IllegalArgumentException e) {
            throw e;
        } catch(Exception e) {
            throw new IllegalArgumentException("Failed to fetch region of subnetwork", e);
        }
        // A null tag list is stored as an empty string; otherwise the tags are stored joined by
        // commas, for example ["a","b"] gives "a,b".
        String gcpNetworkTags = input.gcpNetworkTags != null ? Joiner.on(",").join(input.gcpNetworkTags) : "";

        VirtualNetwork newVN = new VirtualNetwork();
        newVN.setId(id);
        newVN.setMode(input.mode);
        newVN.setLabel(input.label);
        newVN.setCloudTags(CloudTagList.toJSON(input.cloudTags));
        newVN.setDescription(input.description);
        if (StringUtils.isNotEmpty(input.accountId)) {
            newVN.setCloudAccount(cloudAccount);
        }
        newVN.setTenant(tenant);
        newVN.setGcpProjectId(networkProjectId);
        newVN.setGcpNetwork(input.gcpNetwork);
        newVN.setGcpSubnetwork(input.gcpSubnetwork);
        newVN.setGcpRegion(gcpRegion);
        // Registered networks are always marked to assign public IPs, whatever the input says.
        newVN.setGcpAssignPublicIP(true);
        newVN.setGcpNetworkTags(gcpNetworkTags);

        // The FM region is the configured zone cut at its last hyphen, for example
        // "europe-west1-b" gives "europe-west1". Here it is only logged.
        String fmRegion = settings.gcpSettings.zone.substring(0, settings.gcpSettings.zone.lastIndexOf('-'));
        String fmNetwork = settings.gcpSettings.network;
        logger.info("Creating VN in region '" + gcpRegion + "', FM region='" + fmRegion + "'");

        // NONE stays in place when the VN uses the FM network itself, or when no existing peering
        // is detected below.
        newVN.setPeeringState(VirtualNetwork.PeeringState.NONE);
        // Only network names are compared, so a network with the FM's name in another project also
        // skips peering.
        if (!input.gcpNetwork.equals(fmNetwork)) {
            Compute apiClient = clientService.getAPIClient(cloudAccount);
            // Create the peering, if needed
            if (input.autoCreatePeerings) {
                try (FutureProgress.AutocloseableFutureProgressState createPeeringStep = FutureProgress.pushAutoCloseableState("Creating peering")) {
                    smartLogTail.appendLine("Creating peering ...", logger, Level.INFO);
                    createPeering(apiClient, networkProjectId, input.gcpNetwork, newVN);
                    smartLogTail.replaceLastLine("Peering created", logger, Level.INFO);
                }
            } else {
                logger.info("No peering auto creation, peering should be defined externally.");
                smartLogTail.appendLine("No peering auto creation, peering should be defined externally.");
                // Without auto-creation, an existing peering to the FM network is still recorded
                // on newVN, as EXTERNAL or INTERNAL.
                if (detectPeering(tenant, apiClient, networkProjectId, input.gcpNetwork, newVN)) {
                    smartLogTail.appendLine("Existing peering detected");
                } else {
                    smartLogTail.appendLine("No existing peering detected");
                }
            }
        }

        // One DB transaction to commit when it has all been created
        FutureProgress.updateState(1);
        try(DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            rwt.getThreadEM().persist(newVN);
            rwt.commit();
            // The entity is returned from inside the try-with-resources, after commit and before
            // the transaction is closed.
            return newVN;
        }
    }

    @Override
    public boolean needsPeering(String tenantId, VirtualNetwork vn) {
        final FMSettings settings = FMApp.getFMSettingsUnsafe();
        String fmNetwork = settings.gcpSettings.network;
        return !vn.getGcpNetwork().equals(fmNetwork);
    }

    @Override
    public Optional<String> getPeeringId(String tenantId, VirtualNetwork vn) {
        // Both a null id and an empty id give an empty Optional.
        return StringUtils.isEmpty(vn.getGcpPeeringConnectionId()) ? Optional.empty() : Optional.of(vn.getGcpPeeringConnectionId());
    }

    @Override
    public InfoMessage.InfoMessages deleteVirtualNetwork(VirtualNetwork vn, boolean deletePeering) {
        InfoMessage.InfoMessages result = new InfoMessage.InfoMessages();

        // Only INTERNAL peerings, which this service created, are removed. EXTERNAL peerings are
        // left alone even when deletePeering is true.
        if (vn.getGcpPeeringConnectionId() != null && deletePeering && vn.getPeeringState() == VirtualNetwork.PeeringState.INTERNAL) {
            Compute apiClient = clientService.getAPIClient(vn.getCloudAccountOrVirtualCloudAccount());
            try {
                deletePeering(apiClient, vn.getGcpProjectId(), vn.getGcpNetwork(), vn.getTenant());
            } catch(Exception e) {
                // Don't stop delete for this, just warn
                logger.warn("Error during peering deletion", e);
                // A peering failure becomes a warning in the returned messages, so the caller can
                // go on deleting the VN.
                result.withWarning(FMServerCodes.WARN_PEERING_NOT_DELETED, e.getMessage());
            }
        }

        return result;
    }

    @Override
    public InfoMessage.InfoMessages deleteVirtualNetworkSecurityGroups(VirtualNetwork vn) {
        // Returns an empty message list and makes no cloud call.
        return new InfoMessage.InfoMessages();
    }

    @Override
    public VirtualNetworkMetadata getDefaultCreationValues(String tenantId) {
        // The tenant id plays no part; defaults come from the metadata of the instance this code
        // runs on.
        return new GCPInstanceMetadataReader().getVirtualNetworkMetadata();
    }

    @Override
    public void validateSettings(VirtualNetwork vn, VirtualNetworkSettingsDTO dto) {
        // Zone checks run only for the VN-specific Cloud DNS strategy. Within it, each zone id
        // that is blank or null is skipped.
        if (dto.dnsStrategy == VirtualNetwork.DNSStrategy.VN_SPECIFIC_CLOUD_DNS_SERVICE) {
            String projectId = GCPUtils.getNetworkProjectId(vn, vn.getTenant(), FMApp.getFMSettingsUnsafe());
            if (!StringUtils.isEmpty(dto.gcpCloudDnsPrivateIPZoneId)) {
                gcpdnsService.checkIfZoneExist(vn.getCloudAccountOrVirtualCloudAccount(), new GCPDNSService.ZoneReference(dto.gcpCloudDnsPrivateIPZoneId, projectId));
            }
            if (!StringUtils.isEmpty(dto.gcpCloudDnsPublicIPZoneId)) {
                gcpdnsService.checkIfZoneExist(vn.getCloudAccountOrVirtualCloudAccount(), new GCPDNSService.ZoneReference(dto.gcpCloudDnsPublicIPZoneId, projectId));
            }
        }
    }

    /**
     * Group 1 is the project, group 2 the region and group 3 the subnetwork name; an optional
     * trailing path is allowed. For example
     * ".../compute/v1/projects/p/regions/us-central1/subnetworks/s" gives region "us-central1" and
     * name "s".
     */
    private static final Pattern SUBNETWORK_SELFLINK_PATTERN = Pattern.compile("^.*googleapis.com/compute/v1/projects/([^/]+)/regions/([^/]+)/subnetworks/([^/]+)(/.*)?$");

    /**
     * Returns true and updates newVN when the given network already has a peering whose peer
     * network URL ends with the FM network name. The state starts as EXTERNAL and becomes INTERNAL
     * when a network of the given tenant already holds that same peering name in state INTERNAL.
     */
    private boolean detectPeering(Tenant tenant, Compute apiClient, String networkProjectId, String id, VirtualNetwork newVN) throws Exception {
        FMNetwork fm = getFMNetwork();

        ComputeRequest<Network> request = apiClient.networks().get(networkProjectId, id);
        try {
            Network response = request.execute();

            if (response.getPeerings() == null)
                return false;

            Optional<NetworkPeering> peering = response.getPeerings().stream().filter(p -> p.getNetwork().endsWith(fm.network)).findFirst();
            if (!peering.isPresent())
                return false;

            newVN.setGcpPeeringConnectionId(peering.get().getName());
            newVN.setPeeringState(VirtualNetwork.PeeringState.EXTERNAL);
            // Check if it's internal
            for (VirtualNetwork vn : VirtualNetworksService.getNetworks(tenant, dbService)) {
                if (vn.getPeeringState() == VirtualNetwork.PeeringState.INTERNAL &&
                        peering.get().getName().equals(vn.getGcpPeeringConnectionId()))
                    newVN.setPeeringState(VirtualNetwork.PeeringState.INTERNAL);
            }
            return true;

        } catch (Exception exc) {
            // Every failure here yields false; failures whose message contains "404 Not Found" are
            // simply not logged.
            if (!exc.getMessage().contains("404 Not Found"))
                logger.error("Fail getting peer ", exc);
            return false;
        }
    }

    /**
     * Creates the VN-to-FM half with the VN's client and the FM-to-VN half with the client of the
     * "main" tenant's virtual account in the FM project. If detectPeering finds an existing
     * peering first, nothing is created.
     */
    private void createPeering(Compute apiClient, String networkProjectId, String id, VirtualNetwork newVN) throws Exception {
        FMNetwork fm = getFMNetwork();
        Tenant fmTenant = dbService.getSingleResult(Tenant.class, "SELECT t FROM tenant t where t.id=?1", "main");
        Compute fmClient = clientService.getAPIClient(fmTenant.getVirtualCloudAccount(FMApp.getFMSettingsUnsafe()));
        // Create a peering between this network, and the FM one
        String networkUrl = String.format("projects/%s/global/networks/%s", networkProjectId, id);
        String fmNetworkUrl = String.format("projects/%s/global/networks/%s", fm.projectId, fm.network);
        // Same value as getPeeringName(id, fm.network); this VN-side name is what gets stored as
        // the connection id.
        String peeringName = id + "-peer-to-" + fm.network;

        // The INTERNAL check inside detectPeering scans the "main" tenant's networks here, not the
        // VN's own tenant.
        if (detectPeering(fmTenant, apiClient, networkProjectId, id, newVN))
            return;

        NetworksAddPeeringRequest peeringToFM = new NetworksAddPeeringRequest();
        // Each half is named after its direction: "<vn>-peer-to-<fm>" on this side and
        // "<fm>-peer-to-<vn>" on the FM side.
        NetworkPeering peeringToFMPeering = new NetworkPeering().setName(getPeeringName(id, fm.network)).setNetwork(fmNetworkUrl)
                .setImportSubnetRoutesWithPublicIp(true)
                .setExchangeSubnetRoutes(true);
        peeringToFM.setNetworkPeering(peeringToFMPeering);
        Compute.Networks.AddPeering addPeeringToFM = apiClient.networks().addPeering(networkProjectId, id, peeringToFM);
        GCPUtils.waitForOperationOrThrow(addPeeringToFM, networkProjectId, apiClient);

        // GCP peering only becomes active once both networks declare it. If the FM-side half
        // fails, the VN-side half is removed again, the exception is rethrown, and newVN
        // keeps whatever peering id and state it had before.
        try {
            NetworksAddPeeringRequest peeringFromFM = new NetworksAddPeeringRequest();
            NetworkPeering peeringFromFMPeering = new NetworkPeering().setName(getPeeringName(fm.network, id)).setNetwork(networkUrl)
                    .setImportSubnetRoutesWithPublicIp(true)
                    .setExchangeSubnetRoutes(true);
            peeringFromFM.setNetworkPeering(peeringFromFMPeering);
            Compute.Networks.AddPeering addPeeringFromFM = fmClient.networks().addPeering(fm.projectId, fm.network, peeringFromFM);
            GCPUtils.waitForOperationOrThrow(addPeeringFromFM, fm.projectId, fmClient);
            newVN.setGcpPeeringConnectionId(peeringName);
            newVN.setPeeringState(VirtualNetwork.PeeringState.INTERNAL);
        } catch(Exception exc) {
            // Fail to create reverse peering, rollback
            removePeeringToFM(apiClient, networkProjectId, id);
            throw exc;
        }
    }

    /**
     * Builds a directional name, for example ("vn-a", "fm-net") gives "vn-a-peer-to-fm-net".
     */
    private String getPeeringName(String networkFrom, String networkTo) {
        return networkFrom + "-peer-to-" + networkTo;
    }

    /**
     * Removes only the VN-side half, identified by its "<id>-peer-to-<fm>" name.
     */
    private void removePeeringToFM(Compute apiClient, String networkProjectId, String id) throws Exception {
        FMNetwork fm = getFMNetwork();
        NetworksRemovePeeringRequest peeringToFM = new NetworksRemovePeeringRequest();
        peeringToFM.setName(getPeeringName(id, fm.network));
        Compute.Networks.RemovePeering removePeeringToFM = apiClient.networks().removePeering(networkProjectId, id, peeringToFM);
        GCPUtils.waitForOperationOrThrow(removePeeringToFM, networkProjectId, apiClient);
    }

    /**
     * Removes the VN-side half first and then the FM-side half through the "main" tenant's client.
     * If the second call throws, the first removal has already taken effect.
     */
    private void deletePeering(Compute apiClient, String networkProjectId, String id, Tenant tenant) throws Exception {
        FMNetwork fm = getFMNetwork();
        Tenant fmTenant = dbService.getSingleResult(Tenant.class, "SELECT t FROM tenant t where t.id=?1", "main");
        Compute fmClient = clientService.getAPIClient(fmTenant.getVirtualCloudAccount(FMApp.getFMSettingsUnsafe()));
        String peeringName = getPeeringName(id, fm.network);
        // Other VNs of the tenant on the same GCP network map to the same peering name. For
        // example, two VNs on network "shared" give a count of 2, so the peering is kept.
        if (countPeerings(fm, tenant, peeringName) > 1) {
            logger.info("Peering is not deleted, as it's still in use.");
            return;
        }

        removePeeringToFM(apiClient, networkProjectId, id);

        NetworksRemovePeeringRequest peeringFromFM = new NetworksRemovePeeringRequest();
        peeringFromFM.setName(getPeeringName(fm.network, id));
        Compute.Networks.RemovePeering addPeeringFromFM = fmClient.networks().removePeering(fm.projectId, fm.network, peeringFromFM);
        GCPUtils.waitForOperationOrThrow(addPeeringFromFM, fm.projectId, fmClient);
    }

    private int countPeerings(FMNetwork fm, Tenant tenant, String peeringName) {
        int count = 0;

        for (VirtualNetwork vn : VirtualNetworksService.getNetworks(tenant, dbService)) {
            // The name is built from each VN's network and compared with the target name, so this
            // counts the VNs whose GCP network equals the one being deleted.
            if (getPeeringName(vn.getGcpNetwork(), fm.network).equals(peeringName)) {
                count++;
            }
        }

        return count;
    }

    /**
     * Settings are read on every call, with no caching. If the network or subnetwork setting is
     * blank, all three values, including the project id, come from instance metadata instead.
     */
    public FMNetwork getFMNetwork() {
        final FMSettings settings = FMApp.getFMSettingsUnsafe();
        String fmProjectId = settings.gcpSettings.projectId;
        String fmNetwork = settings.gcpSettings.network;
        String fmSubnetwork = settings.gcpSettings.subnetwork;

        if (StringUtils.isBlank(fmNetwork) || StringUtils.isBlank(fmSubnetwork)) {
            logger.info("FM network info missing in settings, detecting from instance metadata");
            VirtualNetworkMetadata detected = new GCPInstanceMetadataReader().getVirtualNetworkMetadata();
            fmProjectId = detected.gcpProjectId;
            fmNetwork = detected.gcpNetwork;
            fmSubnetwork = detected.gcpSubnetwork;
            if (StringUtils.isBlank(fmNetwork) || StringUtils.isBlank(fmSubnetwork)) {
                // Failing here stops any peering call before it reaches the cloud API.
                throw new IllegalArgumentException("Failed to detect FM network to peer to");
            }
        }

        return new FMNetwork(fmProjectId, fmNetwork, fmSubnetwork);
    }

    /**
     * Immutable holder for the FM project, network and subnetwork names that the peering methods
     * use.
     */
    static class FMNetwork {
        final String projectId;
        final String network;
        final String subNetwork;
        public FMNetwork(String projectId, String network, String subNetwork) {
            this.projectId = projectId;
            this.network = network;
            this.subNetwork = subNetwork;
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.fm.cloud.gcp.network");
}
