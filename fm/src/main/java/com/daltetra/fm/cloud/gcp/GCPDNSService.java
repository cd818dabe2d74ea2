/*
 * Creates, replaces and deletes A records in Google Cloud DNS managed zones to implement
 * DNSService. Each public method gets a Dns client for the cloud account from GCPClientService. It
 * reads the zone's DNS name with a managedZones get and builds the full record name from it
 * through DnsUtils. A ZoneReference pairs the zone id with the project that owns the zone, and
 * every API call needs both. API failures are rethrown as IllegalArgumentException, except in
 * checkIfZoneExist, which raises an ApplicativeException with a message shown to the user.
 */
package com.daltetra.fm.cloud.gcp;

import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.fm.cloud.DNSService;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.dns.Dns;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.dns.model.Change;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.dns.model.ManagedZone;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.dns.model.ResourceRecordSet;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.dns.model.ResourceRecordSetsListResponse;
import com.daltetra.fm.model.db.CloudAccount;
import com.daltetra.fm.model.db.PhysicalDNSRecord;
import com.daltetra.fm.utils.DnsUtils;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.NullMarked;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@NullMarked
public class GCPDNSService implements DNSService<CloudAccount, GCPDNSService.ZoneReference> {

    private static DKULogger logger = DKULogger.getLogger("dku.fm.cloud.gcp.dns");

    private final GCPClientService clientService;

    /**
     * Identifies a managed zone: zoneId is the zone identifier in Cloud DNS, and projectId is the
     * project that holds it.
     */
    public record ZoneReference(
            String zoneId,
            String projectId
    ) {
    }

    @Autowired
    public GCPDNSService(GCPClientService clientService) {
        this.clientService = clientService;
    }

    /**
     * Points recordName at targetIp through an A record, replacing any A record of the same name.
     * Each call makes one zone read, one or more list pages and one change. The returned record
     * always has type A, whatever zoneType is.
     */
    public PhysicalDNSRecord addDNSRecord(CloudAccount cloudAccount, ZoneReference zoneReference, ZoneType zoneType, String recordName, String targetIp) {
        Dns dnsClient = clientService.getCloudDNSClient(cloudAccount);

        String zoneName = getDnsNameFromZoneId(dnsClient, zoneReference);
        String dnsName = DnsUtils.safeDnsName(recordName, zoneName);

        addOrUpdateDNSRecord(dnsClient, zoneReference.projectId, zoneReference.zoneId, dnsName, targetIp);

        return new PhysicalDNSRecord(dnsName, zoneReference.zoneId, RecordType.A, zoneType);
    }

    /**
     * Removes the record set of the given type under recordName. If none exists, no change is
     * submitted.
     */
    public void removeDNSRecords(CloudAccount cloudAccount, ZoneReference zoneReference, String recordName, RecordType recordType) {
        Dns dnsClient = clientService.getCloudDNSClient(cloudAccount);

        String zoneName = getDnsNameFromZoneId(dnsClient, zoneReference);
        String dnsName = DnsUtils.safeDnsName(recordName, zoneName);

        deleteDNSRecord(dnsClient, zoneReference, dnsName, recordType);
    }

    @Override
    public String getFQDN(CloudAccount account, ZoneReference zoneReference, String recordName) {
        // The zone is read from the API on every call, and nothing is cached.
        String zoneName = getDnsNameFromZoneId(clientService.getCloudDNSClient(account), zoneReference);

        return DnsUtils.relativeSafeDnsName(recordName, zoneName);
    }

    @Override
    public String getDnsZoneDomain(CloudAccount account, ZoneReference zoneReference) {
        String dnsName = getDnsNameFromZoneId(clientService.getCloudDNSClient(account), zoneReference);
        // Cloud DNS stores zone names as absolute names with a trailing dot, so "example.com."
        // becomes "example.com".
        if (dnsName.endsWith(".")) {
            return dnsName.substring(0, dnsName.length() - 1);
        }
        return dnsName;
    }

