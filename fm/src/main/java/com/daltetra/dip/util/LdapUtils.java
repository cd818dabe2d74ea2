/*
 * Reads users and groups from an LDAP directory over JNDI. ConnectionParams decrypts the bind
 * password once; Connection opens a context with it and keeps it for every search. User and group
 * lookups build filters from the settings with the login escaped, search the whole subtree under
 * the base DN taken from the URL, and map attributes named in the settings onto LdapUser and
 * LdapGroup. A password check opens a second, short-lived connection bound as the user.
 */
package com.daltetra.dip.util;

import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.ldap.LdapGroup;
import com.daltetra.dip.security.ldap.LdapSettings;
import com.daltetra.dip.security.ldap.LdapUser;

import java.io.Closeable;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.directory.api.ldap.model.exception.LdapInvalidDnException;
import org.apache.directory.api.ldap.model.name.Dn;

/**
 * LDAP directory access over JNDI. The search base is the DN part of the settings' URL, e.g.
 * ldap://host:389/dc=example,dc=com; filters take the login in place of {USERNAME}.
 */
public class LdapUtils {

    /**
     * Holds the settings object as given, together with the password that decryptIfEncrypted
     * returned, so each connection skips decryption.
     */
    public static class ConnectionParams {
        final LdapSettings settings;
        final String bindPassword;

        public ConnectionParams(LdapSettings settings, PasswordEncryptionService cryptoService) {
            this.settings = settings;
            this.bindPassword = cryptoService.decryptIfEncrypted(settings.bindPassword);
        }
    }

    /**
     * Filled by test with the root DSE attributes or a plain connected message.
     */
    public static class TestResult {
        public String serverInfo;
    }

    /**
     * A connection bound with the settings' bind DN (anonymous when it is blank).
     */
    public static class Connection implements Closeable {
        private final ConnectionParams params;
        private final LdapContext ctx;
        private final String baseDn;

        /**
         * The bind happens here, so a bad URL or bind DN fails at construction and leaves nothing
         * to close.
         */
        public Connection(ConnectionParams params) throws IOException {
            this.params = params;
            this.ctx = open(params, params.settings.bindDN, params.bindPassword);
            this.baseDn = baseDn(params.settings.url);
        }

        /**
         * Reads the server's root DSE.
         */
        public TestResult test() throws IOException {
            try {
                // The empty name reads the root DSE; only these four attributes are requested, and
                // servers that omit some simply return fewer.
                Attributes attrs = ctx.getAttributes("", new String[]{"vendorName", "vendorVersion", "supportedLDAPVersion", "namingContexts"});
                List<String> parts = new ArrayList<>();
                NamingEnumeration<? extends Attribute> all = attrs.getAll();
                while (all.hasMore()) {
                    Attribute a = all.next();
                    parts.add(a.getID() + "=" + String.join(",", values(a)));
                }
                TestResult ret = new TestResult();
                // When the server returns none of them, the URL stands in, so a successful test
                // always reports something.
                ret.serverInfo = parts.isEmpty() ? "Connected to " + params.settings.url : String.join("; ", parts);
                return ret;
            } catch (NamingException e) {
                throw new IOException("LDAP server test failed: " + e.getMessage(), e);
            }
        }

        /**
         * Null when no entry matches the user filter.
         */
        public LdapUser lookupUser(String username) throws IOException {
            // The login is escaped before it is substituted, and every {USERNAME} is replaced:
            // with the filter (uid={USERNAME}), the login a*b gives (uid=a\2ab), which matches
            // literally.
            List<SearchResult> results = search(params.settings.userFilter.replace("{USERNAME}", escape(username)));
            if (results.isEmpty()) {
                return null;
            }
            // Several matches are an error rather than a guess, since a wrong entry would check
            // the wrong password.
            if (results.size() > 1) {
                throw new IOException("Several LDAP entries match user '" + username + "'");
            }
            return toUser(results.get(0), username);
        }

