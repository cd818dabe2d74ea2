/*
 * Declares DNS record management for a virtual network across a private and a public zone, with
 * results keyed by ZoneType. Two default helpers build on the abstract methods: hasDNSManaged
 * reads only the network's DNS strategy, and computeFQDNs picks one zone's entry from getFQDNs.
 */
package com.daltetra.fm.cloud;

import com.daltetra.fm.model.db.PhysicalDNSRecord;
import com.daltetra.fm.model.db.VirtualNetwork;

import java.util.Map;
import java.util.Optional;

public interface DNSservice {
    enum ZoneType {
        PRIVATE,
        PUBLIC
    }

    public enum RecordType {
        A,
        CNAME
    }

    Map<DNSservice.ZoneType, PhysicalDNSRecord> addDNSRecords(VirtualNetwork virtualNetwork, String subdomain, String value,
            String description, RecordType recordType, Map<String, String> labels);

    void removeDNSRecords(VirtualNetwork virtualNetwork, String subdomain, RecordType recordType, boolean ignoreUnexistentError);

    Map<ZoneType, String> getFQDNs(VirtualNetwork virtualNetwork, String subdomain);

    String getPublicDNSZoneDomain(VirtualNetwork virtualNetwork);

    default boolean hasDNSManaged(VirtualNetwork virtualNetwork) {
        return virtualNetwork.getDnsStrategy() != VirtualNetwork.DNSStrategy.NONE;
    }

    /**
     * Selects PUBLIC when isPublicZoneType is true and PRIVATE otherwise. A map with no entry for
     * that zone gives an empty Optional, not an error.
     */
    default Optional<String> computeFQDNs(VirtualNetwork virtualNetwork, String subdomain, boolean isPublicZoneType){
        Map<ZoneType, String> fqdns = getFQDNs(virtualNetwork, subdomain);
        return Optional.ofNullable(fqdns.get(isPublicZoneType ? ZoneType.PUBLIC : ZoneType.PRIVATE));
    }

    String getPrivateDNSZoneDomain(VirtualNetwork virtualNetwork);

    void removeDNSRecord(VirtualNetwork virtualNetwork, PhysicalDNSRecord existingPublicRecord);

    void checkIfZoneExist(VirtualNetwork v, String zoneName);
}
