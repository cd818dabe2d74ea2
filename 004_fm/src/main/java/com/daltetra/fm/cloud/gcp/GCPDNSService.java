/*
 * Keeps Google Cloud DNS A records in step with the instances of a virtual network. Each public
 * method picks its zones from the network's DNS strategy: either the network's own public and
 * private zone ids, or one tenant-wide managed zone under a subzone built from the tenant id. The
 * zone's DNS name is fetched with a managedZones get call, and DnsUtils joins it with the record
 * name. Writes and deletes then list every record set in the zone, page by page, and send one
 * Change. updateDnsRecords reads an instance's IPs, writes its records, then stores the resulting
 * hostnames on the physical instance.
 */
package com.daltetra.fm.cloud.gcp;

import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelibgcp.com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.daltetra.dss.shadelibgcp.com.google.api.services.compute.Compute;
import com.daltetra.dss.shadelibgcp.com.google.api.services.compute.model.AccessConfig;
import com.daltetra.dss.shadelibgcp.com.google.api.services.compute.model.Instance;
import com.daltetra.dss.shadelibgcp.com.google.api.services.compute.model.NetworkInterface;
import com.daltetra.dss.shadelibgcp.com.google.api.services.dns.Dns;
import com.daltetra.dss.shadelibgcp.com.google.api.services.dns.model.Change;
import com.daltetra.dss.shadelibgcp.com.google.api.services.dns.model.ManagedZone;
import com.daltetra.dss.shadelibgcp.com.google.api.services.dns.model.ResourceRecordSet;
import com.daltetra.dss.shadelibgcp.com.google.api.services.dns.model.ResourceRecordSetsListResponse;
import com.daltetra.fm.cloud.DNSservice;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.PhysicalDNSRecord;
import com.daltetra.fm.model.db.PhysicalInstance;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.utils.DnsUtils;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton whose only state is the two injected collaborators and a static logger, so
 * concurrent calls share nothing mutable here.
 */
@Service
public class GCPDNSService implements DNSservice {

