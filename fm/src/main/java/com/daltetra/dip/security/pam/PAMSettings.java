/*
 * Settings for the PAM user source, serving both as user-supplier settings and as
 * credentials-authenticator settings. Public fields hold the editable values, and the interface
 * getters expose them. The single enabled flag drives both isEnabled and isAuthenticationEnabled.
 * Authorized groups, remapping rules and profile mappings are always empty, and on-demand
 * provisioning and sync, as well as login-time sync, are always off.
 */
package com.daltetra.dip.security.pam;

import com.daltetra.dip.security.auth.GroupProfile;
import com.daltetra.dip.security.auth.UserCredentialsAuthenticatorSettings;
import com.daltetra.dip.security.auth.UserRemappingRule;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.security.auth.UserSupplierSettings;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.Collections;
import java.util.List;
import java.util.Set;

@UIModel
public class PAMSettings implements UserSupplierSettings, UserCredentialsAuthenticatorSettings {
	public String serviceName;
	
	public String defaultGroup;
	
	public boolean enabled;
	
	/**
	 * Login-time auto-provisioning is the only provisioning switch here, and it defaults to on.
	 */
	public boolean autoImportUsers = true;
	
	public String defaultUserProfile = "READER";
	
	@UINullable
	public Integer order;
	
	@Override
	public UserSourceType getUserSourceType() {
		return UserSourceType.PAM;
	}

	@Override
	public Set<String> getAuthorizedGroups() {
		return Collections.emptySet();
	}

	@Override
	public List<UserRemappingRule> getUserRemappingRules() {
		return Collections.emptyList();
	}

	@Override
	public boolean isOnDemandUsersProvisioningEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public boolean isUsersAutoProvisioningAtLoginTimeEnabled() {
		return autoImportUsers;
	}

	@Override
	public boolean isUsersAutoSyncAtLoginTimeEnabled() {
		return false;
	}

	@Override
	public boolean isOnDemandUsersSyncEnabled() {
		return false;
	}

	@Override
	public String getDefaultUserProfile() {
		return defaultUserProfile;
	}

	@Override
	public Integer getOrder() {
		// A null order falls back to the PAM source type's default order, so leaving the field
		// unset still yields a value.
		return order != null ? order : getUserSourceType().getDefaultOrder();
	}

	@Override
	public boolean isAuthenticationEnabled() {
		return enabled;
	}

	@Override
	public List<GroupProfile> getProfileMappings() {
		return Collections.emptyList();
	}

}
