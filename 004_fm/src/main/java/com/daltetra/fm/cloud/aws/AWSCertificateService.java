/*
 * Issues, reuses and deletes ACM certificates that are validated by DNS, keeping the CNAME
 * validation records in the virtual network's public zone in step with them. Issuing builds an ACM
 * client from the network's account and requests a certificate with one domain as primary and the
 * rest as alternative names. It then polls until every validation option carries a resource
 * record, writes those records as CNAMEs, and polls the status until it is ISSUED. The reuse
 * overload keeps an old certificate when it covers the requested domains, and deletion waits until
 * the certificate is unused, then drops validation records not shared with a kept certificate.
 * Every wait is a bounded polling loop spaced by waitBetweenCalls, and running out of rounds or
 * being interrupted ends in IllegalStateException.
 */
package com.daltetra.fm.cloud.aws;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.acm.model.CertificateStatus;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.acm.model.DescribeCertificateResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.acm.model.DomainValidation;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.acm.model.RequestCertificateResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.acm.model.ResourceNotFoundException;
import com.daltetra.fm.cloud.CloudCryptoService;
import com.daltetra.fm.cloud.DNSservice;
import com.daltetra.fm.cloud.aws.sdk.AcmClientWrapper;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.CloudTagList;
import com.daltetra.fm.server.FMApp;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.log4j.Priority;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A wrapper to ACM (Amazon Certificate Manager) SDK API.
 * It provides way to issue/delete certificate
 */
@ParametersAreNonnullByDefault
public class AWSCertificateService {
    private static final DKULogger logger = DKULogger.getLogger("dku.fm.cloud.aws.certificates");
    private final AWSClientService awsClientService;
    private final AWSDNSService awsdnsService;
    private final CloudCryptoService cloudCryptoService;
    private final FMApp fmApp;
    /**
     * Milliseconds passed to Thread.sleep between ACM polls; the injected constructor uses 5000,
     * so a loop of about a dozen rounds lasts roughly a minute.
     */
    private final long waitBetweenCalls;


    /**
     * Spring entry point, fixing the poll delay at 5000 ms.
     */
    @Autowired
    public AWSCertificateService(AWSClientService awsClientService, AWSDNSService awsdnsService, CloudCryptoService cloudCryptoService, FMApp fmApp) {
        this(awsClientService, awsdnsService, cloudCryptoService, fmApp, 5000);
    }
    /**
     * Package-private so a shorter delay can be supplied without changing the polling logic.
     */
    AWSCertificateService(AWSClientService awsClientService, AWSDNSService awsdnsService, CloudCryptoService cloudCryptoService, FMApp fmApp, long waitBetweenCalls) {
        this.awsClientService = awsClientService;
        this.awsdnsService = awsdnsService;
        this.cloudCryptoService = cloudCryptoService;
        this.fmApp = fmApp;
        this.waitBetweenCalls = waitBetweenCalls;
    }

    /**
     * The order of steps is required: CNAME records can only be written once ACM has published the
     * validation resource records, and the status loop starts from the status seen in that same
     * describe call. The ARN is returned only after the certificate reaches ISSUED; otherwise an
     * exception propagates and the requested certificate remains in ACM.
     */
    @Nonnull
    public String issueCertificate(String certificateNamePrefix, VirtualNetwork virtualNetwork, Set<String> domains, CloudTagList baseTagList, DKUtils.SmartLogTailBuilder smartLogTail) {

        // The client is rebuilt on every call from the account derived from the virtual network
        // and current FM settings.
        AcmClientWrapper acmClient = awsClientService.getACMClient(AWSUtils.buildAWSAccount(virtualNetwork, cloudCryptoService, fmApp.getFMSettings()));
        String certificateARN = requestCertificate(certificateNamePrefix, domains, baseTagList, smartLogTail, acmClient);
        smartLogTail.appendLine("Certificate request created, ARN='" + certificateARN + "'. Now waiting for it to be issued", logger, Priority.INFO);
        var simplifiedCertificateDescription = waitUntilValidationDomainsAreAvailable(smartLogTail, acmClient, certificateARN);
        smartLogTail.appendLine("Initiating DNS record creation...or domain validation", logger, Priority.INFO);
        createValidationDomainsDnsRecords(virtualNetwork, smartLogTail, simplifiedCertificateDescription.domainValidationList);
        // Passing the already known status lets an ISSUED certificate return without another
        // describe call.
        waitForCertificateToBeIssued(smartLogTail, simplifiedCertificateDescription.certificateStatus, acmClient, certificateARN);
        return certificateARN;
    }

