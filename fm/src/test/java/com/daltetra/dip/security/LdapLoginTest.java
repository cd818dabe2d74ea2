/*
 * Runs LdapTestService against an in-memory directory started by FMTestSupport, inside a small
 * Spring context that is built once for the class and closed at the end. Each check builds fresh
 * settings that point at the directory's port with a chosen bind password, so a good bind and a
 * bad bind can be compared.
 */
package com.daltetra.dip.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.security.ldap.LDAPConnectionFactory;
import com.daltetra.dip.security.ldap.LdapSettings;
import com.daltetra.dip.server.services.LdapTestService;
import com.daltetra.dip.server.services.licensing.DkuLicenseEnforcementService;
import com.daltetra.fm.FMTestSupport;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * LDAP settings test against the directory stand-in (stubs/ldap/directory.ldif).
 */
class LdapLoginTest {
    private static InMemoryDirectoryServer server;
    private static AnnotationConfigApplicationContext ctx;

    @BeforeAll
    static void start() throws Exception {
        server = FMTestSupport.startLdap();

        ctx = new AnnotationConfigApplicationContext();
        // Registers only the beans the test service and the connection factory need, using the
        // no-op password encryption service.
        ctx.register(NoopPasswordEncryptionService.class, LDAPConnectionFactory.class, LdapTestService.class);
        // The licence checks are overridden with empty bodies, so LDAP use and user quotas never
        // block the test.
        ctx.registerBean(DkuLicenseEnforcementService.class, () -> new DkuLicenseEnforcementService() {
            public void checkUsersOverQuota(String explanation) {}
            public void checkLdapAllowed() {}
            public void checkPermissionChangeIsValid() {}
        });
        ctx.refresh();
    }

    @AfterAll
    static void stop() {
        // Close the context before shutting down the directory it connects to.
        ctx.close();
        server.shutDown(true);
    }

    private static LdapSettings settings(String bindPassword) {
        LdapSettings s = new LdapSettings();
        s.enabled = true;
        // The port comes from the running server, so settings can only be built after start; the
        // base DN travels inside the URL.
        s.url = "ldap://localhost:" + server.getListenPort() + "/dc=example,dc=com";
        s.bindDN = "cn=admin,dc=example,dc=com";
        s.bindPassword = bindPassword;
        return s;
    }

    @Test
    void testSettingsAndUserDetails() throws Exception {
        LdapTestService service = ctx.getBean(LdapTestService.class);
        // A correct bind reports success, with server info that mentions the base DN. A wrong
        // password reports failure with an error message instead of throwing.
        LdapTestService.LdapTestSettingsResult ok = service.testSettings(settings("admin-pw"));
        assertTrue(ok.connectionOK);
        assertTrue(ok.serverInfo.contains("dc=example,dc=com"));
        LdapTestService.LdapTestSettingsResult refused = service.testSettings(settings("wrong"));
        assertFalse(refused.connectionOK);
        assertNotNull(refused.connectionError);

        LdapTestService.LdapRequest request = new LdapTestService.LdapRequest();
        request.settings = settings("admin-pw");
        request.username = "alice";
        // The user lookup maps the entry's mail attribute to email and its group membership to
        // group names.
        LdapTestService.LdapTestUserResult alice = service.getUserDetails(request);
        assertTrue(alice.recordOK);
        assertEquals("alice@example.com", alice.email);
        assertEquals(Set.of("fm-admins"), alice.groups);
        // An unknown user still connects but finds no record, so connectionOK and recordOK tell a
        // bind failure apart from a missing user.
        request.username = "nobody";
        LdapTestService.LdapTestUserResult nobody = service.getUserDetails(request);
        assertTrue(nobody.connectionOK);
        assertFalse(nobody.recordOK);
    }
}
