/*
 * JPA converter for InstanceSettingsTemplate.DaltetraAWSKeypairStorageMode columns; the shared
 * base converter, given this enum class, does all the mapping.
 */
package com.daltetra.fm.model.dbconverters;

import com.daltetra.fm.model.db.InstanceSettingsTemplate;

import jakarta.persistence.Converter;

@Converter
public class InstanceSettingsTemplateDaltetraAWSKeypairStorageModeConverter extends AbstractEnumStringConverter<InstanceSettingsTemplate.DaltetraAWSKeypairStorageMode> {

    public InstanceSettingsTemplateDaltetraAWSKeypairStorageModeConverter() {
		super(InstanceSettingsTemplate.DaltetraAWSKeypairStorageMode.class);
	}

}
