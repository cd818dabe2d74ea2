/*
 * JPA converter for DNSService.ZoneType columns, delegating mapping to the shared base converter.
 */
package com.daltetra.fm.model.dbconverters;

import com.daltetra.fm.cloud.DNSService;

import jakarta.persistence.Converter;

@Converter
public class DNSZoneTypeConverter extends AbstractEnumStringConverter<DNSService.ZoneType> {

    public DNSZoneTypeConverter() {
		super(DNSService.ZoneType.class);
	}

}
