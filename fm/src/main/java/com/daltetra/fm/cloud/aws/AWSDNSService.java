/*
 * Reads, writes and deletes Route 53 record sets for a cloud account, using the per-account client
 * cached by AWSClientService. Names relative to a hosted zone are joined to the zone's name, which
 * getZoneNameFromZoneId fetches with GetHostedZone and keeps for five seconds. Every Route 53
 * request first takes a permit from one RateLimiter shared by all accounts and threads using this
 * service, so callers block in acquire() when the rate is exceeded. Only A and CNAME records are
 * handled. Writes are single-value UPSERTs with a 60-second TTL; deletes first list the matching
 * sets and then remove them in one batch.
 */
package com.daltetra.fm.cloud.aws;

import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.common.cache.Cache;
import com.daltetra.dss.shadelib.com.google.common.cache.CacheBuilder;
import com.daltetra.dss.shadelib.com.google.common.util.concurrent.RateLimiter;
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
import com.daltetra.fm.cloud.DNSService;
import com.daltetra.fm.cloud.aws.AWSClientService.Account;
import com.daltetra.fm.model.db.PhysicalDNSRecord;
import com.daltetra.fm.utils.DnsUtils;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jspecify.annotations.NullMarked;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * DNSService implementation on top of the Amazon AWS Route53 API
 */
@Service
@NullMarked
public class AWSDNSService implements DNSService<Account, String> {

    private static DKULogger logger = DKULogger.getLogger("dku.fm.cloud.aws.dns");
    private final AWSClientService awsClientService;
    /**
     * Keyed by zone id only, not by account. Five seconds keeps repeated lookups within one
     * operation from each spending a rate-limited GetHostedZone call.
     */
    private final Cache<String, String> zoneNameCache = CacheBuilder.newBuilder()
            .expireAfterWrite(5, TimeUnit.SECONDS)
            .build();
    // Route 53 API calls are limited to 5 requests per second
    private final RateLimiter rateLimiter = RateLimiter.create(5);

    @Autowired
    public AWSDNSService(AWSClientService awsClientService, CloudCryptoService cryptoService) {
        this.awsClientService = awsClientService;
    }

    /**
     * Always writes an A record whose name is recordName joined to the zone's name, unlike
     * upsertDNSCNAMERecords, which uses recordName as given.
     */
    public PhysicalDNSRecord addDNSRecord(Account account, String zoneId, ZoneType zoneType, String recordName, String targetIp) {
        Route53Client r53Client = awsClientService.getRoute53Client(account);
        String zoneName = getZoneNameFromZoneId(r53Client, zoneId);
        String dnsName = DnsUtils.relativeSafeDnsName(recordName, zoneName);
        return upsertRoute53Record(r53Client, zoneId, dnsName, RecordType.A, zoneType, targetIp);
    }

    public void removeDNSRecords(Account account, String zoneId, String recordName, RecordType recordType, boolean computeDNSNameWithZone) {
        Route53Client r53Client = awsClientService.getRoute53Client(account);
        // The flag decides whether recordName is first joined to the zone name, costing a
        // GetHostedZone call unless cached, or is used as the full record name.
        String dnsName = (computeDNSNameWithZone)? DnsUtils.relativeSafeDnsName(recordName, getZoneNameFromZoneId(r53Client, zoneId)) : recordName;
        deleteRoute53Record(r53Client, zoneId, dnsName, recordType);
    }

    @Override
    public String getFQDN(Account account, String zoneId, String recordName) {
        String zoneName = getZoneNameFromZoneId(account, zoneId);
        return DnsUtils.relativeSafeDnsName(recordName, zoneName);
    }

    @Override
    public String getDnsZoneDomain(Account account, String zoneId) {
        String dnsName = getZoneNameFromZoneId(account, zoneId);

        // Route 53 gives zone names with a trailing dot, so example.com. becomes example.com here;
        // a name without the dot is returned unchanged.
        if(dnsName.endsWith(".")) {
            return dnsName.substring(0, dnsName.length() -1);
        } else {
            return dnsName;
        }
    }

    public Optional<String> getDNSRecordValueForSubdomain(Account account, String subdomain, String zoneId, RecordType recordType) {
        Route53Client r53Client = awsClientService.getRoute53Client(account);
        String zoneName = getZoneNameFromZoneId(r53Client, zoneId);
        String recordName = DnsUtils.relativeSafeDnsName(subdomain, zoneName);
        List<ResourceRecordSet> records = getRoute53Record(r53Client, zoneId, recordName, recordType);
        // Takes the first matching record set and its first value; empty when no set matches or
        // the set holds no values.
        return records.stream().findFirst().flatMap(r -> r.resourceRecords().stream().map(ResourceRecord::value).findFirst());
    }

    /** Retrieves the value of a DNS record for recordName in zoneId. If multiple ones exist, only one value is returned. */
    public Optional<String> getDNSRecordValue(Account account, String zoneId, String recordName, RecordType recordType) {
        Route53Client r53Client = awsClientService.getRoute53Client(account);
        rateLimiter.acquire();
        return getRoute53Record(r53Client, zoneId, recordName, recordType).stream().findFirst().flatMap(r -> r.resourceRecords().stream().map(ResourceRecord::value).findFirst());
    }

    public void removeDNSRecord(Account account, String zoneId, String recordName, RecordType recordType) {
        Route53Client r53Client = awsClientService.getRoute53Client(account);
        // recordName is used as given, with no zone-name lookup.
        deleteRoute53Record(r53Client, zoneId, recordName, recordType);
    }

