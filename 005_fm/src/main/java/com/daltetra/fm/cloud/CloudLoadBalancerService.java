/*
 * Routes every load balancer operation to one cloud-specific implementation chosen from the
 * application settings. The adapter is built once in init and then kept for the object's lifetime.
 * Each public method is a one-line pass-through with the same arguments and result, so behaviour,
 * exceptions and transaction handling all come from the adapter. init must run before any other
 * call, because the adapter field starts out null.
 */
package com.daltetra.fm.cloud;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.fm.cloud.aws.AWSCloudLoadBalancerService;
import com.daltetra.fm.cloud.azure.AzureCloudLoadBalancerService;
import com.daltetra.fm.cloud.gcp.GCPCloudLoadBalancerService;
import com.daltetra.fm.model.db.LoadBalancerNodeMapping;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.LogicalLoadBalancer;
import com.daltetra.fm.model.db.PhysicalLoadBalancer;
import com.daltetra.fm.model.published.LoadBalancerPhysicalStatus;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;

import javax.annotation.PostConstruct;

/**
 * Generic load balancer service that delegates to the adapter for the chosen
 * cloud.
 *
 */
public class CloudLoadBalancerService implements CloudLoadBalancerServiceInterface {

    /**
     * Set only in init and never reassigned; until then any delegating call fails with a
     * NullPointerException.
     */
    private CloudLoadBalancerServiceInterface adapter;

    /**
     * Runs after construction when this object is a container-managed bean. The adapter is created
     * with new, outside the container, so it is passed to SpringUtils autowire right after
     * creation, before any delegating call can reach it.
     */
    @PostConstruct
    public void init() {
        adapter = createAdapter();
        SpringUtils.getInstance().autowire(adapter);
    }

    @Override
    public PhysicalLoadBalancer createPhysicalLoadBalancer(LogicalLoadBalancer lb,
            DatabaseAccessService.ReadWriteTransaction rwt,
            DKUtils.SmartLogTailBuilder smartLogTail)
            throws InterruptedException {
        return adapter.createPhysicalLoadBalancer(lb, rwt, smartLogTail);
    }

    @Override
    public boolean deletePhysicalLoadBalancer(LogicalLoadBalancer lb,
            DatabaseAccessService.ReadWriteTransaction rwt,
            DKUtils.SmartLogTailBuilder smartLogTail)
            throws InterruptedException {
        return adapter.deletePhysicalLoadBalancer(lb, rwt, smartLogTail);
    }

    @Override
    public void updatePhysicalLoadBalancer(LogicalLoadBalancer loadBalancer,
            DatabaseAccessService.ReadWriteTransaction rwt, DKUtils.SmartLogTailBuilder smartLogTail,
            PhysicalLoadBalancer physicalLoadBalancer) throws InterruptedException {
        adapter.updatePhysicalLoadBalancer(loadBalancer, rwt, smartLogTail, physicalLoadBalancer);
    }

    @Override
    public LoadBalancerPhysicalStatus getPhysicalLoadBalancerStatus(LogicalLoadBalancer loadBalancer) {
        return adapter.getPhysicalLoadBalancerStatus(loadBalancer);
    }

    @Override
    public void onInstancePhysicalStateChange(DatabaseAccessService.ReadWriteTransaction rwt,
            LogicalLoadBalancer currentLoadBalancer,
            LogicalInstance logicalInstance) {
        adapter.onInstancePhysicalStateChange(rwt, currentLoadBalancer, logicalInstance);
    }

    @Override
    public boolean isLoadBalancerNodeMappingProvisioned(LogicalLoadBalancer loadBalancer,
            LoadBalancerNodeMapping node) {
        return adapter.isLoadBalancerNodeMappingProvisioned(loadBalancer, node);
    }

    @Override
    public void onInstanceDeleteEvent(DatabaseAccessService.ReadWriteTransaction rwt,
            LogicalLoadBalancer loadBalancer,
            LoadBalancerNodeMapping nodeMapping,
            LogicalInstance logicalInstance) {

        adapter.onInstanceDeleteEvent(rwt, loadBalancer, nodeMapping, logicalInstance);
    }

    @Override
    public String getLoadBalancerLink(LogicalLoadBalancer loadBalancer) {
        return adapter.getLoadBalancerLink(loadBalancer);
    }

    /**
     * Reads the cloud setting only once, so changing the setting later does not swap the adapter
     * of a service that is already initialised. Unlike the network service, there is no simulator
     * branch here.
     */
    private static CloudLoadBalancerServiceInterface createAdapter() {
        FMSettings settings = FMApp.getFMSettingsUnsafe();
        switch (settings.cloud) {
            case AWS:
                return new AWSCloudLoadBalancerService();
            case AZURE:
                return new AzureCloudLoadBalancerService();
            case GCP:
                return new GCPCloudLoadBalancerService();
            // Reached for any enum value without a case here, and the message includes that value.
            // A null cloud setting fails earlier, because a switch on a null enum throws
            // NullPointerException.
            default:
                throw new IllegalStateException("Invalid cloud type: " + settings.cloud);
        }
    }
}
