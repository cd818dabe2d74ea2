/*
 * Routes virtual network operations to one implementation picked at start-up. That is the cloud
 * simulator when FMApp.ENABLE_CLOUD_SIMULATOR is set, and otherwise the AWS, Azure or GCP adapter
 * named by the cloud setting. init builds the adapter and passes it to SpringUtils autowire. Every
 * other method forwards its arguments and result unchanged, so checked exceptions from the create
 * methods and the returned InfoMessages come straight from the adapter. Calls before init fail
 * because the adapter is still null.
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

import java.util.Optional;

import javax.annotation.PostConstruct;

/**
 * Generic network service that delegates to the adapter for the chosen cloud.
 */
public class CloudNetworkService implements CloudNetworkServiceInterface {

    private CloudNetworkServiceInterface adapter;

    /**
     * Runs after construction for a container-managed bean. Autowiring happens right after
     * creation, so the adapter is ready before the first forwarded call.
     */
    @PostConstruct
    public void init() {
        adapter = createAdapter();
        SpringUtils.getInstance().autowire(adapter);
    }

    @Override
    public VirtualNetwork createManagedVirtualNetwork(String networkName, ProtoVirtualNetworkDTO input,
            DKUtils.SmartLogTailBuilder smartLogTail) throws Exception {
        return adapter.createManagedVirtualNetwork(networkName, input, smartLogTail);
    }

    @Override
    public InfoMessage.InfoMessages deleteVirtualNetwork(VirtualNetwork network, boolean deleteInfra) {
        return adapter.deleteVirtualNetwork(network, deleteInfra);
    }

    @Override
    public VirtualNetwork createUnmanagedVirtualNetwork(String networkName, ProtoVirtualNetworkDTO input,
            DKUtils.SmartLogTailBuilder smartLogTail) throws Exception {
        return adapter.createUnmanagedVirtualNetwork(networkName, input, smartLogTail);
    }

    @Override
    public InfoMessage.InfoMessages deleteVirtualNetworkSecurityGroups(VirtualNetwork network) {
        return adapter.deleteVirtualNetworkSecurityGroups(network);
    }

    @Override
    public VirtualNetworkMetadata getDefaultCreationValues(String networkName) {
        return adapter.getDefaultCreationValues(networkName);
    }

    @Override
    public boolean needsPeering(String vnName, VirtualNetwork virtualNetwork) {
        return adapter.needsPeering(vnName,virtualNetwork);
    }

    @Override
    public Optional<String> getPeeringId(String vnName, VirtualNetwork virtualNetwork) {
        return adapter.getPeeringId(vnName,virtualNetwork);
    }

    /**
     * The simulator flag is checked first. When it is set, the cloud setting is never read and no
     * cloud adapter is built, whatever that setting says.
     */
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
            // Any cloud value without a case ends here, while a null value fails earlier with a
            // NullPointerException from the enum switch.
            default:
                throw new IllegalStateException("Invalid cloud type: " + settings.cloud);
        }
    }

    /**
     * An adapter that does not override this inherits the interface default, which accepts any
     * input.
     */
    @Override
    public void validateSettings(VirtualNetwork virtualNetwork, VirtualNetworkSettingsDTO input) {
        adapter.validateSettings(virtualNetwork, input);
    }
}