        /**
         * Null when the user is unknown or the password is wrong.
         */
        public LdapUser lookupUser(String username, String password) throws IOException {
            // An empty password is refused before any bind, because a simple bind with a DN and an
            // empty password can succeed as an unauthenticated bind.
            if (StringUtils.isEmpty(password)) {
                return null;
            }
            LdapUser user = lookupUser(username);
            if (user == null) {
                return null;
            }
            try {
                // The password is checked by binding as the user's DN on a fresh context that is
                // closed at once; the main connection stays bound as the bind DN.
                open(params, user.dn.getName(), password).close();
            } catch (IOException e) {
                // open wraps every failure in IOException, so bad credentials show up as an
                // AuthenticationException cause; network or TLS errors still propagate.
                if (e.getCause() instanceof AuthenticationException) {
                    return null;
                }
                throw e;
            } catch (NamingException e) {
                throw new IOException(e);
            }
            return user;
        }

        public Set<LdapUser> getAllUsers() throws IOException {
            Set<LdapUser> users = new HashSet<>();
            // No login is passed, so a user whose entry lacks the username attribute gets a null
            // username and no group search.
            for (SearchResult r : search(params.settings.allUsersFilter)) {
                users.add(toUser(r, null));
            }
            return users;
        }

        public Set<LdapGroup> getAllGroups() throws IOException {
            Set<LdapGroup> groups = new HashSet<>();
            for (SearchResult r : search(params.settings.allGroupsFilter)) {
                LdapGroup group = new LdapGroup();
                group.name = firstValue(r.getAttributes(), params.settings.groupNameAttribute);
                // A missing membership attribute gives an empty set through values(null).
                group.members = new HashSet<>(values(r.getAttributes().get(params.settings.groupMembershipAttribute)));
                groups.add(group);
            }
            return groups;
        }

        @Override
        public void close() throws IOException {
            try {
                ctx.close();
            } catch (NamingException e) {
                throw new IOException(e);
            }
        }

        private LdapUser toUser(SearchResult r, String login) throws IOException {
            LdapSettings s = params.settings;
            Attributes attrs = r.getAttributes();
            LdapUser user = new LdapUser();
            try {
                // The full name in the namespace, not the name relative to the base, becomes the
                // user's DN.
                user.dn = new Dn(r.getNameInNamespace());
            } catch (LdapInvalidDnException e) {
                throw new IOException("Invalid DN " + r.getNameInNamespace(), e);
            }
            String username = firstValue(attrs, s.usernameAttribute);
            // Falls back to the login given by the caller when the attribute is missing or not
            // configured.
            user.username = username != null ? username : login;
            user.displayName = firstValue(attrs, s.displayNameAttribute);
            user.email = firstValue(attrs, s.emailAttribute);
            user.groups = new HashSet<>();
            // One extra search per user, run only when groups are enabled, a group filter is set
            // and the username is known.
            if (s.enableGroups && StringUtils.isNotBlank(s.groupFilter) && user.username != null) {
                for (SearchResult g : search(s.groupFilter.replace("{USERNAME}", escape(user.username)))) {
                    String name = firstValue(g.getAttributes(), s.groupNameAttribute);
                    if (name != null) {
                        user.groups.add(name);
                    }
                }
            }
            return user;
        }

        private List<SearchResult> search(String filter) throws IOException {
            SearchControls controls = new SearchControls();
            // Subtree scope searches the base entry and everything below it; all results are
            // loaded into the list before returning.
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            List<SearchResult> ret = new ArrayList<>();
            try {
                NamingEnumeration<SearchResult> results = ctx.search(baseDn, filter, controls);
                while (results.hasMore()) {
                    ret.add(results.next());
                }
            } catch (NamingException e) {
                // The filter is included in the message so a misconfigured filter can be found.
                throw new IOException("LDAP search failed (" + filter + "): " + e.getMessage(), e);
            }
            return ret;
        }
    }

