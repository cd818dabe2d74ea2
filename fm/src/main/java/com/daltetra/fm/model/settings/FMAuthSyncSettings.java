/*
 * Subclass whose constructor sets both the missing-user and not-in-authorized-groups actions to
 * WARN.
 */
package com.daltetra.fm.model.settings;

import com.daltetra.dip.security.auth.AuthSyncSettings;

public class FMAuthSyncSettings extends AuthSyncSettings {
	public FMAuthSyncSettings() {
		this.missingUserAction = MissingUserAction.WARN;
		this.notInAuthorizedGroupsAction = NotInAuthorizedGroupsAction.WARN;
	}
}
