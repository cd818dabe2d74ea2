/*
 * Forwards virtual network creation, deletion, peering queries and settings validation to one
 * backing implementation built in init. The implementation comes from the cloud simulator when
 * that flag is on, or else from a constructor chosen by the configured cloud. Either way it is
 * autowired afterwards, so its dependencies are filled in before the first call. All public
 * methods delegate unchanged.
 */
package com.daltetra.fm.cloud;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.fm.cloud.aws.AWSCloudNetworkService;
import com.daltetra.fm.cloud.azure.AzureCloudNetworkService;
import com.daltetra.fm.cloud.gcp.GCPCloudNetworkService;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.ProtoVirtualNetworkDTO;
import com.daltetra.fm.model.published.VirtualNetworkSettingsDTO;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.simulator.CloudSimulatorService;

import jakarta.annotation.PostConstruct;

import java.util.Optional;

/**
 * Interface for the Cloud networking service layer class
 */
public class CloudNetworkService implements CloudNetworkServiceInterface {

    private CloudNetworkServiceInterface adapter;

    @PostConstruct
    public void init() {
        adapter = createAdapter();
        // Autowiring is applied to the simulator-supplied adapter as well, not only to the ones
        // built with new.
        SpringUtils.getInstance().autowire(adapter);
    }

    @Override
    public VirtualNetwork createManagedVirtualNetwork(String tenantId, ProtoVirtualNetworkDTO input, DKUtils.SmartLogTailBuilder smartLogTail) throws Exception {
        return adapter.createManagedVirtualNetwork(tenantId, input, smartLogTail);
    }

    @Override
    public InfoMessage.InfoMessages deleteVirtualNetwork(VirtualNetwork vn, boolean deletePeering) {
        // The deletePeering flag and the returned messages pass through untouched, so reporting
        // them is left to the caller.
        return adapter.deleteVirtualNetwork(vn, deletePeering);
    }

    @Override
    public VirtualNetwork createUnmanagedVirtualNetwork(String tenantId, ProtoVirtualNetworkDTO input, DKUtils.SmartLogTailBuilder smartLogTail) throws Exception {
        return adapter.createUnmanagedVirtualNetwork(tenantId, input, smartLogTail);
    }

    @Override
    public InfoMessage.InfoMessages deleteVirtualNetworkSecurityGroups(VirtualNetwork vn) {
        return adapter.deleteVirtualNetworkSecurityGroups(vn);
    }

    @Override
    public VirtualNetworkMetadata getDefaultCreationValues(String tenantId) {
        return adapter.getDefaultCreationValues(tenantId);
    }
    
    @Override
    public boolean needsPeering(String tenantId, VirtualNetwork vn) {
        // Both peering queries take the tenant id separately from the network and hand the pair to
        // the implementation as given.
        return adapter.needsPeering(tenantId, vn);
    }

    @Override
    public Optional<String> getPeeringId(String tenantId, VirtualNetwork vn) {
        return adapter.getPeeringId(tenantId, vn);
    }

    private static CloudNetworkServiceInterface createAdapter() {
        // Returns early for the simulator, so the cloud settings are read only when simulation is
        // off.
        if (FMApp.ENABLE_CLOUD_SIMULATOR) {
            return SpringUtils.getBean(CloudSimulatorService.class).createNetworkService();
        }
        final FMSettings settings = FMApp.getFMSettingsUnsafe();
        return switch (settings.cloud) {
            case AWS -> new AWSCloudNetworkService();
            case AZURE -> new AzureCloudNetworkService();
            case GCP -> new GCPCloudNetworkService();
            // Unlike the instance and load balancer services, an unmatched cloud value here raises
            // an IllegalStateException that names the value.
            default -> throw new IllegalStateException("Invalid cloud type: " + settings.cloud);
        };
    }

    @Override
    public void validateSettings(VirtualNetwork vn, VirtualNetworkSettingsDTO proposedSettings) {
        // Validation is left wholly to the implementation, which signals rejected settings itself
        // since nothing is returned here.
        adapter.validateSettings(vn, proposedSettings);
    }
}
