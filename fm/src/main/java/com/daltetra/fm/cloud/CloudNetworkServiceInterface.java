/*
 * Defines the per-cloud virtual network contract that CloudNetworkService forwards to. It covers
 * creating managed or unmanaged networks, deleting networks or only their security groups, default
 * creation values, settings validation and peering lookups. Deletions report results as
 * InfoMessages instead of declaring checked exceptions, while both create methods may throw any
 * Exception.
 */
package com.daltetra.fm.cloud;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.ProtoVirtualNetworkDTO;
import com.daltetra.fm.model.published.VirtualNetworkSettingsDTO;

import java.util.Optional;

public interface CloudNetworkServiceInterface {

    VirtualNetwork createManagedVirtualNetwork(String networkName, ProtoVirtualNetworkDTO input,
            DKUtils.SmartLogTailBuilder smartLogTail) throws Exception;

    VirtualNetwork createUnmanagedVirtualNetwork(String networkName, ProtoVirtualNetworkDTO input,
            DKUtils.SmartLogTailBuilder smartLogTail) throws Exception;

    InfoMessage.InfoMessages deleteVirtualNetworkSecurityGroups(VirtualNetwork network);

    InfoMessage.InfoMessages deleteVirtualNetwork(VirtualNetwork network, boolean destroyInfrastructure);

    VirtualNetworkMetadata getDefaultCreationValues(String networkName);

    /**
     * A default no-op, so implementations that do not override it accept any settings.
     */
    default void validateSettings(VirtualNetwork virtualNetwork, VirtualNetworkSettingsDTO input){
        // Nothing to do by default
    }

    boolean needsPeering(String vnName, VirtualNetwork virtualNetwork);

    Optional<String> getPeeringId(String vnName, VirtualNetwork virtualNetwork);


}
