/*
 * Manages A records in Azure public and private DNS zones for a cloud account. A ZoneReference
 * names a zone by its resource id and type. getDnsZone fetches that zone and returns a
 * DnsZoneWrapper, so the public and private SDK types share one path for adding, removing and
 * listing records. Before any write or lookup, record names are sanitized against the zone name
 * with DnsUtils. A failed zone lookup becomes an ApplicativeException; removeDNSRecord ignores it,
 * and checkIfZoneExist reports through it.
 */
package com.daltetra.fm.cloud.azure;

import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelibazure.com.azure.core.management.exception.ManagementException;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.dns.models.DnsZone;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.privatedns.models.PrivateDnsZone;
import com.daltetra.fm.cloud.DNSService;
import com.daltetra.fm.model.db.CloudAccount;
import com.daltetra.fm.utils.DnsUtils;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.NullMarked;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Under this annotation, parameters, fields and return types are non-null unless marked otherwise.
 */
@NullMarked
@Service
public class AzureDNSService implements DNSService<CloudAccount, AzureDNSService.ZoneReference> {

    /**
     * Provides the Azure management client for the given account on every zone lookup.
     */
    @Autowired
    private AzureClientService clientService;

    /**
     * Identifies a zone by its Azure resource id; zoneType decides whether the public or the
     * private DNS API is used.
     */
    public record ZoneReference(String zoneId, DNSService.ZoneType zoneType) {
    }

    /**
     * A read-only view of one record set, shared by public and private zones; getZoneReference
     * points back to the zone it was listed from.
     */
    public interface ARecordsWrapper {

        String getName();

        RecordType getRecordType();

        List<String> getIpV4Addresses();

        Map<String, String> getMetadata();

        ZoneReference getZoneReference();
    }

    /**
     * Hides the difference between the public and private zone SDK types; each instance keeps the
     * zone that getDnsZone fetched once.
     */
    private interface DnsZoneWrapper {

        void addRecord(String recordName, String ipAddress, Map<String, String> tags);

        void removeRecord(String recordName);

        String getName();

        List<ARecordsWrapper> getARecordsList();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.fm.cloud.azure.dns");

    /**
     * Returns the sanitized prefix joined to the zone name with a dot, so prefix "app" in zone
     * "example.com" gives "app.example.com"; the zone name is used as returned, with no trailing
     * dot removed.
     */
    public String addDNSRecord(CloudAccount account, ZoneReference zoneReference, String recordName, String targetIp, Map<String, String> tags) {
        DnsZoneWrapper dnsZone = getDnsZone(account, zoneReference);
        // getDNSRecord and removeDNSRecord apply the same sanitization, so callers can pass the
        // original name to all three.
        String sanitizedDnsPrefix = DnsUtils.safeDnsPrefix(recordName, dnsZone.getName());
        dnsZone.addRecord(sanitizedDnsPrefix, targetIp, tags);

        return sanitizedDnsPrefix + "." + dnsZone.getName();
    }

    @Override
    public String getFQDN(CloudAccount cloudAccount, ZoneReference zoneReference, String subdomain) {
        DnsZoneWrapper dnsZone = getDnsZone(cloudAccount, zoneReference);
        // The zone is fetched only to get its name for DnsUtils.
        return DnsUtils.relativeSafeDnsName(subdomain, dnsZone.getName());
    }

    @Override
    public String getDnsZoneDomain(CloudAccount account, ZoneReference zoneReference) {
        // This initial value is always overwritten before it is read.
        String dnsName = "";
        DnsZoneWrapper dnsZone = getDnsZone(account, zoneReference);
        dnsName = dnsZone.getName();
        // A zone name may come back fully qualified: "example.com." becomes "example.com", and a
        // name with no trailing dot is returned as it is.
        if(dnsName.endsWith(".")) {
            return dnsName.substring(0, dnsName.length() - 1);
        }
        return dnsName;
    }

