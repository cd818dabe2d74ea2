/*
 * JPA converter for PhysicalInstance.LifecycleStage columns; the shared base converter does the
 * mapping from the enum class.
 */
package com.daltetra.fm.model.dbconverters;

import com.daltetra.fm.model.db.PhysicalInstance;

import jakarta.persistence.Converter;

@Converter
public class PhysicalInstanceLifecycleStageConverter extends AbstractEnumStringConverter<PhysicalInstance.LifecycleStage> {

    public PhysicalInstanceLifecycleStageConverter() {
		super(PhysicalInstance.LifecycleStage.class);
	}

}
