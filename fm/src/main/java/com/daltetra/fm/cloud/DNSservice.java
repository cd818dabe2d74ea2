/*
 * Defines the DNS operations that each cloud provider implements, along with the record and zone
 * types they all share.
 */
package com.daltetra.fm.cloud;

import com.daltetra.fm.model.db.PhysicalDNSRecord;
import com.daltetra.fm.model.db.VirtualNetwork;

import java.util.Map;
import java.util.Optional;

public interface DNSservice {

	enum RecordType {
		A,
		CNAME
	}
	
	enum ZoneType {
		PRIVATE,
		PUBLIC
	}

	Map<ZoneType, PhysicalDNSRecord> addDNSRecords(VirtualNetwork virtualNetwork, String recordName, String targetPublicIP, String targetPrivateIp, RecordType recordType, Map<String, String> tags);
	void removeDNSRecords(VirtualNetwork virtualNetwork, String recordName, RecordType recordType, boolean computeDNSNameWithZone);

	Map<ZoneType, String> getFQDNs(VirtualNetwork virtualNetwork, String recordName);

	/**
	 * Looks up one zone's name in the map that getFQDNs returns. When isPublicZoneType is true it
	 * reads the PUBLIC entry, otherwise the PRIVATE one. A missing entry gives Optional.empty,
	 * while a null map throws NullPointerException.
	 */
	default public Optional<String> computeFQDNs(VirtualNetwork virtualNetwork, String subdomain, boolean isPublicZoneType) {
		Map<ZoneType, String> domains = getFQDNs(virtualNetwork, subdomain);
		return  Optional.ofNullable(domains.get(isPublicZoneType ? ZoneType.PUBLIC : ZoneType.PRIVATE));
	}

	String getPublicDNSZoneDomain(VirtualNetwork virtualNetwork);

	String getPrivateDNSZoneDomain(VirtualNetwork virtualNetwork);

    void checkIfZoneExist(VirtualNetwork virtualNetwork, String zoneId);
}
