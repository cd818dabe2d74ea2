/*
 * User view holding only display name, email and source type, so no password is carried.
 */
package com.daltetra.fm.model.published;

import com.daltetra.dip.dao.DkuUser;
import com.daltetra.dip.security.auth.UserSourceType;

public class FMUserNoLeakDTO {
	public String displayName;
	public String emailAddress;
	public UserSourceType sourceType;

	public FMUserNoLeakDTO() {
	}

	/**
	 * Copies those three values from any DkuUser; internal must not be null.
	 */
	public FMUserNoLeakDTO(DkuUser internal) {
		this.emailAddress = internal.getEmail();
		this.displayName = internal.getDisplayName();
		this.sourceType = internal.getUserSourceType();
	}
}
