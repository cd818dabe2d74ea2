/*
 * Provisions virtual networks on Google Compute Engine for a tenant and records each one as a
 * VirtualNetwork row. The managed path reserves an ID and a CIDR in the database, creates a
 * custom-mode network with one regional subnetwork, peers it both ways with the FM network, and
 * can open SSH. The unmanaged path only checks an existing network and subnetwork through the
 * Compute API and stores them. Both paths share the injected database service and the Compute
 * client from GCPClientService, and security-group deletion does nothing.
 */
package com.daltetra.fm.cloud.gcp;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.api.services.compute.Compute;
import com.daltetra.dss.shadelib.com.google.api.services.compute.ComputeRequest;
import com.daltetra.dss.shadelib.com.google.api.services.compute.model.Firewall;
import com.daltetra.dss.shadelib.com.google.api.services.compute.model.Network;
import com.daltetra.dss.shadelib.com.google.api.services.compute.model.NetworkPeering;
import com.daltetra.dss.shadelib.com.google.api.services.compute.model.NetworkRoutingConfig;
import com.daltetra.dss.shadelib.com.google.api.services.compute.model.NetworksAddPeeringRequest;
import com.daltetra.dss.shadelib.com.google.api.services.compute.model.Subnetwork;
import com.daltetra.dss.shadelib.com.google.common.base.Joiner;
import com.daltetra.fm.cloud.CloudNetworkServiceInterface;
import com.daltetra.fm.cloud.CloudNetworkServiceUtils;
import com.daltetra.fm.cloud.VirtualNetworkMetadata;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.ProtoVirtualNetworkDTO;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.google.common.collect.Lists;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class GCPCloudNetworkService implements CloudNetworkServiceInterface {
	
	private static DKULogger logger = DKULogger.getLogger("dku.fm.cloud.gcp.network");	
	/**
	 * Matches a subnetwork self link, with group 2 the region and group 3 the subnetwork name. For
	 * example, '.../compute/v1/projects/p1/regions/europe-west1/subnetworks/sub-a' gives
	 * 'europe-west1' and 'sub-a'; any path after the name is accepted by the optional last group.
	 */
	private static final Pattern SUBNETWORK_SELFLINK_PATTERN =
			Pattern.compile("^.*googleapis.com/compute/v1/projects/([^/]+)/regions/([^/]+)/subnetworks/([^/]+)(/.*)?$");


	@Autowired
	private DatabaseAccessService dbService;

	@Autowired
	private GCPClientService clientService;

	@Override
	public VirtualNetwork createManagedVirtualNetwork(String tenantId, ProtoVirtualNetworkDTO input) throws Exception {
		String fmNetwork, fmSubnetwork;
		Tenant tenant = dbService.getSingleResult(Tenant.class, "SELECT t FROM tenant t where t.id=?1", tenantId);
		FMSettings settings = FMApp.getFMSettingsUnsafe();
		// The new network lives in networkProjectId, while the peer side of the peering is
		// addressed through fmProjectId, and the two may differ.
		String networkProjectId = GCPUtils.getNetworkProjectId(input.gcpProjectId, tenant, settings);
		String fmProjectId = settings.gcpSettings.projectId;
		String zone = settings.gcpSettings.zone;

		Compute apiClient = clientService.getAPIClient(tenant);
		// The region comes from the FM zone in settings, so the managed subnetwork is placed in
		// that zone's region.
		String region = GCPUtils.getRegionOfZone(networkProjectId, zone, apiClient);
		String cidr = CloudNetworkServiceUtils.findUniqueCIDR(dbService);

		assert tenant != null;
		// IDs are 'vn-' plus 12 generated characters in lower case; the same string names the
		// network and prefixes the subnetwork, peering and firewall names.
		String id = "vn-" + SecretKeyGenerator.generate(12).toLowerCase();

		// This first commit stores only the ID, CIDR and tenant, before any cloud resource exists;
		// if the network or subnetwork creation throws, this row is removed again.
		try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {

			VirtualNetwork newVN = new VirtualNetwork();
			newVN.setId(id);
			newVN.setManagedCidr(cidr);
			newVN.setTenant(tenant);
			rwt.getThreadEM().persist(newVN);
			rwt.commit();
		}

		String networkUrl = String.format("projects/%s/global/networks/%s", networkProjectId, id);

		/*
		 * Create a new network in the network project. The network will have one single subnet covering the
		 * allocated CIDR.
		 */
		VirtualNetwork newVN;
		try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
			// Reloads the row from the first commit so that the label, mode and GCP fields are
			// added to that same row.
			newVN = dbService.getThreadEM().find(VirtualNetwork.class, id);
			newVN.setLabel(input.label);
			newVN.setDescription(input.description);
			newVN.setMode(VirtualNetwork.VirtualNetworkMode.FM_MANAGED);

			// Create a network named after the VN ID, with a single subnetwork named ID-REGION
			String networkId = id;
			// For example, region 'europe-west1' gives a subnetwork named '<id>-europe-west1'.
			String subnetworkId = id + "-" + region;

			newVN.setGcpProjectId(networkProjectId);
			newVN.setGcpNetwork(networkId);
			newVN.setGcpSubnetwork(subnetworkId);
			newVN.setGcpRegion(region);

			// With auto-created subnetworks off, the network holds only the one subnetwork below,
			// which carries the allocated CIDR.
			Network network = new Network()
					.setName(networkId)
					.setAutoCreateSubnetworks(false)
					.setRoutingConfig(new NetworkRoutingConfig().setRoutingMode("REGIONAL"));
			Compute.Networks.Insert insertNetwork = apiClient.networks().insert(networkProjectId, network);
			// The network insert must finish before the subnetwork insert, because the subnetwork
			// refers to it through networkUrl.
			GCPUtils.waitForOperationOrThrow((ComputeRequest) insertNetwork, networkProjectId, apiClient);

			Subnetwork subnetwork = new Subnetwork()
					.setName(subnetworkId)
					.setRegion(region)
					.setNetwork(networkUrl)
					.setIpCidrRange(cidr);
			Compute.Subnetworks.Insert insertSubnetwork = apiClient.subnetworks().insert(networkProjectId, region, subnetwork);
			GCPUtils.waitForOperationOrThrow((ComputeRequest) insertSubnetwork, networkProjectId, apiClient);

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
			// The original exception is rethrown after cleanup, so callers see the cloud or
			// database error itself.
			throw e;
		}

		// Peering between this new network and the FM network
		fmNetwork = settings.gcpSettings.network;
		fmSubnetwork = settings.gcpSettings.subnetwork;
		// If either value is blank, all three of project, network and subnetwork are taken from
		// instance metadata. This also replaces the projectId read from settings earlier.
		if (StringUtils.isBlank(fmNetwork) || StringUtils.isBlank(fmSubnetwork)) {
			logger.info("FM network info missing in settings, detecting from instance metadata");
			VirtualNetworkMetadata detected = new GCPInstanceMetadataReader().getVirtualNetworkMetadata();
			fmProjectId = detected.gcpProjectId;
			fmNetwork = detected.gcpNetwork;
			fmSubnetwork = detected.gcpSubnetwork;
			if (StringUtils.isBlank(fmNetwork) || StringUtils.isBlank(fmSubnetwork)) {
				throw new IllegalArgumentException("Failed to detect FM network to peer to");
			}
		}
		

		String fmNetworkUrl = String.format("projects/%s/global/networks/%s", fmProjectId, fmNetwork);
		// peer the created network to the FM network
		NetworksAddPeeringRequest peeringToFM = new NetworksAddPeeringRequest();
		NetworkPeering peeringToFMPeering = new NetworkPeering()
				.setName(id + "-peer-to-" + fmNetwork)
				.setNetwork(fmNetworkUrl)
				.setExchangeSubnetRoutes(true);
		peeringToFM.setNetworkPeering(peeringToFMPeering);
		// Peering is added from both networks, because a Compute Engine peering only becomes
		// active once each side has a matching entry. exchangeSubnetRoutes lets each side reach
		// the other's subnet ranges.
		Compute.Networks.AddPeering addPeeringToFM = apiClient.networks().addPeering(networkProjectId, id, peeringToFM);
		GCPUtils.waitForOperationOrThrow((ComputeRequest) addPeeringToFM, networkProjectId, apiClient);

		// peer the FM network to the created network
		NetworksAddPeeringRequest peeringFromFM = new NetworksAddPeeringRequest();
		NetworkPeering peeringFromFMPeering = new NetworkPeering()
				.setName(fmNetwork + "-peer-to-" + id)
				.setNetwork(networkUrl)
				.setExchangeSubnetRoutes(true);
		peeringFromFM.setNetworkPeering(peeringFromFMPeering);
		Compute.Networks.AddPeering addPeeringFromFM = apiClient.networks().addPeering(fmProjectId, fmNetwork, peeringFromFM);
		GCPUtils.waitForOperationOrThrow((ComputeRequest) addPeeringFromFM, fmProjectId, apiClient);

		// When requested, a rule on the new network admits TCP port 22 from any IPv4 source at
		// priority 1000.
		if (input.allowIngressSSH) {
			Firewall rule = new Firewall()
					.setName("allow-ssh-" + id)
					.setNetwork(networkUrl)
					.setDirection("INGRESS")
					.setPriority(1000)
					.setAllowed(Lists.newArrayList(
							new Firewall.Allowed()
								.setIPProtocol("tcp")
								.setPorts(Lists.newArrayList("22"))
					))
					.setSourceRanges(Lists.newArrayList("0.0.0.0/0"))
					;
			Compute.Firewalls.Insert insertRule = apiClient.firewalls().insert(networkProjectId, rule);
			GCPUtils.waitForOperation((ComputeRequest) insertRule, networkProjectId, apiClient);
		}

		// Returns the entity from the second transaction; the peering and firewall steps do not
		// change it.
		return newVN;
	}

	@Override
	public VirtualNetwork createUnmanagedVirtualNetwork(String tenantId, ProtoVirtualNetworkDTO input) {
		Tenant tenant = dbService.getSingleResult(Tenant.class, "SELECT t FROM tenant t where t.id=?1", tenantId);
		FMSettings settings = FMApp.getFMSettingsUnsafe();
		String networkProjectId = GCPUtils.getNetworkProjectId(input.gcpProjectId, tenant, settings);
		// A forcedID from the input is used as given; otherwise the ID is generated in the same
		// 'vn-' form as for managed networks.
		String id = input.forcedID != null ? input.forcedID : "vn-" + SecretKeyGenerator.generate(12).toLowerCase();
		
		String gcpRegion = null;
		try {
			Network network = this.clientService.getAPIClient(tenant).networks().get(networkProjectId, input.gcpNetwork).execute();
			// Checks every subnetwork self link of the existing network; if several match the
			// requested name, the last match sets the region.
			for (String selfLink : network.getSubnetworks()) {
				Matcher selfLinkMatcher = SUBNETWORK_SELFLINK_PATTERN.matcher(selfLink);
				if (selfLinkMatcher.matches() && input.gcpSubnetwork.equals(selfLinkMatcher.group(3))) {
					gcpRegion = selfLinkMatcher.group(2);
				}
			}
			if (gcpRegion == null) {
				throw new IllegalArgumentException("Subnetwork " + input.gcpSubnetwork + " is not a subnet of " + input.gcpNetwork);
			}
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalArgumentException("Failed to fetch region of subnetwork", e);
		}
		// Tags are stored as one comma-joined string, so ['a','b'] becomes 'a,b' and null tags
		// become the empty string.
		String gcpNetworkTags = input.gcpNetworkTags != null ? Joiner.on(",").join(input.gcpNetworkTags) : "";

		try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
			VirtualNetwork newVN = new VirtualNetwork();
			newVN.setId(id);
			newVN.setMode(input.mode);
			newVN.setLabel(input.label);
			newVN.setDescription(input.description);
			newVN.setTenant(tenant);

			newVN.setGcpProjectId(networkProjectId);
			newVN.setGcpNetwork(input.gcpNetwork);
			newVN.setGcpSubnetwork(input.gcpSubnetwork);
			newVN.setGcpRegion(gcpRegion);
			// Public IP assignment is set to true for every unmanaged network, whatever the input
			// says.
			newVN.setGcpAssignPublicIP(true);
			newVN.setGcpNetworkTags(gcpNetworkTags);

			rwt.getThreadEM().persist(newVN);
			rwt.commit();

			return newVN;
		}
	}

	/**
	 * Nothing is deleted on GCP here; an empty message list is returned.
	 */
	@Override
	public InfoMessage.InfoMessages deleteVirtualNetworkSecurityGroups(VirtualNetwork vn) {
		return new InfoMessage.InfoMessages();
	}
	
	/**
	 * Defaults come from GCPInstanceMetadataReader, the same source used for the FM peer fallback;
	 * tenantId is not used.
	 */
	@Override
	public VirtualNetworkMetadata getDefaultCreationValues(String tenantId) {
		return new GCPInstanceMetadataReader().getVirtualNetworkMetadata();
	}
}