    /**
     * Returns one entry per zone actually written, keyed by zone type; a zone is skipped when its
     * id is blank or its target IP is null, so the map can be empty. Records are always written as
     * type A, and each PhysicalDNSRecord keeps the bare recordName rather than the full DNS name.
     */
    @Override
    public Map<ZoneType, PhysicalDNSRecord> addDNSRecords(VirtualNetwork virtualNetwork, String recordName, String targetPublicIP,
            String targetPrivateIp, RecordType recordType, Map<String, String> tags) {
        Map<ZoneType, PhysicalDNSRecord> result = new HashMap<>();
        FMSettings fmSettings = FMApp.getFMSettingsUnsafe();
        Dns dnsClient = clientService.getCloudDNSClient(virtualNetwork.getCloudAccountOrVirtualCloudAccount());
        // The network project id, not the instance project, is used for every DNS call in this
        // method.
        String networkProjectId = GCPUtils.getNetworkProjectId(virtualNetwork, virtualNetwork.getTenant(), fmSettings);
        VirtualNetwork.DNSStrategy dnsStrategy = virtualNetwork.getDnsStrategy();
        // The switch has no default, so any other strategy returns an empty map; a null strategy
        // makes the switch throw NullPointerException.
        switch(dnsStrategy) {
            case VN_SPECIFIC_CLOUD_DNS_SERVICE:
                if (StringUtils.isNotBlank(virtualNetwork.getGcpCloudDnsPrivateIPZoneId()) && targetPrivateIp != null) {
                    logger.infoV("Update DNS record for private IP for record '%s'", recordName);
                    String zoneId = virtualNetwork.getGcpCloudDnsPrivateIPZoneId();
                    // The zone's DNS name is looked up on every call, so each zone costs one extra
                    // API request before the record change.
                    String zoneName = getDnsNameFromZoneId(dnsClient, networkProjectId, zoneId);
                    String privateDnsName = DnsUtils.safeDnsName(recordName, zoneName);
                    addOrUpdateDNSRecord(dnsClient, networkProjectId, zoneId, privateDnsName, targetPrivateIp);
                    result.put(ZoneType.PRIVATE, new PhysicalDNSRecord(recordName, zoneId, RecordType.A, ZoneType.PRIVATE));
                }
                if (StringUtils.isNotBlank(virtualNetwork.getGcpCloudDnsPublicIPZoneId()) && targetPublicIP != null) {
                    logger.infoV("Update DNS record for public IP for record '%s'", recordName);
                    String zoneId = virtualNetwork.getGcpCloudDnsPublicIPZoneId();
                    String zoneName = getDnsNameFromZoneId(dnsClient, networkProjectId, zoneId);
                    String publicDnsName = DnsUtils.safeDnsName(recordName, zoneName);
                    addOrUpdateDNSRecord(dnsClient, networkProjectId, zoneId, publicDnsName, targetPublicIP);
                    result.put(ZoneType.PUBLIC, new PhysicalDNSRecord(recordName, zoneId, RecordType.A, ZoneType.PUBLIC));
                }
            break;
        case FM_MANAGED_CLOUD_DNS_SERVICE:
            logger.infoV("Update DNS record for public IP for record '%s'", recordName);
            String zoneId = virtualNetwork.getTenant().getGcpCloudDnsManagedZoneId();
            String zoneName = getDnsNameFromZoneId(dnsClient, networkProjectId, zoneId);
            // Subzone label from the tenant id: dashes removed and lowercased in the English
            // locale, e.g. "Ab-12-Cd" becomes "ab12cd".
            String subzone = virtualNetwork.getTenant().getId().replaceAll("-", "").toLowerCase(Locale.ENGLISH);
            // In this strategy the record sits one level deeper, under the tenant subzone inside
            // the managed zone.
            String publicDnsName = DnsUtils.safeDnsName(recordName, subzone, zoneName);
            // The zone lookup above runs even when no public IP is given, so a bad managed zone id
            // fails here regardless.
            if (targetPublicIP != null) {
                addOrUpdateDNSRecord(dnsClient, networkProjectId, zoneId, publicDnsName, targetPublicIP);
                result.put(ZoneType.PUBLIC, new PhysicalDNSRecord(recordName, zoneId, RecordType.A, ZoneType.PUBLIC));
            }
        }
        return result;
    }

    /**
     * Deletes the record of the given type in every configured zone, whatever IPs the instance
     * had; a zone with no matching record is left untouched, because deleteDNSRecord sends no
     * change then.
     */
    @Override
    public void removeDNSRecords(VirtualNetwork virtualNetwork, String recordName, RecordType recordType, boolean computeDNSNameWithZone) {
        FMSettings fmSettings = FMApp.getFMSettingsUnsafe();
        Dns dnsClient = clientService.getCloudDNSClient(virtualNetwork.getCloudAccountOrVirtualCloudAccount());
        String networkProjectId = GCPUtils.getNetworkProjectId(virtualNetwork, virtualNetwork.getTenant(), fmSettings);
        VirtualNetwork.DNSStrategy dnsStrategy = virtualNetwork.getDnsStrategy();
        switch(dnsStrategy) {
            case VN_SPECIFIC_CLOUD_DNS_SERVICE:
                if (StringUtils.isNotBlank(virtualNetwork.getGcpCloudDnsPrivateIPZoneId())) {
                    logger.infoV("Update DNS record for private IP for record '%s'", recordName);
                    String zoneId = virtualNetwork.getGcpCloudDnsPrivateIPZoneId();
                    String zoneName = getDnsNameFromZoneId(dnsClient, networkProjectId, zoneId);
                    String privateDnsName = DnsUtils.safeDnsName(recordName, zoneName);
                    deleteDNSRecord(dnsClient, networkProjectId, zoneId, privateDnsName, recordType);
                }
                if (StringUtils.isNotBlank(virtualNetwork.getGcpCloudDnsPublicIPZoneId())) {
                    logger.infoV("Update DNS record for public IP for record '%s'", recordName);
                    String zoneId = virtualNetwork.getGcpCloudDnsPublicIPZoneId();
                    String zoneName = getDnsNameFromZoneId(dnsClient, networkProjectId, zoneId);
                    String publicDnsName = DnsUtils.safeDnsName(recordName, zoneName);
                    deleteDNSRecord(dnsClient, networkProjectId, zoneId, publicDnsName, recordType);
                }
            break;
        case FM_MANAGED_CLOUD_DNS_SERVICE:
            logger.infoV("Update DNS record for public IP for record '%s'", recordName);
            String zoneId = virtualNetwork.getTenant().getGcpCloudDnsManagedZoneId();
            String zoneName = getDnsNameFromZoneId(dnsClient, networkProjectId, zoneId);
            String subzone = virtualNetwork.getTenant().getId().replaceAll("-", "").toLowerCase(Locale.ENGLISH);
            String publicDnsName = DnsUtils.safeDnsName(recordName, subzone, zoneName);
            deleteDNSRecord(dnsClient, networkProjectId, zoneId, publicDnsName, recordType);
        }
    }