    /**
     * Up to 13 rounds (count 0 to 12). ISSUED returns, PENDING_VALIDATION sleeps and re-describes,
     * and any other status, such as FAILED, throws at once.
     */
    private void waitForCertificateToBeIssued(DKUtils.SmartLogTailBuilder smartLogTail, CertificateStatus certificateStatus, AcmClientWrapper acmClient, String certificateARN) {
        int count = 0;
        while (count <= 12) {
            switch (certificateStatus) {
                case ISSUED:
                    smartLogTail.appendLine("Certificate issued.", logger, Priority.INFO);
                    return;
                case PENDING_VALIDATION:
                    // The dots grow by one each round, and the trailing flag is true from the
                    // second round on.
                    smartLogTail.appendLine("Certificate is pending validation. Waiting..." + ".".repeat(count), logger, Priority.INFO, count > 0);
                    try {
                        Thread.sleep(waitBetweenCalls);
                    } catch (InterruptedException e) {
                        var error = "Couldn't wait for certificate request to be issued.";
                        logger.error(error, e);
                        throw new IllegalStateException(error, e);
                    }
                    count++;
                    // The refreshed status is examined by the switch on the next pass.
                    DescribeCertificateResponse describeResult = acmClient.describeCertificate(certificateARN);
                    certificateStatus = describeResult.certificate().status();
                    break;
                default:
                    var error = "Certificate is in an unexpected state: " + certificateStatus;
                    logger.error(error);
                    throw new IllegalStateException(error);
            }
        }
        smartLogTail.appendLine("Certificate is still invalid after 1 min. Check AWS certificate manager to get more details", logger, Priority.ERROR);
        throw new IllegalStateException("Certificate is still invalid after 1 min. Check AWS certificate manager to get more details");
    }

    /**
     * Writes one public-zone CNAME per validation option, from the record name to its value.
     */
    private void createValidationDomainsDnsRecords(VirtualNetwork virtualNetwork, DKUtils.SmartLogTailBuilder smartLogTail, List<DomainValidation> domainValidationList) {
        for (DomainValidation domainValidation : domainValidationList) {
            var validationDomain = domainValidation.resourceRecord().name();
            var randomValue = domainValidation.resourceRecord().value();
            smartLogTail.appendLine("Initiating DNS record creation... '" + validationDomain + "' -> '" + randomValue + "'...", logger, Priority.INFO);
            awsdnsService.addDNSCNAMERecords(virtualNetwork, DNSservice.ZoneType.PUBLIC, validationDomain, randomValue);
            // Replaces the progress line just written with the success message.
            smartLogTail.replaceLastLine("DNS record for '" + validationDomain + "' -> '" + randomValue + "' has been successfully created.", logger, Priority.INFO);
        }
    }

    @Nonnull
    private String requestCertificate(String certificateNamePrefix, Set<String> domainSet, CloudTagList baseTagList, DKUtils.SmartLogTailBuilder smartLogTail, AcmClientWrapper acmClient) {
        // Copying the set into a LinkedList lets pop take the first element as the primary domain.
        // Which domain that is depends on the set's iteration order, and an empty set makes pop
        // throw NoSuchElementException.
        var domains = new LinkedList<>(domainSet);
        smartLogTail.appendLine("Requesting certificates for domains: '" + String.join("', ", domains) + "'", logger, Priority.INFO);
        var domain = domains.pop();
        // The list left after pop becomes the alternative names. The resource name used for tags
        // follows prefix-certificate-domain, for example prefix "p" and primary "d" give
        // "p-certificate-d".
        RequestCertificateResponse response = acmClient.requestCertificate(domain, domains, AWSLBUtils.getTagsForResource(baseTagList, certificateNamePrefix + "-certificate-" + domain));
        return response.certificateArn();
    }

    /**
     * Status and validation options taken from a single describe response, so they describe the
     * same moment.
     */
    record SimplifiedCertificateDescription(CertificateStatus certificateStatus, List<DomainValidation> domainValidationList) {
    }

