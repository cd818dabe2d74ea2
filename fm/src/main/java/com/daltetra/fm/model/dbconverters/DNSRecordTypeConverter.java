/*
 * JPA converter for DNSService.RecordType columns, delegating mapping to the shared base
 * converter.
 */
package com.daltetra.fm.model.dbconverters;

import com.daltetra.fm.cloud.DNSService;

import jakarta.persistence.Converter;

@Converter
public class DNSRecordTypeConverter extends AbstractEnumStringConverter<DNSService.RecordType> {

    public DNSRecordTypeConverter() {
		super(DNSService.RecordType.class);
	}

}
