/*
 * JPA converter for Tenant.LicenseMode columns, delegating mapping to the shared base converter.
 */
package com.daltetra.fm.model.dbconverters;

import com.daltetra.fm.model.db.Tenant;

import jakarta.persistence.Converter;

@Converter
public class TenantLicenseModeConverter extends AbstractEnumStringConverter<Tenant.LicenseMode> {

    public TenantLicenseModeConverter() {
		super(Tenant.LicenseMode.class);
	}

}
