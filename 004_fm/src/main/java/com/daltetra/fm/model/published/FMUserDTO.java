/*
 * Adapts a user record with display name, email, password and source type to the DkuUser
 * interface. The email address serves as both login and email, while profile, groups and enabled
 * state are fixed (empty profile, no groups, always enabled) and their setters store nothing. The
 * source type starts as LOCAL.
 */
package com.daltetra.fm.model.published;

import com.daltetra.dip.dao.DkuUser;
import com.daltetra.dip.security.auth.UserSourceType;

import java.util.Collections;
import java.util.List;

public class FMUserDTO implements DkuUser {
	public String displayName;
	public String emailAddress;
	public String password;
	public UserSourceType sourceType = UserSourceType.LOCAL;

	@Override
	public String getLogin() {
		return emailAddress;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	@Override
	public String getEmail() {
		return emailAddress;
	}

	public void setEmail(String email) {
	}

	public String getUserProfile() {
		return "";
	}

	public void setUserProfile(String profile) {
	}

	@Override
	public UserSourceType getUserSourceType() {
		// A sourceType set to null after construction is put back to LOCAL here, so this getter
		// never returns null.
		if(sourceType == null)
			sourceType = UserSourceType.LOCAL;
		return sourceType;
	}

	public List<String> getGroups() {
		return Collections.emptyList();
	}

	public void addGroupMembership(String group) {
	}

	public void removeGroupMembership(String group) {
	}

	public boolean isEnabled() {
		return true;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Users are always enabled
	}
}
