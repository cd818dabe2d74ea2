/*
 * JPA converter for CheckElementType columns, delegating all mapping to the shared base converter.
 */
package com.daltetra.fm.model.dbconverters;

import com.daltetra.fm.model.db.CheckElementType;

import jakarta.persistence.Converter;

@Converter
public class CheckElementTypeConverter extends AbstractEnumStringConverter<CheckElementType> {

    public CheckElementTypeConverter() {
		super(CheckElementType.class);
	}

}
