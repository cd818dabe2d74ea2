/*
 * Manages DNS-validated certificates through an ACM client obtained per account, writing the
 * matching validation CNAME records into a given hosted zone through the DNS service. Issuing
 * requests a certificate, polls until every domain validation carries a resource record, upserts
 * those records, then polls until the status leaves PENDING_VALIDATION. The overload taking an old
 * ARN reuses that certificate when its names already cover the requested domains and only upserts
 * its records again. Deletion waits until nothing uses the certificate, removes the validation
 * records no longer needed, then deletes it. Every wait sleeps waitBetweenCalls milliseconds
 * before each poll and gives up with IllegalStateException after a fixed number of polls.
 */
package com.daltetra.fm.cloud.aws;

import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.acm.model.CertificateStatus;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.acm.model.DescribeCertificateResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.acm.model.DomainValidation;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.acm.model.RequestCertificateResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.acm.model.ResourceNotFoundException;
import com.daltetra.fm.cloud.DNSService;
import com.daltetra.fm.cloud.aws.sdk.AcmClientWrapper;
import com.daltetra.fm.model.published.CloudTagList;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

@NullMarked
public class AWSCertificateService {

    private static final DKULogger logger = DKULogger.getLogger("dku.fm.cloud.aws.certificates");

    private final AWSClientService awsClientService;

    private final AWSDNSService awsdnsService;

    /**
     * Delay in milliseconds passed to Thread.sleep before each poll; it is the only tuning of
     * every wait loop, so all total timeouts scale with it.
     */
    private final long waitBetweenCalls;

    @Autowired
    public AWSCertificateService(AWSClientService awsClientService, AWSDNSService awsDnsService) {
        this(awsClientService, awsDnsService, 5000);
    }
    
    /**
     * Package-private, so code in this package can supply a delay other than the 5000 ms used by
     * the autowired constructor.
     */
    AWSCertificateService(AWSClientService awsClientService, AWSDNSService awsDnsService, long waitBetweenCalls) {
        this.awsClientService = awsClientService;
        this.awsdnsService = awsDnsService;
        this.waitBetweenCalls = waitBetweenCalls;
    }

    /**
     * Returns the ARN of a new certificate only after ACM reports it ISSUED. The steps must run in
     * this order: validation records cannot be written until ACM has published them, and the
     * certificate cannot be issued until those records exist. If any step throws, the requested
     * certificate is left in place, since nothing here deletes it.
     */
    public String issueCertificate(String certificateNamePrefix, AWSClientService.Account account, String zoneId, Set<String> domains, CloudTagList baseTagList, DKUtils.SmartLogTailBuilder smartLogTail) {
        AcmClientWrapper acmClient = awsClientService.getACMClient(account);
        String certificateARN = requestCertificate(certificateNamePrefix, domains, baseTagList, smartLogTail, acmClient);
        smartLogTail.appendLine("Certificate request created, ARN='" + certificateARN + "'. Now waiting for it to be issued", logger, Level.INFO);

        SimplifiedCertificateDescription simplifiedCertificateDescription = waitUntilValidationDomainsAreAvailable(smartLogTail, acmClient, certificateARN);

        smartLogTail.appendLine("Initiating DNS record creation...or domain validation", logger, Level.INFO);
        createValidationDomainsDnsRecords(account, zoneId, smartLogTail, simplifiedCertificateDescription.domainValidationList);

        // The starting status comes from the same describe call that produced the records, so the
        // first pass of the wait needs no extra request.
        waitForCertificateToBeIssued(smartLogTail, simplifiedCertificateDescription.certificateStatus, acmClient, certificateARN);

        return certificateARN;
    }

