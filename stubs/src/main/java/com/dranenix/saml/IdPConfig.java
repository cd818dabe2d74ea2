package com.dranenix.saml;

import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml2.metadata.SingleSignOnService;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.parse.XMLParserException;
import org.opensaml.xml.security.credential.UsageType;
import org.opensaml.xml.security.keyinfo.KeyInfoHelper;
import org.w3c.dom.Element;

/**
 * Stand-in for the com.dranenix.saml SAML library, which no reachable registry serves: written from
 * its callers, on OpenSAML 2. The identity provider, read from its SAML 2.0 metadata: entity id,
 * HTTP-Redirect login URL and signing certificate. OpenSAML must be initialized first.
 */
public class IdPConfig {
    private final String entityId;
    private final String loginUrl;
    private final X509Certificate certificate;

    public IdPConfig(InputStream metadata) throws SAMLException {
        try {
            BasicParserPool parserPool = new BasicParserPool();
            parserPool.setNamespaceAware(true);
            Element root = parserPool.parse(metadata).getDocumentElement();
            EntityDescriptor ed = (EntityDescriptor) Configuration.getUnmarshallerFactory().getUnmarshaller(root).unmarshall(root);
            IDPSSODescriptor idp = ed.getIDPSSODescriptor(SAMLConstants.SAML20P_NS);
            if (idp == null) {
                throw new SAMLException("No SAML 2.0 IdP in metadata");
            }
            entityId = ed.getEntityID();
            loginUrl = idp.getSingleSignOnServices().stream()
                    .filter(s -> SAMLConstants.SAML2_REDIRECT_BINDING_URI.equals(s.getBinding()))
                    .map(SingleSignOnService::getLocation).findFirst()
                    .orElseThrow(() -> new SAMLException("No HTTP-Redirect single sign-on service in IdP metadata"));
            X509Certificate cert = null;
            for (KeyDescriptor kd : idp.getKeyDescriptors()) {
                if (kd.getUse() != UsageType.ENCRYPTION && kd.getKeyInfo() != null) {
                    List<X509Certificate> certs = KeyInfoHelper.getCertificates(kd.getKeyInfo());
                    if (!certs.isEmpty()) {
                        cert = certs.get(0);
                        break;
                    }
                }
            }
            if (cert == null) {
                throw new SAMLException("No signing certificate in IdP metadata");
            }
            certificate = cert;
        } catch (XMLParserException | UnmarshallingException | CertificateException | ClassCastException e) {
            throw new SAMLException("Invalid IdP metadata", e);
        }
    }

    public String getEntityId() {
        return entityId;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
}
