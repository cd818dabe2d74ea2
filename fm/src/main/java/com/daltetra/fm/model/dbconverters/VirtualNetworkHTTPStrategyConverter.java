/*
 * JPA converter for VirtualNetwork.HTTPStrategy columns; the shared base converter does the
 * mapping from the enum class.
 */
package com.daltetra.fm.model.dbconverters;

import com.daltetra.fm.model.db.VirtualNetwork;

import jakarta.persistence.Converter;

@Converter
public class VirtualNetworkHTTPStrategyConverter extends AbstractEnumStringConverter<VirtualNetwork.HTTPStrategy> {

    public VirtualNetworkHTTPStrategyConverter() {
		super(VirtualNetwork.HTTPStrategy.class);
	}

}
