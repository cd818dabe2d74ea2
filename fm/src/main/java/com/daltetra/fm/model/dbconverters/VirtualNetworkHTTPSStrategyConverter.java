/*
 * JPA converter for VirtualNetwork.HTTPSStrategy columns; the shared base converter does the
 * mapping from the enum class.
 */
package com.daltetra.fm.model.dbconverters;

import com.daltetra.fm.model.db.VirtualNetwork;

import jakarta.persistence.Converter;

@Converter
public class VirtualNetworkHTTPSStrategyConverter extends AbstractEnumStringConverter<VirtualNetwork.HTTPSStrategy> {

    public VirtualNetworkHTTPSStrategyConverter() {
		super(VirtualNetwork.HTTPSStrategy.class);
	}

}