    public Optional<String> getDNSRecord(CloudAccount account, ZoneReference zoneReference, String recordName, RecordType recordType) {
        DnsZoneWrapper dnsZone = getDnsZone(account, zoneReference);
        return getDNSRecord(dnsZone, DnsUtils.safeDnsPrefix(recordName, dnsZone.getName()), recordType);
    }

    /**
     * Returns nothing: it either succeeds silently or throws the ApplicativeException from the
     * zone lookup.
     */
    public void checkIfZoneExist(CloudAccount account, String zoneId, ZoneType zoneType) {
        getDnsZone(account, new ZoneReference(zoneId, zoneType));
    }

    public void removeDNSRecord(CloudAccount account, ZoneReference zoneReference, String recordName) {
        // Only a failure to fetch the zone is swallowed; a removal that fails with any other
        // exception type propagates.
        try {
            DnsZoneWrapper dnsZone = getDnsZone(account, zoneReference);
            dnsZone.removeRecord(DnsUtils.safeDnsPrefix(recordName, dnsZone.getName()));
        } catch (ApplicativeException e) {
            // DNS zone cannot be retrieved, nothing to do
        }
    }

    private DnsZoneWrapper getDnsZone(CloudAccount account, ZoneReference zoneReference) {
        // This switch covers both zone types with no default, so a new ZoneType constant needs a
        // branch here.
        return switch (zoneReference.zoneType) {
            case PRIVATE -> getPrivateDnsZone(account, zoneReference.zoneId);
            case PUBLIC -> getPublicDnsZone(account, zoneReference.zoneId);
        };
    }

    private DnsZoneWrapper getPublicDnsZone(CloudAccount cloudAccount, String dnsZoneId) throws ApplicativeException {
        try {
            // Only this fetch is inside the try; the wrapper's methods run later, so SDK errors
            // from updates or listings are not turned into ApplicativeException.
            DnsZone dnsZone = clientService.getAzureClient(cloudAccount).dnsZones().getById(dnsZoneId);
            return new DnsZoneWrapper() {
                @Override
                public void addRecord(String recordName, String ipAddress, Map<String, String> tags) {
                    // Defines a new A record set with one address and a 60-second TTL; each tag
                    // becomes a metadata entry before the set is attached and the update is sent
                    // in one apply.
                    var attachedUpdate = dnsZone.update()
                            .defineARecordSet(recordName)
                            .withIPv4Address(ipAddress)
                            .withTimeToLive(60L);
                    tags.forEach(attachedUpdate::withMetadata);
                    attachedUpdate.attach().apply();
                }

                @Override
                public void removeRecord(String recordName) {
                    // Removes the whole A record set with this name, including every address it
                    // holds.
                    var update = dnsZone.update();
                    update.withoutARecordSet(recordName);
                    update.apply();
                }

                @Override
                public String getName() {
                    return dnsZone.name();
                }

                @Override
                public List<ARecordsWrapper> getARecordsList() {
                    // The record sets are listed from Azure on each call, and nothing is cached
                    // between calls.
                    return dnsZone.aRecordSets()
                            .list().stream()
                            .<ARecordsWrapper>map(aRecordSet -> new ARecordsWrapper() {

                                @Override
                                public String getName() {
                                    return aRecordSet.name();
                                }

                                @Override
                                public RecordType getRecordType() {
                                    // Only A and CNAME map to a RecordType; any other type throws
                                    // when this runs, including from the type filter in
                                    // getDNSRecord.
                                    return switch (aRecordSet.recordType()) {
                                        case A -> RecordType.A;
                                        case CNAME -> RecordType.CNAME;
                                        default -> throw new IllegalStateException("Unexpected value: " + aRecordSet.recordType());
                                    };
                                }

                                @Override
                                public List<String> getIpV4Addresses() {
                                    return aRecordSet.ipv4Addresses();
                                }

                                @Override
                                public Map<String, String> getMetadata() {
                                    return aRecordSet.metadata();
                                }

                                @Override
                                public ZoneReference getZoneReference() {
                                    // The reference is rebuilt from the id this wrapper was
                                    // fetched with, so it matches what the caller passed in.
                                    return new ZoneReference(dnsZoneId, ZoneType.PUBLIC);
                                }
                            })
                            .toList();
                }

            };
        } catch (ManagementException e) {
            throw new ApplicativeException("Invalid DNS Zone Identifier", "The DNS zone '" + dnsZoneId + "' cannot be retrieved.");

        }
    }

