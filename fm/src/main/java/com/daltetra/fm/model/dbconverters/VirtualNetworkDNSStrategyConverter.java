/*
 * JPA converter for VirtualNetwork.DNSStrategy columns; the shared base converter does the mapping
 * from the enum class.
 */
package com.daltetra.fm.model.dbconverters;

import com.daltetra.fm.model.db.VirtualNetwork;

import jakarta.persistence.Converter;

@Converter
public class VirtualNetworkDNSStrategyConverter extends AbstractEnumStringConverter<VirtualNetwork.DNSStrategy> {

    public VirtualNetworkDNSStrategyConverter() {
		super(VirtualNetwork.DNSStrategy.class);
	}

}
