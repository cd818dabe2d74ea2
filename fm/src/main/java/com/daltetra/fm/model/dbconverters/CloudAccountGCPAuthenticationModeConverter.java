/*
 * JPA converter for the nested CloudAccount.GCPAuthenticationMode enum; the shared base converter
 * does the mapping from the class it is given.
 */
package com.daltetra.fm.model.dbconverters;

import com.daltetra.fm.model.db.CloudAccount;

import jakarta.persistence.Converter;

@Converter
public class CloudAccountGCPAuthenticationModeConverter extends AbstractEnumStringConverter<CloudAccount.GCPAuthenticationMode> {

    public CloudAccountGCPAuthenticationModeConverter() {
		super(CloudAccount.GCPAuthenticationMode.class);
	}

}