    /** Checks if the zone exist or throws a nice exception if not */
    public void checkIfZoneExist(Account account, String zoneId) {
        Route53Client r53Client = awsClientService.getRoute53Client(account);
        rateLimiter.acquire();
        GetHostedZoneResponse result = r53Client.getHostedZone(GetHostedZoneRequest.builder().id(zoneId).build());
        // A null hostedZone in the response becomes an ApplicativeException naming the zone, the
        // account label and the region.
        if (result.hostedZone() == null) {
            throw new ApplicativeException("Invalid DNS Zone Identifier", "The DNS zone '"+zoneId+"' cannot be retrieved from account '"+account.label()+"' and region '"+account.region()+"'");
        }
    }

    public PhysicalDNSRecord upsertDNSCNAMERecords(Account account, String zoneId, ZoneType zoneType, String recordName, String cname) {
        Route53Client r53Client = awsClientService.getRoute53Client(account);
        // recordName goes to Route 53 unchanged, without being joined to the zone name.
        return upsertRoute53Record(r53Client, zoneId, recordName, RecordType.CNAME ,zoneType, cname);
    }


    private String getZoneNameFromZoneId(Account account, String zoneId) {
        Route53Client r53Client = awsClientService.getRoute53Client(account);
        return getZoneNameFromZoneId(r53Client, zoneId);
    }

    /**
     * On a miss the loader spends one rate-limiter permit and calls GetHostedZone; concurrent
     * callers for the same zone id wait for that single load.
     */
    private String getZoneNameFromZoneId(Route53Client r53Client, String zoneId) {
        try {
            return zoneNameCache.get(zoneId, () -> {
                rateLimiter.acquire();
                GetHostedZoneResponse response = r53Client.getHostedZone(GetHostedZoneRequest.builder().id(zoneId).build());
                if (response.hostedZone() != null) {
                    return response.hostedZone().name();
                } else {
                    throw new IllegalArgumentException("Invalid route53 zone id");
                }
            });
        } catch (ExecutionException e) {
            var cause = e.getCause();
            if(cause instanceof IllegalArgumentException illegalArgumentException) {
                throw illegalArgumentException;
            } else {
                throw new RuntimeException(e);
            }
        }
    }

    private void deleteRoute53Record(Route53Client r53Client, String zoneId, String recordName, RecordType type) {
        // Route 53 accepts a DELETE only for a record set equal to the existing one, so the sets
        // are listed first and passed back unchanged.
        List<ResourceRecordSet> records = getRoute53Record(r53Client, zoneId, recordName, type);

        // If nothing is found, no change request is sent, so removing an absent record does
        // nothing.
        if (!records.isEmpty()) {
            rateLimiter.acquire();
            // All matching sets, including an underscore-prefixed one, go in one change batch,
            // which Route 53 applies as a whole.
            r53Client.changeResourceRecordSets(ChangeResourceRecordSetsRequest.builder()
                    .hostedZoneId(zoneId)
                    .changeBatch(ChangeBatch.builder().changes(records.stream()
                            .map(r -> Change.builder()
                                    .action(ChangeAction.DELETE)
                                    .resourceRecordSet(r)
                                    .build())
                            .collect(Collectors.toList())).build())
                    .build());
        }
    }

    private List<ResourceRecordSet> getRoute53Record(Route53Client r53Client, String zoneId, String recordName, RecordType type) {
        RRType rrType = toRRType(type);
        rateLimiter.acquire();
        // startRecordName and startRecordType make the listing begin at that name and type, but it
        // continues past them and only this single response page is read, hence the filters below.
        ListResourceRecordSetsResponse listResourceRecordSetsResult = r53Client.listResourceRecordSets(ListResourceRecordSetsRequest.builder()
                .hostedZoneId(zoneId)
                .startRecordName(recordName)
                .startRecordType(rrType)
                .build());
        // A name matches with or without the trailing dot. For recordName app.example.com, the
        // sets app.example.com, app.example.com. and _app.example.com. all match, provided their
        // type equals the requested one.
        return listResourceRecordSetsResult.resourceRecordSets().stream()
                .filter(r -> r.name().equals(recordName) || r.name().equals(recordName + ".") || r.name().equals("_" + recordName + ".")) //also matches the underscore-prefixed record
                .filter(r -> r.type() == rrType)
                .collect(Collectors.toList());
    }

    private PhysicalDNSRecord upsertRoute53Record(Route53Client r53Client, String zoneId, String recordName, RecordType type, ZoneType zoneType, String value) {
        // UPSERT creates the set, or replaces an existing one of the same name and type, with this
        // single value and a 60-second TTL.
        Change creationChange = Change.builder()
                .resourceRecordSet(ResourceRecordSet.builder()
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
                .changeBatch(ChangeBatch.builder().changes(creationChange).build())
                .build();

        // The method returns once Route 53 accepts the change request, without waiting for the
        // change to propagate.
        rateLimiter.acquire();
        r53Client.changeResourceRecordSets(req);
        return new PhysicalDNSRecord(recordName, zoneId, type, zoneType);
    }

    private RRType toRRType(RecordType type) {
        // Only A and CNAME map to Route 53 types; any other RecordType throws, so every method
        // that builds or lists records fails for it.
        switch (type) {
            case A -> {
                return RRType.A;
            }
            case CNAME -> {
                return RRType.CNAME;
            }
            default -> throw new IllegalArgumentException("Unknown record type '"+type+"'");
        }
    }
}