    /**
     * Polls ACM starting from the status already known. ISSUED returns, PENDING_VALIDATION sleeps
     * and describes again, and any other status throws at once. The loop ends when count reaches
     * 13, so at the 5000 ms default it waits up to 13 × 5 s = 65 s before failing.
     */
    private void waitForCertificateToBeIssued(DKUtils.SmartLogTailBuilder smartLogTail, CertificateStatus certificateStatus, AcmClientWrapper acmClient, String certificateARN) {
        int count = 0;
        while (count <= 12) {
            switch (certificateStatus) {
                case ISSUED:
                    smartLogTail.appendLine("Certificate issued.", logger, Level.INFO);
                    return;
                case PENDING_VALIDATION:
                    // The dot suffix grows by one per pass, so the fourth pass shows three extra
                    // dots; the trailing flag is false on the first pass and true on every later
                    // one.
                    smartLogTail.appendLine("Certificate is pending validation. Waiting..." + ".".repeat(count), logger, Level.INFO, count > 0);
                    try {
                        Thread.sleep(waitBetweenCalls);
                    } catch (InterruptedException e) {
                        logger.error("Couldn't wait for certificate request to be issued.", e);
                        throw new IllegalStateException("Couldn't wait for certificate request to be issued.", e);
                    }
                    count++;
                    // The status is refreshed after the sleep, so the switch on the next pass sees
                    // the new value.
                    DescribeCertificateResponse describeResult = acmClient.describeCertificate(certificateARN);
                    certificateStatus = describeResult.certificate().status();
                    break;
                default:
                    logger.error("Certificate is in an unexpected state: " + certificateStatus);
                    throw new IllegalStateException("Certificate is in an unexpected state: " + certificateStatus);
            }
        }
        smartLogTail.appendLine("Certificate is still invalid after 1 min. Check AWS certificate manager to get more details", logger, Level.ERROR);
        throw new IllegalStateException("Certificate is still invalid after 1 min. Check AWS certificate manager to get more details");
    }

    /**
     * Reads each validation's resource record without a null check;
     * waitUntilValidationDomainsAreAvailable only returns a list where every entry has one.
     * Records are written one by one in list order, so if an upsert throws, the later ones are not
     * written.
     */
    private void createValidationDomainsDnsRecords(AWSClientService.Account account, String zoneId, DKUtils.SmartLogTailBuilder smartLogTail, List<DomainValidation> domainValidationList) {
        for (DomainValidation domainValidation : domainValidationList) {
                String validationDomain = domainValidation.resourceRecord().name();
                String randomValue = domainValidation.resourceRecord().value();
                smartLogTail.appendLine("Initiating DNS record creation... '" + validationDomain + "' -> '" + randomValue + "'...", logger, Level.INFO);
                awsdnsService.upsertDNSCNAMERecords(account, zoneId, DNSService.ZoneType.PUBLIC, validationDomain, randomValue);
                smartLogTail.replaceLastLine("DNS record for '" + validationDomain + "' -> '" + randomValue + "' has been successfully created.", logger, Level.INFO);
            }
    }

    /**
     * Picks as common name the first domain, in the set's iteration order, that is shorter than 64
     * characters, and lists every other domain as a subject alternative name. For example,
     * {"app.example.com", a 70-character name} gives common name app.example.com and the long name
     * as the only SAN. An empty set, or one where every name has 64 or more characters, throws
     * ApplicativeException before any request is sent.
     */
    private @NonNull String requestCertificate(String certificateNamePrefix, Set<String> domainSet, CloudTagList baseTagList, DKUtils.SmartLogTailBuilder smartLogTail, AcmClientWrapper acmClient) {
        // Copied into a list for the log message and for the SAN filtering below; its order
        // follows the set's iteration order.
        LinkedList<String> domains = new LinkedList<>(domainSet);
        smartLogTail.appendLine("Requesting certificates for domains: "
                + "'" + String.join("', '", domains) + "'", logger, Level.INFO);

        String commonName = domainSet.stream().filter(domain -> domain.length() < 64).findFirst()
                .orElseThrow(() -> new ApplicativeException("Unable to generate certificate with current configuration", "In order to generate a certificate, please provide at least one node mapping with a subdomain that will result in a Fully Qualified Domain Name smaller than 64 characters, to be used in the Certificate Common Name"));

        // The name handed to the tag helper joins prefix and common name; prefix "fm" with
        // app.example.com gives "fm-certificate-app.example.com".
        RequestCertificateResponse response = acmClient.requestCertificate(commonName, domains.stream().filter(domain -> !domain.equals(commonName)).toList(), AWSLBUtils.getTagsForResource(baseTagList, certificateNamePrefix + "-certificate-" + commonName));
        return response.certificateArn();
    }

