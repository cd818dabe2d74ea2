package com.dranenix.saml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.joda.time.DateTime;
import org.opensaml.common.SAMLVersion;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.util.Base64;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;

/**
 * Stand-in for the com.dranenix.saml SAML library, which no reachable registry serves: written from
 * its callers, on OpenSAML 2. Builds AuthnRequests for the HTTP-Redirect binding and validates the
 * HTTP-POST responses of the IdP: signed by its certificate, issued by it, for this SP, in time.
 */
public class SAMLClient {
    private static final long CLOCK_SKEW_MS = 60_000;

    private final SPConfig spConfig;
    private final IdPConfig idpConfig;

    public SAMLClient(SPConfig spConfig, IdPConfig idpConfig) {
        this.spConfig = spConfig;
        this.idpConfig = idpConfig;
    }

    public SPConfig getSPConfig() {
        return spConfig;
    }

    public IdPConfig getIdPConfig() {
        return idpConfig;
    }

    /**
     * Returns the request deflated and base64-encoded, as the SAMLRequest parameter of a redirect.
     */
    public String generateAuthnRequest(String requestId) throws SAMLException {
        AuthnRequest request = build(AuthnRequest.DEFAULT_ELEMENT_NAME);
        request.setID(requestId);
        request.setVersion(SAMLVersion.VERSION_20);
        request.setIssueInstant(new DateTime());
        request.setDestination(idpConfig.getLoginUrl());
        request.setAssertionConsumerServiceURL(spConfig.getAcs());
        request.setProtocolBinding(SAMLConstants.SAML2_POST_BINDING_URI);
        Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(spConfig.getEntityId());
        request.setIssuer(issuer);
        try {
            String xml = XMLHelper.nodeToString(Configuration.getMarshallerFactory().getMarshaller(request).marshall(request));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DeflaterOutputStream out = new DeflaterOutputStream(bytes, new Deflater(Deflater.DEFLATED, true))) {
                out.write(xml.getBytes(StandardCharsets.UTF_8));
            }
            return Base64.encodeBytes(bytes.toByteArray(), Base64.DONT_BREAK_LINES);
        } catch (Exception e) {
            throw new SAMLException("Could not build the SAML AuthnRequest", e);
        }
    }

    /**
     * Validates a base64-encoded SAML Response and returns the subject and attributes of its
     * assertion.
     */
    public AttributeSet validateResponse(String encodedResponse) throws SAMLException {
        if (encodedResponse == null) {
            throw new SAMLException("Missing SAML response");
        }
        Response response;
        try {
            BasicParserPool parserPool = new BasicParserPool();
            parserPool.setNamespaceAware(true);
            Element root = parserPool.parse(new ByteArrayInputStream(Base64.decode(encodedResponse))).getDocumentElement();
            response = (Response) Configuration.getUnmarshallerFactory().getUnmarshaller(root).unmarshall(root);
        } catch (Exception e) {
            throw new SAMLException("Invalid SAML response", e);
        }
        if (response.getStatus() == null || !StatusCode.SUCCESS_URI.equals(response.getStatus().getStatusCode().getValue())) {
            throw new SAMLException("The IdP refused the login");
        }
        if (response.getAssertions().size() != 1) {
            throw new SAMLException("Expected one assertion in the SAML response, got " + response.getAssertions().size());
        }
        Assertion assertion = response.getAssertions().get(0);
        if (response.getSignature() == null && assertion.getSignature() == null) {
            throw new SAMLException("Unsigned SAML response");
        }
        verify(response.getSignature());
        verify(assertion.getSignature());
        if (assertion.getIssuer() == null || !idpConfig.getEntityId().equals(assertion.getIssuer().getValue())) {
            throw new SAMLException("SAML assertion not issued by " + idpConfig.getEntityId());
        }
        checkConditions(assertion.getConditions());
        if (assertion.getSubject() == null || assertion.getSubject().getNameID() == null) {
            throw new SAMLException("SAML assertion has no subject");
        }
        Map<String, List<String>> attributes = new LinkedHashMap<>();
        for (AttributeStatement statement : assertion.getAttributeStatements()) {
            for (Attribute attribute : statement.getAttributes()) {
                List<String> values = attributes.computeIfAbsent(attribute.getName(), k -> new ArrayList<>());
                for (XMLObject value : attribute.getAttributeValues()) {
                    values.add(value instanceof XSString ? ((XSString) value).getValue() : value instanceof XSAny ? ((XSAny) value).getTextContent() : null);
                }
            }
        }
        return new AttributeSet(assertion.getSubject().getNameID().getValue(), attributes);
    }

    private void verify(Signature signature) throws SAMLException {
        if (signature == null) {
            return;
        }
        try {
            new SAMLSignatureProfileValidator().validate(signature);
            BasicX509Credential credential = new BasicX509Credential();
            credential.setEntityCertificate(idpConfig.getCertificate());
            new SignatureValidator(credential).validate(signature);
        } catch (Exception e) {
            throw new SAMLException("Invalid signature on the SAML response", e);
        }
    }

    private void checkConditions(Conditions conditions) throws SAMLException {
        if (conditions == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (conditions.getNotBefore() != null && conditions.getNotBefore().getMillis() - CLOCK_SKEW_MS > now) {
            throw new SAMLException("SAML assertion not yet valid");
        }
        if (conditions.getNotOnOrAfter() != null && conditions.getNotOnOrAfter().getMillis() + CLOCK_SKEW_MS <= now) {
            throw new SAMLException("SAML assertion expired");
        }
        for (AudienceRestriction restriction : conditions.getAudienceRestrictions()) {
            if (restriction.getAudiences().stream().noneMatch(a -> a.getAudienceURI().equals(spConfig.getEntityId()))) {
                throw new SAMLException("SAML assertion not meant for " + spConfig.getEntityId());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T build(javax.xml.namespace.QName name) {
        return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
    }
}
