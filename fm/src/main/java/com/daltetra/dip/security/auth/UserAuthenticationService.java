/*
 * Handles password logins and logins already checked elsewhere, turning an accepted identity into
 * a stored, enabled user. authenticateWithPassword tries the enabled authenticators by their order
 * until one accepts. It then checks that authenticator's authorized groups and either returns the
 * local user or hands over to syncOrProvisionFromTrustedSourceAtLoginTime. That method syncs a
 * known user from the suppliers of its source, or provisions an unknown one. It applies
 * authSyncSettings when the source no longer knows the user or the user has left the authorized
 * groups. Failures to reach storage, the licence quota or a source become
 * ServerAuthenticationFailure.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.dip.dao.DkuUser;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.services.DkuUsersService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.DkuLicenseEnforcementService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Logs users in: tries the enabled credentials authenticators in order, then links the identity to
 * the stored user, provisioning or syncing it from the first user supplier that knows it.
 */
public class UserAuthenticationService {
    private static final DKULogger logger = DKULogger.getLogger("dku.auth");

    private final AuditTrailService auditTrailService;
    private final DkuUsersService usersService;
    private final TransactionService transactionService;
    private final List<UserCredentialsAuthenticator> userAuthenticators;
    private final List<UserSupplier> userSuppliers;
    private final DkuLicenseEnforcementService licenseEnforcementService;

    /**
     * Subclasses can replace these settings. They are read during each sync, so a change applies
     * from the next login on.
     */
    protected AuthSyncSettings authSyncSettings = new AuthSyncSettings();
    /**
     * True when the source's email can be trusted as the user's email.
     */
    protected boolean isEmailSafe = false;

    /**
     * Thrown for a stored user whose enabled flag is false.
     * getDesensitizedMessageForUserAuthenticationException turns it into "User is disabled".
     */
    public static class UserDisabledException extends Exception {
        private static final long serialVersionUID = 1L;

        public UserDisabledException(String message) {
            super(message);
        }
    }

    /**
     * The order of the lists passed here does not matter, because both lists are filtered and
     * sorted by their settings' order on every call.
     */
    public UserAuthenticationService(AuditTrailService auditTrailService, DkuUsersService usersService, TransactionService transactionService,
                                     List<UserCredentialsAuthenticator> userAuthenticators, List<UserSupplier> userSuppliers,
                                     DkuLicenseEnforcementService licenseEnforcementService, PasswordEncryptionService symetricCryptoService) {
        this.auditTrailService = auditTrailService;
        this.usersService = usersService;
        this.transactionService = transactionService;
        this.userAuthenticators = userAuthenticators;
        this.userSuppliers = userSuppliers;
        this.licenseEnforcementService = licenseEnforcementService;
    }

