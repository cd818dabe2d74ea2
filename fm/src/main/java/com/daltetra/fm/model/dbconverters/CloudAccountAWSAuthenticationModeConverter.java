/*
 * JPA converter for the nested CloudAccount.AWSAuthenticationMode enum; the shared base converter
 * does the mapping from the class it is given.
 */
package com.daltetra.fm.model.dbconverters;

import com.daltetra.fm.model.db.CloudAccount;

import jakarta.persistence.Converter;

@Converter
public class CloudAccountAWSAuthenticationModeConverter extends AbstractEnumStringConverter<CloudAccount.AWSAuthenticationMode> {

    public CloudAccountAWSAuthenticationModeConverter() {
		super(CloudAccount.AWSAuthenticationMode.class);
	}

}
