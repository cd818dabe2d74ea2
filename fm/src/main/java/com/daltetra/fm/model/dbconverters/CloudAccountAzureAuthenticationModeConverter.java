/*
 * JPA converter for the nested CloudAccount.AzureAuthenticationMode enum; the shared base
 * converter does the mapping from the class it is given.
 */
package com.daltetra.fm.model.dbconverters;

import com.daltetra.fm.model.db.CloudAccount;

import jakarta.persistence.Converter;

@Converter
public class CloudAccountAzureAuthenticationModeConverter extends AbstractEnumStringConverter<CloudAccount.AzureAuthenticationMode> {

    public CloudAccountAzureAuthenticationModeConverter() {
		super(CloudAccount.AzureAuthenticationMode.class);
	}

}