    /**
     * After requesting a certificate, we need to wait for AWS to create the domain validation names.
     * These will be used to create the DNS CNAME records validating the domains.
     */
    @Nonnull
    private SimplifiedCertificateDescription waitUntilValidationDomainsAreAvailable(DKUtils.SmartLogTailBuilder smartLogTail, AcmClientWrapper acmClient, String certificateARN) {
        // Counts 0 to 10, so at most 11 rounds; each sleeps before describing, about 55 seconds at
        // 5000 ms.
        var domainValidationOptionsRequestCount = 0;
        while (domainValidationOptionsRequestCount <= 10) {
            try {
                Thread.sleep(waitBetweenCalls);
            } catch (InterruptedException e) {
                var error = "Couldn't wait for certificate validation to be created.";
                logger.error(error, e);
                throw new IllegalStateException("Couldn't wait for certificate validation to be created", e);
            }
            DescribeCertificateResponse describeResult = acmClient.describeCertificate(certificateARN);
            var domainValidationOptions = describeResult.certificate().domainValidationOptions();
            // A partly filled list keeps waiting, because every option's record name and value are
            // needed to create the CNAMEs.
            if (!domainValidationOptions.isEmpty() && domainValidationOptions.stream().noneMatch(d -> d.resourceRecord() == null)) {
                return new SimplifiedCertificateDescription(describeResult.certificate().status(), domainValidationOptions);
            }
            // Same progress format as the issue loop, with one more dot each round.
            smartLogTail.appendLine("Certificate validation is still pending on AWS. Waiting..." + ".".repeat(domainValidationOptionsRequestCount), logger, Priority.INFO, domainValidationOptionsRequestCount > 0);
            domainValidationOptionsRequestCount++;
        }
        var error = "Certificate domain validation were not created";
        logger.error(error);
        throw new IllegalStateException(error);
    }

    /**
     * Returns Optional.empty() if the old certificate still covers all the requested domains.
     * Otherwise it returns the ARN of a new Certificate which was requested and validated.
     * When the old certificate is kept, its missing validation DNS records are recreated.
     */
    public Optional<String> issueCertificate(String certificateNamePrefix, VirtualNetwork virtualNetwork, Set<String> domainSet, CloudTagList baseTagList, DKUtils.SmartLogTailBuilder smartLogTail, @Nonnull String oldCertificateARN) {

        // A ResourceNotFoundException for the old ARN is not caught here and reaches the caller.
        DescribeCertificateResponse describeResponse = awsClientService.getACMClient(AWSUtils.buildAWSAccount(virtualNetwork, cloudCryptoService, fmApp.getFMSettings())).describeCertificate(oldCertificateARN);

        // The covered domains are the primary name plus all subject alternative names.
        Set<String> domainsFromCertificate = new HashSet<>();
        domainsFromCertificate.add(describeResponse.certificate().domainName());
        domainsFromCertificate.addAll(describeResponse.certificate().subjectAlternativeNames());
        // Only checks that the requested domains are a subset. Old {a,b} with request {a} keeps
        // the old certificate, while request {a,c} issues a new one for {a,c}.
        if (!domainsFromCertificate.containsAll(domainSet)) { //TODO WHAT IF THERE IS MORE DOMAIN THAN REQUIRED
            // The old certificate is left untouched here; the caller gets the new ARN and can pass
            // both to deleteCertificate.
            return Optional.of(issueCertificate(certificateNamePrefix, virtualNetwork, domainSet, baseTagList, smartLogTail));
        }
        // reachable code when the certificate is still good to use.
        describeResponse.certificate().domainValidationOptions().forEach(domainValidation -> {
            // Restores only the validation records that are absent, so an already valid
            // certificate keeps validating.
            addDnsRecordIfMissing(virtualNetwork, domainValidation.resourceRecord().name(), domainValidation.resourceRecord().value());
        });
        return Optional.empty();
    }

    private void addDnsRecordIfMissing(VirtualNetwork virtualNetwork, String recordName, String cname)
    {
        // The lookup is by name in the public zone, so an existing CNAME is kept whatever its
        // value.
        Optional<String> dnsRecord = awsdnsService.getDNSRecordValue(virtualNetwork, recordName, DNSservice.ZoneType.PUBLIC, DNSservice.RecordType.CNAME);
        if (dnsRecord.isEmpty()) {
            awsdnsService.addDNSCNAMERecords(virtualNetwork, DNSservice.ZoneType.PUBLIC, recordName, cname);
        }
    }

