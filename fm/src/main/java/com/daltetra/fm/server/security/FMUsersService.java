/*
 * Manages a single tenant's FM users on top of the shared database service: creating, listing,
 * looking up, updating, disabling and deleting them, and checking passwords. Every query is scoped
 * to the Tenant entity that the constructor resolves once, so each instance serves exactly one
 * tenant. A new user is stored with its email address as its login and is placed in every group
 * the tenant currently has. Disabling or deleting a user also revokes and removes each of its
 * sessions through FMUserSessionRevocationHelper, inside the caller's transaction if one is active
 * or inside a new one otherwise.
 */
package com.daltetra.fm.server.security;

import com.daltetra.dip.dao.DkuGroup;
import com.daltetra.dip.dao.DkuUser;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.SessionRevokedException;
import com.daltetra.dip.security.auth.UserDiff;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.DkuUsersService;
import com.daltetra.fm.model.db.FMGroup;
import com.daltetra.fm.model.db.FMUser;
import com.daltetra.fm.model.db.FMUserSession;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.published.FMUserDTO;
import com.daltetra.fm.model.published.FMUserNoLeakDTO;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implementation of {@link DkuUsersService} for the FM master instance.
 * <p>
 * FM users come with a group membership. Any created user is immediately added to all existing groups of its tenant.
 */
public class FMUsersService implements DkuUsersService {
    /**
     * Allowed login characters are ASCII letters, digits and @ . + _ -, with at least one
     * character.
     */
    private static final String BASE_LOGIN_PATTEN = "[a-zA-Z0-9@.+_-]+";
    private static final Pattern LOGIN_PATTERN = Pattern.compile("^" + BASE_LOGIN_PATTEN + "$");
    private final DatabaseAccessService dbService;
    private final AuditTrailService auditTrailService;
    private final Tenant tenant;

    @Autowired
    public FMUsersService(String tenantId, DatabaseAccessService dbService, AuditTrailService auditTrailService) {
        this.dbService = dbService;
        this.auditTrailService = auditTrailService;
        // The tenant is looked up once through the thread's EntityManager and kept for every later
        // query; the assert only runs when assertions are enabled.
        this.tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
        assert tenant != null;
    }

    @Override
    public DkuUser createForeignUser(AuthCtx authCtx, UserSourceType sourceType,
                                     String login, String displayName, String email, Set<String> groups,
                                     String userProfile, Map<String, String> secrets) {
        // email, groups, profile and secrets are ignored; foreign users get no password
        return createForeignUser(sourceType, login, displayName, null);
    }

    /**
     * The DTO's trimmed email address becomes the login, and its password is used only when the
     * source type is LOCAL.
     */
    public FMUserNoLeakDTO create(FMUserDTO userDTO) {
        return new FMUserNoLeakDTO(createForeignUser(userDTO.getUserSourceType(), StringUtils.trimToEmpty(userDTO.emailAddress), userDTO.displayName, userDTO.password));
    }

