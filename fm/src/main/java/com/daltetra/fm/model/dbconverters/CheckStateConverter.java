/*
 * JPA converter for CheckState columns, delegating mapping to the shared base converter.
 */
package com.daltetra.fm.model.dbconverters;

import com.daltetra.fm.model.db.CheckState;

import jakarta.persistence.Converter;

@Converter
public class CheckStateConverter extends AbstractEnumStringConverter<CheckState> {

    public CheckStateConverter() {
		super(CheckState.class);
	}

}
