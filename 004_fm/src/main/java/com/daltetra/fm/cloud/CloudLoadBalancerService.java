/*
 * Forwards load balancer lifecycle calls (create, update, delete, status checks and instance
 * events) to the implementation for the configured cloud. On init it picks the provider class from
 * the application settings and has SpringUtils create a bean of that class. Every interface method
 * then passes its arguments and transaction to that bean unchanged and returns its result. Unlike
 * CloudDNSservice, which has all three providers injected, this class hands only the chosen
 * provider's class to the bean factory.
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

public class CloudLoadBalancerService implements CloudLoadBalancerServiceInterface {

    /**
     * This field is null until init runs, and every delegating method depends on it. Once set, it
     * stays fixed for the life of this object.
     */
    private CloudLoadBalancerServiceInterface adapter;

    @PostConstruct
	public void init() {
        // The provider is resolved when this object is initialised, so the settings must be
        // available by then, because getAdapterClass reads their cloud field.
        adapter = SpringUtils.getInstance().createBean(getAdapterClass());
	}

    @Override
    public PhysicalLoadBalancer createPhysicalLoadBalancer(LogicalLoadBalancer lb, DatabaseAccessService.ReadWriteTransaction rwt, DKUtils.SmartLogTailBuilder smartLogTail) throws InterruptedException {
        return adapter.createPhysicalLoadBalancer(lb, rwt, smartLogTail);
    }

    @Override
    public boolean deletePhysicalLoadBalancer(LogicalLoadBalancer lb, DatabaseAccessService.ReadWriteTransaction rwt, DKUtils.SmartLogTailBuilder smartLogTail) throws InterruptedException {
        return adapter.deletePhysicalLoadBalancer(lb, rwt, smartLogTail);
    }

    @Override
    public void updatePhysicalLoadBalancer(LogicalLoadBalancer lb, DatabaseAccessService.ReadWriteTransaction rwt, DKUtils.SmartLogTailBuilder smartLogTail, PhysicalLoadBalancer physicalLoadBalancer) throws InterruptedException {
        adapter.updatePhysicalLoadBalancer(lb, rwt, smartLogTail, physicalLoadBalancer);
    }

    @Override
    public LoadBalancerPhysicalStatus getPhysicalLoadBalancerStatus(LogicalLoadBalancer loadBalancer) {
        return adapter.getPhysicalLoadBalancerStatus(loadBalancer);
    }

    @Override
    public boolean isLoadBalancerProvisioning(LogicalLoadBalancer loadBalancer) {
        return adapter.isLoadBalancerProvisioning(loadBalancer);
    }

    @Override
    public void onInstancePhysicalStateChange(DatabaseAccessService.ReadWriteTransaction rwt, LogicalLoadBalancer currentLoadBalancer, LogicalInstance logicalInstance) {
        adapter.onInstancePhysicalStateChange(rwt, currentLoadBalancer, logicalInstance);
    }

    @Override
    public boolean isLoadBalancerNodeMappingProvisioned(LogicalLoadBalancer loadBalancer, LoadBalancerNodeMapping nodeMapping) {
        return adapter.isLoadBalancerNodeMappingProvisioned(loadBalancer, nodeMapping);
    }

    @Override
    public void onInstanceDeleteEvent(DatabaseAccessService.ReadWriteTransaction rwt, LogicalLoadBalancer loadBalancer, LoadBalancerNodeMapping nodeMapping, LogicalInstance logicalInstance) {
        adapter.onInstanceDeleteEvent(rwt, loadBalancer, nodeMapping, logicalInstance);
    }

    @Override
    public String getLoadBalancerLink(LogicalLoadBalancer loadBalancer) {
        return adapter.getLoadBalancerLink(loadBalancer);
    }

    /**
     * Maps the cloud setting to a class; for example, AZURE yields
     * AzureCloudLoadBalancerService.class. The switch expression has no default, so it compiles
     * only while it covers every cloud value, and adding a cloud constant needs a new branch here.
     */
    private static Class<? extends CloudLoadBalancerServiceInterface> getAdapterClass() {
        FMSettings settings = FMApp.getFMSettingsUnsafe();
        // A null cloud value throws NullPointerException from this switch.
        return switch (settings.cloud) {
            case AWS -> AWSCloudLoadBalancerService.class;
            case AZURE -> AzureCloudLoadBalancerService.class;
            case GCP -> GCPCloudLoadBalancerService.class;
            
        };


    }
}
