/*
 * Manages A records in Azure DNS zones for a virtual network, choosing the zone and the record
 * name from the network's DNS strategy. With the network-specific strategy the zone comes from the
 * network's own zone id and cloud account. With the managed strategy it comes from the global
 * settings and the tenant's virtual cloud account, and names go under a subzone built from the
 * tenant id. getDNSZone finds the zone for adding, reading, removing and listing records, while
 * getFQDNs and checkIfZoneExist look the zone up themselves. Each write builds a zone update and
 * then applies it.
 */
package com.daltetra.fm.cloud.azure;

import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.dns.models.ARecordSet;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.dns.models.DnsRecordSet;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.dns.models.DnsZone;
import com.daltetra.fm.cloud.DNSservice;
import com.daltetra.fm.model.db.CloudAccount;
import com.daltetra.fm.model.db.PhysicalDNSRecord;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.utils.DnsUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AzureDNSService implements DNSservice {
	
	
	@Autowired private AzureClientService clientService;
	private static final DKULogger logger = DKULogger.getLogger("dku.fm.cloud.azure.dns");
	
	@Override
	public Map<ZoneType, PhysicalDNSRecord> addDNSRecords(VirtualNetwork virtualNetwork, String recordName, String targetPublicIP, String targetPrivateIp, RecordType recordType, Map<String, String> tags) {
		Map<ZoneType, PhysicalDNSRecord> result = new HashMap<>();
		// The zone is resolved before the strategy is checked. For strategy NONE it is null and
		// the default branch returns an empty map.
		DnsZone dnsZone = getDNSZone(virtualNetwork); // May throw an ApplicativeException if unable to find the zone
		logger.info("DNS strategy: " + virtualNetwork.getDnsStrategy());

		switch (virtualNetwork.getDnsStrategy()) {
		case VN_SPECIFIC_CLOUD_DNS_SERVICE:
			String zoneId = virtualNetwork.getAzureDnsZoneId();
			String dnsPrefix = recordName;
			// The prefix is made DNS-safe relative to the zone name, but the returned
			// PhysicalDNSRecord keeps the raw recordName.
			String sanitizedDnsPrefix = DnsUtils.safeDnsPrefix(dnsPrefix, dnsZone.name());
			// A private zone gets only the private address and a public zone only the public one.
			// If the matching address is null, no record is written and the map stays empty.
			if(dnsZone.accessType() == com.daltetra.dss.shadelibazure.com.azure.resourcemanager.dns.models.ZoneType.PRIVATE) {
				if (targetPrivateIp != null) {
					addDNSRecord(dnsZone, sanitizedDnsPrefix, targetPrivateIp, tags);
					result.put(ZoneType.PRIVATE, new PhysicalDNSRecord(recordName, recordName, zoneId, RecordType.A, ZoneType.PRIVATE));
				}
			} else {
				if (targetPublicIP != null) {
					addDNSRecord(dnsZone, sanitizedDnsPrefix, targetPublicIP, tags);
					result.put(ZoneType.PUBLIC, new PhysicalDNSRecord(recordName, recordName, zoneId, RecordType.A, ZoneType.PUBLIC));
				}	
			}
			break;
		case FM_MANAGED_CLOUD_DNS_SERVICE:
			FMSettings settings = FMApp.getFMSettingsUnsafe();
			String zoneId2 = settings.azureSettings.dnsZoneId;
			// Subzone label from the tenant id: dashes removed and lower-cased in the English
			// locale, so a tenant id "AB-12-Cd" gives "ab12cd".
			String subzone = virtualNetwork.getTenant().getId().replaceAll("-", "").toLowerCase(Locale.ENGLISH);
			// In the managed zone the record always sits under the tenant subzone and is always
			// registered as PUBLIC, with the public address. A null public address writes no record.
			if (targetPublicIP != null) {
				addDNSRecord(dnsZone, DnsUtils.relativeSafeDnsName(recordName, subzone), targetPublicIP, tags);
				result.put(ZoneType.PUBLIC, new PhysicalDNSRecord(recordName, recordName, zoneId2, RecordType.A, ZoneType.PUBLIC));
			}
			break;
		default:
			// No DNS service configured
			break;
		}
		return result;
	}

	@Override
	public void removeDNSRecords(VirtualNetwork virtualNetwork, String recordName, RecordType recordType, boolean computeDNSNameWithZone) {
		// Record type and the zone flag are not used here. Only the A record set for this
		// name is removed.
		removeAzureDNSRecord(virtualNetwork, recordName);
	}

	@Override
	public Map<ZoneType, String> getFQDNs(VirtualNetwork virtualNetwork, String recordName) {
		logger.info("DNS strategy: " + virtualNetwork.getDnsStrategy());
		Map<ZoneType, String> hostnames = new HashMap<>();
		switch (virtualNetwork.getDnsStrategy()) {
		case VN_SPECIFIC_CLOUD_DNS_SERVICE:
			CloudAccount cloudAccount = virtualNetwork.getCloudAccountOrVirtualCloudAccount();
			// Unlike getDNSZone, a missing zone here gives an empty map instead of an
			// ApplicativeException.
			DnsZone dnsZone = clientService.getAzureClient(cloudAccount).dnsZones().getById(virtualNetwork.getAzureDnsZoneId());
			if (dnsZone != null) {
				// The map key follows the zone's own access type, so a private zone yields a
				// PRIVATE hostname.
				hostnames.put(this.toRecordType(dnsZone.accessType()), DnsUtils.relativeSafeDnsName(recordName, dnsZone.name()));
			}
			break;
		case FM_MANAGED_CLOUD_DNS_SERVICE:
			DnsZone dnsZone2 = clientService.getAzureClient(virtualNetwork.getTenant().getVirtualCloudAccount(FMApp.getFMSettingsUnsafe())).dnsZones().getById(FMApp.getFMSettingsUnsafe().azureSettings.dnsZoneId);
			if (dnsZone2 != null) {
				String subzone = virtualNetwork.getTenant().getId().replaceAll("-", "").toLowerCase(Locale.ENGLISH);
				// The hostname combines the record name, the tenant subzone and the managed zone's
				// name.
				hostnames.put(this.toRecordType(dnsZone2.accessType()), DnsUtils.relativeSafeDnsName(recordName, subzone, dnsZone2.name()));
			}
			break;
		default:
			// No DNS service configured
			break;
		}
		return hostnames;
	}

	@Override
	public String getPublicDNSZoneDomain(VirtualNetwork virtualNetwork) {
		// Starts empty so that a null zone (strategy NONE) returns an empty domain.
		String dnsName = "";
		DnsZone dnsZone = getDNSZone(virtualNetwork);
		if (dnsZone != null) {
			dnsName = dnsZone.name();
		}
		// A trailing root dot is dropped by cutting one character off the length: "a.b." becomes
		// "a.b".
		if (dnsName.endsWith(".")) {
			return dnsName.substring(0, dnsName.length() - 1);
		} else {
			return dnsName;
		}
	}
	
	@Override
	public String getPrivateDNSZoneDomain(VirtualNetwork virtualNetwork) {
		// No private zone domain is tracked for Azure, so this is always empty.
		return "";
	}

	public Optional<String> getDNSRecord(VirtualNetwork virtualNetwork, String recordName, RecordType recordType) {
		DnsZone dnsZone = getDNSZone(virtualNetwork); // May throw an ApplicativeException if unable to find the zone
		logger.info("DNS strategy: " + virtualNetwork.getDnsStrategy());
		switch (virtualNetwork.getDnsStrategy()) {
		case VN_SPECIFIC_CLOUD_DNS_SERVICE:
			// The network-specific strategy looks up the name as given. The managed strategy first
			// places it under the tenant subzone, as when it was written.
			return getDNSRecord(dnsZone, recordName, recordType);
		case FM_MANAGED_CLOUD_DNS_SERVICE:
			String subzone = virtualNetwork.getTenant().getId().replaceAll("-", "").toLowerCase(Locale.ENGLISH);
			return getDNSRecord(dnsZone, DnsUtils.relativeSafeDnsName(recordName, subzone), recordType);
		default:
			// No DNS service configured
			return Optional.empty();
		}
	}

	@Override
	public void removeDNSRecord(VirtualNetwork virtualNetwork, PhysicalDNSRecord physicalDNSRecord) {
		if (physicalDNSRecord != null) {
			// Removal goes by the record's stored name. The zone and the subzone prefix are worked
			// out again from the network.
			removeAzureDNSRecord(virtualNetwork, physicalDNSRecord.getName());
		}
	}

	@Override
	public void checkIfZoneExist(VirtualNetwork vn, String zoneId) {
		// Unlike getDNSZone, this checks the zone id passed in, not the one stored on the network.
		CloudAccount cloudAccount = vn.getCloudAccountOrVirtualCloudAccount();
		DnsZone dnsZone = clientService.getAzureClient(cloudAccount).dnsZones().getById(zoneId);
		String azureSubscription = vn.getCloudAccountOrVirtualCloudAccount().getAzureSubscription();
		String azureRegion = vn.getAzureRegion();
			
		if (dnsZone == null) {
			throw new ApplicativeException("Invalid DNS Zone Identifier",
					"The DNS zone '" + zoneId + "' cannot be retrieved from subscription '"
							+ azureSubscription + "' and region '"
							+ azureRegion +  "'.");
		}
	}
	
	// ===================================================================
	// Internal - Azure Specific
	// ===================================================================

	public void removeAzureDNSRecord(VirtualNetwork virtualNetwork, String recordName) {
		// Strategy NONE means no record was ever written, so Azure is not contacted.
		if (virtualNetwork.getDnsStrategy() != VirtualNetwork.DNSStrategy.NONE) {
			DnsZone dnsZone = null;
			// A zone that cannot be retrieved is treated as already cleaned up, so removal does
			// not fail.
			try {
				dnsZone = getDNSZone(virtualNetwork);
			} catch (ApplicativeException e) {
				// Zone cannot be retrieved: nothing to remove
			}
			if (dnsZone != null) {
				String nameInZone = recordName;
				// The managed strategy must use the same subzone-qualified name as addDNSRecords,
				// or the wrong set would be targeted.
				if (virtualNetwork.getDnsStrategy() == VirtualNetwork.DNSStrategy.FM_MANAGED_CLOUD_DNS_SERVICE) {
					String subzone = virtualNetwork.getTenant().getId().replaceAll("-", "").toLowerCase(Locale.ENGLISH);
					nameInZone = DnsUtils.relativeSafeDnsName(recordName, subzone);
				}
				// Changes are made on an update object and take effect only when apply() is
				// called.
				DnsZone.Update dnsZoneUpdate = dnsZone.update();
				dnsZoneUpdate.withoutARecordSet(nameInZone);
				dnsZoneUpdate.apply();
			}
		}
	}

	/**
	 * Returns null for a null network or strategy NONE. It throws ApplicativeException when a
	 * configured zone id cannot be found, so callers can tell "no DNS" apart from "broken DNS".
	 */
	public DnsZone getDNSZone(VirtualNetwork virtualNetwork) throws ApplicativeException {
		if (virtualNetwork == null) {
			return null;
		}
		FMSettings settings = FMApp.getFMSettingsUnsafe();
		switch (virtualNetwork.getDnsStrategy()) {
		case VN_SPECIFIC_CLOUD_DNS_SERVICE:
			CloudAccount cloudAccount = virtualNetwork.getCloudAccountOrVirtualCloudAccount();
			DnsZone zone = clientService.getAzureClient(cloudAccount).dnsZones().getById(virtualNetwork.getAzureDnsZoneId());
			if (zone == null) {
				// The zone is indicated but not found
				throw new ApplicativeException("Invalid DNS Zone Identifier",
						"The DNS zone '" + virtualNetwork.getAzureDnsZoneId() + "' cannot be retrieved.");
			} else {
				return zone;
			}
		case FM_MANAGED_CLOUD_DNS_SERVICE:
			DnsZone zone2 = clientService.getAzureClient(virtualNetwork.getTenant().getVirtualCloudAccount(settings)).dnsZones().getById(settings.azureSettings.dnsZoneId);
			if (zone2 == null) {
				// The zone is indicated but not found
				throw new ApplicativeException("Invalid DNS Zone Identifier",
						"The DNS zone '" + settings.azureSettings.dnsZoneId + "' cannot be retrieved.");
			} else {
				return zone2;
			}
		default:
			return null;
		}
	}

	private void addDNSRecord(DnsZone dnsZone, String recordName, String ipAddress, Map<String, String> tags) {
		logger.infoV("Writing DNS record zone=%s record=%s ip=%s", dnsZone.id(), recordName, ipAddress);
		// Defines a single-address A record set with a 60-second time to live.
		DnsRecordSet.UpdateDefinitionStages.WithAttach<DnsZone.Update> updateWithAttach = dnsZone.update().defineARecordSet(recordName).withIPv4Address(ipAddress).withTimeToLive(60l);
		// Each tag becomes a metadata entry on the record set. An empty map adds none, but a null
		// map would fail here.
		tags.forEach(updateWithAttach::withMetadata);
		// attach() returns the definition to the zone update, and apply() then sends it.
		updateWithAttach.attach().apply();
	}

	private Optional<String> getDNSRecord(DnsZone dnsZone, String recordName, RecordType recordType) {
		logger.infoV("Get DNS record zone=%s record=%s", dnsZone.id(), recordName);
		// Record set names are compared with the requested name lower-cased, and the type is
		// matched by its text form. Only the first address of the first match is returned, and no
		// match gives an empty Optional.
		return dnsZone.aRecordSets().list().stream()
			.filter(r -> r.name().equals(recordName.toLowerCase()))
			.filter(r -> r.recordType().toString().equals(recordType.name()))
			.findFirst()
			.flatMap(r -> r.ipv4Addresses().stream().findFirst());
	}
	
	/**
	 * Keys record sets by the hostname in their "Name" metadata. "FM-managed.for-hostname.web1"
	 * gives key "web1". Sets without that prefix are skipped, and two sets with the same hostname
	 * make toMap throw IllegalStateException.
	 */
	public Map<String, ARecordSet> getDNSRecordPerLoadBalancerHostname(VirtualNetwork virtualNetwork) {
		DnsZone dnsZone = getDNSZone(virtualNetwork);
		if (dnsZone == null) {
			return new HashMap<>();
		}
		logger.infoV("Get load balancer DNS records zone=%s", dnsZone.id());
		return dnsZone.aRecordSets().list().stream()
				.filter(record -> record.metadata().getOrDefault("Name", "").startsWith("FM-managed.for-hostname."))
				.collect(Collectors.toMap(record -> record.metadata().get("Name").substring("FM-managed.for-hostname.".length()), record -> record));
	}
	
	// ===================================================================
	// Internal - Utilities
	// ===================================================================
	
	private ZoneType toRecordType(com.daltetra.dss.shadelibazure.com.azure.resourcemanager.dns.models.ZoneType zoneType) {
		// Turns the Azure zone access type into this service's ZoneType. Any other value throws
		// instead of guessing.
		switch(zoneType) {
		case PUBLIC:
			return ZoneType.PUBLIC;
		case PRIVATE:
			return ZoneType.PRIVATE;
		default:
			throw new IllegalStateException("Unknown zone type : '" + zoneType + "'");
		}
	}
	
}
