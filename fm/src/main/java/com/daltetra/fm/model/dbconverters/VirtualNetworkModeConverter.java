/*
 * JPA converter for VirtualNetwork.VirtualNetworkMode columns; the shared base converter does the
 * mapping from the enum class.
 */
package com.daltetra.fm.model.dbconverters;

import com.daltetra.fm.model.db.VirtualNetwork;

import jakarta.persistence.Converter;

@Converter
public class VirtualNetworkModeConverter extends AbstractEnumStringConverter<VirtualNetwork.VirtualNetworkMode> {

    public VirtualNetworkModeConverter() {
		super(VirtualNetwork.VirtualNetworkMode.class);
	}

}