    /**
     * Waits for the certificate to become unused, cleans its validation DNS records, then deletes
     * it. A ResourceNotFoundException from any ACM call in the block is treated as already
     * deleted.
     */
    public void deleteCertificate(VirtualNetwork vn, String certificateARNToDelete, @Nullable String certificateARNToKeep, DKUtils.SmartLogTailBuilder smartLogTail) {
        smartLogTail.appendLine("Deleting load balance certificate '" + certificateARNToDelete + "'", logger, Priority.INFO);
        AcmClientWrapper acmClient = awsClientService.getACMClient(AWSUtils.buildAWSAccount(vn, cloudCryptoService, fmApp.getFMSettings()));
        try {
            // The describe response returned by the wait supplies the validation options whose
            // records are to be removed.
            DescribeCertificateResponse describeCertificateResponse = waitCertificateToBeNotInUsed(certificateARNToDelete, smartLogTail, acmClient);
            List<DomainValidation> domainValidationOptionsToDelete = describeCertificateResponse.certificate().domainValidationOptions();
            // When a certificate is kept, records whose names also appear among its validation
            // options are spared, since deleting them would remove a record the kept certificate
            // relies on.
            if(certificateARNToKeep != null) {
                List<String> validationDomainsFromNewCert = acmClient.describeCertificate(certificateARNToKeep).certificate().domainValidationOptions().stream().map(d -> d.resourceRecord().name()).toList();
                domainValidationOptionsToDelete = domainValidationOptionsToDelete.stream().filter(d -> !validationDomainsFromNewCert.contains(d.resourceRecord().name())).toList();
            }
            removeValidationDomainsDnsRecords(vn, smartLogTail, domainValidationOptionsToDelete);
            smartLogTail.appendLine("Deleting certificate '" + certificateARNToDelete + "'...", logger, Priority.INFO);
            // Deletion comes after DNS cleanup, so a failure while removing records leaves the
            // certificate in place.
            acmClient.deleteCertificate(certificateARNToDelete);
            smartLogTail.replaceLastLine("Certificate '" + certificateARNToDelete + "' deleted", logger, Priority.INFO);
        } catch (ResourceNotFoundException e) {
            smartLogTail.appendLine("Load balance certificate '" + certificateARNToDelete + "' not found. The certificate was already deleted.", logger, Priority.INFO);
        }
    }

    /**
     * Deletes one CNAME per remaining validation option, looked up by the record name.
     */
    private void removeValidationDomainsDnsRecords(VirtualNetwork vn, DKUtils.SmartLogTailBuilder smartLogTail, List<DomainValidation> domainValidationOptionsToDelete) {
        for (DomainValidation domainValidation : domainValidationOptionsToDelete) {
            String validationDomain = domainValidation.resourceRecord().name();
            smartLogTail.appendLine("Deleting DNS record '" + validationDomain + "' corresponding to domain validation named '" + domainValidation.domainName() + "'...", logger, Priority.INFO);
            awsdnsService.removeDNSRecords(vn, validationDomain, DNSservice.RecordType.CNAME, false);
            smartLogTail.replaceLastLine("DNS record '" + validationDomain + "' corresponding to domain validation named '" + domainValidation.domainName() + "' deleted", logger, Priority.INFO);
        }
    }

    /**
     * The post-decrement compares 10, 9 … 1, giving exactly 10 rounds. Each sleeps before
     * describing, so even an unused certificate costs one delay.
     */
    private DescribeCertificateResponse waitCertificateToBeNotInUsed(String certificateARN, DKUtils.SmartLogTailBuilder smartLogTail, AcmClientWrapper acmClient) {
        int deleteManagedCertificateTryCount = 10;
        while (0 < deleteManagedCertificateTryCount--) {
            try {
                Thread.sleep(waitBetweenCalls);
            } catch (InterruptedException e) {
                var error = "Couldn't wait for certificate use checking.";
                logger.error(error, e);
                throw new IllegalStateException("Couldn't wait for certificate use checking", e);
            }
            DescribeCertificateResponse describeResponse = acmClient.describeCertificate(certificateARN);
            // An empty inUseBy list means no AWS resource still references the certificate, so
            // deletion can proceed.
            if (describeResponse.certificate().inUseBy().isEmpty()) {
                return describeResponse;
            }
        }
            // Reached only after all 10 rounds found the certificate still in use.
            smartLogTail.appendLine("Could not delete certificate '" + certificateARN + "' as it is still mark as under use.", logger, Priority.ERROR);
            throw new IllegalStateException("Could not delete certificate '" + certificateARN + "' as it is still mark as under use.");
    }
}
