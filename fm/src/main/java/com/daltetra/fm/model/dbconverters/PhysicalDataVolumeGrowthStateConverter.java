/*
 * JPA converter for PhysicalDataVolume.GrowthState columns; the shared base converter does the
 * mapping from the enum class.
 */
package com.daltetra.fm.model.dbconverters;

import com.daltetra.fm.model.db.PhysicalDataVolume;

import jakarta.persistence.Converter;

@Converter
public class PhysicalDataVolumeGrowthStateConverter extends AbstractEnumStringConverter<PhysicalDataVolume.GrowthState> {

    public PhysicalDataVolumeGrowthStateConverter() {
		super(PhysicalDataVolume.GrowthState.class);
	}

}