    private DnsZoneWrapper getPrivateDnsZone(CloudAccount cloudAccount, String dnsZoneId) throws ApplicativeException {
        try {
            // Same structure as the public wrapper but over the private DNS API; the ZoneReference
            // its records return has type PRIVATE.
            PrivateDnsZone dnsZone = clientService.getAzureClient(cloudAccount).privateDnsZones().getById(dnsZoneId);
            return new DnsZoneWrapper() {
                @Override
                public void addRecord(String recordName, String ipAddress, Map<String, String> tags) {
                    var attachedUpdate = dnsZone.update()
                            .defineARecordSet(recordName)
                            .withIPv4Address(ipAddress)
                            .withTimeToLive(60L);
                    tags.forEach(attachedUpdate::withMetadata);
                    attachedUpdate.attach().apply();
                }

                @Override
                public void removeRecord(String recordName) {
                    var update = dnsZone.update();
                    update.withoutARecordSet(recordName);
                    update.apply();
                }

                @Override
                public String getName() {
                    return dnsZone.name();
                }

                @Override
                public List<ARecordsWrapper> getARecordsList() {
                    return dnsZone.aRecordSets()
                            .list().stream()
                            .<ARecordsWrapper>map(aRecordSet -> new ARecordsWrapper() {

                                @Override
                                public String getName() {
                                    return aRecordSet.name();
                                }

                                @Override
                                public RecordType getRecordType() {
                                    return switch (aRecordSet.recordType()) {
                                        case A -> RecordType.A;
                                        case CNAME -> RecordType.CNAME;
                                        default -> throw new IllegalStateException("Unexpected value: " + aRecordSet.recordType());
                                    };
                                }

                                @Override
                                public List<String> getIpV4Addresses() {
                                    return aRecordSet.ipv4Addresses();
                                }

                                @Override
                                public Map<String, String> getMetadata() {
                                    // Missing metadata becomes an empty immutable map.
                                    return Optional.ofNullable(aRecordSet.metadata()).orElse(Map.of());
                                }

                                @Override
                                public ZoneReference getZoneReference() {
                                    return new ZoneReference(dnsZoneId, ZoneType.PRIVATE);
                                }
                            })
                            .toList();
                }

            };
        } catch (ManagementException e) {
            throw new ApplicativeException("Invalid DNS Zone Identifier", "The DNS zone '" + dnsZoneId + "' cannot be retrieved.");
        }
    }

    public List<ARecordsWrapper> getDNSRecords(CloudAccount account, ZoneReference zoneReference) throws ApplicativeException {
        DnsZoneWrapper dnsZone = getDnsZone(account, zoneReference);
        // Logs only the zone id; the records themselves are read when getARecordsList runs.
        logger.infoV("Get load balancer DNS records zone=%s", zoneReference.zoneId);
        return dnsZone.getARecordsList();
    }

    /**
     * Compares names with the lowercased request name and filters by type, then returns the first
     * address of the first matching set, or empty if nothing matches or that set has no addresses.
     */
    private Optional<String> getDNSRecord(DnsZoneWrapper dnsZone, String recordName, RecordType recordType) {
        return dnsZone.getARecordsList()
                .stream()
                .filter(r -> r.getName().equals(recordName.toLowerCase()))
                .filter(r -> r.getRecordType() == recordType)
                .findFirst()
                .flatMap(r -> r.getIpV4Addresses().stream().findFirst());
    }
}
