/*
 * JPA converter for AzureLoadbalancerTier columns; the shared base converter, given the enum
 * class, does the mapping.
 */
package com.daltetra.fm.model.dbconverters;

import com.daltetra.fm.model.db.AzureLoadbalancerTier;

import jakarta.persistence.Converter;

@Converter
public class AzureLoadbalancerTierConverter extends AbstractEnumStringConverter<AzureLoadbalancerTier> {

    public AzureLoadbalancerTierConverter() {
		super(AzureLoadbalancerTier.class);
	}

}