    /**
     * Status and validations are taken from one describe response, so both describe the same
     * moment.
     */
    record SimplifiedCertificateDescription(CertificateStatus certificateStatus, List<DomainValidation> domainValidationList) {};

    /**
     * Makes up to 11 polls (counter 0 through 10), sleeping before each, which is 55 s at the
     * default delay. The describe result may at first hold no validations, or validations without
     * a resource record. The method returns only once the list is non-empty and every entry has
     * its record; otherwise it throws after the last poll.
     */
    private @NonNull SimplifiedCertificateDescription waitUntilValidationDomainsAreAvailable(DKUtils.SmartLogTailBuilder smartLogTail, AcmClientWrapper acmClient, String certificateARN) {
        for (int domainValidationOptionsRequestCount=0;domainValidationOptionsRequestCount<=10;domainValidationOptionsRequestCount++) {
            try {
                Thread.sleep(waitBetweenCalls);
            } catch (InterruptedException e) {
                logger.error("Couldn't wait for certificate validation to be created.", e);
                throw new IllegalStateException("Couldn't wait for certificate validation to be created", e);
            }
            DescribeCertificateResponse describeResult = acmClient.describeCertificate(certificateARN);
            List<DomainValidation> domainValidationOptions = describeResult.certificate().domainValidationOptions();
            // Both checks are needed, because noneMatch on an empty list is true and would accept
            // a description with nothing to validate.
            if (!domainValidationOptions.isEmpty() && domainValidationOptions.stream().noneMatch(d -> d.resourceRecord() == null)) {
                return new SimplifiedCertificateDescription(describeResult.certificate().status(), domainValidationOptions);
            }
            smartLogTail.appendLine("Certificate validation is still pending on AWS. Waiting..." + ".".repeat(domainValidationOptionsRequestCount),
                    logger, Level.INFO, domainValidationOptionsRequestCount > 0);
        }
        logger.error("Certificate domain validation were not created");
        throw new IllegalStateException("Certificate domain validation were not created");
    }

    /**
     * @return the new certificate ARN if it had to be regenerated
     */
    public Optional<String> issueCertificate(String certificateNamePrefix, AWSClientService.Account account, String zoneId, Set<String> domainSet,
            CloudTagList baseTagList, DKUtils.SmartLogTailBuilder smartLogTail, String oldCertificateARN) {
        // Reads the existing certificate first; its common name plus its SANs form the set of
        // names it already covers.
        DescribeCertificateResponse describeResponse = awsClientService.getACMClient(account).describeCertificate(oldCertificateARN);
        Set<String> domainsFromCertificate = new HashSet<>();
        domainsFromCertificate.add(describeResponse.certificate().domainName());
        domainsFromCertificate.addAll(describeResponse.certificate().subjectAlternativeNames());
        // Only coverage of the requested domains counts, so a certificate with extra names is
        // kept. For example, an old {a, b, c} with requested {a, b} is reused, while requested {a,
        // d} issues a new certificate. The old certificate is not deleted here.
        if (!domainsFromCertificate.containsAll(domainSet)) {
            return Optional.of(issueCertificate(certificateNamePrefix, account, zoneId, domainSet, baseTagList, smartLogTail));
        } else {
            // When the certificate is reused, each of its validation records is upserted again so
            // the zone still holds it. This relies on every validation having a resource record.
            describeResponse.certificate().domainValidationOptions()
                    .forEach(domainValidation -> addDnsRecordIfMissing(account, zoneId,
                            domainValidation.resourceRecord().name(),
                            domainValidation.resourceRecord().value()));
            return Optional.empty();
        }
    }

    /**
     * Upserts the CNAME unconditionally, with no lookup of existing records first.
     */
    private void addDnsRecordIfMissing(AWSClientService.Account account, String zoneId, String recordName, String cname) {
        awsdnsService.upsertDNSCNAMERecords(account, zoneId, DNSService.ZoneType.PUBLIC, recordName, cname);
    }

