/*
 * JPA converter for VirtualNetwork.PeeringState columns; the shared base converter does the
 * mapping from the enum class.
 */
package com.daltetra.fm.model.dbconverters;

import com.daltetra.fm.model.db.VirtualNetwork;

import jakarta.persistence.Converter;

@Converter
public class VirtualNetworkPeeringStateConverter extends AbstractEnumStringConverter<VirtualNetwork.PeeringState> {

    public VirtualNetworkPeeringStateConverter() {
		super(VirtualNetwork.PeeringState.class);
	}

}
