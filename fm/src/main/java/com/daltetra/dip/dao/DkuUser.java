/*
 * User account contract: a login, an editable display name, email, profile and enabled flag, the
 * source the user comes from, and group membership changed one group at a time.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.security.auth.UserSourceType;

import java.util.List;

public interface DkuUser {

	String getLogin();

	String getDisplayName();

	void setDisplayName(String s);

	String getEmail();

	void setEmail(String s);

	String getUserProfile();

	void setUserProfile(String s);

	UserSourceType getUserSourceType();

	public List<String> getGroups();

	public void addGroupMembership(String group);

	public void removeGroupMembership(String group);

	public boolean isEnabled();

	public void setEnabled(boolean b);

}
