/*
 * Manages Route53 DNS records for a virtual network on AWS, following the network's DNS strategy:
 * no DNS, hosted zones owned by the network (one for public IPs, one for private IPs), or a
 * tenant-level managed zone in which each tenant gets a subzone derived from its id. Each
 * strategy-driven method switches on that strategy, builds a Route53 client for the matching
 * account, and resolves the zone id to its name with getHostedZone. It then composes the record
 * name through DnsUtils before it upserts, lists or deletes record sets. updateDnsRecords links
 * this to EC2: it reads the instance's IPs, writes the records, then persists the resulting FQDNs
 * on the physical instance inside a database transaction. Many public methods are synchronized, so
 * they run one at a time on this instance.
 */
package com.daltetra.fm.cloud.aws;

import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.Ec2Client;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.Address;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.DescribeAddressesRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.DescribeInstancesRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.DescribeInstancesResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.Instance;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.Reservation;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.route53.Route53Client;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.route53.model.Change;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.route53.model.ChangeAction;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.route53.model.ChangeBatch;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.route53.model.ChangeResourceRecordSetsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.route53.model.GetHostedZoneRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.route53.model.GetHostedZoneResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.route53.model.ListResourceRecordSetsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.route53.model.ListResourceRecordSetsResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.route53.model.RRType;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.route53.model.ResourceRecord;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.route53.model.ResourceRecordSet;
import com.daltetra.fm.cloud.CloudCryptoService;
import com.daltetra.fm.cloud.DNSservice;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.PhysicalDNSRecord;
import com.daltetra.fm.model.db.PhysicalInstance;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.utils.DnsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service bean, a singleton by default, so the synchronized methods all lock the same
 * shared instance.
 */
@Service
public class AWSDNSService implements DNSservice {
    private static DKULogger logger = DKULogger.getLogger("dku.fm.cloud.aws.dns");

    /**
     * Source of Route53 clients; each method asks it for a client built from the account that owns
     * the target zone.
     */
    private final AWSClientService awsClientService;
    private final DatabaseAccessService dbService;
    private final CloudCryptoService cloudCryptoService;
    private final FMApp fmApp;

    /**
     * Constructor injection; every collaborator is final and is set once here.
     */
    @Autowired
    public AWSDNSService(AWSClientService awsClientService,
            DatabaseAccessService dbService,
            CloudCryptoService cryptoService,
            FMApp fmApp) {
        this.awsClientService = awsClientService;
        this.dbService = dbService;
        this.cloudCryptoService = cryptoService;
        this.fmApp = fmApp;
    }

