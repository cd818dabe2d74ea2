/*
 * Stores InstanceSettingsTemplate.CertificateContentType as a fixed integer code, PKCS12 as 0 and
 * PEM as 1, so the column does not depend on enum order or names; null passes through in both
 * directions.
 */
package com.daltetra.fm.model.dbconverters;

import com.daltetra.fm.model.db.InstanceSettingsTemplate;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

@Converter
public class InstanceSettingsTemplateCertificateContentTypeIntConverter implements AttributeConverter<InstanceSettingsTemplate.CertificateContentType, Integer> {
	@Override
	public Integer convertToDatabaseColumn(InstanceSettingsTemplate.CertificateContentType certificateContentType) {
		if (certificateContentType == null) {
			return null;
		}

		// These codes must match the checks in convertToEntityAttribute, or stored rows read back
		// as the other type.
		switch(certificateContentType) {
			case PKCS12: return 0;
			case PEM: return 1;
		}
        // Reached only when the value matches no case, such as a constant added to the enum
        // without a code here.
        throw new IncompatibleClassChangeError();
	}

	@Override
	public InstanceSettingsTemplate.CertificateContentType convertToEntityAttribute(Integer code) {
		if (code == null) {
			return null;
		}

		if (code == 0) {
			return InstanceSettingsTemplate.CertificateContentType.PKCS12;
		}
		if (code == 1) {
			return InstanceSettingsTemplate.CertificateContentType.PEM;
		}

		// Any other stored number, for example 2, has no constant and fails the read.
		throw new IllegalArgumentException("Unknown enum value " + code);
	}
}
