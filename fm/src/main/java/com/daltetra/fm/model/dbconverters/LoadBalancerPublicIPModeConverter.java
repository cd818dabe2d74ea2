/*
 * JPA converter for LoadBalancerPublicIPMode columns; the shared base converter does the mapping
 * from the enum class.
 */
package com.daltetra.fm.model.dbconverters;

import com.daltetra.fm.model.db.LoadBalancerPublicIPMode;

import jakarta.persistence.Converter;

@Converter
public class LoadBalancerPublicIPModeConverter extends AbstractEnumStringConverter<LoadBalancerPublicIPMode> {

    public LoadBalancerPublicIPModeConverter() {
		super(LoadBalancerPublicIPMode.class);
	}

}
