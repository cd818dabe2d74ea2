/*
 * Authenticates users against an LDAP directory and supplies user and group listings from it, all
 * driven by the shared ldapSettings field. Every public operation opens its own connection through
 * the factory inside try-with-resources, so no connection stays open between calls, and any
 * IOException becomes a ServerAuthenticationFailure. Login checks the licence, looks the user up
 * with the password and turns the result into a UserIdentity. Listing loads all users and, when
 * groups are enabled, all groups, then works out each user's groups in memory by matching group
 * member lists against the value chosen by groupMembershipUserAttribute.
 */
package com.daltetra.dip.security.ldap;

import com.daltetra.dip.security.auth.ServerAuthenticationFailure;
import com.daltetra.dip.security.auth.UserAttributes;
import com.daltetra.dip.security.auth.UserAuthenticationException;
import com.daltetra.dip.security.auth.UserCredentialsAuthenticator;
import com.daltetra.dip.security.auth.UserCredentialsAuthenticatorSettings;
import com.daltetra.dip.security.auth.UserIdentity;
import com.daltetra.dip.security.auth.UserNotFoundException;
import com.daltetra.dip.security.auth.UserQueryFilter;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.security.auth.UserSupplier;
import com.daltetra.dip.security.auth.UserSupplierSettings;
import com.daltetra.dip.server.services.licensing.DkuLicenseEnforcementService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.util.LdapUtils;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public abstract class LdapCredentialsAuthenticatorAndSupplier implements UserCredentialsAuthenticator, UserSupplier {
    private static final DKULogger logger = DKULogger.getLogger("dku.auth.ldap");

    private LDAPConnectionFactory ldapConnectionFactory;
    private DkuLicenseEnforcementService licenseEnforcementService;
    /**
     * Never assigned in this class, yet every method except the constructor and the capability
     * flags dereferences it, so it must be set before those methods are called.
     */
    protected LdapSettings ldapSettings;

    public LdapCredentialsAuthenticatorAndSupplier(LDAPConnectionFactory ldapConnectionFactory, DkuLicenseEnforcementService licenseEnforcementService) {
        this.ldapConnectionFactory = ldapConnectionFactory;
        this.licenseEnforcementService = licenseEnforcementService;
    }

    @Override
    public boolean canSyncOnDemand() {
        return true;
    }

    @Override
    public boolean canFetchUsers() {
        return true;
    }

    @Override
    public boolean canFetchGroups() {
        return true;
    }

    @Override
    public String getDefaultProfile() {
        return ldapSettings.defaultUserProfile;
    }

    @Override
    public UserCredentialsAuthenticatorSettings getAuthenticatorSettings() {
        return ldapSettings;
    }

    @Override
    public UserSupplierSettings getUserSupplierSettings() {
        return ldapSettings;
    }

    /**
     * Finds the user 'login' searching in LDAP, validate the password 'password'
     * and return its identity.
     *
     * @param login string used for looking up the user in LDAP
     * @param password the password associated to the loaded user
     */
    @Override
    public UserIdentity authenticate(String login, String password)
            throws ServerAuthenticationFailure, UserAuthenticationException, LimitsStatusComputer.LicenseLimitException, UserNotFoundException {
        // Runs before any connection is made, so an exception from the licence check stops the
        // call without contacting the directory.
        licenseEnforcementService.checkLdapAllowed();
        final LdapUser ldapUser;
        // The lookup returns null rather than throwing for a bad login, so IOException here means
        // the server or connection failed, not the credentials.
        try (LdapUtils.Connection ldapConnection = ldapConnectionFactory.create(ldapSettings)) {
            ldapUser = ldapConnection.lookupUser(login, password);
        } catch (IOException e) {
            throw new ServerAuthenticationFailure("Couldn't verify user ldap credentials", e);
        }

        // One null covers both an unknown login and a wrong password, and the message does not say
        // which.
        if (ldapUser == null) {
            throw new UserAuthenticationException("Login '" + login + "' not found in LDAP (or bad password)");
        }
        return getUserIdentity(ldapUser);
    }

    @Override
    public UserAttributes getUserAttributes(UserIdentity userIdentity) throws UserNotFoundException, ServerAuthenticationFailure {
        // An identity already sourced from LDAP is wrapped as is, with no new lookup; identities
        // of any other source type are looked up in the directory by their login.
        if (userIdentity.sourceType == UserSourceType.LDAP) {
            return new UserAttributes(userIdentity);
        }

        return fetchUser(userIdentity.login);
    }

    /**
     * Looks up a single user in LDAP by login and converts it to user attributes.
     */
    private UserAttributes fetchUser(String login) throws UserNotFoundException, ServerAuthenticationFailure {
        try (LdapUtils.Connection ldapConnection = ldapConnectionFactory.create(ldapSettings)) {
            final LdapUser ldapuser = ldapConnection.lookupUser(login);
            if (ldapuser == null) {
                throw new UserNotFoundException("Login '" + login + "' not found in LDAP");
            }

            UserAttributes userAttributes = new UserAttributes();
            userAttributes.displayName = ldapuser.displayName;
            userAttributes.email = ldapuser.email;
            userAttributes.sourceGroupNames = ldapuser.groups;
            // Uses the login that was asked for, not ldapuser.username, unlike the bulk listing,
            // which takes the directory's username.
            userAttributes.login = login;
            return userAttributes;
        } catch (IOException e) {
            throw new ServerAuthenticationFailure("Could not get user attributes from LDAP", e);
        }
    }

    @Override
    public Set<UserAttributes> fetchUsers(UserQueryFilter filter) throws ServerAuthenticationFailure {

        // A non-blank login filter short-circuits to a single lookup and ignores any group name in
        // the filter; an unknown login yields an empty set instead of an exception.
        if (StringUtils.isNotBlank(filter.getLogin())) {
            try {
                return Collections.singleton(fetchUser(filter.getLogin()));
            } catch (UserNotFoundException e) {
                return Collections.emptySet();
            }
        }

        // With groups disabled the group name is replaced by the empty string, so the listing is
        // not filtered by group.
        return fetchUsers(ldapSettings.enableGroups ? filter.getGroupName() : "");
    }

    private Set<UserAttributes> fetchUsers(String groupName) throws ServerAuthenticationFailure {
        try (LdapUtils.Connection ldapConnection = ldapConnectionFactory.create(ldapSettings)) {
            Set<UserAttributes> users = new HashSet<>();
            // Users and groups are each fetched once per call, and membership is then matched in
            // memory, so the work grows with users times groups.
            Set<LdapUser> ldapUsers = ldapConnection.getAllUsers();

            Set<LdapGroup> ldapGroups = new HashSet<>();
            if (ldapSettings.enableGroups) {
                ldapGroups = ldapConnection.getAllGroups();
            }

            for (LdapUser ldapUser : ldapUsers) {
                UserAttributes userAttributes = new UserAttributes();
                userAttributes.login = ldapUser.username;
                userAttributes.displayName = ldapUser.displayName;
                userAttributes.email = ldapUser.email;

                String groupMembershipUserAttributeValue = ldapSettings.groupMembershipUserAttribute.getValue(ldapUser);
                String groupMembershipUserAttributeKeyAndValue = ldapSettings.groupMembershipUserAttribute.getKeyAndValue(ldapUser);

                // Happens when the selected attribute does not fit this user's DN, for example UID
                // mode with a DN whose first RDN is cn; the user is still listed, but this loop
                // assigns no group names.
                if (groupMembershipUserAttributeValue == null) {
                    logger.warnV("LDAP user '%s' does not contain group membership attribute %s, cannot map groups to user",
                            ldapUser.username, ldapSettings.groupMembershipUserAttribute);
                } else {
                    // A group matches if its members hold either the bare value or the key=value
                    // form; for DN "uid=u1,ou=people" in UID mode that is "u1" or "uid=u1", so a
                    // posixGroup listing memberUid u1 matches.
                    userAttributes.sourceGroupNames = ldapGroups.stream()
                            .filter(group -> group.members.contains(groupMembershipUserAttributeValue) || group.members.contains(groupMembershipUserAttributeKeyAndValue))
                            .map(group -> group.name)
                            .collect(Collectors.toSet());
                }

                // A blank group name keeps every user; otherwise the user is kept only when groups
                // are enabled and one of its computed group names equals the requested one.
                if (StringUtils.isBlank(groupName) || (ldapSettings.enableGroups && userAttributes.sourceGroupNames.contains(groupName))) {
                    users.add(userAttributes);
                }
            }

            return users;
        } catch (IOException e) {
            throw new ServerAuthenticationFailure("Could not get user attributes from LDAP", e);
        }
    }

    @Override
    public Set<String> fetchGroups() throws ServerAuthenticationFailure {
        try (LdapUtils.Connection ldapConnection = ldapConnectionFactory.create(ldapSettings)) {
            // Collecting names into a set merges groups that share a name.
            return ldapConnection.getAllGroups().stream().map(ldapGroup -> ldapGroup.name).collect(Collectors.toSet());
        } catch (IOException e) {
            throw new ServerAuthenticationFailure("Could not fetch LDAP groups", e);
        }
    }

    /**
     * Convert an LDAP user to a user identity.
     */
    private UserIdentity getUserIdentity(LdapUser ldapUser) {
        // Group names come from the groups attached to the user by the credential lookup, not from
        // the in-memory membership matching used by the listing.
        UserIdentity userIdentity = new UserIdentity(UserSourceType.LDAP, ldapUser.username);
        userIdentity.displayName = ldapUser.displayName;
        userIdentity.email = ldapUser.email;
        userIdentity.groupNames = ldapUser.groups;
        return userIdentity;
    }
}
