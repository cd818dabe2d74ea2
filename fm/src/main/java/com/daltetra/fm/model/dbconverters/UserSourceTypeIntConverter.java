/*
 * Stores UserSourceType as a fixed integer code, from 0 for LOCAL to 6 for CUSTOM, independent of
 * enum order or names; null maps to null in both directions.
 */
package com.daltetra.fm.model.dbconverters;

import com.daltetra.dip.security.auth.UserSourceType;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

@Converter
public class UserSourceTypeIntConverter implements AttributeConverter<UserSourceType, Integer> {
	@Override
	public Integer convertToDatabaseColumn(UserSourceType userSourceType) {
		if (userSourceType == null) {
			return null;
		}

		// Each code must stay paired with the same constant in convertToEntityAttribute, or rows
		// already written would read back as another source type.
		switch(userSourceType) {
			case LOCAL: return 0;
			case LOCAL_NO_AUTH: return 1;
			case LDAP: return 2;
			case SAAS: return 3;
			case AZURE_AD: return 4;
			case PAM: return 5;
			case CUSTOM: return 6;
		}
        // Reached only for a constant with no case above, such as one newly added to the enum.
        throw new IncompatibleClassChangeError();
	}

	@Override
	public UserSourceType convertToEntityAttribute(Integer code) {
		if (code == null) {
			return null;
		}

		if (code == 0) {
			return UserSourceType.LOCAL;
		}
		if (code == 1) {
			return UserSourceType.LOCAL_NO_AUTH;
		}
		if (code == 2) {
			return UserSourceType.LDAP;
		}
		if (code == 3) {
			return UserSourceType.SAAS;
		}
		if (code == 4) {
			return UserSourceType.AZURE_AD;
		}
		if (code == 5) {
			return UserSourceType.PAM;
		}
		if (code == 6) {
			return UserSourceType.CUSTOM;
		}

		// Codes outside 0 to 6, such as 7 or -1, fail the read.
		throw new IllegalArgumentException("Unknown enum value " + code);
	}
}
