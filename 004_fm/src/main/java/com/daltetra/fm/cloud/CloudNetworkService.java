/*
 * Forwards virtual network creation, security group deletion, default value lookup and settings
 * validation to one cloud-specific adapter chosen at startup. The adapter comes from the simulator
 * bean when the simulator flag is on, otherwise from the cloud named in the FM settings, and an
 * unknown cloud makes init throw. init must run before any call, since every method uses the
 * adapter it sets.
 */
package com.daltetra.fm.cloud;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.fm.cloud.aws.AWSCloudNetworkService;
import com.daltetra.fm.cloud.azure.AzureCloudNetworkService;
import com.daltetra.fm.cloud.gcp.GCPCloudNetworkService;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.ProtoVirtualNetworkDTO;
import com.daltetra.fm.model.published.VirtualNetworkSettingsDTO;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.simulator.CloudSimulatorService;

import javax.annotation.PostConstruct;

public class CloudNetworkService implements CloudNetworkServiceInterface {

    private CloudNetworkServiceInterface adapter;

    @PostConstruct
    public void init() {
        adapter = createAdapter();
        // Both creation paths end here, so the adapter receives its injected dependencies before
        // use.
        SpringUtils.getInstance().autowire(adapter);
    }

    @Override
    public VirtualNetwork createManagedVirtualNetwork(String tenantId, ProtoVirtualNetworkDTO input) throws Exception {
        // Declares Exception, so any checked failure from the adapter reaches the caller
        // unwrapped.
        return adapter.createManagedVirtualNetwork(tenantId, input);
    }

    @Override
    public VirtualNetwork createUnmanagedVirtualNetwork(String tenantId, ProtoVirtualNetworkDTO input) {
        return adapter.createUnmanagedVirtualNetwork(tenantId, input);
    }

    @Override
    public InfoMessage.InfoMessages deleteVirtualNetworkSecurityGroups(VirtualNetwork vn) {
        return adapter.deleteVirtualNetworkSecurityGroups(vn);
    }

    @Override
    public VirtualNetworkMetadata getDefaultCreationValues(String tenantId) {
        return adapter.getDefaultCreationValues(tenantId);
    }

    private static CloudNetworkServiceInterface createAdapter() {
        if(FMApp.ENABLE_CLOUD_SIMULATOR) {
            return SpringUtils.getBean(CloudSimulatorService.class).createNetworkService();
        }

        FMSettings settings = FMApp.getFMSettingsUnsafe();
        switch (settings.cloud) {
            case AWS:
                return new AWSCloudNetworkService();

            case AZURE:
                return new AzureCloudNetworkService();

            case GCP:
                return new GCPCloudNetworkService();

            default:
                throw new IllegalStateException("Invalid cloud type: " + settings.cloud);
        }
    }

    @Override
    public void validateSettings(VirtualNetwork vn, VirtualNetworkSettingsDTO dto) {
        // Forwarding replaces the interface's empty default, so the adapter's own validation runs,
        // or its inherited no-op if it defines none.
        adapter.validateSettings(vn, dto);
    }
}
