/*
 * Keeps one tenant's users in the database: it creates, lists, looks up, updates and deletes them,
 * and checks their passwords. The login is the trimmed email address, and every query filters on
 * the tenant that the constructor loads once. Creation opens and commits its own read-write
 * transaction. Update and delete only change entities through the thread's entity manager, so the
 * caller must wrap them in a transaction and commit it. Public views go through FMUserNoLeakDTO
 * instead of returning the entity.
 */
package com.daltetra.fm.server.security;

import com.daltetra.dip.dao.DkuGroup;
import com.daltetra.dip.dao.DkuUser;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.DkuUsersService;
import com.daltetra.fm.model.db.FMGroup;
import com.daltetra.fm.model.db.FMUser;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.published.FMUserDTO;
import com.daltetra.fm.model.published.FMUserNoLeakDTO;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class FMUsersService implements DkuUsersService {

    private static final String BASE_LOGIN_PATTEN = "[a-zA-Z0-9@.+_-]+";
    private static final Pattern LOGIN_PATTERN = Pattern.compile("^" + BASE_LOGIN_PATTEN + "$");
    private final DatabaseAccessService dbService;
    /**
     * Loaded once per instance, so every query below is scoped to the same tenant row.
     */
    private final Tenant tenant;
	
    @Autowired
    public FMUsersService(String tenantId, DatabaseAccessService dbService) {
        this.dbService = dbService;
		tenant = (Tenant) dbService.getThreadEM().find(Tenant.class, tenantId);
		assert(tenant != null);
    }

	public DkuUser createForeignUser(UserSourceType sourceType, String login, String displayName, String email,
			Set<String> groups, String userProfile) {
		// Email, group names and profile are not passed on; the four-argument overload always
		// receives a null password here.
		return createForeignUser(sourceType, login, displayName, null);
	}

	/**
	 * The trimmed email address becomes the login, and the DTO's password is only kept when its
	 * source type is LOCAL.
	 */
	public FMUserNoLeakDTO create(FMUserDTO dto) {
		return new FMUserNoLeakDTO(createForeignUser(dto.getUserSourceType(), 
				StringUtils.trimToEmpty(dto.emailAddress),
				dto.displayName, 
				dto.password));
	}
	
	/**
	 * Runs in its own read-write transaction and commits it, so callers must not wrap it in
	 * another commit. Any exception thrown before commit leaves the transaction uncommitted.
	 */
	public DkuUser createForeignUser(UserSourceType sourceType, String login, String displayName, String password) {
		try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
			String loginTrimmed = StringUtils.trimToEmpty(login);

			// The duplicate check compares the trimmed login exactly as stored; the database
			// decides how case is matched.
			List<FMUser> existingUsers = dbService.listResults(FMUser.class,
					"SELECT usr from fmuser usr where usr.tenant=?1 and usr.emailAddress=?2",
					tenant, loginTrimmed);
            if (!existingUsers.isEmpty()) {
            	throw new IllegalArgumentException("A user with the same username/email address already exists.");
			}

			// The new user joins every group of the tenant, so a tenant with no groups cannot
			// receive users.
			List<FMGroup> existingGroups = dbService.listResults(FMGroup.class,
					"SELECT grp from fmgroup grp where grp.tenant=?1", tenant);
			if (existingGroups.isEmpty()) {
				throw new IllegalStateException("No group defined for this tenant. Create a group first.");
			}
			Set<FMGroup> fmGroups = Sets.newHashSet(existingGroups);

			FMUser fmUser = new FMUser();
			fmUser.setCreatedBy(null);
			fmUser.setCreationDate(System.currentTimeMillis());
			// A blank name such as "  " is trimmed to null rather than stored as an empty string.
			fmUser.setDisplayName(displayName == null ? null : StringUtils.trimToNull(displayName.trim()));
			fmUser.setGroups(fmGroups);
			fmUser.setEmailAddress(loginTrimmed);
			fmUser.setSourceType(sourceType);
			fmUser.setSessions(null);
			fmUser.setTenant(tenant);

			// Users from other source types get no password hash, so checkPassword depends on the
			// entity's handling of that case.
			if(sourceType == UserSourceType.LOCAL) {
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
        // An unknown login returns false rather than throwing, so callers cannot tell an unknown
        // user from a wrong password.
        FMUser user = getUserOrNull(login);
        if (user == null) {
            return false;
        }
        return user.verifyPassword(password);
	}

	@Override
	public boolean areLoginsCaseSensitive() {
		// Reports case-insensitive logins, which matches the equalsIgnoreCase test in updateUser.
		return false;
	}

	@Override
	public boolean isValidLogin(String login) {
		// A blank or null login is rejected before the pattern runs.
		return !StringUtils.isBlank(login) && LOGIN_PATTERN.matcher(login).find();
	}
	
	public List<FMUserNoLeakDTO> list() {
		return listFMUsers().stream().map(FMUserNoLeakDTO::new).collect(Collectors.toList());
	}
	
	public List<FMUser> listFMUsers() {
		return dbService.listResults(FMUser.class, "SELECT usr from fmuser usr where usr.tenant=?1", tenant);
	}

	@Override
	public FMUser getUserOrNull(String login) {
		return dbService.getSingleResult(
				FMUser.class,
				"SELECT u FROM fmuser u WHERE u.emailAddress = ?1 AND u.tenant = ?2",
				login, tenant);
	}

	@Override
	public void updateUser(DkuUser user) {
		updateUser(user.getLogin(), user, null);
	}

	@Override
	public void disableDkuUser(String userLogin) {
		// Calls updateUser with the user's own login as both old and new email and no password, so
		// only the enabled flag and other fields change.
		DkuUser syncedUser = getUserWithCaseSensitiveRule(userLogin);
		syncedUser.setEnabled(false);
		updateUser(syncedUser);
	}

	public void updateUser(String oldLogin, FMUserDTO user) {
		updateUser(oldLogin, user, user.password);
	}

	@Override
	public void updateUser(String oldLogin, DkuUser user, String password) {
		// The old login locates the stored row, and the DTO's email is the new login.
		String oldLoginTrimmed = StringUtils.trimToEmpty(oldLogin);
		Preconditions.checkArgument(!oldLoginTrimmed.isEmpty(), "emailAddress cannot be null or empty");

		FMUser fmUser = getUserMandatory(oldLoginTrimmed);

		String newLogin = StringUtils.trimToEmpty(user.getEmail());
		Preconditions.checkArgument(!newLogin.isEmpty(), "username/email cannot be null or empty");

		if(!newLogin.equalsIgnoreCase(oldLogin.trim())) {
			FMUser otherUser = getUserOrNull(newLogin);
			if(otherUser != null) {
				throw new IllegalArgumentException("Cannot use this email address because it is already used by another user.");
			}

			fmUser.setEmailAddress(newLogin);
		}

		// Display name and source type are always overwritten, so a null name in the input clears
		// the stored one.
		fmUser.setDisplayName(StringUtils.trimToNull(user.getDisplayName()));
		fmUser.setSourceType(user.getUserSourceType());

		// A blank password keeps the existing hash, which lets the same save both edit a profile
		// and reset a password.
		if (!StringUtils.isBlank(password)) {
			fmUser.setSecurePassword(password);
		}

		// No commit happens here; the change is flushed only when the caller's transaction
		// commits.
		dbService.getThreadEM().persist(fmUser);
	}

	public void delete(String login) {
		String currentEmailAddress = StringUtils.trimToEmpty(login);
		Preconditions.checkArgument(!currentEmailAddress.isEmpty(), "emailAddress cannot be null or empty");

		// An unknown login throws IllegalArgumentException before remove is reached.
		FMUser user = getUserMandatory(currentEmailAddress);

		dbService.getThreadEM().remove(user);
	}

	@Override
	public DkuUser getUserWithCaseSensitiveRule(String login) {
		return getUserOrNull(login);
	}

	/**
	 * Throws NotFoundException so the controller layer can report a missing user instead of
	 * returning null.
	 */
	public FMUserNoLeakDTO getUserNoLeakDTO(String emailAddress) throws NotFoundException {
		FMUser user = getUserOrNull(emailAddress);
		if(user == null) {
			throw new NotFoundException("User not found");
		}

		return new FMUserNoLeakDTO(user);
	}
	
	/**
	 * Used by update and delete, where a missing user is an error rather than a normal outcome.
	 */
	private FMUser getUserMandatory(String login) {
		FMUser user = getUserOrNull(login);
		if(user == null) {
			throw new IllegalArgumentException("Unknown User. It may have been deleted.");
		}

		return user;
	}
}
