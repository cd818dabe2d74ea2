/*
 * JPA converter for LoadBalancerNodeMapping.Status columns; the shared base converter does the
 * mapping from the enum class.
 */
package com.daltetra.fm.model.dbconverters;

import com.daltetra.fm.model.db.LoadBalancerNodeMapping;

import jakarta.persistence.Converter;

@Converter
public class LoadBalancerNodeMappingStatusConverter extends AbstractEnumStringConverter<LoadBalancerNodeMapping.Status> {

    public LoadBalancerNodeMappingStatusConverter() {
		super(LoadBalancerNodeMapping.Status.class);
	}

}
