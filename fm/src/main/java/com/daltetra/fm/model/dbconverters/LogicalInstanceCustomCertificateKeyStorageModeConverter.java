/*
 * JPA converter for LogicalInstance.CustomCertificateKeyStorageMode columns; the shared base
 * converter, given this enum class, does all the mapping.
 */
package com.daltetra.fm.model.dbconverters;

import com.daltetra.fm.model.db.LogicalInstance;

import jakarta.persistence.Converter;

@Converter
public class LogicalInstanceCustomCertificateKeyStorageModeConverter extends AbstractEnumStringConverter<LogicalInstance.CustomCertificateKeyStorageMode> {

    public LogicalInstanceCustomCertificateKeyStorageModeConverter() {
		super(LogicalInstance.CustomCertificateKeyStorageMode.class);
	}

}
