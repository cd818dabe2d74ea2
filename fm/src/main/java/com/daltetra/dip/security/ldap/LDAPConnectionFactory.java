/*
 * Spring service that opens an LdapUtils.Connection from the given settings, passing along its
 * injected password encryption service; the connection is not tracked after it is returned.
 */
package com.daltetra.dip.security.ldap;

import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.util.LdapUtils;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Opens directory connections; each caller closes its own.
 */
@Service
public class LDAPConnectionFactory {
    @Autowired
    private PasswordEncryptionService cryptoService;

    public LdapUtils.Connection create(LdapSettings settings) throws IOException {
        return new LdapUtils.Connection(new LdapUtils.ConnectionParams(settings, cryptoService));
    }
}