    /**
     * Builds hostnames from zone names only, without checking that any record exists, so names are
     * returned even when addDNSRecords wrote nothing. A new DNS client is requested for each zone
     * lookup.
     */
    @Override
    public Map<ZoneType, String> getFQDNs(VirtualNetwork virtualNetwork, String recordName) {
        FMSettings fmSettings = FMApp.getFMSettingsUnsafe();
        String projectId = GCPUtils.getNetworkProjectId(virtualNetwork, virtualNetwork.getTenant(), fmSettings);
        Map<ZoneType, String> hostnames = new HashMap<>();
        switch(virtualNetwork.getDnsStrategy()) {
            case VN_SPECIFIC_CLOUD_DNS_SERVICE:
                if (StringUtils.isNotBlank(virtualNetwork.getGcpCloudDnsPublicIPZoneId())) {
                    String zoneId = virtualNetwork.getGcpCloudDnsPublicIPZoneId();
                    String zoneName = getDnsNameFromZoneId(
                            clientService.getCloudDNSClient(virtualNetwork.getCloudAccountOrVirtualCloudAccount()),
                            projectId, zoneId);
                    hostnames.put(ZoneType.PUBLIC, DnsUtils.relativeSafeDnsName(recordName, zoneName));
                }
                if (StringUtils.isNotBlank(virtualNetwork.getGcpCloudDnsPrivateIPZoneId())) {
                    String zoneId = virtualNetwork.getGcpCloudDnsPrivateIPZoneId();
                    String zoneName = getDnsNameFromZoneId(
                            clientService.getCloudDNSClient(virtualNetwork.getCloudAccountOrVirtualCloudAccount()),
                            projectId, zoneId);
                    hostnames.put(ZoneType.PRIVATE, DnsUtils.relativeSafeDnsName(recordName, zoneName));
                }
            break;
        case FM_MANAGED_CLOUD_DNS_SERVICE:
            String zoneId = virtualNetwork.getTenant().getGcpCloudDnsManagedZoneId();
            String zoneName = getDnsNameFromZoneId(clientService.getCloudDNSClient(virtualNetwork.getCloudAccountOrVirtualCloudAccount()), projectId, zoneId);
            String subzone = virtualNetwork.getTenant().getId().replaceAll("-", "").toLowerCase(Locale.ENGLISH);
            // Only a public name exists in the managed strategy, since that path never writes a
            // private record.
            hostnames.put(ZoneType.PUBLIC, DnsUtils.relativeSafeDnsName(recordName, subzone, zoneName));
        }
        return hostnames;
    }

    @Override
    public String getPublicDNSZoneDomain(VirtualNetwork virtualNetwork) {
        return getDNSZoneDomain(virtualNetwork, ZoneType.PUBLIC);
    }

    @Override
    public String getPrivateDNSZoneDomain(VirtualNetwork virtualNetwork) {
        return getDNSZoneDomain(virtualNetwork, ZoneType.PRIVATE);
    }

