/*
 * JPA converter for VirtualNetwork.NodesDirectoryDeployerMode columns; the shared base converter,
 * given this enum class, does all the mapping.
 */
package com.daltetra.fm.model.dbconverters;

import com.daltetra.fm.model.db.VirtualNetwork;

import jakarta.persistence.Converter;

@Converter
public class VirtualNetworkNodesDirectoryDeployerModeConverter extends AbstractEnumStringConverter<VirtualNetwork.NodesDirectoryDeployerMode> {

    public VirtualNetworkNodesDirectoryDeployerModeConverter() {
		super(VirtualNetwork.NodesDirectoryDeployerMode.class);
	}

}