    /**
     * Any failure is reported to the user as an invalid zone identifier, including auth or network
     * errors. The underlying exception is not attached.
     */
    public void checkIfZoneExist(CloudAccount cloudAccount, ZoneReference zoneReference) {
        Dns dnsClient = clientService.getCloudDNSClient(cloudAccount);
        try {
            logger.info("Get DNS zone name for " + zoneReference.zoneId + " of " + zoneReference.projectId);
            dnsClient.managedZones()
                    .get(zoneReference.projectId, zoneReference.zoneId)
                    .execute();
        } catch (Exception e) {
            throw new ApplicativeException("Invalid DNS Zone Identifier", "The DNS zone '" + zoneReference.zoneId + "' cannot be retrieved from GCP project '" + zoneReference.projectId + "'.");
        }
    }

    private void addOrUpdateDNSRecord(Dns dnsClient, String projectId, String zoneId, String recordName, String ip) {
        try {
            logger.info("Update DNS record " + recordName + " in " + zoneId + " of " + projectId);

            // Collect all DNS entries, page by page
            List<ResourceRecordSet> records = Lists.newArrayList();
            // The same list request is reused, and setting its page token before the next execute
            // fetches the following page. A page may carry no record sets at all.
            Dns.ResourceRecordSets.List listing = dnsClient.resourceRecordSets().list(projectId, zoneId);
            ResourceRecordSetsListResponse list = listing.execute();
            while (true) {
                if (list.getRrsets() != null) {
                    records.addAll(list.getRrsets());
                }
                // The token is set before the null check, and once the last page has no token, the
                // loop ends without another request.
                listing.setPageToken(list.getNextPageToken());

                if (list.getNextPageToken() == null) {
                    break;
                }
                list = listing.execute();
            }

            // Only an A record whose name matches the built dnsName exactly is replaced. A record
            // of another type under that name is left alone.
            ResourceRecordSet existing = records.stream().filter(r -> r.getType().equals("A") && r.getName().equals(recordName)).findAny().orElse(null);
            ResourceRecordSet added = new ResourceRecordSet();
            added.setName(recordName);
            added.setType("A");
            added.setTtl(300); // in sec
            added.setRrdatas(Lists.newArrayList(ip));

            Change change = new Change();
            // Cloud DNS refuses to add a record set whose name and type already exist. Deleting
            // the old set in the same Change as the addition makes the call an update.
            if (existing != null) {
                change.setDeletions(Lists.newArrayList(existing));
            }

            change.setAdditions(Lists.newArrayList(added));
            dnsClient.changes().create(projectId, zoneId, change).execute();
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to adjust DNS records", e);
        }
    }

    private void deleteDNSRecord(Dns dnsClient, ZoneReference zoneReference, String recordName, RecordType recordType) {
        try {
            logger.info("Delete DNS record " + recordName + " in " + zoneReference.zoneId + " of " + zoneReference.projectId);

            // The listing is filtered on the server by name and type. A zone holds at most one set
            // per name and type, so findAny returns that set when it exists.
            List<ResourceRecordSet> rrsets = dnsClient.resourceRecordSets().list(zoneReference.projectId, zoneReference.zoneId)
                    .setName(recordName)
                    .setType(recordType.name())
                    .execute()
                    .getRrsets();
            // An empty result may come back without any record list
            Optional<ResourceRecordSet> resourceRecordSetOptional = rrsets == null ? Optional.empty() : rrsets
                    .stream()
                    .findAny();
            if (resourceRecordSetOptional.isPresent()) {
                Change change = new Change();
                change.setDeletions(List.of(resourceRecordSetOptional.get()));

                dnsClient.changes().create(zoneReference.projectId, zoneReference.zoneId, change).execute();
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to adjust DNS records", e);
        }
    }

    /**
     * Returns the zone's DNS name with its trailing dot, which every method uses to build record
     * names.
     */
    private String getDnsNameFromZoneId(Dns dnsClient, ZoneReference zoneReference) {
        try {
            logger.info("Get DNS zone name for " + zoneReference.zoneId + " of " + zoneReference.projectId);
            ManagedZone zone = dnsClient.managedZones()
                    .get(zoneReference.projectId, zoneReference.zoneId)
                    .execute();
            return zone.getDnsName();
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to adjust DNS records", e);
        }
    }
}
