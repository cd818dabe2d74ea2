/*
 * JPA converter for CertificateMode columns, delegating all mapping to the shared base converter.
 */
package com.daltetra.fm.model.dbconverters;

import com.daltetra.fm.model.db.CertificateMode;

import jakarta.persistence.Converter;

@Converter
public class CertificateModeConverter extends AbstractEnumStringConverter<CertificateMode> {

    public CertificateModeConverter() {
		super(CertificateMode.class);
	}

}