    /**
     * Writes A records pointing at the given IPs and returns, per zone type, a descriptor of each
     * record written; the map is empty for the NONE strategy or when no IP and zone pair applies.
     * Each record is an A record with a 60-second TTL, written through addRoute53Record with
     * UPSERT, so calling again with the same name replaces the value instead of failing.
     */
    @Override
    public synchronized Map<ZoneType, PhysicalDNSRecord> addDNSRecords(VirtualNetwork virtualNetwork, String recordName, String targetPublicIP, String targetPrivateIp, RecordType recordType, Map<String, String> tags) {
        Map<ZoneType, PhysicalDNSRecord> result = new HashMap<>();
        // The switch has no default branch, so a strategy value not listed here leaves the result
        // empty; a null strategy throws NullPointerException, as any switch on a null enum does.
        switch (virtualNetwork.getDnsStrategy()) {
        case NONE:
            break;
        case VN_SPECIFIC_CLOUD_DNS_SERVICE:
            // The network's own cloud account and settings supply the credentials for both of its
            // zones.
            Route53Client r53Client = awsClientService.getRoute53Client(AWSUtils.buildAWSAccount(virtualNetwork,
                    cloudCryptoService, fmApp.getFMSettings()));
            // A private record needs both a private IP and a configured private zone id; a blank
            // zone id means the network has no private zone.
            if (targetPrivateIp != null && StringUtils.isNotBlank(virtualNetwork.getAwsRoute53PrivateIPZoneId())) {
                logger.infoV("Update DNS record for private IP for record '%s'", recordName);
                String zoneId = virtualNetwork.getAwsRoute53PrivateIPZoneId();
                // The zone name is fetched from Route53 on every call so the record name can be
                // made relative to the zone; this costs one getHostedZone request per zone.
                String zoneName = getZoneNameFromZoneId(r53Client, zoneId);
                String privateDnsName = DnsUtils.relativeSafeDnsName(recordName, zoneName);
                result.put(ZoneType.PRIVATE, addRoute53Record(r53Client, zoneId, privateDnsName, RecordType.A, ZoneType.PRIVATE, targetPrivateIp));
            }
            if (targetPublicIP != null && StringUtils.isNotBlank(virtualNetwork.getAwsRoute53PublicIPZoneId())) {
                logger.infoV("Update DNS record for public IP for record '%s'", recordName);
                String zoneId = virtualNetwork.getAwsRoute53PublicIPZoneId();
                String zoneName = getZoneNameFromZoneId(r53Client, zoneId);
                String publicDnsName = DnsUtils.relativeSafeDnsName(recordName, zoneName);
                result.put(ZoneType.PUBLIC, addRoute53Record(r53Client, zoneId, publicDnsName, RecordType.A, ZoneType.PUBLIC, targetPublicIP));
            }
            break;
        case FM_MANAGED_CLOUD_DNS_SERVICE:
            logger.infoV("Update DNS record for public IP for record '%s'", recordName);
            FMSettings settings = fmApp.getFMSettings();
            // In this strategy the credentials come from the tenant's virtual cloud account, while
            // the region comes from the global AWS settings rather than from the network.
            r53Client = awsClientService.getRoute53Client(AWSUtils.buildAWSAccount(virtualNetwork.getTenant().getVirtualCloudAccount(settings), settings.awsSettings.regionId, cloudCryptoService));
            String zoneId = virtualNetwork.getTenant().getAwsRoute53ManagedZoneId();
            String zoneName = getZoneNameFromZoneId(r53Client, zoneId);
            // The tenant subzone drops hyphens and lowercases with a fixed locale, so a tenant id
            // "Ab-12-cd" yields "ab12cd" on any JVM default locale.
            String subzone =  virtualNetwork.getTenant().getId().replaceAll("-", "").toLowerCase(Locale.ENGLISH);
            String publicDnsName = DnsUtils.relativeSafeDnsName(recordName, subzone, zoneName);
            // Only a PUBLIC entry is produced, when there is a public IP. The private IP is not
            // used in this strategy.
            if (targetPublicIP != null) {
                result.put(ZoneType.PUBLIC, addRoute53Record(r53Client, zoneId, publicDnsName, RecordType.A, ZoneType.PUBLIC, targetPublicIP));
            }
            break;
        }
        return result;
    }