    /**
     * A refused password at one authenticator moves on to the next. If none accepts the credentials,
     * the last refusal is thrown.
     */
    public DkuUser authenticateWithPassword(AuthCtx authCtx, String login, String password)
            throws UserAuthenticationException, UnauthorizedException, UserDisabledException, ServerAuthenticationFailure, UserNotFoundException {
        // Only the latest refusal is kept, and it decides the final exception when no
        // authenticator accepts.
        Exception lastFailure = null;
        // Authenticators with no settings, that are disabled, or that have authentication turned
        // off are skipped. The rest are tried by ascending order, so orders 2 and 1 run as 1, then
        // 2.
        List<UserCredentialsAuthenticator> authenticators = userAuthenticators.stream()
                .filter(a -> a.getAuthenticatorSettings() != null && a.getAuthenticatorSettings().isEnabled() && a.getAuthenticatorSettings().isAuthenticationEnabled())
                .sorted(Comparator.comparing(a -> a.getAuthenticatorSettings().getOrder()))
                .collect(Collectors.toList());
        for (UserCredentialsAuthenticator authenticator : authenticators) {
            UserSourceType sourceType = authenticator.getAuthenticatorSettings().getUserSourceType();
            UserIdentity identity;
            try {
                // Only these four exceptions move on to the next authenticator. Any other
                // exception from authenticate leaves this method at once.
                identity = authenticator.authenticate(login, password);
            } catch (UserAuthenticationException | UserNotFoundException | ServerAuthenticationFailure | LimitsStatusComputer.LicenseLimitException e) {
                logger.infoV("Login '%s' refused by %s authenticator: %s", login, sourceType, e.getMessage());
                lastFailure = e;
                continue;
            }
            // A group refusal is not caught here, so it ends the login even when a later
            // authenticator would accept the user.
            if (!authenticator.getAuthenticatorSettings().getAuthorizedGroups().isEmpty()) {
                checkAuthorizedGroups(authenticator.getAuthenticatorSettings().getAuthorizedGroups(), identity.groupNames, identity.login);
            }
            // The lookup uses the login that the authenticator returned, not the login string that
            // was passed in.
            DkuUser existing = getUserWithCaseSensitivenessRule(identity.login);
            // A local password only logs in the local user that holds it.
            if (sourceType == UserSourceType.LOCAL) {
                if (existing == null) {
                    throw new UserNotFoundException("User '" + identity.login + "' not found");
                }
                // A local login skips syncing and provisioning and only checks that the stored
                // user is enabled.
                return checkEnabled(existing);
            }
            try {
                // The first authenticator that accepts decides the outcome. Its result or
                // exception is final, and later authenticators are not tried.
                return syncOrProvisionFromTrustedSourceAtLoginTime(authCtx, identity, existing);
            } catch (UserNotFoundException e) {
                // Accepted by its source but unknown here and not provisioned: a refused login.
                throw new UserAuthenticationException(e.getMessage());
            }
        }
        // Only a server failure that was the last refusal is rethrown as is. Any other refusal, or
        // having no enabled authenticator at all, ends in the generic exception below, so the
        // caller cannot tell which check failed.
        if (lastFailure instanceof ServerAuthenticationFailure) {
            throw (ServerAuthenticationFailure) lastFailure;
        }
        throw new UserAuthenticationException("Authentication failed for login '" + login + "'");
    }