    private static LdapContext open(ConnectionParams params, String principal, String password) throws IOException {
        LdapSettings s = params.settings;
        // Checked before anything else, because serverUrl and baseDn need a URL.
        if (StringUtils.isBlank(s.url)) {
            throw new IOException("No LDAP URL given");
        }
        Hashtable<String, String> env = new Hashtable<>();
        // Uses the LDAP provider of the JDK by class name.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, serverUrl(s.url));
        // Timeouts in milliseconds: 10 s to connect and 30 s per read, so an unreachable server
        // fails instead of hanging.
        env.put("com.sun.jndi.ldap.connect.timeout", "10000");
        env.put("com.sun.jndi.ldap.read.timeout", "30000");
        env.put(Context.REFERRAL, "follow");
        LdapContext ctx = null;
        try {
            ctx = new InitialLdapContext(env, null);
            // StartTLS is negotiated before the bind below, so credentials are sent only after the
            // channel is encrypted.
            if (s.useTls) {
                StartTlsResponse tls = (StartTlsResponse) ctx.extendedOperation(new StartTlsRequest());
                tls.negotiate();
            }
            // A blank principal leaves the context anonymous; otherwise reconnect performs the
            // bind with the new environment, so wrong credentials fail here.
            if (StringUtils.isNotBlank(principal)) {
                ctx.addToEnvironment(Context.SECURITY_AUTHENTICATION, "simple");
                ctx.addToEnvironment(Context.SECURITY_PRINCIPAL, principal);
                // A null password is sent as empty.
                ctx.addToEnvironment(Context.SECURITY_CREDENTIALS, StringUtils.defaultString(password));
                ctx.reconnect(null);
            }
            return ctx;
        } catch (NamingException | IOException e) {
            // A context that opened but failed to bind or start TLS is closed before the failure
            // is reported.
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (NamingException ignored) {
                    // the failure below says what went wrong
                }
            }
            throw new IOException("LDAP connection to " + s.url + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * "ldap://host:389/dc=example,dc=com" gives "ldap://host:389/".
     */
    private static String serverUrl(String url) {
        int slash = url.indexOf('/', url.indexOf("://") + 3);
        return slash < 0 ? url + "/" : url.substring(0, slash + 1);
    }

    /**
     * "ldap://host:389/dc=example,dc=com" gives "dc=example,dc=com".
     */
    private static String baseDn(String url) {
        int slash = url.indexOf('/', url.indexOf("://") + 3);
        String path = slash < 0 ? "" : url.substring(slash + 1);
        int query = path.indexOf('?');
        return URLDecoder.decode(query < 0 ? path : path.substring(0, query), StandardCharsets.UTF_8);
    }

    /**
     * A blank attribute name in the settings yields null, so optional attributes can be left
     * unconfigured.
     */
    private static String firstValue(Attributes attrs, String name) throws IOException {
        if (StringUtils.isBlank(name)) {
            return null;
        }
        List<String> values = values(attrs.get(name));
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * A null attribute gives an empty list; each value is turned into a string with
     * String.valueOf.
     */
    private static List<String> values(Attribute a) throws IOException {
        List<String> ret = new ArrayList<>();
        if (a == null) {
            return ret;
        }
        try {
            NamingEnumeration<?> e = a.getAll();
            while (e.hasMore()) {
                ret.add(String.valueOf(e.next()));
            }
        } catch (NamingException e) {
            throw new IOException(e);
        }
        return ret;
    }

    /**
     * Escapes a value for use in a search filter (RFC 4515).
     */
    private static String escape(String value) {
        // A null value is treated as empty; each of the five filter metacharacters becomes a
        // backslash and its two-digit hex code, and all other characters pass through unchanged.
        StringBuilder sb = new StringBuilder();
        for (char c : StringUtils.defaultString(value).toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