    /**
     * Deletes the record of the given name from every zone the strategy uses, whether or not a
     * record was written there. With computeDNSNameWithZone false, recordName must already be the
     * complete name stored in Route53 and is used unchanged. A record that does not exist is
     * skipped silently, because deleteRoute53Record deletes only what its lookup finds.
     */
    @Override
    public synchronized void removeDNSRecords(VirtualNetwork virtualNetwork, String recordName, RecordType recordType, boolean computeDNSNameWithZone) {
        String zoneId;
        String zoneName;
        switch (virtualNetwork.getDnsStrategy()) {
        case NONE:
            break;
        case VN_SPECIFIC_CLOUD_DNS_SERVICE:
            Route53Client r53Client = awsClientService.getRoute53Client(AWSUtils.buildAWSAccount(virtualNetwork,
                    cloudCryptoService, FMApp.getFMSettingsUnsafe()));
            if (StringUtils.isNotBlank(virtualNetwork.getAwsRoute53PrivateIPZoneId())) {
                logger.infoV("Delete DNS record for private IP for record '%s'", recordName);
                zoneId = virtualNetwork.getAwsRoute53PrivateIPZoneId();
                zoneName = getZoneNameFromZoneId(r53Client, zoneId);
                // The name must be composed exactly as addDNSRecords composed it, or the lookup
                // finds nothing and nothing is deleted.
                String privateDnsName = computeDNSNameWithZone ? DnsUtils.relativeSafeDnsName(recordName, zoneName) : recordName;
                deleteRoute53Record(r53Client, zoneId, privateDnsName, recordType);
            }
            if (StringUtils.isNotBlank(virtualNetwork.getAwsRoute53PublicIPZoneId())) {
                logger.infoV("Delete DNS record for public IP for record '%s'", recordName);
                zoneId = virtualNetwork.getAwsRoute53PublicIPZoneId();
                zoneName = getZoneNameFromZoneId(r53Client, zoneId);
                String publicDnsName = computeDNSNameWithZone ? DnsUtils.relativeSafeDnsName(recordName, zoneName) : recordName;
                deleteRoute53Record(r53Client, zoneId, publicDnsName, recordType);
            }
            break;
        case FM_MANAGED_CLOUD_DNS_SERVICE:
            logger.infoV("Delete DNS record for public IP for record '%s'", recordName);
            r53Client = awsClientService.getRoute53Client(AWSUtils.buildAWSAccount(virtualNetwork.getTenant().getVirtualCloudAccount(FMApp.getFMSettingsUnsafe()), FMApp.getFMSettingsUnsafe().awsSettings.regionId, cloudCryptoService));
            zoneId = virtualNetwork.getTenant().getAwsRoute53ManagedZoneId();
            zoneName = getZoneNameFromZoneId(r53Client, zoneId);
            // Same hyphen-free, lowercase tenant subzone as in addDNSRecords, which the
            // managed-zone name must match.
            String subdomain =  virtualNetwork.getTenant().getId().replaceAll("-", "").toLowerCase(Locale.ENGLISH);
            String publicDnsName = computeDNSNameWithZone ? DnsUtils.relativeSafeDnsName(recordName, subdomain, zoneName) : recordName;
            deleteRoute53Record(r53Client, zoneId, publicDnsName, recordType);
            break;
        }
    }