    /**
     * Runs in a fixed order: wait until the certificate is unused, remove its DNS records, then
     * delete it. An empty zone optional skips DNS cleanup entirely. A ResourceNotFoundException
     * thrown anywhere in the try block, such as by the first describe of an ARN already gone, is
     * logged as an already deleted certificate instead of being propagated.
     */
    public void deleteCertificate(AWSClientService.Account account, Optional<String> zoneIdOptional, String certificateARNToDelete, @Nullable String certificateARNToKeep, DKUtils.SmartLogTailBuilder smartLogTail) {
        smartLogTail.appendLine("Deleting load balance certificate '" + certificateARNToDelete + "'", logger, Level.INFO);

        AcmClientWrapper acmClient = awsClientService.getACMClient(account);
        try {
            DescribeCertificateResponse describeCertificateResponse = waitCertificateToBeNotInUsed(certificateARNToDelete, smartLogTail, acmClient);
            zoneIdOptional.ifPresent(zoneId -> {
                Predicate<String> validationDomainNoLongerNecessaryPredicate;
                // When a replacement certificate is kept, validation record names it also uses are
                // spared. If both certificates validate the same name, that CNAME stays, while
                // names only the old certificate used are removed. With no certificate to keep,
                // every validation record of the deleted certificate is removed.
                if (certificateARNToKeep != null) {
                    Set<String> validationDomainsFromNewCert = acmClient.describeCertificate(certificateARNToKeep)
                            .certificate().domainValidationOptions().stream().map(d -> d.resourceRecord().name()).collect(Collectors.toSet());
                    validationDomainNoLongerNecessaryPredicate = validationDomain -> !validationDomainsFromNewCert.contains(validationDomain);
                } else {
                    validationDomainNoLongerNecessaryPredicate = ignored -> true;
                }
                describeCertificateResponse
                        .certificate()
                        .domainValidationOptions()
                        .stream().map(d -> d.resourceRecord().name()).
                        filter(validationDomainNoLongerNecessaryPredicate)
                        .forEach(validationDomain -> {
                            smartLogTail.appendLine("Deleting DNS record '" + validationDomain
                                    + "' corresponding to domain validation named '" + validationDomain + "'...", logger, Level.INFO);
                            awsdnsService.removeDNSRecords(account, zoneId, validationDomain, DNSService.RecordType.CNAME, false);
                            smartLogTail.replaceLastLine("DNS record '" + validationDomain
                                    + "' corresponding to domain validation named '" + validationDomain + "' deleted", logger, Level.INFO);
                        });
            });
            smartLogTail.appendLine("Deleting certificate '" + certificateARNToDelete + "'...", logger, Level.INFO);
            // Runs only after DNS cleanup, so if removing a record throws, the certificate is not
            // deleted.
            acmClient.deleteCertificate(certificateARNToDelete);
            smartLogTail.replaceLastLine("Certificate '" + certificateARNToDelete + "' deleted", logger, Level.INFO);
        } catch (ResourceNotFoundException e) {
            smartLogTail.appendLine("Load balance certificate '" + certificateARNToDelete + "' not found. The certificate was already deleted.", logger, Level.INFO);
        }
    }

    /**
     * Makes up to 10 polls, sleeping before each (50 s at the default delay), and returns the
     * first describe response whose inUseBy list is empty. The caller reads that response's
     * validation records without describing the certificate again. If it is still in use after the
     * tenth poll, this logs and throws.
     */
    private DescribeCertificateResponse waitCertificateToBeNotInUsed(String certificateARN, DKUtils.SmartLogTailBuilder smartLogTail, AcmClientWrapper acmClient) {
        int deleteManagedCertificateTryCount = 10;
        // The post-decrement compares before decrementing, so the body runs for the values 10 down
        // to 1, ten times in all.
        while (0 < deleteManagedCertificateTryCount--) {
            try {
                Thread.sleep(waitBetweenCalls);
            } catch (InterruptedException e) {
                logger.error("Couldn't wait for certificate use checking.", e);
                throw new IllegalStateException("Couldn't wait for certificate use checking", e);
            }

            DescribeCertificateResponse describeResponse = acmClient.describeCertificate(certificateARN);
            if (describeResponse.certificate().inUseBy().isEmpty()) {
                return describeResponse;
            }
        }
        smartLogTail.appendLine("Could not delete certificate '" + certificateARN + "' as it is still mark as under use.", logger, Level.ERROR);
        throw new IllegalStateException("Could not delete certificate '" + certificateARN + "' as it is still mark as under use.");
    }
}
