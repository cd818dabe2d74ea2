/*
 * Wraps OpenSAML's bootstrap and rethrows its ConfigurationException as SAMLException, so callers
 * handle a single exception type.
 */
package com.dranenix.saml;

import org.opensaml.DefaultBootstrap;
import org.opensaml.xml.ConfigurationException;

public class SAMLInit {
    protected SAMLInit() {
        // do nothing
    }

    public static void initialize() throws SAMLException {
        try {
            DefaultBootstrap.bootstrap();
        } catch (ConfigurationException e) {
            throw new SAMLException(e);
        }
    }
}