    /**
     * Returns "" when the requested zone type has no zone id or the strategy matches neither case.
     * In the managed strategy zoneType is ignored, so a private request yields the public managed
     * domain.
     */
    private String getDNSZoneDomain(VirtualNetwork virtualNetwork, ZoneType zoneType) {
        FMSettings fmSettings = FMApp.getFMSettingsUnsafe();
        String projectId = GCPUtils.getNetworkProjectId(virtualNetwork, virtualNetwork.getTenant(), fmSettings);
        VirtualNetwork.DNSStrategy dnsStrategy = virtualNetwork.getDnsStrategy();
        String dnsName = "";
        switch(dnsStrategy) {
            case VN_SPECIFIC_CLOUD_DNS_SERVICE:
                if (zoneType == ZoneType.PUBLIC && StringUtils.isNotBlank(virtualNetwork.getGcpCloudDnsPublicIPZoneId())) {
                    String zoneId = virtualNetwork.getGcpCloudDnsPublicIPZoneId();
                    dnsName = getDnsNameFromZoneId(clientService.getCloudDNSClient(virtualNetwork.getCloudAccountOrVirtualCloudAccount()), projectId, zoneId);
                } else if (zoneType == ZoneType.PRIVATE && StringUtils.isNotBlank(virtualNetwork.getGcpCloudDnsPrivateIPZoneId())) {
                    String zoneId = virtualNetwork.getGcpCloudDnsPrivateIPZoneId();
                    dnsName = getDnsNameFromZoneId(clientService.getCloudDNSClient(virtualNetwork.getCloudAccountOrVirtualCloudAccount()), projectId, zoneId);
                }
            break;
        case FM_MANAGED_CLOUD_DNS_SERVICE:
            String zoneId = virtualNetwork.getTenant().getGcpCloudDnsManagedZoneId();
            String subzone = virtualNetwork.getTenant().getId().replaceAll("-", "").toLowerCase(Locale.ENGLISH);
            // Example: subzone "ab12cd" and zone name "zone.example." give "ab12cd.zone.example."
            // before the trailing dot is trimmed below.
            dnsName = subzone + "." + getDnsNameFromZoneId(clientService.getCloudDNSClient(virtualNetwork.getCloudAccountOrVirtualCloudAccount()), projectId, zoneId);
        }
        // Trims one trailing dot, so "zone.example." becomes "zone.example"; a name without it is
        // returned as is.
        if (dnsName.endsWith(".")) {
            return dnsName.substring(0, dnsName.length() - 1);
        }
        return dnsName;
    }

    /**
     * Any failure, whether a missing zone, a permission error or a network error, is reported as
     * the same ApplicativeException with a user-facing message; the cause is not attached.
     */
    @Override
    public void checkIfZoneExist(VirtualNetwork virtualNetwork, String zoneId) {
        Dns dnsClient = clientService.getCloudDNSClient(virtualNetwork.getCloudAccountOrVirtualCloudAccount());
        FMSettings fmSettings = FMApp.getFMSettingsUnsafe();
        String projectId = GCPUtils.getNetworkProjectId(virtualNetwork, virtualNetwork.getTenant(), fmSettings);
        try {
            logger.info("Get DNS zone name for " + zoneId + " of " + projectId);
            // The DNS calls pass "global" as the location argument alongside project and zone.
            dnsClient.managedZones().get(projectId, "global", zoneId).execute();
        } catch(Exception e) {
            throw new ApplicativeException("Invalid DNS Zone Identifier",
                    "The DNS zone '" + zoneId + "' cannot be retrieved from GCP project '" + projectId + "'.");
        }
    }