    /**
     * The identity comes from a source that already checked the user (SSO, directory). A known
     * local user is returned as is; a known user of another source is synced first when its
     * supplier allows it; an unknown user is provisioned by the first supplier that finds it.
     */
    public DkuUser syncOrProvisionFromTrustedSourceAtLoginTime(AuthCtx authCtx, UserIdentity userIdentity, DkuUser existing)
            throws ServerAuthenticationFailure, UserNotFoundException, UserDisabledException, UnauthorizedException {
        // A disabled user is refused before any source is asked, so a login never syncs or
        // re-enables it.
        if (existing != null) {
            checkEnabled(existing);
            if (existing.getUserSourceType() == UserSourceType.LOCAL) {
                return existing;
            }
            UserNotFoundException notFound = null;
            // Suppliers are asked by ascending order. The first one that returns attributes
            // decides, and the rest are not asked.
            for (UserSupplier supplier : suppliersFor(existing.getUserSourceType())) {
                UserSupplierSettings settings = supplier.getUserSupplierSettings();
                // A supplier with login-time sync turned off ends the loop at once and returns the
                // stored user unchanged, even when later suppliers have sync turned on.
                if (!settings.isUsersAutoSyncAtLoginTimeEnabled()) {
                    return existing;
                }
                UserAttributes attributes;
                try {
                    attributes = supplier.getUserAttributes(userIdentity);
                } catch (UserNotFoundException e) {
                    // Only the last not-found is kept, and it matters only when no supplier finds
                    // the user.
                    notFound = e;
                    continue;
                }
                try {
                    checkAuthorizedGroups(settings.getAuthorizedGroups(), attributes.sourceGroupNames, existing.getLogin());
                } catch (UnauthorizedException e) {
                    // The user is disabled before the error is rethrown, so the next login fails
                    // at checkEnabled.
                    if (authSyncSettings.notInAuthorizedGroupsAction == AuthSyncSettings.NotInAuthorizedGroupsAction.DISABLE_USER) {
                        disable(existing);
                    }
                    throw e;
                }
                // A changed display name is written to storage here, and the same user object, now
                // updated, is returned.
                sync(existing, attributes);
                return existing;
            }
            // notFound is set here only when every supplier asked lacked the user. When the source
            // type has no supplier at all, the stored user is returned unchanged.
            if (notFound != null) {
                if (authSyncSettings.missingUserAction == AuthSyncSettings.MissingUserAction.DISABLE_USER) {
                    disable(existing);
                }
                throw notFound;
            }
            return existing;
        }

        // For an unknown user, a supplier without login-time provisioning is skipped and the loop
        // goes on. In the sync loop above, the same kind of setting ends the loop instead.
        for (UserSupplier supplier : suppliersFor(userIdentity.sourceType)) {
            UserSupplierSettings settings = supplier.getUserSupplierSettings();
            if (!settings.isUsersAutoProvisioningAtLoginTimeEnabled()) {
                continue;
            }
            UserAttributes attributes;
            try {
                attributes = supplier.getUserAttributes(userIdentity);
            } catch (UserNotFoundException e) {
                logger.infoV("User '%s' not found in %s: %s", userIdentity.login, settings.getUserSourceType(), e.getMessage());
                continue;
            }
            // This check is not caught. A user outside the authorized groups of the first supplier
            // that finds them is refused, and later suppliers are not tried.
            checkAuthorizedGroups(settings.getAuthorizedGroups(), attributes.sourceGroupNames, userIdentity.login);
            return provision(authCtx, settings, userIdentity.login, attributes);
        }
        // Also thrown when no supplier has provisioning turned on. authenticateWithPassword turns
        // this into a refused login.
        throw new UserNotFoundException("User '" + userIdentity.login + "' does not exist and no user source could provision it");
    }

    public DkuUser getUserWithCaseSensitivenessRule(String login) throws ServerAuthenticationFailure {
        try {
            // An IOException while reading becomes ServerAuthenticationFailure, so a storage
            // problem is reported as a source failure, not as a refused login.
            return usersService.getUserWithCaseSensitiveRule(login);
        } catch (IOException e) {
            throw new ServerAuthenticationFailure("Could not read user '" + login + "'", e);
        }
    }

    /**
     * The message shown to the browser after a failed login: it tells neither whether the user
     * exists nor why the source refused it. Coded errors carry a message meant for users.
     */
    public static String getDesensitizedMessageForUserAuthenticationException(Exception e) {
        // Coded errors pass their message through unchanged. Every other failure maps to one of
        // two fixed texts.
        if (e instanceof CodedException) {
            return e.getMessage();
        }
        if (e instanceof UserDisabledException) {
            return "User is disabled";
        }
        return "Authentication failed";
    }

    public static Exception getDesensitizedExceptionForUserAuthenticationException(Exception e) {
        if (e instanceof CodedException) {
            return e;
        }
        // Any exception that is not coded is replaced, so its message and cause never reach the
        // caller.
        return new DKUSecurityException(getDesensitizedMessageForUserAuthenticationException(e));
    }

    /**
     * Suppliers with no settings, or that are disabled, are dropped before the type filter. The
     * result is sorted by ascending order on each call.
     */
    private List<UserSupplier> suppliersFor(UserSourceType sourceType) {
        // An SSO identity (LOCAL_NO_AUTH) may be known by any supplier; others only by their own.
        return userSuppliers.stream()
                .filter(s -> s.getUserSupplierSettings() != null && s.getUserSupplierSettings().isEnabled())
                .filter(s -> sourceType == UserSourceType.LOCAL_NO_AUTH || s.getUserSupplierSettings().getUserSourceType() == sourceType)
                .sorted(Comparator.comparing(s -> s.getUserSupplierSettings().getOrder()))
                .collect(Collectors.toList());
    }

