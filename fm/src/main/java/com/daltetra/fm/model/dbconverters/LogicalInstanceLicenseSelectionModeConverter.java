/*
 * JPA converter for LogicalInstance.InstanceLicenseSelectionMode columns; the shared base
 * converter, given this enum class, does the mapping.
 */
package com.daltetra.fm.model.dbconverters;

import com.daltetra.fm.model.db.LogicalInstance;

import jakarta.persistence.Converter;

@Converter
public class LogicalInstanceLicenseSelectionModeConverter extends AbstractEnumStringConverter<LogicalInstance.InstanceLicenseSelectionMode> {

    public LogicalInstanceLicenseSelectionModeConverter() {
		super(LogicalInstance.InstanceLicenseSelectionMode.class);
	}

}