    /**
     * This is a simplified version of the method from the Dip API
     */
    public DkuUser createForeignUser(UserSourceType sourceType, String login, String displayName, String password) {
        // Everything below runs in one read-write transaction; an exception thrown before commit
        // leaves the try block without committing.
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            String loginTrimmed = StringUtils.trimToEmpty(login);

            // Enforce uniqueness
            List<FMUser> existingUsers =
                    dbService.listResults(FMUser.class, "SELECT usr from fmuser usr where usr.tenant=?1 and usr.emailAddress=?2",
                            tenant, loginTrimmed);
            // Uniqueness is checked as an exact match on the trimmed address within this tenant.
            if (!existingUsers.isEmpty()) {
                throw new IllegalArgumentException("A user with the same username/email address already exists.");
            }

            // make the FMUser part of every existing group
            List<FMGroup> existingGroups = dbService.listResults(FMGroup.class, "SELECT grp from fmgroup grp where grp.tenant=?1", tenant);
            // Creation fails when the tenant has no group, so at least one group must exist before
            // any user can be created.
            if (existingGroups.isEmpty()) {
                throw new IllegalStateException("No group defined for this tenant. Create a group first.");
            }
            Set<FMGroup> fmGroups = Sets.newHashSet(existingGroups);

            FMUser fmUser = new FMUser();
            fmUser.setCreatedBy(null);
            fmUser.setCreationDate(System.currentTimeMillis());
            // trimToNull turns a blank name into null: " Bob " is stored as "Bob", and "   " is
            // stored as null.
            fmUser.setDisplayName(displayName == null ? null : StringUtils.trimToNull(displayName.trim()));
            fmUser.setGroups(fmGroups);
            fmUser.setEmailAddress(loginTrimmed);
            fmUser.setSourceType(sourceType);
            fmUser.setSessions(null);
            fmUser.setTenant(tenant);
            // Users from any other source type keep no password, even when one is passed in.
            if (sourceType == UserSourceType.LOCAL) {
                fmUser.setSecurePassword(password);
            }
            dbService.getThreadEM().persist(fmUser);

            rwt.commit();
            return fmUser;
        }
    }

    @Override
    public List<? extends DkuGroup> listGroups() {
        return dbService.listResults(FMGroup.class, "SELECT grp from fmgroup grp where grp.tenant=?1", tenant);
    }

    @Override
    public List<? extends DkuUser> listUsers() {
        return listFMUsers();
    }

    @Override
    public boolean checkPassword(String login, String password) throws CodedException {
        FMUser user = getUserOrNull(login);
        if (user == null) {
            return false;
        }
        return user.verifyPassword(password);
    }

    @Override
    public boolean areLoginsCaseSensitive() {
        return false;
    }

    @Override
    public boolean isValidLogin(String username) {
        // A null, empty or whitespace-only name is rejected before the regex is applied.
        return !StringUtils.isBlank(username) && LOGIN_PATTERN.matcher(username).find();
    }

    @Override
    public void sendWelcomeEmail(DkuUser user) {
        // do nothing
    }

    @Override
    public void sendWelcomeEmailWhenProfileChange(DkuUser user) {
        // do nothing
    }

    // END OF IMPLEMENTATION OF THE DkuUsersService API

    public List<FMUserNoLeakDTO> list() {
        return listFMUsers().stream().map(FMUserNoLeakDTO::new).collect(Collectors.toList());
    }

    public List<FMUser> listFMUsers() {
        return dbService.listResults(FMUser.class, "SELECT usr from fmuser usr where usr.tenant=?1", tenant);
    }

    public FMUser getUserOrNull(String login) {
        return dbService.getSingleResult(
                FMUser.class,
                "SELECT u FROM fmuser u WHERE u.emailAddress = ?1 AND u.tenant = ?2",
                login,
                tenant
        );
    }

    /**
     * Synchronize a FM user with an incoming DkuUser.
     * <p>
     * The FM user attributes are overwritten
     *
     * @param user The DkuUser to synchronize with
     * @return An empty diff
     */
    @Override
    public UserDiff updateUser(DkuUser user) {
        // The incoming user's login identifies the FM user to update, its email becomes the new
        // login, and passing a null password keeps the stored one.
        updateUser(user.getLogin(), user, null);
        return new UserDiff();
    }

    @Override
    public void disableDkuUser(String userLogin) {
        // The result is cast to FMUser, and this cast holds because lookups here only return
        // FMUser rows.
        FMUser syncedUser = (FMUser) getUserWithCaseSensitiveRule(userLogin);
        syncedUser.setEnabled(false);
        // The disabled flag is persisted first, and then the sessions are revoked with
        // USER_DISABLED as the reason.
        updateUser(syncedUser);
        revokeAndRemoveSessionsForUser(syncedUser, SessionRevokedException.Reason.USER_DISABLED);
    }

    private void revokeAndRemoveSessionsForUser(@NonNull FMUser user, SessionRevokedException.@NonNull Reason reason) {
        // Joins the caller's transaction when one is open, so revocation commits or fails together
        // with it; otherwise it opens and commits a transaction of its own.
        if (dbService.hasActiveTransaction()) {
            revokeAndRemoveSessionsForUser_T(user, reason);
        } else {
            try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
                revokeAndRemoveSessionsForUser_T(user, reason);
                rwt.commit();
            }
        }
    }

    private void revokeAndRemoveSessionsForUser_T(@NonNull FMUser user, SessionRevokedException.@NonNull Reason reason) {
        // Iterates over a snapshot of the sessions, so the loop does not depend on the live
        // collection while each session is removed through the EntityManager.
        new ArrayList<>(user.getSessions())
                .forEach(session -> FMUserSessionRevocationHelper.revokeSession_T(
                        dbService.getThreadEM(), auditTrailService, session, reason
                ));
    }

    /**
     * Updates a FMUser from a DTO.
     */
    public void updateUser(String oldLogin, FMUserDTO user) {
        updateUser(oldLogin, user, user.password);
    }

    public void updateUser(String oldLogin, DkuUser user, String password) {
        String oldLoginTrimmed = StringUtils.trimToEmpty(oldLogin);
        Preconditions.checkArgument(!oldLoginTrimmed.isEmpty(), "emailAddress cannot be null or empty");
        FMUser fmUser = getUserMandatory(oldLoginTrimmed);
        String newLogin = StringUtils.trimToEmpty(user.getEmail());
        Preconditions.checkArgument(!newLogin.isEmpty(), "username/email cannot be null or empty");
        if (!newLogin.equalsIgnoreCase(oldLogin.trim())) {
            FMUser otherUser = getUserOrNull(newLogin);
            if (otherUser != null) {
                throw new IllegalArgumentException("Cannot use this email address because it is already used by another user.");
            }
            fmUser.setEmailAddress(newLogin);
        }
        fmUser.setDisplayName(StringUtils.trimToNull(user.getDisplayName()));
        fmUser.setSourceType(user.getUserSourceType());
        // A null or blank password keeps the existing one.
        if (!StringUtils.isBlank(password)) {
            fmUser.setSecurePassword(password);
        }
        dbService.getThreadEM().persist(fmUser);
    }

    @Override
    public void delete(String login) {
        String currentEmailAddress = StringUtils.trimToEmpty(login);
        Preconditions.checkArgument(!currentEmailAddress.isEmpty(), "emailAddress cannot be null or empty");
        FMUser user = getUserMandatory(currentEmailAddress);
        // Sessions are revoked with USER_DELETED before the user row is removed, while the user
        // and its sessions can still be loaded.
        revokeAndRemoveSessionsForUser(user, SessionRevokedException.Reason.USER_DELETED);
        dbService.getThreadEM().remove(user);
    }

    /**
     * Our override, which we consider as a case-sensitive rule
     */
    @Override
    public DkuUser getUserWithCaseSensitiveRule(String login) {
        return getUserOrNull(login);
    }

    public FMUserNoLeakDTO getUserNoLeakDTO(String emailAddress) throws NotFoundException {
        FMUser user = getUserOrNull(emailAddress);
        if (user == null) {
            throw new NotFoundException("User not found");
        } else {
            return new FMUserNoLeakDTO(user);
        }
    }

    //
    // PRIVATE
    //

    private FMUser getUserMandatory(String login) {
        FMUser user = getUserOrNull(login);
        if (user == null) {
            throw new IllegalArgumentException("Unknown User. It may have been deleted.");
        } else {
            return user;
        }
    }
}