    /**
     * Computes the fully qualified names that addDNSRecords would write, without touching any
     * records; every lookup of a zone name still makes one getHostedZone request. The map gets a
     * PUBLIC entry for each configured public zone, a PRIVATE entry for each configured private
     * zone, and stays empty for NONE.
     */
    @Override
    public Map<ZoneType, String> getFQDNs(VirtualNetwork virtualNetwork, String recordName) {
        Map<ZoneType, String> hostnames = new HashMap<>();
        String zoneId;
        String zoneName;
        switch (virtualNetwork.getDnsStrategy()) {
        case NONE:
            break;
        case VN_SPECIFIC_CLOUD_DNS_SERVICE:
            if (StringUtils.isNotBlank(virtualNetwork.getAwsRoute53PublicIPZoneId())) {
                zoneId = virtualNetwork.getAwsRoute53PublicIPZoneId();
                // This overload builds a client from the network's account on every call; it does
                // not reuse a client across the two zones.
                zoneName = getZoneNameFromZoneId(virtualNetwork, zoneId);
                hostnames.put(ZoneType.PUBLIC, DnsUtils.relativeSafeDnsName(recordName, zoneName));
            }
            if (StringUtils.isNotBlank(virtualNetwork.getAwsRoute53PrivateIPZoneId())) {
                zoneId = virtualNetwork.getAwsRoute53PrivateIPZoneId();
                zoneName = getZoneNameFromZoneId(virtualNetwork, zoneId);
                hostnames.put(ZoneType.PRIVATE, DnsUtils.relativeSafeDnsName(recordName, zoneName));
            }
            break;
        case FM_MANAGED_CLOUD_DNS_SERVICE:
            zoneId = virtualNetwork.getTenant().getAwsRoute53ManagedZoneId();
            zoneName = getZoneNameFromZoneId(virtualNetwork, zoneId);
            String subzone =  virtualNetwork.getTenant().getId().replaceAll("-", "").toLowerCase(Locale.ENGLISH);
            // The managed-zone record is the public one written by addDNSRecords, so
            // updateDnsRecords stores it as the instance's public DNS name.
            hostnames.put(ZoneType.PUBLIC, DnsUtils.relativeSafeDnsName(recordName, subzone, zoneName));
            break;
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
     * Returns the zone's domain without its trailing dot, or an empty string for NONE or when the
     * requested zone type has no configured zone id. For example, a zone named "example.com."
     * gives "example.com", and in the managed strategy the tenant subzone "ab12cd" gives
     * "ab12cd.example.com".
     */
    private String getDNSZoneDomain(VirtualNetwork virtualNetwork, ZoneType zoneType) {
        String zoneId;
        String dnsName = "";
        switch (virtualNetwork.getDnsStrategy()) {
        case NONE:
            break;
        case VN_SPECIFIC_CLOUD_DNS_SERVICE:
            if (zoneType == ZoneType.PUBLIC && StringUtils.isNotBlank(virtualNetwork.getAwsRoute53PublicIPZoneId())) {
                zoneId = virtualNetwork.getAwsRoute53PublicIPZoneId();
                dnsName = getZoneNameFromZoneId(virtualNetwork, zoneId);
            }
            if (zoneType == ZoneType.PRIVATE && StringUtils.isNotBlank(virtualNetwork.getAwsRoute53PrivateIPZoneId())) {
                zoneId = virtualNetwork.getAwsRoute53PrivateIPZoneId();
                dnsName = getZoneNameFromZoneId(virtualNetwork, zoneId);
            }
            break;
        case FM_MANAGED_CLOUD_DNS_SERVICE:
            zoneId = virtualNetwork.getTenant().getAwsRoute53ManagedZoneId();
            // The managed strategy ignores zoneType, because it has only the one tenant zone.
            String subzone = virtualNetwork.getTenant().getId().replaceAll("-", "").toLowerCase(Locale.ENGLISH);
            dnsName = subzone + "." + getZoneNameFromZoneId(virtualNetwork, zoneId);
            break;
        }
        // Route53 reports hosted zone names as fully qualified, ending in a dot, so the dot is
        // dropped here; the empty default has no dot and is returned unchanged.
        if (dnsName.endsWith(".")) {
            return dnsName.substring(0, dnsName.length() - 1);
        } else {
            return dnsName;
        }
    }

    /**
     * Reads the current value of the record for a short subdomain name, composing the full name
     * the same way addDNSRecords does. The result is the first value of the first matching record
     * set, or empty when nothing matches. Any strategy value not listed here hits the default
     * branch and throws IllegalStateException.
     */
    public synchronized Optional<String> getDNSRecordValueForSubdomain(VirtualNetwork virtualNetwork, String subdomain, ZoneType zoneType, RecordType recordType) {
        List<ResourceRecordSet> records;
        switch (virtualNetwork.getDnsStrategy()) {
        case FM_MANAGED_CLOUD_DNS_SERVICE:
            FMSettings settings = FMApp.getFMSettingsUnsafe();
            Route53Client r53Client = awsClientService.getRoute53Client(AWSUtils.buildAWSAccount(virtualNetwork
                    .getTenant().getVirtualCloudAccount(settings), settings.awsSettings.regionId, cloudCryptoService));
            String zoneId = virtualNetwork.getTenant().getAwsRoute53ManagedZoneId();
            String zoneName = getZoneNameFromZoneId(r53Client, zoneId);
            String subzone = virtualNetwork.getTenant().getId().replaceAll("-", "").toLowerCase(Locale.ENGLISH);
            // zoneType is ignored here; the name always goes into the single tenant zone with the
            // tenant subzone inserted.
            String publicDnsName = DnsUtils.relativeSafeDnsName(subdomain, subzone, zoneName);
            records = getRoute53Record(r53Client, zoneId, publicDnsName, recordType);
            break;
        case NONE:
            records = List.of();
            break;
        case VN_SPECIFIC_CLOUD_DNS_SERVICE:
            Route53Client vnR53Client = awsClientService.getRoute53Client(AWSUtils.buildAWSAccount(virtualNetwork,
                    cloudCryptoService, fmApp.getFMSettings()));
            // The switch expression picks the zone id for the requested type; a blank or null id
            // becomes an empty list rather than a Route53 call.
            records = Optional.ofNullable(switch (zoneType) {
                case PRIVATE -> virtualNetwork.getAwsRoute53PrivateIPZoneId();
                case PUBLIC -> virtualNetwork.getAwsRoute53PublicIPZoneId();
            }).filter(StringUtils::isNotBlank).map(z -> {
                String zn = getZoneNameFromZoneId(vnR53Client, z);
                String recordName = DnsUtils.relativeSafeDnsName(subdomain, zn);
                return getRoute53Record(vnR53Client, z, recordName, recordType);
            }).orElse(List.of());
            break;
        default:
            throw new IllegalStateException();
        };
        return records.stream().findFirst().flatMap(r -> r.resourceRecords().stream().map(ResourceRecord::value).findFirst());
    }

    /**
     * Unlike getDNSRecordValueForSubdomain, recordName is passed to Route53 as given, with no zone
     * or subzone appended, so callers must supply the full record name. Records start as an empty
     * list, so NONE, a zone type without a configured zone, or no match all yield an empty
     * Optional.
     */
    public synchronized Optional<String> getDNSRecordValue(VirtualNetwork virtualNetwork, String recordName, ZoneType zoneType, RecordType recordType) {
        List<ResourceRecordSet> records = new ArrayList<>();
        switch (virtualNetwork.getDnsStrategy()) {
        case NONE:
            break;
        case VN_SPECIFIC_CLOUD_DNS_SERVICE:
            Route53Client r53Client = awsClientService.getRoute53Client(AWSUtils.buildAWSAccount(virtualNetwork,
                    cloudCryptoService, fmApp.getFMSettings()));
            if (zoneType == ZoneType.PRIVATE && StringUtils.isNotBlank(virtualNetwork.getAwsRoute53PrivateIPZoneId())) {
                logger.infoV("Update DNS record for private IP for record '%s'", recordName);
                String zoneId = virtualNetwork.getAwsRoute53PrivateIPZoneId();
                records = getRoute53Record(r53Client, zoneId, recordName, recordType);
            }
            if (zoneType == ZoneType.PUBLIC && StringUtils.isNotBlank(virtualNetwork.getAwsRoute53PublicIPZoneId())) {
                logger.infoV("Update DNS record for public IP for record '%s'", recordName);
                String zoneId = virtualNetwork.getAwsRoute53PublicIPZoneId();
                records = getRoute53Record(r53Client, zoneId, recordName, recordType);
            }
            break;
        case FM_MANAGED_CLOUD_DNS_SERVICE:
            logger.infoV("Update DNS record for public IP for record '%s'", recordName);
            FMSettings settings = FMApp.getFMSettingsUnsafe();
            // The managed zone is read with the tenant's virtual cloud account and the global
            // region, as in addDNSRecords.
            r53Client = awsClientService.getRoute53Client(AWSUtils.buildAWSAccount(virtualNetwork.getTenant().getVirtualCloudAccount(settings), settings.awsSettings.regionId, cloudCryptoService));
            String zoneId = virtualNetwork.getTenant().getAwsRoute53ManagedZoneId();
            records = getRoute53Record(r53Client, zoneId, recordName, recordType);
            break;
        }
        return records.stream().findFirst().flatMap(r -> r.resourceRecords().stream().map(ResourceRecord::value).findFirst());
    }

    /**
     * Deletes exactly the record described by a stored descriptor, using its zone id, name and
     * type. A null descriptor does nothing. The client always comes from the network's own
     * account, whatever the strategy.
     */
    public synchronized void removeDNSRecord(VirtualNetwork virtualNetwork,
            PhysicalDNSRecord physicalDNSRecord) {
        if (physicalDNSRecord != null) {
            Route53Client r53Client = awsClientService.getRoute53Client(AWSUtils.buildAWSAccount(virtualNetwork,
                    cloudCryptoService, FMApp.getFMSettingsUnsafe()));
            deleteRoute53Record(r53Client, physicalDNSRecord.getZoneId(), physicalDNSRecord.getName(), physicalDNSRecord.getRecordType());
        }
    }

    /**
     * Fails with an ApplicativeException whose message names the account label and region when the
     * Route53 response carries no hosted zone for the id.
     */
    @Override
    public synchronized void checkIfZoneExist(VirtualNetwork virtualNetwork, String zoneId) {
        Route53Client r53Client = awsClientService.getRoute53Client(
                AWSUtils.buildAWSAccount(virtualNetwork, cloudCryptoService, FMApp.getFMSettingsUnsafe()));
        GetHostedZoneResponse result = r53Client.getHostedZone(GetHostedZoneRequest.builder().id(zoneId).build());
        if (result.hostedZone() == null) {
            throw new ApplicativeException("Invalid DNS Zone Identifier", "The DNS zone '" + zoneId + "' cannot be retrieved from account '" + virtualNetwork.getCloudAccountOrVirtualCloudAccount().getLabel() + "' and region '"+ virtualNetwork.getAwsRegionOrSettingsDefault(FMApp.getFMSettingsUnsafe()) + "'."); 
            
        }
    }

    /**
     * Moves a CNAME to a new name: the old record is deleted only when its name differs. When the
     * name is the same, the UPSERT in addDNSCNAMERecords overwrites it in place. For example, a
     * stored "a.example.com" with a new name "b.example.com" deletes a and then writes b. This
     * method is not synchronized itself, but each call it makes is, so another synchronized call
     * can run between the delete and the add.
     */
    public Optional<PhysicalDNSRecord> updateDNSCNAMERecords(VirtualNetwork virtualNetwork, ZoneType zoneType, PhysicalDNSRecord physicalDNSRecord, String recordName, String cname) {
        if (physicalDNSRecord != null && !physicalDNSRecord.getName().equals(recordName)) {
            removeDNSRecord(virtualNetwork, physicalDNSRecord);
        }
        return addDNSCNAMERecords(virtualNetwork, zoneType, recordName, cname);
    }

    /**
     * Writes a CNAME with recordName used as given, with no zone composition, and returns its
     * descriptor. The result is empty for NONE, or when the requested zone type has no configured
     * zone id. In the managed strategy the record always goes into the tenant zone and is tagged
     * PUBLIC, whatever zoneType was passed.
     */
    public synchronized Optional<PhysicalDNSRecord> addDNSCNAMERecords(VirtualNetwork virtualNetwork, ZoneType zoneType, String recordName, String cname) {
        switch (virtualNetwork.getDnsStrategy()) {
        case NONE:
            break;
        case VN_SPECIFIC_CLOUD_DNS_SERVICE:
            Route53Client r53Client = awsClientService.getRoute53Client(AWSUtils.buildAWSAccount(virtualNetwork,
                    cloudCryptoService, FMApp.getFMSettingsUnsafe()));
            if (zoneType == ZoneType.PUBLIC && StringUtils.isNotBlank(virtualNetwork.getAwsRoute53PublicIPZoneId())) {
                logger.infoV("Update DNS record '%s' for CNAME for record '%s'", recordName, cname);
                String zoneId = virtualNetwork.getAwsRoute53PublicIPZoneId();
                return Optional.of(addRoute53Record(r53Client, zoneId, recordName, RecordType.CNAME, ZoneType.PUBLIC, cname));
            }
            if (zoneType == ZoneType.PRIVATE && StringUtils.isNotBlank(virtualNetwork.getAwsRoute53PrivateIPZoneId())) {
                logger.infoV("Update DNS record '%s' for CNAME for record '%s'", recordName, cname);
                String zoneId = virtualNetwork.getAwsRoute53PrivateIPZoneId();
                return Optional.of(addRoute53Record(r53Client, zoneId, recordName, RecordType.CNAME, ZoneType.PRIVATE, cname));
            }
            break;
        case FM_MANAGED_CLOUD_DNS_SERVICE:
            logger.infoV("Update DNS record '%s' for CNAME for record '%s'", recordName, cname);
            FMSettings settings = FMApp.getFMSettingsUnsafe();
            r53Client = awsClientService.getRoute53Client(AWSUtils.buildAWSAccount(virtualNetwork.getTenant().getVirtualCloudAccount(settings), settings.awsSettings.regionId, cloudCryptoService));
            String zoneId = virtualNetwork.getTenant().getAwsRoute53ManagedZoneId();
            return Optional.of(addRoute53Record(r53Client, zoneId, recordName, RecordType.CNAME, ZoneType.PUBLIC, cname));
        }
        return Optional.empty();
    }

    /**
     * Convenience overload that builds a client from the network's own account before doing the
     * lookup.
     */
    public synchronized String getZoneNameFromZoneId(VirtualNetwork virtualNetwork, String zoneId) {
        Route53Client r53Client = awsClientService.getRoute53Client(AWSUtils.buildAWSAccount(virtualNetwork, cloudCryptoService, fmApp.getFMSettings()));
        return getZoneNameFromZoneId(r53Client, zoneId);
    }

    /**
     * Returns the zone name exactly as Route53 reports it, trailing dot included; callers that
     * need a bare domain strip the dot themselves. An absent hosted zone in the response becomes
     * IllegalArgumentException.
     */
    public String getZoneNameFromZoneId(Route53Client r53Client, String zoneId) {
        GetHostedZoneResponse response = r53Client.getHostedZone(GetHostedZoneRequest.builder().id(zoneId).build());
        if (response.hostedZone() != null) {
            return response.hostedZone().name();
        }
        throw new IllegalArgumentException("Invalid route53 zone id");
    }

    /**
     * Expects the EC2 instance id to exist: the first instance of the first reservation is used,
     * and an empty response would throw IndexOutOfBoundsException. Records are named after the
     * logical instance's label. After the records are written, getFQDNs recomputes the same names,
     * which are then stored on the physical instance.
     */
    public void updateDnsRecords(Ec2Client ec2, String awsEC2InstanceId, PhysicalInstance pi, RecordType recordType, Map<String, String> tags) {
        LogicalInstance li = pi.getLogicalInstance();
        DescribeInstancesResponse described = ec2.describeInstances(DescribeInstancesRequest.builder().instanceIds(awsEC2InstanceId).build());
        Instance instance = described.reservations().get(0).instances().get(0);
        VirtualNetwork virtualNetwork = li.getVirtualNetwork();
        // A null public IP, returned when no public address applies, makes addDNSRecords skip the
        // public record.
        addDNSRecords(virtualNetwork, li.getLabel(), getPublicIPToAssignDNSTo(li, ec2, instance), instance.privateIpAddress(), recordType, tags);
        Map<ZoneType, String> domains = getFQDNs(virtualNetwork, li.getLabel());
        if (domains != null) {
            // try-with-resources closes the transaction even when merge or commit throws; the
            // record changes made earlier in Route53 are not undone by a failure here.
            try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
                if (domains.containsKey(ZoneType.PRIVATE)) {
                    pi.setPrivateDnsName(domains.get(ZoneType.PRIVATE));;
                }
                if (domains.containsKey(ZoneType.PUBLIC)) {
                    pi.setPublicDnsName(domains.get(ZoneType.PUBLIC));;
                }
                // merge is needed because pi may be detached from this transaction's entity
                // manager; the DNS names only reach the database on commit.
                rwt.getThreadEM().merge(pi);
                rwt.commit();
            }
        }
    }

    /**
     * Picks the public IP in priority order: the elastic IP looked up through its allocation id,
     * then the IP the instance received automatically, then null. For example, with elastic IPs
     * turned on, the instance's automatic public IP is ignored even when the network assigns one.
     */
    private String getPublicIPToAssignDNSTo(LogicalInstance li, Ec2Client ec2, Instance instance) {
        if (li.isAwsAssignElasticIP()) {
            return ec2.describeAddresses(DescribeAddressesRequest.builder().allocationIds(li.getAwsElasticIPAllocationId()).build()).addresses().get(0).publicIp();
        } else if (li.getVirtualNetwork().isAwsAssignPublicIP()) {
            return instance.publicIpAddress();
        } else {
            return null;
        }
    }

    /**
     * The record sets are read back first because a Route53 DELETE must match the existing set,
     * values and TTL included. Every matching set is removed in one change batch, and nothing is
     * sent when there is no match.
     */
    private void deleteRoute53Record(Route53Client r53Client, String zoneId, String recordName, RecordType type) {
        List<ResourceRecordSet> records = getRoute53Record(r53Client, zoneId, recordName, type);
        if (!records.isEmpty()) {
            r53Client.changeResourceRecordSets(ChangeResourceRecordSetsRequest.builder()
                    .hostedZoneId(zoneId)
                    .changeBatch(ChangeBatch.builder()
                                .changes(records.stream()
                                        .map(r -> Change.builder().action(ChangeAction.DELETE).resourceRecordSet(r).build())
                                        .collect(Collectors.toList()))
                                .build())
                    .build());
        }
    }

    // Lists record sets starting at the given name and keeps only those whose name matches it
    private List<ResourceRecordSet> getRoute53Record(Route53Client r53Client, String zoneId, String recordName, RecordType type) {
        // Route53 lists record sets in order from the start name and type, so the response can
        // include later, unrelated records; the filter keeps only the exact name, with or without
        // the trailing dot, or its underscore-prefixed form. Only the first page of the response
        // is examined.
        RRType rrType = toRRType(type);
        ListResourceRecordSetsResponse listResourceRecordSetsResult = r53Client
                .listResourceRecordSets(ListResourceRecordSetsRequest.builder()
                        .hostedZoneId(zoneId)
                        .startRecordName(recordName)
                        .startRecordType(rrType)
                        .build());
        return listResourceRecordSetsResult.resourceRecordSets()
                .stream()
                .filter(r -> r.name().equals(recordName) || r.name().equals(recordName + ".")
                        || r.name().equals("_" + recordName + "."))
                .collect(Collectors.toList());
    }


    /**
     * Sends a single UPSERT holding one value with a 60-second TTL, which creates the set or
     * replaces an existing set of the same name and type. The returned descriptor stores the name
     * exactly as passed, and removeDNSRecord later reuses it to delete this record.
     */
    private PhysicalDNSRecord addRoute53Record(Route53Client r53Client, String zoneId, String recordName, RecordType type, ZoneType zoneType, String value) {
        Change creationChange = Change.builder()
                .resourceRecordSet(
                        ResourceRecordSet.builder()
                                .name(recordName)
                                .type(toRRType(type))
                                .ttl(60L)
                                .resourceRecords(ResourceRecord.builder().value(value).build())
                                .build())
                .action(ChangeAction.UPSERT)
                .build();
        logger.infoV("Writing Route53 record zone=%s record=%s type=%s value=%s", zoneId, recordName, type, value);
        ChangeResourceRecordSetsRequest req = ChangeResourceRecordSetsRequest.builder()
                .hostedZoneId(zoneId)
                .changeBatch(ChangeBatch.builder()
                        .changes(creationChange)
                        .build())
                            .build();
        r53Client.changeResourceRecordSets(req);
        return new PhysicalDNSRecord(recordName, zoneId, type, zoneType);
    }

    /**
     * Only A and CNAME are mapped; any other type throws IllegalArgumentException. Because the
     * list and delete paths call this first, an unsupported type fails before any Route53 request
     * is made.
     */
    private RRType toRRType(RecordType type) {
        return switch (type) {
        case A -> RRType.A;
        case CNAME -> RRType.CNAME;
        default -> throw new IllegalArgumentException("Unknown record type '" + type + "'");
        };
    }

    
}
