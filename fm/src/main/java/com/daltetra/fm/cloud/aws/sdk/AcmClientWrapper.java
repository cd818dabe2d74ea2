/*
 * Turns plain arguments into ACM SDK requests covering a certificate's life. requestCertificate
 * returns a response carrying the new certificate ARN, which describeCertificate and
 * deleteCertificate then take. Under @NullMarked every parameter and result is non-null, so
 * callers pass empty collections rather than null. The wrapper holds no state besides the client,
 * so it can be shared wherever that client can be.
 */
package com.daltetra.fm.cloud.aws.sdk;

import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.acm.AcmClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.acm.model.DeleteCertificateRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.acm.model.DescribeCertificateRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.acm.model.DescribeCertificateResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.acm.model.RequestCertificateRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.acm.model.RequestCertificateResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.acm.model.Tag;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.acm.model.ValidationMethod;

import java.util.Collection;

import org.jspecify.annotations.NullMarked;

/**
 * Thin wrapper over the ACM client: one request per method, SDK exceptions reach the caller unchanged.
 */
@NullMarked
public class AcmClientWrapper {

    /**
     * Supplied by the caller, who keeps ownership; the wrapper never closes it.
     */
    private final AcmClient acmClient;

    public AcmClientWrapper(AcmClient acmClient) {
        this.acmClient = acmClient;
    }

    /**
     * Requests a certificate validated through DNS records. ACM refuses an empty list of alternative
     * names, so none is sent when there is only the common name.
     */
    public RequestCertificateResponse requestCertificate(String domainName, Collection<String> subjectAlternativeNames, Collection<Tag> tags) {
        // The builder is kept unbuilt so that alternative names can be added only when there are
        // some.
        RequestCertificateRequest.Builder request = RequestCertificateRequest.builder()
                .domainName(domainName)
                .validationMethod(ValidationMethod.DNS)
                .tags(tags);
        if (!subjectAlternativeNames.isEmpty()) {
            request.subjectAlternativeNames(subjectAlternativeNames);
        }
        return acmClient.requestCertificate(request.build());
    }

    public DescribeCertificateResponse describeCertificate(String certificateArn) {
        // The response holds the certificate's status and, for DNS validation, the records that
        // must be created in the zone.
        return acmClient.describeCertificate(DescribeCertificateRequest.builder()
                .certificateArn(certificateArn)
                .build());
    }

    public void deleteCertificate(String certificateArn) {
        // Takes the ARN returned by requestCertificate; a failure from ACM reaches the caller as
        // the SDK's exception.
        acmClient.deleteCertificate(DeleteCertificateRequest.builder()
                .certificateArn(certificateArn)
                .build());
    }
}