    /**
     * Replaces the A record for recordName with a single A record holding ip and a 300-second TTL.
     * Any failure, including listing errors, is rethrown as IllegalArgumentException.
     */
    private void addOrUpdateDNSRecord(Dns dnsClient, String projectId, String zoneId, String recordName, String ip) {
        try {
            logger.info("Update DNS record " + recordName + " in " + zoneId + " of " + projectId);
            List<ResourceRecordSet> records = Lists.newArrayList();
            Dns.ResourceRecordSets.List listing = dnsClient.resourceRecordSets().list(projectId, "global", zoneId);
            ResourceRecordSetsListResponse list = listing.execute();
            // Pages through the listing: each response's next-page token is set on the same
            // request, and a null token ends the loop, so a zone spanning two pages costs two
            // execute calls.
            while (true) {
                if (list.getRrsets() != null) {
                    records.addAll(list.getRrsets());
                }
                listing.setPageToken(list.getNextPageToken());
                if (list.getNextPageToken() == null) {
                    break;
                }
                list = listing.execute();
            }
            // Cloud DNS holds at most one record set per name and type, so findAny picks the only
            // possible match. The name must equal recordName exactly as DnsUtils built it.
            ResourceRecordSet existing = records.stream()
                    .filter(r -> r.getType().equals("A") && r.getName().equals(recordName))
                    .findAny().orElse(null);

            ResourceRecordSet added = new ResourceRecordSet()
                    .setName(recordName)
                    .setType("A")
                    .setTtl(300)
                    .setRrdatas(Lists.newArrayList(ip));

            // Replace the existing A record, if any, within a single change
            Change change = new Change();
            // Cloud DNS rejects adding a record set that already exists, so the old one, exactly
            // as listed, is deleted in the same change as the addition.
            if (existing != null) {
                change.setDeletions(Lists.newArrayList(existing));
            }
            change.setAdditions(Lists.newArrayList(added));

            dnsClient.changes().create(projectId, "global", zoneId, change).execute();
        } catch(Exception e) {
            throw new IllegalArgumentException("Unable to adjust DNS records", e);
        }
    }

    /**
     * Returns the first value of the record set matching name and type, or empty when none
     * matches. recordType.name() is compared with the API's type string, so enum constant names
     * must equal DNS type names such as "A".
     */
    private Optional<String> getDNSRecord(Dns dnsClient, String projectId, String zoneId, String recordName, RecordType recordType) {
        try {
            logger.info("Update DNS record " + recordName + " in " + zoneId + " of " + projectId);
            List<ResourceRecordSet> records = Lists.newArrayList();
            Dns.ResourceRecordSets.List listing = dnsClient.resourceRecordSets().list(projectId, "global", zoneId);
            ResourceRecordSetsListResponse list = listing.execute();
            while (true) {
                if (list.getRrsets() != null) {
                    records.addAll(list.getRrsets());
                }
                listing.setPageToken(list.getNextPageToken());
                if (list.getNextPageToken() == null) {
                    break;
                }
                list = listing.execute();
            }
            return records.stream()
                    .filter(r -> r.getName().equals(recordName))
                    .filter(r -> r.getType().equals(recordType.name()))
                    .findAny()
                    .flatMap(r -> r.getRrdatas().stream().findAny());
        } catch(Exception e) {
            throw new IllegalArgumentException("Unable to adjust DNS records", e);
        }
    }

    /**
     * Removes the record set of the given type with this exact name. A change is sent only when a
     * match was found.
     */
    private void deleteDNSRecord(Dns dnsClient, String projectId, String zoneId, String recordName, RecordType recordType) {
        try {
            logger.info("Delete DNS record " + recordName + " in " + zoneId + " of " + projectId);
            List<ResourceRecordSet> records = Lists.newArrayList();
            Dns.ResourceRecordSets.List listing = dnsClient.resourceRecordSets().list(projectId, "global", zoneId);
            ResourceRecordSetsListResponse list = listing.execute();
            while (true) {
                if (list.getRrsets() != null) {
                    records.addAll(list.getRrsets());
                }
                listing.setPageToken(list.getNextPageToken());
                if (list.getNextPageToken() == null) {
                    break;
                }
                list = listing.execute();
            }
            // The listing is needed because a deletion must carry the record set exactly as it
            // stands, including TTL and values.
            ResourceRecordSet existing = records.stream()
                    .filter(r -> r.getType().equals(recordType.name()) && r.getName().equals(recordName))
                    .findAny().orElse(null);

            if (existing != null) {
                Change change = new Change();
                change.setDeletions(Lists.newArrayList(existing));
                dnsClient.changes().create(projectId, "global", zoneId, change).execute();
            }
        } catch(Exception e) {
            throw new IllegalArgumentException("Unable to adjust DNS records", e);
        }
    }

