/*
 * JPA converter for InstanceSettingsTemplate.DaltetraAWSAPIAccessMode columns; the shared base
 * converter, given this enum class, does the mapping.
 */
package com.daltetra.fm.model.dbconverters;

import com.daltetra.fm.model.db.InstanceSettingsTemplate;

import jakarta.persistence.Converter;

@Converter
public class InstanceSettingsTemplateDaltetraAWSAPIAccessModeConverter extends AbstractEnumStringConverter<InstanceSettingsTemplate.DaltetraAWSAPIAccessMode> {

    public InstanceSettingsTemplateDaltetraAWSAPIAccessModeConverter() {
		super(InstanceSettingsTemplate.DaltetraAWSAPIAccessMode.class);
	}

}
