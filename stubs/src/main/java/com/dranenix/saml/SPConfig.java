package com.dranenix.saml;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Stand-in for the com.dranenix.saml SAML library, which no reachable registry serves: written from
 * its callers, on OpenSAML 2. This service provider: its entity id, assertion consumer URL and
 * optional signing key.
 */
public class SPConfig {
    private String entityId;
    private String acs;
    private X509Certificate certificate;
    private PrivateKey privateKey;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getAcs() {
        return acs;
    }

    public void setAcs(String acs) {
        this.acs = acs;
    }

    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }
}