    /**
     * Reads the instance's IPs, writes its DNS records, then persists the computed hostnames on
     * pi. The network comes from the logical instance, and the compute lookup uses the instance
     * project, which may differ from the network project used for DNS.
     */
    public void updateDnsRecords(Compute apiClient, PhysicalInstance pi, Map<String, String> tags) {
        FMSettings fmSettings = FMApp.getFMSettingsUnsafe();
        LogicalInstance li = pi.getLogicalInstance();
        VirtualNetwork virtualNetwork = li.getVirtualNetwork();
        String vmInstanceId = pi.getGcpGCEInstanceId();
        String instanceProjectId = GCPUtils.getInstanceProjectId(li, virtualNetwork.getTenant(), fmSettings);
        String zone = li.getGcpZone();
        String privateIP = null, publicIP = null;
        try {
            Instance instance = apiClient.instances().get(
                    instanceProjectId, zone, StringUtils.defaultIfEmpty(vmInstanceId, "not-yet-started")).execute();
            // Only the first network interface is used: its internal IP becomes the private IP,
            // and the NAT IP of its first access config becomes the public IP. Access configs can
            // be null when the interface has no external access.
            if (!instance.getNetworkInterfaces().isEmpty()) {
                NetworkInterface networkInterface = instance.getNetworkInterfaces().get(0);
                privateIP = networkInterface.getNetworkIP();
                if (networkInterface.getAccessConfigs() != null && !networkInterface.getAccessConfigs().isEmpty()) {
                    AccessConfig accessConfig = networkInterface.getAccessConfigs().get(0);
                    publicIP = accessConfig.getNatIP();
                }
            }
        } catch (GoogleJsonResponseException e) {
            // This catch must stay before the IOException one, since GoogleJsonResponseException
            // is an IOException. On any API error response both IPs stay null, so no record is
            // written, yet the hostnames below are still computed and saved.
            logger.warn("Failed to describe instance, it's probably not available", e);
        } catch (IOException e) {
            // Other I/O failures stop the method before DNS or the database are touched.
            throw new IllegalArgumentException("Failed to inspect instance", e);
        }
        // The logical instance label serves as the record name.
        addDNSRecords(virtualNetwork, li.getLabel(), publicIP, privateIP, RecordType.A, tags);
        Map<ZoneType, String> hostnames = getFQDNs(virtualNetwork, li.getLabel());
        if (hostnames != null) {
            // The transaction is closed by try-with-resources; if persist throws, commit is never
            // reached.
            try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
                if (hostnames.containsKey(ZoneType.PRIVATE)) {
                    pi.setPrivateDnsName(hostnames.get(ZoneType.PRIVATE));
                }
                if (hostnames.containsKey(ZoneType.PUBLIC)) {
                    pi.setPublicDnsName(hostnames.get(ZoneType.PUBLIC));
                }
                rwt.getThreadEM().persist(pi);
                rwt.commit();
            }
        }
    }

    /**
     * Returns the zone's DNS name as Cloud DNS stores it. Any failure is wrapped in
     * IllegalArgumentException with the same message the record methods use.
     */
    private String getDnsNameFromZoneId(Dns dnsClient, String projectId, String zoneId) {
        try {
            logger.info("Get DNS zone name for " + zoneId + " of " + projectId);
            ManagedZone zone = dnsClient.managedZones().get(projectId, "global", zoneId).execute();
            return zone.getDnsName();
        } catch(Exception e) {
            throw new IllegalArgumentException("Unable to adjust DNS records", e);
        }

    }

    /**
     * Supplies a Cloud DNS client per cloud account; the injected fields are set by Spring, so the
     * methods work only on the container-managed bean.
     */
    @Autowired
    private GCPClientService clientService;
    @Autowired
    private DatabaseAccessService dbService;

    /**
     * Static logger shared by all instances, under the "dku.fm.cloud.gcp.dns" category.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.fm.cloud.gcp.dns");

}