    private static void checkAuthorizedGroups(Set<String> authorizedGroups, Set<String> groups, String login) throws UnauthorizedException {
        // An empty authorized set admits everyone. A null group set counts as empty, so it fails
        // any non-empty authorized set. With authorized groups {a, b}, the groups {b, c} pass and
        // the groups {c} are refused.
        if (!authorizedGroups.isEmpty() && Collections.disjoint(authorizedGroups, groups == null ? Collections.emptySet() : groups)) {
            throw new UnauthorizedException("User '" + login + "' is not in any authorized group", "not-in-authorized-groups");
        }
    }

    private static DkuUser checkEnabled(DkuUser user) throws UserDisabledException {
        // Returns the same user, so callers can write return checkEnabled(user).
        if (!user.isEnabled()) {
            throw new UserDisabledException("User '" + user.getLogin() + "' is disabled");
        }
        return user;
    }

    private DkuUser provision(AuthCtx authCtx, UserSupplierSettings settings, String login, UserAttributes attributes) throws ServerAuthenticationFailure {
        // Mappings are read in list order, and the first whose group the user belongs to wins.
        // With the mappings [g1 to P1, g2 to P2] and groups {g2, g1}, the profile is P1. When
        // nothing matches, the default profile is used.
        String profile = settings.getProfileMappings().stream()
                .filter(gp -> attributes.sourceGroupNames.contains(gp.group))
                .map(gp -> gp.profile)
                .findFirst().orElse(settings.getDefaultUserProfile());
        try {
            // The quota check comes first, so a user over the licence limit is never created; its
            // exception is wrapped below.
            licenseEnforcementService.checkUsersOverQuota("Provisioning user '" + login + "'");
            // The email is stored only when isEmailSafe is true and is null otherwise. No extra
            // properties are passed.
            DkuUser user = usersService.createForeignUser(authCtx, settings.getUserSourceType(), login, attributes.displayName,
                    isEmailSafe ? attributes.email : null, attributes.sourceGroupNames, profile, Collections.emptyMap());
            // The audit event is emitted only after the user has been created.
            auditTrailService.generic("user-provisioned").with("login", login).with("sourceType", settings.getUserSourceType().name()).emit();
            return user;
        } catch (IOException | CodedException | LimitsStatusComputer.LicenseLimitException e) {
            // Storage, coded and licence errors all become ServerAuthenticationFailure, so the
            // login fails as a server failure rather than as a refusal.
            throw new ServerAuthenticationFailure("Could not provision user '" + login + "'", e);
        }
    }

    /**
     * Only the display name is synced: the email may be the login itself.
     */
    private void sync(DkuUser user, UserAttributes attributes) throws ServerAuthenticationFailure {
        // Objects.equals treats two nulls as equal, so an unchanged or absent name causes no
        // write.
        if (Objects.equals(user.getDisplayName(), attributes.displayName)) {
            return;
        }
        user.setDisplayName(attributes.displayName);
        update(user);
    }

    private void disable(DkuUser user) throws ServerAuthenticationFailure {
        // The warning is logged before the attempt, so it appears even when disabling fails.
        logger.warnV("Disabling user '%s' after a login-time sync", user.getLogin());
        try {
            usersService.disableDkuUser(user.getLogin());
        } catch (IOException | CodedException | LimitsStatusComputer.LicenseLimitException e) {
            throw new ServerAuthenticationFailure("Could not disable user '" + user.getLogin() + "'", e);
        }
    }

    private void update(DkuUser user) throws ServerAuthenticationFailure {
        try {
            // A failure to write is wrapped with the login, so it reaches the login flow as a
            // source failure.
            usersService.updateUser(user);
        } catch (IOException | CodedException | LimitsStatusComputer.LicenseLimitException e) {
            throw new ServerAuthenticationFailure("Could not sync user '" + user.getLogin() + "'", e);
        }
    }
}
