/*
 * Declares operations to look up, list, create, update, disable and delete users, list groups,
 * check passwords and logins, and send welcome emails. Most of them, including every lookup and
 * listing, can fail with IOException.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.dao.DkuGroup;
import com.daltetra.dip.dao.DkuUser;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UserDiff;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * User and group directory operations. Changes that add or re-enable users may hit license limits,
 * hence LicenseLimitException.
 */
public interface DkuUsersService {
	public DkuUser getUserWithCaseSensitiveRule(String login) throws IOException;
	/**
	 * Creates a user from an external source in one call, with its group names, profile and a map
	 * of secrets; it can be refused with a coded or license-limit error.
	 */
	public DkuUser createForeignUser(AuthCtx authCtx, UserSourceType sourceType, String login, String displayName, String email, Set<String> groups, String userProfile, Map<String, String> secrets) throws CodedException, IOException, LimitsStatusComputer.LicenseLimitException;
	public List<? extends DkuGroup> listGroups() throws IOException;
	public List<? extends DkuUser> listUsers() throws IOException;
	public UserDiff updateUser(DkuUser user) throws IOException, CodedException, LimitsStatusComputer.LicenseLimitException;
	public void disableDkuUser(String login) throws IOException, CodedException, LimitsStatusComputer.LicenseLimitException;
	public boolean checkPassword(String login, String password) throws IOException, CodedException;
	/**
	 * Tells how logins are matched, the rule getUserWithCaseSensitiveRule relies on.
	 */
	public boolean areLoginsCaseSensitive();
	public boolean isValidLogin(String login);
	public void sendWelcomeEmail(DkuUser user);
	/**
	 * A welcome-email variant separate from sendWelcomeEmail, for a profile change.
	 */
	public void sendWelcomeEmailWhenProfileChange(DkuUser user);
	/**
	 * Unlike disableDkuUser, it declares no checked exceptions.
	 */
	public void delete(String login);
}
