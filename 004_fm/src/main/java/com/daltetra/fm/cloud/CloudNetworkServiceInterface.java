package com.daltetra.fm.cloud;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.ProtoVirtualNetworkDTO;
import com.daltetra.fm.model.published.VirtualNetworkSettingsDTO;

/**
 * Per-cloud virtual network operations. Only managed creation declares a checked exception.
 */
public interface CloudNetworkServiceInterface {
    VirtualNetwork createManagedVirtualNetwork(String tenantId, ProtoVirtualNetworkDTO input) throws Exception;
    VirtualNetwork createUnmanagedVirtualNetwork(String tenantId, ProtoVirtualNetworkDTO input);
    InfoMessage.InfoMessages deleteVirtualNetworkSecurityGroups(VirtualNetwork vn);
    /**
     * VirtualNetworkMetadata carries fields for every cloud side by side.
     */
    VirtualNetworkMetadata getDefaultCreationValues(String tenantId);

    /** Validates the new settings and throws an exception if they don't respect
     * some fundamental assertions (e.g. compatible with some subnet properties)
     */
    default void validateSettings(VirtualNetwork vn, VirtualNetworkSettingsDTO dto) {}
}
