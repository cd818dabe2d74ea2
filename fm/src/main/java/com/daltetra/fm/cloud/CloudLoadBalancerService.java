/*
 * Fronts the cloud load balancer operations with one backing implementation picked from the
 * configured cloud when the bean is initialised. Each call is forwarded to it with the same
 * arguments and results. Unlike the instance and network services there is no simulator branch, so
 * the backing class always comes from the cloud setting. That class is created through the
 * createBean call on the factory from SpringUtils.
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

import jakarta.annotation.PostConstruct;

/**
 * Wrapper api matching the interface of the service to handle
 * calls to the cloud load balancer api.
 */
public class CloudLoadBalancerService implements CloudLoadBalancerServiceInterface {

    /**
     * Set once in init and only read afterwards, so any call made before init would dereference
     * null.
     */
    private CloudLoadBalancerServiceInterface adapter;

    @PostConstruct
    public void init() {
        // The bean comes from createBean rather than new, so there is no separate autowire step
        // like the one in the services that construct their adapter directly.
        adapter = (CloudLoadBalancerServiceInterface) SpringUtils.getInstance().getACBF().createBean(getAdapterClass());
    }

    @Override
    public void createPhysicalLoadBalancer(String logicalLoadBalancerId, DKUtils.SmartLogTailBuilder smartLogTail) throws InterruptedException {
        adapter.createPhysicalLoadBalancer(logicalLoadBalancerId, smartLogTail);
    }

    @Override
    public boolean deletePhysicalLoadBalancer(LogicalLoadBalancer lb, DatabaseAccessService.ReadWriteTransaction rwt, DKUtils.SmartLogTailBuilder smartLogTail) throws InterruptedException {
        // The boolean is passed back as is: false tells the caller that cleanup work happened and
        // the deletion should be retried.
        return adapter.deletePhysicalLoadBalancer(lb, rwt, smartLogTail);
    }

    @Override
    public void updatePhysicalLoadBalancer(LogicalLoadBalancer lb, DatabaseAccessService.ReadWriteTransaction rwt, DKUtils.SmartLogTailBuilder smartLogTail, PhysicalLoadBalancer physicalLoadBalancer) throws InterruptedException {
        // The caller supplies the logical load balancer, its current physical one and the open
        // read-write transaction, which the implementation uses to save unlinked state.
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
    public void onInstancePhysicalStateChange(LogicalLoadBalancer lb, LogicalInstance li) {
        // Invoked for each change in a linked instance's physical state, so registration on the
        // cloud side tracks instance creation and deletion.
        adapter.onInstancePhysicalStateChange(lb, li);
    }

    @Override
    public boolean isLoadBalancerNodeMappingProvisioned(LogicalLoadBalancer loadBalancer, LoadBalancerNodeMapping node) {
        return adapter.isLoadBalancerNodeMappingProvisioned(loadBalancer, node);
    }

    @Override
    public void deleteNodeMapping(LogicalLoadBalancer loadBalancer, LoadBalancerNodeMapping nodeMapping){
        adapter.deleteNodeMapping(loadBalancer, nodeMapping);
    }

    @Override
    public String getLoadBalancerLink(LogicalLoadBalancer loadBalancer) {
        return adapter.getLoadBalancerLink(loadBalancer);
    }

    /**
     * Same mapping as in the instance service: AWS, Azure and GCP each select their class. Any
     * other value throws an Error, which aborts init because it is not an Exception.
     */
    private static Class<? extends CloudLoadBalancerServiceInterface> getAdapterClass() {
        final FMSettings settings = FMApp.getFMSettingsUnsafe();
        Class<? extends CloudLoadBalancerServiceInterface> c;
        switch (settings.cloud) {
        case AWS:
            c = AWSCloudLoadBalancerService.class;
            break;
        case AZURE:
            c = AzureCloudLoadBalancerService.class;
            break;
        case GCP:
            c = GCPCloudLoadBalancerService.class;
            break;
        default:
            throw new IncompatibleClassChangeError();
        }
        return c;
    }
}
