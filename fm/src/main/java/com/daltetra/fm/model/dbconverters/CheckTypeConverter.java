/*
 * JPA converter for CheckType columns, delegating mapping to the shared base converter.
 */
package com.daltetra.fm.model.dbconverters;

import com.daltetra.fm.model.db.CheckType;

import jakarta.persistence.Converter;

@Converter
public class CheckTypeConverter extends AbstractEnumStringConverter<CheckType> {

    public CheckTypeConverter() {
		super(CheckType.class);
	}

}
